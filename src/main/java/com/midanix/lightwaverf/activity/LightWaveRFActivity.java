/*
 * Hosts five tabs (zones, events, timers, help, settings) under a shared header whose left and
 * right buttons move the current list tab between viewing, editing and adding, by calling the tab
 * activities that Home holds. It also owns the UDP listener: startListener replaces any running
 * MyAsynchUdpListener, whose messages are routed to switch status handlers, polling, meter values
 * or udpResponse, which marks or clears errors on the matching event or device. On creation it
 * starts UDP when the extras ask for it, then starts it again if auto-login applies and the user
 * is logged in, or otherwise opens the login screen. onResume registers this instance as Home's
 * main activity and replaces the listener each time.
 */
package com.midanix.lightwaverf.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.TabElementView;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;
import com.midanix.lightwaverf.udp.AsyncUDPListener;
import com.midanix.lightwaverf.udp.UdpSend;

public class LightWaveRFActivity extends TabActivity {

	private String TAG = "LightwaveRFActivity";
	
    protected Dialog mSplashDialog;
    protected Dialog mLoginDialog;
    protected Dialog mRegisterDialog;
    private LightWaveRFActivity activity;
    private boolean isInForeground = false;
    private boolean firstView = true;
    private int introID;
    /**
     * The one listener this activity runs; startListener stops and replaces it, and stopListener
     * stops it and sets it to null.
     */
    private MyAsynchUdpListener listener;
	protected TextWatcher tWatcher;
    protected EditText wifi_txt;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Timer updates are restarted only when Home does not already have this instance as its
        // main activity; onResume registers it later.
        if (Home.getMainActivity() != this) {
        	Home.startUpdates(this);	// Restart timer updates
        }
        
        setContentView(R.layout.main);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	boolean startUDP = extras.getBoolean("startUDP", false);
        	if (startUDP) {
        		// Start listener for wifi message response broadcasts on all activities
      		   	startUDP();
        	}
        }
        
        // Besides dismissing any splash dialog, this chooses the start path: UDP for a logged-in
        // auto-login user, otherwise the login screen.
        removeSplashScreen();
        
        Resources res = getResources(); // Resource object to get Drawables
        final TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
         // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ZonesActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("home").setIndicator(new TabElementView(this,
        															Home.getString(R.string.home),
        															res.getDrawable(R.drawable.ic_tab_home))
        			).setContent(intent);
        // Tabs are added in the order zones, events, timers, help, settings, so setTab and
        // setCurrentTab use indices 0 to 4 in that order.
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, EventsActivity.class);
        spec = tabHost.newTabSpec("events").setIndicator(new TabElementView(this,
							Home.getString(R.string.events),
							res.getDrawable(R.drawable.ic_tab_events))
							).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, TimersActivity.class);
        spec = tabHost.newTabSpec("timers").setIndicator(new TabElementView(this,
                							"Timers",
                							res.getDrawable(R.drawable.ic_tab_timers))
                							).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, HelpActivity.class);
        intent.putExtra("url", "http://www.support.example/Android-support");
        intent.putExtra("back", false);
        spec = tabHost.newTabSpec("help").setIndicator(new TabElementView(this, 
        							Home.getString(R.string.help),
							res.getDrawable(R.drawable.ic_tab_help))
							).setContent(intent);
        tabHost.addTab(spec);


        // Settings activity
        intent = new Intent().setClass(this, SettingsActivity.class);
        intent.putExtra("back", false);
        spec = tabHost.newTabSpec("settings").setIndicator(new TabElementView(this,
        							Home.getString(R.string.settings),
        							res.getDrawable(R.drawable.ic_tab_settings))
        			).setContent(intent);
        tabHost.addTab(spec);

        // Select the home tab page
        tabHost.setCurrentTab(0);

        // The button labels double as state: the left reads Edit, Done or Cancel and the right
        // reads Plus or Done, and the listeners compare the text against these strings to know
        // which mode they are in.
        final String editString = getString(R.string.edit);
        final String doneString = getString(R.string.done);
        final String plusString = getString(R.string.plus);
        final String cancelString = getString(R.string.cancel);
        
        //Add the plus button to the top
        final Button headingRightButton = (Button) findViewById(R.id.headingRightButton);
        final Button headingLeftButton = (Button) findViewById(R.id.headingLeftButton);
        
        //Add edit button to the top
        headingLeftButton.setText(editString);
        headingRightButton.setText(plusString);

        headingLeftButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
            	// Turn on or off the edit mode depending on the label text
            	boolean startEdit = headingLeftButton.getText().toString().equals(editString);
            	boolean wasCancelled = headingLeftButton.getText().toString().equals(cancelString);
            	
            	if (startEdit) {
            		headingLeftButton.setText(doneString);
            		headingRightButton.setVisibility(View.INVISIBLE);
            	} else {
            		headingLeftButton.setText(editString);                        		
            		headingRightButton.setText(plusString);
            		headingRightButton.setVisibility(View.VISIBLE);
            		// Back to the plus button's width, which Done on the home tab widened.
            		ViewGroup.LayoutParams frame = headingRightButton.getLayoutParams();
            		// 36dp converted to pixels and rounded; at density 1.5 this is (int)(54 + 0.5)
            		// = 54.
            		frame.width = (int) (36 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
            		headingRightButton.setLayoutParams(frame);
            	}
            	// Called after the label has changed, so the timers branch below sees the new
            	// text.
            	toggleEdit(tabHost, wasCancelled);
        	}

			// Only the current tab's activity is told, and a null reference in Home means nothing
			// happens.
			private void toggleEdit(final TabHost tabHost, boolean wasCancelled) {
				if (tabHost.getCurrentTabTag().equals("home") && Home.zonesActivity != null) {
					if (wasCancelled) {
						Home.zonesActivity.cancelAdd();
					} else {
						Home.zonesActivity.editZones();
					}            		
				} else if (tabHost.getCurrentTabTag().equals("events") && Home.eventsActivity != null) {
					// Show or hide the delete buttons at the right hand side of the rows in the event list
					if (wasCancelled) {
						Home.eventsActivity.cancelAdd();
					} else {
						Home.eventsActivity.editEvents();
					}            		
				} else if (tabHost.getCurrentTabTag().equals("timers") && Home.timersActivity != null) {
					// Show or hide the delete buttons at the right hand side of the rows in the timers list
					if (headingLeftButton.getText().toString().equals(doneString)) {
						Home.timersActivity.setEditMode(true);
					} else {
						Home.timersActivity.setEditMode(false);
					}            		
				}
			}
		});            
                    
        headingRightButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
            	// Show or hide edit controls depending on the label text
            	boolean doSave = headingRightButton.getText().toString().equals(doneString);
            	            	
            	ViewGroup.LayoutParams frame = headingRightButton.getLayoutParams();
            	float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                	
            	// From Plus on the zones tab below the zone limit, the button becomes a wider Done
            	// (60dp, 90 pixels at density 1.5) and the left becomes Cancel; everywhere else it
            	// stays Plus at 36dp and only the add action runs.
            	if (headingRightButton.getText().toString().equals(plusString)) {
            		// Change the plus button to a done button if we are on the first tab, unless no
            		// more zones may be added (toggleEdit then shows the limit error)
            		if (tabHost.getCurrentTabTag().equals("home") && Home.getZones().size() < Home.MAX_ZONES) {
                		headingRightButton.setText(doneString);
                		headingLeftButton.setText(cancelString);
                		frame.width = (int) (60 * scale + 0.5f);
            		} else {
            			frame.width = (int) (36 * scale + 0.5f);
            		}
            	} else {
            		headingRightButton.setText(plusString);
            		headingLeftButton.setText(editString);
            		frame.width = (int) (36 * scale + 0.5f);
             	}
            	headingRightButton.setLayoutParams(frame);
            	toggleEdit(tabHost, doSave);
            	// The help message is requested after every press of the right button.
            	Home.showHelp(R.string.help6,activity);
        	}

			// With doSave false, the zones tab adds a zone, the events tab adds an event only if
			// Home.checkTimerEventLimit allows it, and the timers tab always adds a timer.
			private void toggleEdit(final TabHost tabHost,	boolean doSave) {
				if (tabHost.getCurrentTabTag().equals("home") && Home.zonesActivity != null) {
					if (doSave) {
						Home.zonesActivity.saveAdd();
					} else {
			    		// No more zones than Home has zone ids (Home.MAX_ZONES) may be created. At the
			    		// limit an error is shown and no zone is added.
			    		if (Home.getZones().size() >= Home.MAX_ZONES) {
							Home.showError(R.string.error, R.string.error_zones_limit, activity);
		                	return;
			    		}
			    		else
			    		{
			    			Home.zonesActivity.addZone();
			    		}
					}            		
				} else if (tabHost.getCurrentTabTag().equals("events") && Home.eventsActivity != null) {            		
					// When the limit check fails, a message is shown and no event is added.
					if (Home.checkTimerEventLimit()) 
					{
						Home.eventsActivity.addEvent();
					}
					else
					{
						Home.userMessage(R.string.message19);
					}
				} else if (tabHost.getCurrentTabTag().equals("timers") && Home.timersActivity != null) {            		
					Home.timersActivity.addTimer();
				}
			}
		});            
        
    	// Setup a listener for when the active tab is changed
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	    	 @Override
	    	 public void onTabChanged(String tabId) {
	    		  // Show or hide the plus button depending on the active tab
	         	ViewGroup.LayoutParams frame = headingRightButton.getLayoutParams();
	         	float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                	
		    	// See if the header for the panel text needs hiding or not
				TextView header_txt = (TextView) findViewById(R.id.headingTextView);
				// Entering any list tab resets the buttons to Edit and Plus at 36dp and turns edit
				// mode off in all three list activities, so no tab keeps an unfinished edit.
				if (tabHost.getCurrentTabTag().equals("home") || tabHost.getCurrentTabTag().equals("events") || tabHost.getCurrentTabTag().equals("timers")) {
					headingLeftButton.setVisibility(View.VISIBLE);
					headingLeftButton.setText(getString(R.string.edit));
					headingRightButton.setVisibility(View.VISIBLE);
					headingRightButton.setText(getString(R.string.plus));
         			frame.width = (int) (36 * scale + 0.5f);		                		
                	headingRightButton.setLayoutParams(frame);
		    		if (Home.zonesActivity != null) {
						Home.zonesActivity.setEditMode(false);
		    		}
		    		if (Home.eventsActivity != null) {
		    			Home.eventsActivity.setEditMode(false);
		    		}
		    		if (Home.timersActivity != null) {
		    			Home.timersActivity.setEditMode(false);
		    		}
		    		if (tabHost.getCurrentTabTag().equals("events")) {
		    			header_txt.setText(R.string.events);
		    		} else if (tabHost.getCurrentTabTag().equals("timers")) {
		    			header_txt.setText(R.string.timers);
		    		} else {
	                	// The zones tab header shows the user's name, or the email address when no
	                	// name is set.
	                	String str = Home.getName();	// Forename Surname
	                	if (str == null || str.equals("")) {	// If no name entered, then use email address
	                		str = Home.getEmail();
	                	}            	            		
		    			header_txt.setText(str);
		    		}
				} else {
					// This tab does not need the edit or plus buttons any more
					String str = Home.getName();	// Forename Surname
        			if (str == null || str.equals("")) {	// If no name entered, then use email address
						str = Home.getEmail();
        			}
					// Help and settings hide both header buttons and show the name or email as the
					// title.
					headingLeftButton.setVisibility(View.INVISIBLE);
					headingRightButton.setVisibility(View.INVISIBLE);
					TextView title_txt = (TextView) findViewById(R.id.headingTextView);
					title_txt.setText(str);
				}
				// The zones tab also refreshes its home and away buttons whenever it is shown.
				if (tabHost.getCurrentTabTag().equals("home")) {
		    		if (Home.zonesActivity != null) {
		    			Home.zonesActivity.setHomeAwayButtons();
		    		}
				}
           	}
        });
		activity = this;
    }

    public void setHeader(String text) {
    	TextView header_txt = (TextView) findViewById(R.id.headingTextView);
        header_txt.setText(text);
    }

	// Start listener for wifi messge response broadcasts on all activities
    public void startUDP() {
		startListener();
		listener.ready = true;
		UdpSend.poll();
    }
    
    public void showOffline() {
		Intent offlineActivity = new Intent(this, OfflineActivity.class);
		startActivity(offlineActivity);
    }
    
	/**
	 * A listener is created only if none exists, so a reply to the command sent with this id can
	 * be received.
	 */
	public void sendDebugCommand(String cmd, int id) {
		if (listener == null) startListener();
       	listener.ready = true;
		UdpSend.sendWithID(cmd, id);
	}

	/**
	 * Null or empty messages are ignored. UdpSend.response decides whether the reply reports
	 * success: on failure the last error from Home is shown and marked on the open tab, on success
	 * the matching mark is cleared. A NullPointerException while handling is caught and the raw
	 * message is printed to standard error.
	 */
	public void udpResponse(String msg) {
		if ( msg != null && msg.length() > 0 ) {
			try
			{
				if (!UdpSend.response(msg)) {
					String[] actionInfo = Home.getLastErrorInfo();
					showActionError(actionInfo);
					updateActiveTabAfterError(actionInfo);
				} else {
					updateAfterUDPResponse(msg);
				}
			}
			catch (NullPointerException npe)
			{
				System.err.println(msg);
			}
		}
	}

	/**
	 * actionInfo holds type, name and time; a type containing "event" clears the named event's
	 * error in the events list, any other type clears the named device's error in the open zone
	 * screen, and an array whose length is not 3 is ignored.
	 */
	private void updateAfterUDPResponse(String msg) {
		String[] actionInfo = UdpSend.getLastResponseInfo();
		if (actionInfo != null && actionInfo.length == 3) {
			if (actionInfo[0].indexOf("event") != -1) {
				if ( Home.eventsActivity != null ) {
					Event event = Home.getEventNamed(actionInfo[1]);
					if (event != null) {
						Home.eventsActivity.clearEventError(event);
					}            		
				}  
			} else {
    			if ( Home.zoneActivity != null ) {
    				// Update the device icon on the screen
	    			Zone zone = Home.zoneActivity.zone;
	    			Device device = zone.getDeviceNamed(actionInfo[1]);
	    			if (device != null) {
		    			Home.zoneActivity.clearDeviceError(device);
	    			}
    			}  
			}
		}
	}

	private void updateActiveTabAfterError(String[] actionInfo) {
		if (actionInfo != null && actionInfo.length == 3) {
			// The type must equal "timer" exactly and only shows a message; event errors match any
			// type containing "event".
			if (actionInfo[0].equals("timer")) {
				Home.userMessage(R.string.udp_error1);
			} else if (actionInfo[0].indexOf("event") != -1) {
				if ( Home.eventsActivity != null ) {
					Event event = Home.getEventNamed(actionInfo[1]);
					if (event != null) {
						Home.eventsActivity.setEventError(event);
					}            		
				}  
			} else {
				if ( Home.zoneActivity != null ) {
					// Update the device icon on the screen
					Zone zone = Home.zoneActivity.zone;
					Device device = zone.getDeviceNamed(actionInfo[1]);
					if (device != null) {
						Home.zoneActivity.setDeviceError(device);
					}
				}  
			}
		}
	}

	/**
	 * Called when the listener reports the switch is reachable; updateRemoteUI gets false here and
	 * true in lostSwitch, and the not-registered message is turned off.
	 */
	public void switchAvailable() {
		Log.d(TAG,"switchAvailable called");
		UdpSend.switchAvailable();
    	Home.updateRemoteUI(false);	// Enable or disable remote and internet buttons
    	Home.setShowNotRegistered(false);
		if ( UdpSend.getNotRegistered() ) {
			UdpSend.notRegistered(false);
		}
	}

	public void lostSwitch() {
		Log.d(TAG,"lostSwitch called");
		UdpSend.lostSwitch();
    	Home.updateRemoteUI(true);	// Enable or disable remote and internet buttons
	}

	/**
	 * The message shows at most once, since the flag is cleared right after it, and
	 * switchAvailable also clears it.
	 */
	public void notRegistered() {
		if ( Home.getShowNotRegistered() ) {
			Home.userMessage(R.string.message11);
			Home.setShowNotRegistered(false);
		}
		UdpSend.notRegistered();
	}

    public void showHiddenTabs() {
        TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
        tabs.setVisibility(View.VISIBLE);
        TabHost tabHost = getTabHost();
        tabHost.setCurrentTab(0);
    }
    
    public void setTab(int tabNo) {
    	TabHost tabHost = getTabHost();
    	tabHost.setCurrentTab(tabNo);
    }
    
    protected void removeSplashScreen() {
    	if (Home.getAutoLogin() && Home.getLoggedIn() ) {
    		// Enable UDP processing
   		   	startUDP();	// Start listener for wifi messge response broadcasts on all activities
    	} else {
    		// Show the login screen now
    		showLoginScreen();
    	}
        
        if (mSplashDialog != null) {
        	try {
				mSplashDialog.dismiss();
				mSplashDialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * The splash cannot be cancelled by the user; removeSplashScreen runs through the handler 5000
     * ms after it is shown.
     */
    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splash_screen);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
           public void run() {
               removeSplashScreen();
           }
       }, 5000);
    } 
    
    protected void showLoginScreen() {
		Intent loginActivity = new Intent(this, LoginActivity.class);
		startActivity(loginActivity);
    } 

    /**
     * actionInfo must hold type, name and time at indices 0 to 2. If the error screen is already
     * open, its list is refreshed instead of starting a second one.
     */
    protected void showActionError(String[] actionInfo) {
    	if (actionInfo != null) {
    		// Show the action errors screen if it is not already showing, otherwise update the list if visible
    		if ( Home.actionErrorActivity == null ) {
	    		Intent actionErrorsActivity = new Intent(activity, ActionErrorActivity.class);
	    		actionErrorsActivity.putExtra("actionType", actionInfo[0]);
	    		actionErrorsActivity.putExtra("actionName", actionInfo[1]);
	    		actionErrorsActivity.putExtra("actionTime", actionInfo[2]);
	    		startActivity(actionErrorsActivity);
    		} else {
    			Home.actionErrorActivity.updateList();
    		}
    	}
    } 

	/**
	 * Returns the Wi-Fi SSID with double quotes removed, since Android may report it quoted, or an
	 * empty string when there is no connection info or no SSID.
	 */
	public String getSSID() {
		String ssid = "";
		
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    if (wifiInfo == null) {
	    	ssid = "";
	    } else {
	    	ssid = wifiInfo.getSSID();
	    	if (ssid == null) {
	    		ssid = "";
	    	}
			ssid = ssid.replace("\"", "");	    		
	    	Log.d(TAG,ssid);
	    }
		return ssid;
	}
    
    @Override
    protected void onResume() {
            super.onResume();
            // Each time it comes to the front, this instance is registered with Home, the SSID is
            // recorded and the UDP listener is replaced.
            if (Home.getMainActivity() != this) {
            	Home.setMainActivity(this);
            }
            Log.d(TAG,"onResume");
            firstView = false;
         	Home.setCurrentSSID(getSSID());

         	Home.incActivityCount(TAG);
    		startListener();
    }
    
    @Override
    protected void onPause() {
           super.onPause();
           Log.d(TAG,"onPause");
           Home.decActivityCount(TAG);
           // When no counted activity is visible any more, firstView is set back to true; onResume
           // clears it.
           if (Home.getActivityCount() == 0) {
        	   firstView = true;
           }
    }

    @Override
    protected void onStop() {
           super.onStop();
           Log.d(TAG,"onStop");
     }
    
	public void stopListener() {
		Log.d(TAG,"stopListener");
		if (listener != null) {
			listener.stop();
			listener = null;
		}
	}

	public void recreateListener() {
		stopListener();
		startListener();
	}
	
	/**
	 * Any running listener is always stopped first. UdpSend.poll runs only if the new listener
	 * already reports ready after execute, and ready is then set to true.
	 */
	public void startListener() {
		Log.d(TAG,"startListener "+listener);
		if (listener != null) {
			listener.stop();
			listener = null;
		}
		listener = new MyAsynchUdpListener();
		listener.execute();
		if (listener.ready) {
			UdpSend.poll();
		}
		listener.ready = true;		
	}
    
  private class MyAsynchUdpListener extends AsyncUDPListener {

	private String TAG = "MyAsynchUdpListener";
	
	@Override
	protected void onProgressUpdate(String... values) {
		Log.d(TAG,"onProgressUpdate: "+values[0]);
		String testValue = values[0];
		if (testValue.equals("switchAvailable")) {
			switchAvailable();
		} else if (testValue.equals("lostSwitch")) {
			lostSwitch();
		} else if (testValue.equals("notRegistered")) {
			notRegistered();
		} else if (testValue.equals("poll")) {
			UdpSend.poll();
		} else if (testValue.equals("recreateListener")) {
			// When the listener asks to be recreated, it is replaced through startListener.
			startListener();
		} else if (testValue.startsWith(String.valueOf(UdpSend.METER_ID))) {
			// Meter values message
			Home.setMeterValues(testValue,true);
		} else {
			udpResponse(values[0]);
		}
	}

	/**
	 * Sets the stop flag on the UDP service if there is one, then calls cancel(true) and marks the
	 * listener paused.
	 */
	public void stop() {
		Log.d(TAG,"stop()");
		if (udpServices != null ) {
			udpServices.setStop(true);
		}
        this.cancel(true);
        this.setPaused(true);
    }

	public void restart() {
	}
}    

}
