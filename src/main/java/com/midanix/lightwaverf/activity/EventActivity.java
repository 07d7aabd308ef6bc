/*
 * Shows one event, found by the name passed in the launching intent, and lets the user run it now,
 * run it at a chosen weekday and time, or schedule it. onCreate reads the name and mode extras,
 * loads the event and its timers from Home, fills three wheels for hour, minute and weekday, and
 * wires the buttons. Only CONTROL_EVENT mode shows the action panel. The delay panel turns the
 * wheel positions into a time string through getTimeString and hands it to the event's trigger.
 * onResume reloads the event by id so that a rename made in a screen opened from here is picked
 * up, and onResume and onPause pair Home's activity count and status bar registration.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.midanix.lightwaverf.DeviceAdapter;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.StatusBar;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class EventActivity extends Activity {
	/**
	 * Values for the "mode" extra. Only CONTROL_EVENT changes what onCreate builds; any other
	 * value hides the action panel.
	 */
	public static final int ADD_EVENT=1;
	public static final int CONTROL_EVENT=2;
	public static final int EDIT_EVENT=3;
	public int mode;
	private final String TAG="EventActivity";
	private ListView listView;
	private Event event;
	private DeviceAdapter deviceAdapter;
	private boolean allowEdit = false;
	private boolean editing = false;
	private String eventName;
	private EventActivity activity;
	private AsyncTask<String, Void, String> slidetask;
	private View buttons_view;
	private SlideAnimation slide_anim;
	private View delay_view;
	private SlideAnimation delay_anim;
	private int days=0,hours=0,minutes=0;
	private StatusBar statusBar;
	private WheelView hours_whl,mins_whl,days_whl;
	private TextView hour_txt,min_txt,day_txt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.event_view);
	    Bundle extras = getIntent().getExtras();
	    // The launching intent must carry both extras; EventsActivity sends "name" with either
	    // CONTROL_EVENT or EDIT_EVENT.
	    eventName = extras.getString("name");
	    mode = extras.getInt("mode");

	    activity=this;
	    // event stays null when no event has this name, and each handler below checks it before
	    // use.
	    event = Home.getEventNamed(eventName);
	    if (event!=null) {
	    	event.timers = Home.getTimersForEvent(eventName);			    	
	    }
	    hours_whl=(WheelView)findViewById(R.id.hours);
	    // The "%02d" format pads each entry, so a wheel index equals the value it shows: index 7
	    // shows 07. Hours run 0 to 23 and minutes 0 to 59, and the cyclic wheels wrap from 23 back
	    // to 00.
	    hours_whl.setViewAdapter(new NumericWheelAdapter(this,0,23,"%02d"));
	    hours_whl.setCyclic(true);
	    mins_whl=(WheelView)findViewById(R.id.mins);
	    mins_whl.setViewAdapter(new NumericWheelAdapter(this,0,59,"%02d"));
	    mins_whl.setCyclic(true);
    	// The array index is the wheel index. It starts at day7, so index i pairs with Calendar
    	// DAY_OF_WEEK i+1, and both the delay button and getTimeString rely on that mapping.
    	String[] days = {
    			getString(R.string.day7),
    			getString(R.string.day1),
    			getString(R.string.day2),
    			getString(R.string.day3),
    			getString(R.string.day4),
    			getString(R.string.day5),
    			getString(R.string.day6)
    	};	    
	    days_whl=(WheelView)findViewById(R.id.days);
	    days_whl.setViewAdapter(new ArrayWheelAdapter<String>(this,days));
	    days_whl.setCyclic(true);
	    // The shared layout has a seconds wheel, which this screen hides because the time string
	    // carries no seconds.
	    View secs_whl=findViewById(R.id.secs);
	    secs_whl.setVisibility(View.GONE);
	    TextView name_view = (TextView)findViewById(R.id.name_txt);
    	name_view.setText(eventName);        	

        
	    Button headingBackButton = (Button)findViewById(R.id.left_btn);
	    headingBackButton.setVisibility(View.VISIBLE);
	    headingBackButton.setText(getString(R.string.events));
	    headingBackButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	finish();
	        }
	    });
	        
	    ImageButton actions_btn = (ImageButton)findViewById(R.id.actions_btn);
	    actions_btn.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		launchEventActionsActivity(EventActionsActivity.EDITING);
	    	}
	    });

	    
	    buttons_view = findViewById(R.id.event_buttons_view);
	    if (mode==CONTROL_EVENT) {
			Button start_btn = (Button)buttons_view.findViewById(R.id.start_btn);
			start_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (event!=null) event.triggerEvent(null);
					finish();
				}
			});
			Button delay_btn = (Button)buttons_view.findViewById(R.id.delay_btn);
			delay_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Home.checkTimerEventLimit gates both delay and schedule; when it returns
					// false the user gets message19 instead.
					if (Home.checkTimerEventLimit()) {
						// Prefills the wheels with one hour from now. Adding the hour can roll
						// into the next day, and the weekday wheel then moves with it. Example: at
						// 23:30 on a Sunday the wheels show 00, 30 and index 1, which pairs with
						// Monday.
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.HOUR,1);
						int hrs = calendar.get(Calendar.HOUR_OF_DAY);
						int min = calendar.get(Calendar.MINUTE);
						int day = calendar.get(Calendar.DAY_OF_WEEK)-1;
						hours_whl.setCurrentItem(hrs);
						mins_whl.setCurrentItem(min);	
						days_whl.setCurrentItem(day);
						// delay_view and delay_anim are assigned later in onCreate, which works
						// because this code runs only on a click after onCreate has returned.
						delay_view.setVisibility(View.VISIBLE);
						delay_anim.start(SlideAnimation.IN_UP,false);
					}
					else {
						Home.userMessage(R.string.message19);					
					}
				}
			});
			Button schedule_btn = (Button)buttons_view.findViewById(R.id.schedule_btn);
			schedule_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With no event of this name there is nothing to schedule, and the screen
					// closes as start does.
					if (event==null) {
						finish();
					}
					else if (Home.checkTimerEventLimit()) {
						// No timers or exactly one timer opens the timer editor, and the
						// single-timer case shows help first. Two or more timers switch the main
						// screen to tab 2.
						if (event.timers==null || event.timers.size()==1) {
							if (event.timers!=null) {
								Home.showHelp(R.string.help9, activity);
							}
							launchTimerActivity();
						}
						else {
							Home.getMainActivity().setTab(2);
							finish();
						}
					}
					else {
						Home.userMessage(R.string.message19);					
					}
				}
			});
			Button cancel_btn = (Button)buttons_view.findViewById(R.id.cancel_btn);
			cancel_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// Slides the action panel in as the screen opens.
			slide_anim=new SlideAnimation(buttons_view,activity,1000);
			slide_anim.start(SlideAnimation.IN_UP,false);
			
	    }
	    else {
		    buttons_view.setVisibility(View.GONE);
	    }
	    // The delay panel is built in every mode but starts hidden; only the delay button makes it
	    // visible.
	    delay_view = findViewById(R.id.start_time_view);
	    delay_view.setVisibility(View.GONE);
	    delay_anim=new SlideAnimation(delay_view,activity,1000);
		Button done_btn=(Button)delay_view.findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// getTimeString may move the time a week ahead and show a message before the
				// string is sent.
				String str=getTimeString();
				Log.d(TAG,"Time delay Done pressed "+str);
				if (event!=null) event.triggerEvent(str);
				finish();
			}
		});
	    Button delay_cancel_btn=(Button)delay_view.findViewById(R.id.cancel_btn);
		delay_cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	
				// Cancel only slides the delay panel away; the event is not triggered and the
				// screen stays open.
				delay_anim.start(SlideAnimation.OUT_DOWN,true);
			}
		});
	    
        statusBar=(StatusBar)findViewById(R.id.status_bar);

	    Home.showHelp(R.string.help4, this);
		
	}


	/**
	 * Passes the current eventName, which onResume keeps in step with renames.
	 */
	protected void launchTimerActivity() {
    	Intent timer_int = new Intent(this,TimerActivity.class);
    	timer_int.putExtra("eventName", eventName);
        startActivity(timer_int);
	}
	
	protected void launchEventActionsActivity(int mode) {
    	Intent actions_int = new Intent(this,EventActionsActivity.class);
    	actions_int.putExtra("eventName", eventName);
    	actions_int.putExtra("mode", mode);
        startActivity(actions_int);
	}
	
	protected void launchEventDevicesActivity(int mode) {
    	Intent products = new Intent(this,EventDevicesActivity.class);
    	products.putExtra("eventName", eventName);
    	products.putExtra("mode",mode);
    	startActivity(products);
	}
	
	
	
	private void toggleEdit(TextView view) {
	    Button headingRightButton = (Button)findViewById(R.id.right_btn);

		if (editing) {
			headingRightButton.setText("Done");
		} else {
			headingRightButton.setText("Edit");
		}
		editing = !editing;
	}


    /**
     * Builds the next occurrence of the chosen weekday, hour and minute, with seconds set to zero.
     * The day offset is the chosen weekday minus today's weekday, wrapped into 0 to 6. Example:
     * today is Wednesday (4) and Monday is chosen (index 1, so 2), which gives 2−4 = −2, plus 7 =
     * 5 days ahead.
     */
    public String getTimeString() {
    	Calendar now = Calendar.getInstance();
    	int hrs = hours_whl.getCurrentItem();
    	int min = mins_whl.getCurrentItem();
    	int day = days_whl.getCurrentItem()+1;

    	Calendar eventCal = Calendar.getInstance();
    	eventCal.set(now.get(Calendar.YEAR),now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), hrs, min, 0);
    			
    	int days = day-now.get(Calendar.DAY_OF_WEEK);
    	if (days<0) days+=7;
    	eventCal.add(Calendar.DAY_OF_MONTH, days);
    	// Only an offset of 0 can fall in the past, when today's weekday is chosen with a time
    	// already gone. In that case message29 is shown and the date moves on one week. Because
    	// seconds are set to zero, choosing the current minute usually counts as past.
    	if (eventCal.compareTo(now)<0) {
    		Home.userMessage(R.string.message29);
    		eventCal.add(Calendar.DAY_OF_MONTH,7);
    	}
    	
    	// The format is "T" hh:mm, then ",S" dd/mm/yy, with a one-based month and the year minus
    	// 2000. Example: 7 and 5 give "T07:05,S" followed by three two-digit date parts.
    	String str = String.format("T%02d:%02d,S%02d/%02d/%02d",hrs,min,eventCal.get(Calendar.DAY_OF_MONTH),eventCal.get(Calendar.MONTH)+1,eventCal.get(Calendar.YEAR)-2000);
    	Log.d("EventActivity.getTimeString",str);
    	return str;
    }
	
	

	@Override
	protected void onResume() {
		super.onResume();
	    // Paired with decActivityCount in onPause.
	    Home.incActivityCount("EventActivity");
	    // The event is looked up again by its id, which survives a rename and the reload the count
	    // may have made, because an edit screen opened from here may have renamed it.
	    if (event!=null) {
	    	event = Home.getEventById(event.getId());
	    }
	    if (event!=null) {
	    	eventName = event.getName();
	    	event.timers = Home.getTimersForEvent(eventName);
	        TextView name_view = (TextView)findViewById(R.id.name_txt);
	        name_view.setText(eventName);
	    }
		// Gives this screen's status bar to Home while the screen is visible; onPause clears it.
		Home.setStatusBar(statusBar);
	}

	@Override
	protected void onPause() {
		super.onPause();
	    Home.decActivityCount("EventActivity");
		Home.setStatusBar(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	


}
