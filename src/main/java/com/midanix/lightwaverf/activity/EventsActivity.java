/*
 * Main list of events, with a stop-all button, an add dialog and an edit mode. recreateList
 * rebuilds the rows from Home's event names on each resume and each edit toggle, and colours the
 * rows of events flagged with an error. Tapping a row opens EventActivity in control mode, or in
 * edit mode while editing. Adding takes a name from a dialog, registers it with Home and opens
 * EventDevicesActivity. That screen later calls back through the Home.eventsActivity reference,
 * set in onCreate and cleared in onDestroy, to open the actions editor. setEventError and
 * clearEventError let other code flag an event and recolour its row in place.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.EditableActivityListItem;
import com.midanix.lightwaverf.customViews.EditableListItem;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;

public class EventsActivity extends Activity {
	protected static final String TAG = "EventsActivity";
	private LinearLayout listItems;
	private LayoutInflater inflater;
	private boolean editing=false;
	private Button stop_btn;
	private EventsActivity activity;
	private ArrayList<EditableListItem> editableItems;
	private View footer;
	private TextView deviceNameView;
	private String eventName;
	private ArrayList<String> eventsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.events_view);
	    activity=this;
	    ScrollView sv=(ScrollView)findViewById(R.id.eventsScrollView);
	    listItems=(LinearLayout)sv.findViewById(R.id.listItems);

	    inflater = LayoutInflater.from(getBaseContext());
	    
	    stop_btn = (Button)findViewById(R.id.stop_btn);
	    stop_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends a fixed command string over UDP and then confirms with a message; no event
				// state changes here.
				UdpSend.send("FcP\"*\"");
				Home.userMessage(R.string.stop_all_events_message);
			}
		});
	    

	    
	    
	    // Registers this screen in Home so that EventDevicesActivity can reach it; onDestroy
	    // clears the reference.
	    Home.eventsActivity=this;
	    Home.showHelp(R.string.help3, this);

	}
	
	public void recreateList() {
	    eventsList = Home.getEventNames();
		listItems.removeAllViews();
		// The list is fully rebuilt: old rows are removed and editableItems is replaced, so it
		// never holds views from an earlier pass.
		editableItems = new ArrayList<EditableListItem>(eventsList.size());
		boolean first=true;
		for (String eventName : eventsList) {
			final Event event = Home.getEventNamed(eventName);
			EditableListItem item = new EditableActivityListItem(this, eventName, event, true);
			// Only the first row passes true to startEdit.
			if (editing) {
				item.startEdit(first);
			}
			first = false;
			// The listener reads editing at tap time, so it always follows the current mode.
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editing) {				
						launchEditEventActivity(eventName);
					}
					else {
						launchShowEventActivity(eventName);
					}
				}
			});
			
			// Rows of events flagged with an error get a pink name background; setEventError and
			// clearEventError change it later without a rebuild.
			if (event.isError()) {
				View myView=item.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.Pink));
			}

			editableItems.add(item);
			listItems.addView(item);
		}
	}

	
	protected void editEvent(String name) {
		// Shows the edit_event_called text followed by the name, then opens the same edit screen
		// as a tap in edit mode.
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.edit_event_called) + name, Toast.LENGTH_SHORT).show();
		launchEditEventActivity(name);
	}

	protected void launchEditEventActivity(String name) {
    	Intent editEvent = new Intent(this,EventActivity.class);
    	editEvent.putExtra("name", name);
    	editEvent.putExtra("mode",EventActivity.EDIT_EVENT);
    	startActivity(editEvent);
	}	

	protected void launchShowEventActivity(String name) {
    	Intent showEvent = new Intent(this,EventActivity.class);
    	showEvent.putExtra("name", name);
    	showEvent.putExtra("mode",EventActivity.CONTROL_EVENT);
    	startActivity(showEvent);
	}	


	/**
	 * Leaving edit mode asks each row to end its edit. Rows whose endEdit returns true count as
	 * renamed, and pos keeps the index of the first one. Example: if rows 1 and 3 are renamed, pos
	 * is 1. Names are then made unique and the renamed event is stored before editing flips and
	 * the list is rebuilt. Entering edit mode just flips the flag and rebuilds.
	 */
	public void editEvents() {
		if (editing) {
			boolean nameChanged = false;
			int pos=-1,i=0;
			if (editableItems!=null) {
				for (EditableListItem item : editableItems) {
					if (item.endEdit()) {
						nameChanged=true;
						if (pos==-1) {
							pos=i;
						}
					}
					i++;
				}
				if (nameChanged) {
					Home.ensureUniqueEventNames();
					Home.storeRenamedEvent(pos);
				}
			}
		}
		editing = !editing;
		recreateList();
	}

	public void cancelAdd()	{
		editing = false;
		// The events layout has no footer, so footer stays unassigned and there is none to hide.
		if (footer!=null) {
			footer.setVisibility(View.GONE);
		}
	}

	public void addEvent() {
        
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(getResources().getString(R.string.add_event));
	    final View addDeviceView = inflater.inflate(R.layout.add_device_view, null);
	    alert.setView(addDeviceView);
	    deviceNameView = (TextView)addDeviceView.findViewById(R.id.deviceName);

	    alert.setPositiveButton(getResources().getString(R.string.continuex), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// Every match of the legal_characters pattern is removed from the typed name. If
	    		// Home.addEventNamed returns false, nothing opens.
	    		eventName = deviceNameView.getText().toString().replaceAll(Home.getString(R.string.legal_characters), "");
	    		if (Home.addEventNamed(eventName)) {
	    			Intent productsForResult = new Intent(activity, EventDevicesActivity.class);
	    			productsForResult.putExtra("eventName",eventName);
	    			productsForResult.putExtra("mode",EventDevicesActivity.ADDING);
	    			productsForResult.putExtra("launchActivity","EventsActivity");
	    			// Request code 22 is shared with the actions launch; onActivityResult only
	    			// logs it.
	    			startActivityForResult(productsForResult,22);
	    		}
	    	}
	    });

	    // The negative button does nothing beyond closing the dialog.
	    alert.setNegativeButton(getResources().getString(R.string.cancel_btn),new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    	}
	    });
	    
	    alert.show();
	}

	
	/**
	 * The mode argument is ignored and ADDING is always sent. The eventName field used here is the one
	 * set last in addEvent.
	 */
	public void launchEventActionsActivity(int mode) {
		Intent actionsForResult = new Intent(activity, EventActionsActivity.class);
		actionsForResult.putExtra("eventName",eventName);
		actionsForResult.putExtra("mode",EventActionsActivity.ADDING);
		startActivityForResult(actionsForResult,22);
	}
	

	
	/**
	 * Sets editing to the opposite of edit and then toggles it, so edit mode ends up equal to edit.
	 */
	public void setEditMode(boolean edit) {
		editing=!edit;
		editEvents();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("EventsActivity.onActivityResult","requestCode:"+requestCode+" resultCode:"+resultCode);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Home.decActivityCount("EventsActivity");
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");
		super.onResume();
		Home.incActivityCount("EventsActivity");
	    // Rebuilding on every resume picks up events added, renamed or edited in screens opened
	    // from here.
	    recreateList();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Home.eventsActivity = null;
	}
	
	/**
	 * Finds the row whose item is this exact Event object, matched by identity rather than name,
	 * sets the event's flag and turns the name pink. It stops at the first match and does nothing
	 * if there is none. It needs editableItems, which recreateList builds on each resume.
	 */
	public void setEventError(Event event) {
		for (EditableListItem view:editableItems) {
			if (event==view.getItem()) {
				event.setError(true);
				View myView=view.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.Pink));
				break;
			}
		}

	}

	/**
	 * Works like setEventError, but clears the flag and sets the name background to white.
	 */
	public void clearEventError(Event event) {
		for (EditableListItem view:editableItems) {
			if (event==view.getItem()) {
				event.setError(false);
				View myView=view.findViewById(R.id.item_name_view);
				myView.setBackgroundColor(getResources().getColor(R.color.White));
				break;
			}
		}

	}

}
