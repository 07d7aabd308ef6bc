/*
 * Lists every device of every zone with a check box and a setting, so the user can pick devices
 * for an event or a timer. The "mode" extra chooses the behaviour. TIMER skips event loading, and
 * Done then hands each checked view to Home.timerInitActivity. EDITING pre-checks the devices the
 * event already includes. Otherwise the "launchActivity" extra decides where the picks go: from
 * EventsActivity they replace the named event's actions, are stored through Home.addEvent, and the
 * events screen then opens the actions editor; from EventActionsActivity they are appended to that
 * screen's list. The left button finishes without saving.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.Constants;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.customViews.EventDeviceViewInterface;
import com.midanix.lightwaverf.customViews.EventRoomNameView;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;

import java.util.ArrayList;

public class EventDevicesActivity extends Activity implements EventDeviceViewInterface {
	/**
	 * Values of the "mode" extra; EDITING and TIMER also relabel the right button as done.
	 */
	public final static int ADDING=1;
	public final static int EDITING=2;
	public final static int TIMER=3;
	private final String TAG="EventDevicesActivity";
	private Event event;
	private String eventName;
	private LinearLayout devices_lyt;
	protected LayoutParams layoutParams;
	private int mode;
	Button left_btn,right_btn;
	private ArrayList<EventDeviceView> eventDeviceViews;
	private SlideAnimation slide_anim;
	private String launchActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_devices_view);
	
	    Bundle extras = getIntent().getExtras();
	    mode = extras.getInt("mode");
	    // In TIMER mode eventName, launchActivity and event stay null. The click handler tests for
	    // TIMER first, so launchActivity is not read in that mode.
	    if (mode!=TIMER) {
	    	
		    eventName = extras.getString("eventName");	    
		    // Outside TIMER mode this extra must be present, because it is compared here and again
		    // on Done.
		    launchActivity = extras.getString("launchActivity");
		    if (launchActivity.equals("EventActionsActivity")) {
		    	// When opened from the actions editor, the event is not looked up in Home but
		    	// rebuilt from the editor's current action list. This way EDITING pre-checks match
		    	// what that screen shows.
		    	event = new Event(eventName);
		    	EventActionsActivity activity = Home.eventActionsActivity;
		    	event.setActions(activity.getActionList());
		    }
		    else {
		    	event=Home.getEventNamed(eventName);
		    }
	    }
	    
		left_btn = (Button)findViewById(R.id.left_btn);
		
		left_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
	        }
		});


	    right_btn = (Button)findViewById(R.id.right_btn);
	    if (mode==EDITING || mode==TIMER) {
	   		right_btn.setText(R.string.done);
	   	}  	    
		right_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mode==TIMER) {
					for (EventDeviceView device_view:eventDeviceViews) {
						// Views are offered to the timer screen only while it is registered in
						// Home.
						if (device_view.getCheck() && Home.timerInitActivity!=null) {
							Home.timerInitActivity.setTimerFromDeviceView(device_view);
						}
					}
				}
				else if (launchActivity.equals("EventsActivity")) {
					if (event!=null) {
						// The event's actions are rebuilt from scratch. Only checked rows become
						// actions, and each carries the row's setting and both extra settings.
						event.clearActions();
						ArrayList<Action> actions=new ArrayList<Action>();
						for (EventDeviceView device_view:eventDeviceViews) {
							if (device_view.getCheck()) {
								Action action = new Action(device_view.getDevice(),device_view.getSetting());
								action.setSetting1(device_view.getSetting1());
								action.setSetting2(device_view.getSetting2());
								actions.add(action);
							}
						}
						event.setActions(actions);
						Home.addEvent(event);
					}
					else {
						Log.d(TAG,"Event null when attempting to edit");						
					}
					// After saving, control passes to the events screen, which opens the actions
					// editor for the name it added last.
					if (Home.eventsActivity!=null) {
						Home.eventsActivity.launchEventActionsActivity(EventActionsActivity.ADDING);
					}
				}
				else if (launchActivity.equals("EventActionsActivity")) {
					EventActionsActivity actions_activity = Home.eventActionsActivity;
					ArrayList<Action> actions=new ArrayList<Action>();
					for (EventDeviceView device_view:eventDeviceViews) {
						if (device_view.getCheck()) {
							Action action = new Action(device_view.getDevice(),device_view.getSetting());
							action.setSetting1(device_view.getSetting1());
							action.setSetting2(device_view.getSetting2());
							actions.add(action);
						}
					}
					if (actions_activity!=null) {
						// The new actions go to the open actions editor; nothing is stored in Home
						// here.
						actions_activity.addActions(actions);
					}
				}
				finish();
	        }
		});
		
		devices_lyt = (LinearLayout)findViewById(R.id.products_lyt);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

		createList();
		
	}

	/**
	 * Builds rows in the order of Home's zone names: a room header for each zone, then a row and a
	 * divider for each device. The defaults are off, unchecked, dimmer 16 and not stopped; only
	 * EDITING with an event replaces them. Example: an included dimmer with setting 10 shows on at
	 * level 10, an included open/close device with setting 2 shows on with stop set, and setting 0
	 * shows off.
	 */
	private void createList() {
	    eventDeviceViews = new ArrayList<EventDeviceView>();
	    ArrayList<String> zones = Home.getZoneNames();
	    for (String zoneName:zones) {
	    	Zone zone = Home.getZone(zoneName);
	    	EventRoomNameView roomname_view = new EventRoomNameView(this,zone.getName());
	    	devices_lyt.addView(roomname_view);
			ArrayList<Device> devices = zone.getDevices();
			for (Device device:devices) {
				EventDeviceView device_view;
				boolean on=false;
				boolean check=false;
				boolean stop=false;
				int dimmerLevel=16;
		    	if (mode==EDITING && event!=null) {
		    		check = event.includesDevice(device);
		    		if (check) {
		    			int setting=event.getSettingForDevice(device);
		    			if (setting>0) on=true; else on=false;
		    			if (device.isDimmer()) {
		    				dimmerLevel=setting;		    				
		    			}
		    			else if (device.isOpenClose()) {
		    				stop = (setting==2);
		    			}
		    		}
		    	}
		    	device_view=new EventDeviceView(this,device,on,check,dimmerLevel,stop);
		    	devices_lyt.addView(device_view);
				eventDeviceViews.add(device_view);
				addHorizontalDivider(devices_lyt);
			}
			
	    }
		
	}
	
	/**
	 * In TIMER mode this unchecks every row except the one passed, so a timer gets a single
	 * device. Other modes allow any number of checks.
	 */
	public void updateChecks(EventDeviceView checkedView) {
		if (mode==TIMER) {
			for (EventDeviceView view:eventDeviceViews) {
				if (view!=checkedView) {
					view.setChecked(false);
				}
			}
		}
		
	}
	
	/**
	 * Adds a full-width gray divider whose height is one unit passed through Constants.scaled.
	 */
	private void addHorizontalDivider(LinearLayout addDividerTo) {
		TextView divider = new TextView(this);
		LinearLayout.LayoutParams dividerLayout=new LinearLayout.LayoutParams(layoutParams);
		dividerLayout.width=LayoutParams.FILL_PARENT;
		dividerLayout.height=Constants.scaled(1);
	    divider.setLayoutParams(dividerLayout);
	    divider.setBackgroundColor(Color.GRAY);
	    addDividerTo.addView(divider);		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	    // Paired with decActivityCount in onPause.
	    Home.incActivityCount("EventDevicesActivity");
		Constants.init(this);

	}
	@Override
	protected void onPause() {
		super.onPause();
	    Home.decActivityCount("EventDevicesActivity");
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
