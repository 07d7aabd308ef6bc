/*
 * Edits one event as an ordered list of rows, each either a device action or a delay, kept both as
 * views in actions_lyt and in eventActionViews. onCreate finds the event by the name in the intent
 * extras, wires the buttons and a slide-in panel of hour, minute and second wheels, then
 * createList builds the rows from the event's actions. The right button turns the rows back into
 * Actions with getActionList, saves them through Home and stores the event on a Timer thread one
 * second later. Every row change must touch the list and the layout together so their orders stay
 * matched.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.EventActionView;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EventActionsActivity extends Activity {
	
	/**
	 * Used both as the log tag and as the key passed to Home's activity count in onResume and
	 * onPause.
	 */
	private final String TAG = "EventActionsActivity";

	/**
	 * Values of the "mode" extra; in ADDING mode the event was created before this screen opened,
	 * so cancelling removes it.
	 */
	public final static int ADDING = 1;
	public final static int EDITING = 2;
	
	private Event event;
	private String eventName;
	EditText name_txt;
	private WheelView hours_whl;
	private WheelView mins_whl;
	private WheelView secs_whl;
	private LinearLayout actions_lyt;	
	protected ViewGroup.LayoutParams layoutParams;
	private ArrayList<EventActionView> eventActionViews;
	boolean editing, editviews;
	Button edit_btn, set_delay_btn, cancel_delay_btn, action_btn, right_btn, delay_btn, left_btn, random_btn; 
	TextView heading_txt;
	
	/**
	 * The row whose delay the panel is changing; when it is null, the done and random buttons add
	 * a new delay row instead.
	 */
	private EventActionView actionView;
	private SlideAnimation delay_anim;
	private View delay_view;
	private EventActionsActivity activity;
	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.event_actions_activity);
	
	final Bundle extras = getIntent().getExtras();
	
	eventName = extras.getString("eventName");
	mode = extras.getInt("mode");
	
	activity = this;
	
	event = Home.getEventNamed(eventName);
	
	name_txt = (EditText)findViewById(R.id.name_txt);
	name_txt.setText(eventName);
	
	editviews = false;
	edit_btn  = (Button)findViewById(R.id.edit_btn);
	edit_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			
			Log.d(TAG,"Edit pressed");
			
			String editLbl = getResources().getString(R.string.edit);
			String btnLbl = edit_btn.getText().toString();
			
			// The button's current label picks the direction: showing the edit text means entering
			// edit mode, anything else means leaving it.
			boolean edit = editLbl.equals(btnLbl);	
			
			if (edit) {
				//switching to edit mode
				
				edit_btn.setText(R.string.done);
				
				// Events with id 0 or 1 never show the name field, matching createList, which
				// hides it for ids below 2.
				if (event.getId() > 1) {
					name_txt.setVisibility(View.VISIBLE);
				}
				
				action_btn.setVisibility(View.INVISIBLE);
				delay_btn.setVisibility(View.INVISIBLE);
			} 
			else {
				//switching back to normal mode
				
				edit_btn.setText(R.string.edit);
				
				String name = name_txt.getText().toString();
				
				if (!name.equals(eventName)) {
					
					//check if name change required
					//check new name is unique
					
					if (!Home.isEventNameUnique(name)) {
						// Finds the first free numbered suffix: if "Lights" and "Lights 1" are
						// taken but "Lights 2" is free, the name becomes "Lights 2".
						int i = 1;
						while (!Home.isEventNameUnique(String.format("%s %d", name, i)) ) {
							i++;
						}
						
						name = String.format("%s %d", name, i);
					}
					
					// Only the name string changes here; the Event object itself is renamed when
					// the right button is pressed.
					eventName = name;
					
					name_txt.setText(eventName);
					
					if (heading_txt != null) {
						heading_txt.setText(eventName);
					}
				}
				
				name_txt.setVisibility(View.GONE);
				
				action_btn.setVisibility(View.VISIBLE);
				delay_btn.setVisibility(View.VISIBLE);
				
				// Adjacent delay rows are merged before the event is saved.
				refreshList();
				Home.save();
			}
			
			// Only the top row gets true, so each row knows whether it is first.
			boolean first = true;
			
			for (EventActionView ea : eventActionViews){

				ea.setMode(edit, first);
				first = false;
			}
		}
	});

	action_btn = (Button) findViewById(R.id.action_btn);
	action_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			Log.d(TAG,"Action pressed");
			
			if (!editviews) {
				launchEventDevicesActivity(ADDING);	
			}
		}
	});
	
	delay_btn = (Button) findViewById(R.id.delay_btn);
	delay_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			Log.d(TAG,"Delay pressed");
			
			if (!editviews) {
				//show the view here
				
				delay_view.setVisibility(View.VISIBLE);
				delay_anim = new SlideAnimation(delay_view, activity, 1000);
				delay_anim.start(SlideAnimation.IN_UP, false);

				hours_whl.setCurrentItem(0, true);
				mins_whl.setCurrentItem(0, true);
				secs_whl.setCurrentItem(0, true);
				// Clears actionView so that done adds a new delay rather than editing the last one
				// selected.
				actionView = null;
			}
		}
	});
	
	left_btn = (Button) findViewById(R.id.left_btn);
	left_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {

			// In EDITING mode nothing has been written yet, so finishing is enough to discard
			// changes.
			if (mode == ADDING) {
				
				//we are going to remove the event created in setup
				
				Home.removeEventNamed(eventName);
			}
			
			finish();
		}
	});
	
	right_btn = (Button) findViewById(R.id.right_btn);
	if (mode == EDITING) {
		editing = true;
		right_btn.setText(R.string.done);
		
		heading_txt = (TextView)findViewById(R.id.heading_txt);
		heading_txt.setText(eventName);
	} else {
		editing = false;
	}
	right_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			
			// checkActionCount returns false with more than 10 actions, which keeps the screen
			// open and unsaved.
			if (checkActionCount()) {
				
				if (event != null) {
					
					// Home may have reloaded since onCreate, so the event in its list now is found by
					// the name it had then. A rename clears that event on the hub before renaming it.
					if (Home.getEventNamed(event.getName()) != null) {
						event = Home.getEventNamed(event.getName());
					}
					if (!event.getName().equals(eventName)) {
						event.clear();
						event.setName(eventName);
					}
					
					event.setActions(getActionList());
					// If no event in Home has the current name, after a rename for example, the
					// event is added; otherwise its stored copy gets the new actions and Home is
					// saved.
					Event eventDest = Home.getEventNamed(event.getName());
					
					if (eventDest == null) {
						Home.addEvent(event);
					} else {
						eventDest.setActions(event.getActions());
						Home.save();
					}
					
					// The event is stored one second later on a Timer thread, not on the UI
					// thread, and the timer's thread ends after that one run.
					final Timer tmr = new Timer();
					tmr.schedule(new TimerTask() {
						
						@Override
						public void run() {
							Log.d(TAG, "setting revised event");
							event.storeEvent();
							tmr.cancel();
						}
					}, 1000);					
				}
							
				// A newly added event must appear in the events list, so that list is rebuilt if
				// its activity is registered in Home.
				if (mode == ADDING) {
					
					EventsActivity eventsActivity = Home.eventsActivity;
					if (eventsActivity != null) {
						eventsActivity.recreateList();
					}
				}
				finish();
			}						
		}
	});
	
	hours_whl     = (WheelView) findViewById(R.id.hours);
	// The wheels run 0 to 23, 0 to 59 and 0 to 59 and wrap around, so a picked delay ranges from
	// 00:00:00 to 23:59:59.
	hours_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
	hours_whl.setCyclic(true);
	
	mins_whl      = (WheelView) findViewById(R.id.mins);
	mins_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
	mins_whl.setCyclic(true);
	
	secs_whl      = (WheelView) findViewById(R.id.secs);
	secs_whl.setViewAdapter(new NumericWheelAdapter(this, 0, 59, "%02d"));
	secs_whl.setCyclic(true);
	
	TextView day_lbl = (TextView) findViewById(R.id.day_lbl);
	// The layout's day label takes the seconds caption and its day wheel is hidden, leaving only
	// hours, minutes and seconds.
	day_lbl.setText(getString(R.string.seconds));
	
	View day_whl = findViewById(R.id.days);
	day_whl.setVisibility(View.GONE);
	
	actions_lyt  = (LinearLayout) findViewById(R.id.actions_lyt);
	
	layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
			);
	
	delay_view = findViewById(R.id.delay_time_view);
	// The panel stays hidden until the delay button or showDelayView slides it in.
	delay_view.setVisibility(View.GONE);
	
	cancel_delay_btn = (Button)delay_view.findViewById(R.id.cancel_btn);
	cancel_delay_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			
			delay_anim = new SlideAnimation(delay_view, activity, 1000);
			delay_anim.start(SlideAnimation.OUT_DOWN, true);
		}
	});
	
	set_delay_btn = (Button)delay_view.findViewById(R.id.done_btn);
	
	set_delay_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			
			String delay = getTimeString();
			
			Log.d(TAG,"Delay "+delay);
			
			if (actionView != null) {
				actionView.setDelay(delay);
				
				actionView = null;
				
			} else {
			
				// Third argument true makes a delay row, as in createList; it has no Action.
				EventActionView eav = new EventActionView(activity, null,true,false);
				
				// Only new fixed delays get this minimum: picking 00:00:01 gives 1 second, below
				// 3, so the row becomes 00:00:03 and the user is told.
				if (getDelaySecs(delay) < 3) {
					delay = "00:00:03";
					Home.userMessage(R.string.error_delay_minimum);
				}
				
				eav.setDelay(delay);
				
				if (eventActionViews == null) {
					eventActionViews = new ArrayList<EventActionView>();
				}
				
				eventActionViews.add(eav);
				
				actions_lyt.addView(eav);			
			}

			delay_anim = new SlideAnimation(delay_view, activity, 1000);
			delay_anim.start(SlideAnimation.OUT_DOWN, true);
		}
	});
	
	random_btn = (Button)delay_view.findViewById(R.id.random_btn);
	
	random_btn.setOnClickListener(new View.OnClickListener() {
	
		public void onClick(View v) {
			
			// A random delay is the same time text with "r" in front, such as "r00:05:00", and it
			// skips the 3-second minimum.
			String delay = "r"+getTimeString();
			
			Log.d(TAG,"Delay "+delay);
			
			if (actionView != null) {
				actionView.setDelay(delay);
				
				actionView = null;
				
			} else {
			
				EventActionView eav = new EventActionView(activity, null,true,false);	
				eav.setDelay(delay);				
				// createList makes eventActionViews only when there is an event, so it is made
				// here when missing, as the done handler does.
				if (eventActionViews == null) {
					eventActionViews = new ArrayList<EventActionView>();
				}
				eventActionViews.add(eav);				
				actions_lyt.addView(eav);			
			}

			delay_anim = new SlideAnimation(delay_view, activity, 1000);
			delay_anim.start(SlideAnimation.OUT_DOWN, true);
		}
	});
	
	Home.eventActionsActivity = this;
	
	Home.showHelp(R.string.help5, this);
	
	createList();
	
	}
	
	/**
	 * Expects three colon-separated integers; "01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
	 */
	private int getDelaySecs(String delay) {

		String[] tokens = delay.split(":");
		
		int hrs = Integer.parseInt(tokens[0]);
		int mins = Integer.parseInt(tokens[1]);
		int secs = Integer.parseInt(tokens[2]);
		
		int result = hrs*60*60+mins*60+secs;
		
		return result;
	}

	/**
	 * Walks the rows in order, summing each run of delay rows with Event.sumDelays and giving the
	 * total to the action before them; delays before the first action are lost because the total
	 * resets when an action is met. Rows [A, 00:00:05, 00:00:10, B] give A with 00:00:15 and B
	 * with 00:00:00. The delay is set on the Action objects held by the rows.
	 */
	public ArrayList<Action> getActionList() {
		ArrayList<Action> result = new ArrayList<Action>();
		
		String delay = "00:00:00";
		Action action = null;
		boolean actionAdded = false;
		
		if (eventActionViews != null) {
			for (EventActionView eav : eventActionViews) {
				
				if (eav.isDelay()) {
					delay = Event.sumDelays(delay, eav.getDelay());
				} else {
					//eav is an action view
					if (action != null && !actionAdded) {
						action.setDelay(delay);
						result.add(action);
					}
					
					action = eav.getAction();
					actionAdded = false;
					delay = "00:00:00";
				}
			}
		}
		
		// The last action gets any trailing delay and is added here, since the loop only adds an
		// action when the next one appears.
		if (action != null && !actionAdded) {
			action.setDelay(delay);
			result.add(action);
		}

		return result;
	}

	/**
	 * The launched screen gets the event name, the requested mode and the name of this screen as
	 * the launcher.
	 */
	protected void launchEventDevicesActivity(int mode) {
		Intent products = new Intent(this, EventDevicesActivity.class);
		products.putExtra("eventName", eventName);
		products.putExtra("mode", mode);
		products.putExtra("launchActivity", "EventActionsActivity");
		
		startActivity(products);
	}
	
	/**
	 * Each wheel value is padded to two digits, so 1, 5 and 30 give "01:05:30".
	 */
	public String getTimeString() {

		int hours = hours_whl.getCurrentItem();
		int mins = mins_whl.getCurrentItem();
		int secs = secs_whl.getCurrentItem();
		
		String delay = String.format("%02d:%02d:%02d", 
				    hours,
				    mins, 
				    secs);
		
		return delay;
	}
	
	/**
	 * Rebuilds the rows from the event: each Action gives an action row and, when its delay is not
	 * "00:00:00", a delay row after it built from the same Action, the reverse of getActionList.
	 * name_txt goes back in as the layout's first child, so layout index is list index plus one.
	 */
	private void createList() {
		
		//add the actions for this event to the list
		
		if (event != null){
			
			actions_lyt.removeAllViewsInLayout();
			
			actions_lyt.addView(name_txt);
			if (event.getId() < 2) {
				name_txt.setVisibility(View.GONE);
			}
			eventActionViews = new ArrayList<EventActionView>();
			
			ArrayList<Action> actions = event.getActions();
			for (Action a : actions) {

				EventActionView eav = new EventActionView(this, a, false,false);
				actions_lyt.addView(eav);
				eventActionViews.add(eav);

				if (!a.getDelay().equals("00:00:00")) {
					eav = new EventActionView(this, a, true,false);
					actions_lyt.addView(eav);
					eventActionViews.add(eav);					
				}
			}
			
			checkActionCount();
		}
	}
	
	/**
	 * Appends one action row per Action; needs eventActionViews already made, and leaves
	 * actionView pointing at the last row added.
	 */
	public void addActions(ArrayList<Action> actions) {
		
		for (Action a : actions) {

			actionView = new EventActionView(this, a, false,false);
			actions_lyt.addView(actionView);
			eventActionViews.add(actionView);
		}
		
		checkActionCount();
	}

	/**
	 * Acts only on delay rows that return wheel values; it loads the wheels and remembers the row
	 * so done or random edit it in place.
	 */
	public void showDelayView(EventActionView actionView) {
		
		if (actionView != null && actionView.isDelay()) {
			
			int[] values = actionView.getDelayValues();
			
			if (values != null) {

				hours_whl.setCurrentItem(values[0]);
				mins_whl.setCurrentItem(values[1]);
				secs_whl.setCurrentItem(values[2]);
				
				this.actionView = actionView;
				
				delay_view.setVisibility(View.VISIBLE);
				delay_anim = new SlideAnimation(delay_view, activity, 1000);
				delay_anim.start(SlideAnimation.IN_UP, false);				
			}
		}
	}

	/**
	 * Removes the row from both the list and the layout, then re-marks which row is first.
	 */
	public void removeActionView(EventActionView actionView) {

		if (actionView != null) {
			eventActionViews.remove(actionView);
			actions_lyt.removeView(actionView);
			
			updateUpButton();
		}
	}

	/**
	 * Moves the row one place earlier in the list; the layout insert uses the old list index,
	 * which is one place earlier there because name_txt sits at layout index 0 ahead of the rows.
	 */
	public void moveActionViewUp(EventActionView actionView) {

		if (actionView != null) {
			
			int index = eventActionViews.indexOf(actionView);
			
			if (index == -1) {
				Log.d(TAG,"moveActionViewUp view not found in list.");
		
			} else {

				if (index == 0) {
					Log.d(TAG,"Trying to move index 0");
				}
				
				eventActionViews.remove(actionView);
				eventActionViews.add(index-1, actionView);
				
				actions_lyt.removeView(actionView);
				actions_lyt.addView(actionView, index);
				
				updateUpButton();
			}
		}
	}
	
	/**
	 * Marks only the first row as first and all others as not.
	 */
	private void updateUpButton() {

		boolean first = true;
		for (EventActionView eav : eventActionViews) {
			
			eav.setFirst(first);
			first = false;
		}
	}
	
	/**
	 * Merges each run of consecutive delay rows into the run's first row, so [A, 5s, 10s, B]
	 * becomes [A, 15s, B]; delays split by an action stay apart because an action row resets
	 * firstDelay.
	 */
	private void refreshList () {
		
		EventActionView firstDelay;
		boolean repeat;
		
		do {
			repeat = false;

			firstDelay = null;
			
			//find first delay view
			//if second delay view found
			////move delay amount to first delay view
			////delete second delay view
			
			for (EventActionView eav : eventActionViews) {
				if (eav.isDelay()) {
					
					if (firstDelay == null) {
						firstDelay = eav;
					} else {
						//we have found a second delay to add to the first delay
						//we will then need to restart from the beginning.
						
						String delay = eav.getDelay();
						
						// Removing a row changes the list being looped over, so the loop breaks
						// and the scan restarts from the top.
						removeActionView(eav);
						
						firstDelay.addDelay(delay);
						
						repeat = true;
						break;
					}
				} else {
					firstDelay = null;
				}
			}
			
		} while (repeat);
		
		checkActionCount();
	}
	
	/**
	 * Counts non-delay rows: above 10 shows a message, hides the add button and returns false;
	 * exactly 10 hides the button but returns true; fewer shows it. With no action_btn yet nothing
	 * is checked and true is returned.
	 */
	private boolean checkActionCount() {
		
		boolean result = true;
		
		if (action_btn != null) {
			
			int actionCount = 0;
			
			if (eventActionViews != null) {
				for (EventActionView eav : eventActionViews) {

					if (!eav.isDelay()) {
						actionCount++;
					}
				}
				
			}
			if (actionCount > 10) {
				
				Home.userMessage(R.string.error_actions_limit);
				action_btn.setVisibility(View.INVISIBLE);
				result = false;

			} else if (actionCount == 10) {
				action_btn.setVisibility(View.INVISIBLE);
			} else {
				
				action_btn.setVisibility(View.VISIBLE);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Home.incActivityCount(TAG);
	}	

	@Override
	protected void onPause() {
		super.onPause();
		
		Home.decActivityCount(TAG);
	}	

	@Override
	protected void onStop() {
	super.onStop();
	}
}
