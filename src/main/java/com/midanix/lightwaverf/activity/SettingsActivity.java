/*
 * Shows and edits the account settings held in the static Home store, and sends some of them to
 * the hub through UdpSend. onCreate only wires the listeners. onResume fills the text fields from
 * Home through getSettingsFromHouse, starts a background location lookup and refreshes the
 * location, timezone and Wi-Fi labels through updateLabels; onPause saves Home. Most buttons open
 * a non-cancelable confirm dialog whose Yes handler writes to Home, pushes or pulls the account,
 * or sends a UDP command. The alertShown flag is shared by the logout, location and timezone
 * dialogs, so only one of them is open at a time, and saveLocked throttles the save-to-web button.
 */
package com.midanix.lightwaverf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.GPSTracker;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.TimeZone;
import java.util.Timer;

public class SettingsActivity extends Activity {

	private final String TAG="SettingsActivity";

	/**
	 * Set in onCreate so the anonymous listeners can pass the activity to an Intent.
	 */
	private SettingsActivity activity;
	/**
	 * name_txt, elecrate and impkwh are assigned only in getSettingsFromHouse, which onResume
	 * always reaches through updateLabels; the name, rate and imp/kWh buttons and saveSettingsInfo
	 * read them, so they rely on onResume having run first.
	 */
	private TextView name_txt;
	private TextView email;
	private TextView pin;
	private TextView elecrate;
	private TextView impkwh;
	private TextView hubSerial;
	private Timer web_tmr;

	/**
	 * The same object as this, kept in a named field so the anonymous listeners can build
	 * AlertDialogs with it.
	 */
	final Context context=this;
	GPSTracker gpsTracker;

	/**
	 * True from a save-to-web tap until No is chosen or 10 seconds pass, so repeated taps in that
	 * time open no further dialogs.
	 */
	private boolean	saveLocked;
	private final boolean newWebService = false;
	/**
	 * Shared by the logout, save-location and save-timezone dialogs. It is set when one of them
	 * opens and cleared by every button of that dialog, so while one is open, taps on the other
	 * two do nothing; the dialogs are non-cancelable, so only a button press clears it.
	 */
	private boolean alertShown = false;
	/**
	 * city and country hold the device location from the last getLocation run and are written on
	 * the UI thread; an empty city makes the save-location button refuse.
	 */
	private String city="";
	private String country="";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		Bundle b = getIntent().getExtras();
		// The back extra decides whether the header holding the back button is shown; a missing
		// key reads as false, which hides it.
		Boolean back = b.getBoolean("back");
		activity = this;

		Button name_btn = (Button) findViewById(R.id.name_btn);
		name_btn.setOnClickListener(new OnClickListener() {

			@Override
					public void onClick(View v) {
						TextView txt = (TextView) findViewById(R.id.email_lbl);
						String str = name_txt.getText().toString();
						// The label shows the typed name, or a single space when the name is
						// empty.
						if (txt != null && !str.equals("")){
							txt.setText(str);
						}
						else{
							txt.setText(" ");
						}
						// The name only goes into Home here and is not saved or pushed; onPause
						// later calls Home.save.
						Home.setName(str);
						Home.userMessage(R.string.message12);
					}
				});
		// In demo mode the name button is hidden, and onResume also hides the whole settings
		// panel.
		if (Home.getDemoMode()){
			name_btn.setVisibility(View.GONE);
		}

		Button back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new OnClickListener() {

			@Override
					public void onClick(View v) {
						finish();
					}
				});
		RelativeLayout lyt = (RelativeLayout) findViewById(R.id.header);
		if (!back){
			lyt.setVisibility(View.GONE);
		}


		// Logout the user..
		Button logout_btn = (Button) findViewById(R.id.logout_btn);
		logout_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alertShown) {
					alertShown = true;
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
					alertDialogBuilder.setMessage(getResources().getString(R.string.warning2));
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// fields_set false copies name, rate and imp/kWh into Home without
							// Home.save, then pushHome uploads the account; message1 appears only
							// when pushHome returns true.
							saveSettingsInfo(false); // Save settings locally only.
							if (Home.pushHome()) {
								Home.userMessage(getResources().getString(R.string.message1));
							}
							// Yes and No both reset the tab, clear the login and open
							// LoginActivity; only No skips the upload and also finishes this
							// activity.
							Home.getMainActivity().setTab(0); // reset the tab
							Home.setLoggedIn(false);
							launchLoginActivity();
							alertShown = false;
						}
					});

					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Home.getMainActivity().setTab(0); // reset the tab
							Home.setLoggedIn(false);
							launchLoginActivity();
							alertShown = false;
							finish();
						}
					});

					alertDialogBuilder.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertShown = false;
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});

		// Save the electricity rate...
		Button elecrate_btn = (Button) findViewById(R.id.elecrate_btn);
		elecrate_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rate text is stored exactly as typed, with no parsing or range check, unlike
				// the imp/kWh value.
				Home.setElecRate(elecrate.getText().toString());
				Home.userMessage(R.string.message12);
			}
		});

		Button wifi_btn = (Button) findViewById(R.id.wifi_btn);
		wifi_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UdpSend.register();
				Home.userMessage(R.string.message11);
			}
		});

		Button impkwh_btn = (Button) findViewById(R.id.impkwh_btn);
		impkwh_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepts whole numbers from 300 to 4000 inclusive. For example "1000" is stored
				// and sent as ReD1F*kP1000, and "+0800" parses to 800 and is stored as "800".
				// "250", "4001" or "12.5" only show impkwh_error.
				int val=0;
				boolean isNaN=false;
				String str = impkwh.getText().toString();
				try {
					val = Integer.parseInt(str);
				}
				catch (NumberFormatException nfe){
					isNaN=true;
				}				
				if (isNaN || val < 300 || val > 4000){
					Home.userMessage(R.string.impkwh_error);
				}
				else{
					Home.setImpKwh(Integer.toString(val));
					UdpSend.send("ReD1F*kP"+val);
					// Unlike the rate button, this saves Home at once, after the value has gone to
					// the hub.
					Home.save();
					Home.userMessage(R.string.message12);
				}
			}
		});

		Button debug_btn = (Button) findViewById(R.id.debug_btn);
		debug_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent debug = new Intent(activity, DebugActivity.class);
				startActivity(debug);
			}
		});
		
		// Save the GPS Tracker Info
		Button saveGPS_btn = (Button) findViewById(R.id.saveGPS_btn);
		saveGPS_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alertShown) {
					// city is filled by getLocation. While it is empty no location has been found
					// yet, so message22 is shown instead of a dialog.
					if (city == null || city.equals("")) {
						Home.userMessage(R.string.message22);
					} else {
										alertShown = true;
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
										String msg = String.format("%s %s %s %s %s) %s %s %s", getResources().getString(R.string.location_change1),
					Home.getName(), getResources().getString(R.string.wifi_link), getResources().getString(R.string.location_change2),
					Home.getMac(), getResources().getString(R.string.to1), city, getResources().getString(R.string.location_change3));
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
					alertDialogBuilder.setMessage(msg);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
										// Yes runs getLocation(true) on the UI thread. That reads
										// a fresh fix, stores it in Home and sends it to the hub,
										// rather than reusing the city shown in the message.
										getLocation(true);
										alertShown = false;
					}
					});

					alertDialogBuilder.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertShown = false;
					}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					}
				}
			}
		});

		// Save the Timezone
		Button saveTimeZone_btn = (Button) findViewById(R.id.saveTimeZone_btn);
		saveTimeZone_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alertShown) {
					alertShown = true;
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
					String tz = Home.getTimeZone();
					// The account timezone is read as "name|hours". The pipe is escaped because
					// split takes a regular expression, and only the name part goes into the
					// message; a value that does not split into exactly two parts is shown whole.
					String[] tokens = tz.split("\\|");
					if (tokens.length==2){
						tz = tokens[0];
					}
					String msg = String.format("%s %s %s %s %s) %s %s. %s", getResources().getString(R.string.timezone_change1),
							Home.getName(), getResources().getString(R.string.wifi_link), getResources().getString(R.string.timezone_change2),
							Home.getMac(), getResources().getString(R.string.to1),tz, getResources().getString(R.string.timezone_change3));
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
					alertDialogBuilder.setMessage(msg);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The account value is read back after Home.setTimeZone(). The hour
							// part must parse as an int, or parseInt throws.
							Home.setTimeZone();
							String tz = Home.getTimeZone();
							String[] tokens = tz.split("\\|");
							if (tokens.length==2){
								int val = Integer.parseInt(tokens[1]);
								// Negative hour offsets wrap into 0..23 before sending, so -5
								// becomes 19 and goes out as FzP19, while 2 goes out as FzP2.
								// Nothing is sent when the value does not split into two parts.
								if (val < 0){
									val += 24;
								}
								UdpSend.send("FzP" + val);
							}
							Home.userMessage(getResources().getString(R.string.message20) + " " + tz);
							alertShown = false;
						}
					});

					alertDialogBuilder.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertShown = false;
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});		
		
		// Add Events/Timers to web
		Button events_btn = (Button) findViewById(R.id.events_btn);
		events_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
				alertDialogBuilder.setMessage(getResources().getString(R.string.message25));
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Home.syncing is checked when Yes is pressed, not when the dialog opens.
						if (Home.syncing)
							Home.userMessage(R.string.syncing_events);
						else
							Home.storeEventsAndTimers();
					}
				});

				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
				
		saveLocked = false;
		// Save the Data to the Web Server
		Button saveSettingsToWebServer = (Button) findViewById(R.id.saveSettingsToWebServer);
		saveSettingsToWebServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!saveLocked){
					saveLocked = true;
					
					// Reset the lock
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						  @Override
						  public void run() {
							Log.d(TAG,"Resetting saveLocked");
							saveLocked=false;
						  }
						}, 10000);					
					
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
					alertDialogBuilder.setMessage(getResources().getString(R.string.warning1));
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Copies the fields into Home without Home.save, then uploads; the
							// success message shows only when pushHome returns true.
							saveSettingsInfo(false);
							if(Home.pushHome()){
								Home.userMessage(getResources().getString(R.string.message1));
							}
						}
					});

					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveLocked=false;
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});


		// Retrieve the Data from the webserver
		Button getSettingsFromWebServer = (Button) findViewById(R.id.getSettingsFromWebServer);
		getSettingsFromWebServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
				alertDialogBuilder.setMessage(getResources().getString(R.string.message2));
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String email_txt = Home.getEmail();
						String password = Home.getPassword();
						// Pulls the account with the stored credentials. On success updateLabels
						// re-reads every field and label from Home, replacing anything typed but
						// not yet stored.
						if(Home.pullHome(email_txt, password)){
							Home.userMessage(getResources().getString(R.string.message3));
							updateLabels();
						}
						else{
							Home.userMessage(getResources().getString(R.string.message15));
						}
					}
				});
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		
		CheckBox switch_chk = (CheckBox) findViewById(R.id.switch_chk);
		switch_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox switch_chk = (CheckBox) v;
				// Save the setting to the local Instance
				Home.setShowSwitchPanel(switch_chk.isChecked());
			}});
		// setChecked does not fire a click listener, so setting the initial state after wiring it
		// stores nothing.
		switch_chk.setChecked(Home.getShowSwitchPanel());

		CheckBox remote_chk = (CheckBox) findViewById(R.id.remote_chk);
		// The initial state of this box comes from UdpSend.isUseRemote in onResume, not from
		// onCreate.
		remote_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox remote_chk = (CheckBox) v;
				// Save the setting to the local Instance
				UdpSend.setRemote(remote_chk.isChecked());
				Log.d(TAG, getResources().getString(R.string.message3) + remote_chk.isChecked());
			}});


		final CheckBox video_chk = (CheckBox) findViewById(R.id.video_chk);
		video_chk.setChecked(!Home.getVideoShown());// Note inverted preference
		video_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox video_chk = (CheckBox) v;
				// Save the setting to the local Instance
				Home.setVideoShown(!video_chk.isChecked());
				Log.d(TAG, "Video checked:" + video_chk.isChecked());
			}});


		// Store the current SSID in the account
		Button saveSSID_btn = (Button) findViewById(R.id.saveSSID_btn);
		saveSSID_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
				String msg = String.format("%s %s %s %s) %s %s. %s", getResources().getString(R.string.save_wifi_msg1),Home.getName(),
						getResources().getString(R.string.save_wifi_msg2),Home.getMac(), getResources().getString(R.string.to1), Home.getCurrentSSID(), 
						getResources().getString(R.string.save_wifi_msg3));
				alertDialogBuilder.setMessage(msg);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Home's current SSID is the value stored by the last getSSID call, which
						// in this class runs from updateLabels.
						String ssid = Home.getCurrentSSID();
						Home.setSSID(ssid);
						Home.save();

						TextView wifi_txt = (TextView) findViewById(R.id.wifi_txt);
						// This label text has a different layout from the one updateLabels writes,
						// and the next updateLabels call replaces it.
						wifi_txt.setText(String.format("Wifi: Current(%s) Account(%s)", Home.getCurrentSSID(), Home.getSSID()));
					}
				});

				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});

		
		CheckBox showtips_chk = (CheckBox) findViewById(R.id.showtips_chk);
		showtips_chk.setChecked(Home.getShowTips());
		showtips_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox showtips_chk = (CheckBox) findViewById(R.id.showtips_chk);
				// Save the setting to the local Instance
				Home.setShowTips(showtips_chk.isChecked());
				Log.d(TAG, "Show Tips checked:" + showtips_chk.isChecked());
			}
		});

		
		CheckBox shownotregistered_chk = (CheckBox) findViewById(R.id.shownotregistered_chk);
		shownotregistered_chk.setChecked(Home.getShowNotRegistered());
		shownotregistered_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox shownotregistered_chk = (CheckBox) findViewById(R.id.shownotregistered_chk);
				// Save the setting to the local Instance
				Home.setShowNotRegistered(shownotregistered_chk.isChecked());
				Log.d(TAG, "Show Not Registered checked:" + shownotregistered_chk.isChecked());
			}
		});		
		// The not-registered box keeps its listener and initial state but is hidden on every
		// create.
		shownotregistered_chk.setVisibility(View.GONE);

		
		// SSID
		CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
		ssid_chk.setChecked(Home.getUseWifi());
		ssid_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
				// Checking the box shows a warning; the value below is stored right away as
				// checked, and Cancel unchecks the box and stores it unchecked again.
				if (ssid_chk.isChecked()){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
					String msg = getResources().getString(R.string.message26);
					// The warning names the account SSID from Home.getSSID, not the network the
					// device is on now.
					msg = msg.replace("#SSID_NAME#",Home.getSSID());
					alertDialogBuilder.setMessage(msg);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CheckBox ssid_chk = (CheckBox) findViewById(R.id.ssid_chk);
							ssid_chk.setChecked(false);
							Home.setUseWifi(false);
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				// Save the setting to the local Instance
				Home.setUseWifi(ssid_chk.isChecked());
				Log.d(TAG, "SSID checked:" + ssid_chk.isChecked());
			}}); 


		CheckBox autologin_chk = (CheckBox) findViewById(R.id.autologin_chk);
		autologin_chk.setChecked(Home.getAutoLogin());
		autologin_chk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox autologin_chk = (CheckBox) findViewById(R.id.autologin_chk);
				// Save the setting to the local Instance
				Home.setAutoLogin(autologin_chk.isChecked());
				Log.d(TAG, "Video checked:" + autologin_chk.isChecked());
			}
		});

		// Hide the new web service controls
		CheckBox newWebService_chk = (CheckBox) findViewById(R.id.newwebservice_chk);
		Button getAccessToken_btn = (Button) findViewById(R.id.getAccessToken_btn);
		// Both web service controls are hidden on every create.
		newWebService_chk.setVisibility(View.GONE);
		getAccessToken_btn.setVisibility(View.GONE);
	}
	
	
	/**
	 * Reads the connected network's name and strips the double quotes Android puts around a UTF-8
	 * SSID, so "HomeNet" becomes HomeNet, then stores it as Home's current SSID. Returns an empty
	 * string when there is no connection info.
	 */
	public String getSSID(){

		WifiManager wifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
		if(wifiInfo == null)
			return "";
		String ssid = wifiInfo.getSSID();
		if (ssid == null){
			ssid="";
		}
		//Remove the quotes
		ssid = ssid.replace("\"", "");
		Home.setCurrentSSID(ssid); // Store the current SSID
		Log.d(TAG, ssid);
		return ssid;

	}


	/**
	 * Builds "ABBR Name|hours" for the device timezone. The abbreviation is the first letter of
	 * each word of the display name, and hours is the raw offset in whole hours, truncated toward
	 * zero. Eastern Standard Time, at -18000000 ms, gives "EST Eastern Standard Time|-5", and
	 * +5:30 gives 5. The raw offset leaves out daylight saving.
	 */
	private String getTimeZone(){
		TimeZone timeZone = TimeZone.getDefault();
		int hours = timeZone.getRawOffset() / (60 * 60 * 1000);
		String name = timeZone.getDisplayName();
		String abbre="";

		String[] tokens = name.split(" ");
		for (String s : tokens) {
			abbre += s.charAt(0);
		}
		
		String str = String.format("%s %s|%d",abbre, name, hours);
		
		return str;
	}

	
	private boolean confirm(String msg){
		return true;
	}
	
	
	/**
	 * Reads a fix from a new GPSTracker. When store is true it saves the fix to Home and sends it
	 * to the hub, and in either case it shows the device and account locations in location_lbl.
	 * When no location is available, the tracker's settings alert is shown and city, country and
	 * Home stay as they were.
	 */
	private void getLocation(boolean store) {
		GPSTracker gps = new GPSTracker(this);
		if (gps.canGetLocation()) {
			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();
			final String gpsCity = gps.getCity();
			final String gpsCountry = gps.getCountry();

			if (store){
				// Coordinates are zero-padded to three integer digits and two decimals, and the
				// negative format is one wider for the sign: 51.5 becomes 051.50, -0.12 becomes
				// -000.12 and 123.456 becomes 123.46.
				if (latitude < 0) {
					Home.setLat(String.format("%07.2f", latitude));
				} else {
					Home.setLat(String.format("%06.2f", latitude));
				}
				if (longitude < 0) {
					Home.setLon(String.format("%07.2f", longitude));
				} else {
					Home.setLon(String.format("%06.2f", longitude));
				}
				Home.setCity(gps.getCity());
				Home.setCountry(gps.getCountry());
				// The pair is sent in quotes, for example FpP"051.50,-000.12".
				UdpSend.send(String.format("FpP\"%s,%s\"", Home.getLat(), Home.getLon()));				
			}
			// The account half reads Home after any store above, so when store is true both halves
			// name the same place.
			final String str = String.format("%s:%s (%s, %s)\n%s (%s, %s)", getResources().getString(R.string.location),
					getResources().getString(R.string.current), gpsCity, gpsCountry, getResources().getString(R.string.account),
					Home.getCity(), Home.getCountry());
			if (store){
				Home.userMessage(getResources().getString(R.string.message21) + " " + str);	
			}
			// asyncGetLocation calls this from its worker thread, and a view may be set only on the
			// UI thread; city and country are set there too, where updateLabels and the save
			// button read them. Called on the UI thread, this runs at once.
			runOnUiThread(new Runnable() {
				public void run() {
					city = gpsCity;
					country = gpsCountry;
					TextView location_lbl = (TextView) findViewById(R.id.location_lbl);
					location_lbl.setText(str);
				}
			});
		} else {
			gps.showSettingsAlert();
		}
		// Runs after either branch, once the values have been read.
		gps.stopUsingGPS();
	}
	
	/**
	 * Set the focus to the next EditText when 2 characters are entered
	 * automatically
	 * 
	 * @param from
	 * @param to
	 */
	static void setSkipRight(TextView from, final TextView to) {
		// Focus moves whenever a change leaves the text at exactly 2 characters, including
		// deleting down from 3.
		from.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 2) {
					to.requestFocus(View.FOCUS_RIGHT);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setDebugViewsVisibility(){
		boolean debug_account;
		Button button = (Button) findViewById(R.id.debug_btn);
		
		final String[] debug_accounts = getResources().getStringArray(R.array.debug_accounts);
		debug_account = false;
		
		//
		// Check to see if this account an account used for debugging
		if (debug_accounts != null){
			String accountEmail = Home.getEmail();
			if (accountEmail != null && !accountEmail.equals("")){
				String[] tokens = accountEmail.split("@");
				if (tokens.length > 1){
					String accountDomain = tokens[1];
					
					for (int i=0;i<debug_accounts.length;i++){
						if (debug_accounts[i].charAt(0)=='*'){
							//
							// Check the email domain
							tokens = debug_accounts[i].split("@");
							if (tokens[1].equals(accountDomain)){
								debug_account = true;
								break;
							}
						}
						else {
							//
							// Check the email account
							if (debug_accounts[i].equals(accountEmail)){
								debug_account = true;
								break;
							}
						}
					}
				}
			}
		}
		
		if (debug_account){
			//
			// Make the buttons visible...
			findViewById(R.id.impkwh_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.impkwh_txt).setVisibility(View.VISIBLE);
			findViewById(R.id.impkwh_lbl).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.impkwh_btn).setVisibility(View.GONE);
			findViewById(R.id.impkwh_txt).setVisibility(View.GONE);
			findViewById(R.id.impkwh_lbl).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Fills the name, email, rate, imp/kWh and hub serial views from Home and keeps the views in
	 * the fields that the button handlers and saveSettingsInfo read.
	 */
	private void getSettingsFromHouse() {
		name_txt = (TextView) findViewById(R.id.name_txt);
		String str = Home.getName();			
		setValueIfSet(name_txt, str);

		email = (TextView) findViewById(R.id.email_lbl);
		// The email label shows the name and falls back to the email only when the name is empty.
		if (str == null || str.equals("")){
			str = Home.getEmail();
		}
		setValueIfSet(email, str);

		elecrate = (TextView) findViewById(R.id.elecrate_txt);
		setValueIfSet(elecrate, String.valueOf(Home.getElecRate()));

		impkwh = (TextView) findViewById(R.id.impkwh_txt);
		setValueIfSet(impkwh, String.valueOf(Home.getImpKwh()));

		hubSerial = (TextView) findViewById(R.id.hubSerial);
		// A six-part colon-separated serial shows its last three parts joined by dashes, so
		// 01:02:03:04:05:06 shows as 04-05-06; any other shape shows XX-XX-XX.
		String[] tokens = Home.getHubSerial().split(":");
		String serial = "XX-XX-XX"; 
		if (tokens != null && tokens.length==6){
			serial = tokens[3]+"-"+tokens[4]+"-"+tokens[5];
		}
		
		setValueIfSet(hubSerial, serial);

	}

	protected void launchLoginActivity() {
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
	}	

	/**
	 * Null or empty text is written as a single space.
	 */
	private void setValueIfSet(TextView tv, String value) {
		if (value != null && value.length() > 0) {
			tv.setText(value);
		} else {
			tv.setText(" ");
		}
	}

	/**
	 * Utility to copy the settings fields into the home, optionally saving them
	 * 
	 * @param fields_set
	 */
	private void saveSettingsInfo(boolean fields_set) {
		// Empty rate or imp/kWh text is stored as "0". With fields_set false, which both callers
		// pass, Home is only updated in memory, and neither save nor settingsUpdated runs.
		String name = name_txt.getText().toString();
		String elec_rate = elecrate.getText().toString();
		String imp_kwh = impkwh.getText().toString();
		if(elec_rate == null || elec_rate.equals(""))
			elec_rate = "0";
		if(imp_kwh == null || imp_kwh.equals(""))
			imp_kwh = "0";

		Home.setName(name);
		Home.setElecRate(elec_rate);
		Home.setImpKwh(imp_kwh);

		if (fields_set) {
			Home.save();
			Home.settingsUpdated();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// Demo mode hides the panel and skips setDebugViewsVisibility, but updateLabels at the end
		// still runs getSettingsFromHouse in both modes.
		Log.d(TAG,"onResume");
		super.onResume();

		View panel = findViewById(R.id.scrollView1);
		
		TextView version_lbl = (TextView) findViewById(R.id.version_lbl);
		String demo = "";
		
		if (Home.getDemoMode()) {
			demo = "Demo Mode";
			panel.setVisibility(View.GONE);
		}
		else{
			getSettingsFromHouse();
			setDebugViewsVisibility();
			panel.setVisibility(View.VISIBLE);
		}
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;
			String versionName = pinfo.versionName;
			// The label lists the version name, build number and hub firmware, plus "Demo Mode" in
			// demo mode; if the package lookup fails, the label is hidden.
			versionName =String.format("%s %s %s %d %s %s %s", 
					getResources().getString(R.string.version),
					versionName,
					getResources().getString(R.string.build),
					versionNumber,
					getResources().getString(R.string.firmware),
					Home.getWFLVersion(),
					demo);
			version_lbl.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG,"PackageManager package not found");
			version_lbl.setVisibility(View.GONE);
		}

		CheckBox remote_chk = (CheckBox) findViewById(R.id.remote_chk);
		remote_chk.setChecked(UdpSend.isUseRemote());
		
		// Without a switch the remote box is forced on, disabled and dimmed; setAlpha needs
		// Honeycomb, so older devices skip the dimming.
		if (!UdpSend.isSwitchAvailable()) {
			remote_chk.setChecked(true);
			remote_chk.setEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				remote_chk.setAlpha(0.5f);
			}
			remote_chk.setText(getResources().getString(R.string.test_remote_link2));
		}
		
		// This runs getLocation on a background thread, which then sets city, country and a label
		// on the UI thread, while updateLabels below calls getLocation again on the UI thread.
		new asyncGetLocation().execute("false");

		
		// updateLabels below writes this label again with the same text.
		TextView timezone_lbl = (TextView) findViewById(R.id.timezone_lbl);
		timezone_lbl.setText(String.format("%s: %s (%s)\n%s (%s)", getResources().getString(R.string.timezone),getResources().getString(R.string.current),
				getTimeZone(),getResources().getString(R.string.account),Home.getTimeZone()
				));
		
		// Paired with decActivityCount in onPause.
		Home.incActivityCount("SettingsActivity");
		updateLabels();
	}
	
	private void updateLabels(){
		// On the UI thread getLocation sets city and country before it returns, so the location
		// label below shows the fresh values.
		getLocation(false);
		
		TextView timezone_lbl = (TextView) findViewById(R.id.timezone_lbl);
		timezone_lbl.setText(String.format("%s: %s (%s)\n%s (%s)", getResources().getString(R.string.timezone),getResources().getString(R.string.current),
				getTimeZone(),getResources().getString(R.string.account),Home.getTimeZone()
				));

		String str = String.format("%s:%s (%s, %s)\n%s (%s, %s)", getResources().getString(R.string.location),getResources().getString(R.string.current),city,country,
		getResources().getString(R.string.account),Home.getCity(),Home.getCountry());
		
		TextView location_lbl = (TextView) findViewById(R.id.location_lbl);
		location_lbl.setText(str);
		
		TextView wifi_txt = (TextView) findViewById(R.id.wifi_txt);
		// getSSID refreshes Home's current SSID before it is shown. An empty account SSID shows
		// the not_set string instead.
		getSSID();
		String ssid = Home.getSSID();
		if (ssid == null || ssid.equals("")){
			ssid=getResources().getString(R.string.not_set);
		}
		wifi_txt.setText(String.format("%s: %s(%s)\n%s(%s)", getResources().getString(R.string.wifi),getResources().getString(R.string.current),Home.getCurrentSSID(),
				getResources().getString(R.string.account),ssid));
		// Re-reading the fields here also overwrites edits that were never put into Home.
		getSettingsFromHouse();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		// This persists what the handlers have put into Home; text typed without pressing its
		// button is not copied.
		Home.save();
		Home.decActivityCount("SettingsActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	/**
	 * Runs getLocation off the UI thread. Its only parameter is the text "true" or "false" for
	 * store, and any other text means false. Exceptions are printed and dropped, and no result is
	 * returned.
	 */
	private class asyncGetLocation extends AsyncTask<String,Void, String> {
        @Override
        protected void onPreExecute() {
              
        }

        @Override
        protected String doInBackground(String... params) {
              try{
              	Log.d(TAG,"asyncGetLocation store="+params[0]);
              	boolean store=false;
              	if (params[0].equals("true")){
              		store = true;
                 }           
                 getLocation(store);                     
              }catch(Exception e){
                 e.printStackTrace();
              }
              return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
              
        }
        @Override
        protected void onPostExecute(String result) {

        }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Focus is read before dispatch, so the keyboard is considered only when an EditText had
		// focus as the touch arrived.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the focused view's parent coordinates. With the
			// view at left 20 in its parent and at 50 on screen, a touch at raw x 40 gives
			// 40+20-50 = 10, which is left of 20 and so outside.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			// Only a lift outside the view hides the keyboard; touches inside it, and moves, leave
			// it open.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
							.getBottom())) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return ret;
	}	

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
}
