/*
 * Links an account by a four-digit code. On creation it generates a random PIN, stores it in Home
 * and sends it with the account email and MAC through RemoteSettings. When the entered code
 * matches, it clears the house and pulls the home on a background thread. Back on the UI thread it
 * pushes the local home if the pull failed, records the current SSID, marks the account registered
 * and logged in, opens the intro screen and finishes. The left button goes back to registration,
 * resend sends the stored PIN again after confirmation, and a tap outside a focused text field
 * hides the keyboard.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.rfSettings.RemoteSettings;

import java.security.SecureRandom;

public class CodeActivity extends Activity {
	
	/**
	 * Holds this activity so the anonymous listeners can pass it to Home and ProgressDialog.
	 */
	CodeActivity activity;
	private final String TAG = "CodeActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_account_link_view);
		
		activity = this;
        
        Button leftButton = (Button)findViewById(R.id.left_btn);
        Button rightButton = (Button)findViewById(R.id.right_btn);
        Button resend_btn = (Button)findViewById(R.id.resend_btn);
        
        /* Generate a random 4 digit number and store it locally */
        String pin = Integer.toString(new SecureRandom().nextInt(8999)+1000);
		// nextInt(8999) gives 0 to 8998, so the PIN runs from 1000 to 9998 and always has four
		// digits.
		Home.setPin(pin, false);
		Log.d(TAG, "Pin generated");
		// The code is sent right after it is stored, so the user's entry is checked against this
		// PIN.
		RemoteSettings.sendCode(Home.getEmail(), pin, Home.getMac());
        
	    leftButton.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				launchRegisterActivity();
				finish();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				EditText code_txt = (EditText)findViewById(R.id.code_txt);
				String code = code_txt.getText().toString();
			
				// The length is checked first. "123" gives register_error6, while a wrong
				// four-digit code gets past this check and gives register_error7.
				if(code.length()!=4) {
					Home.showError(R.string.error, R.string.register_error6, activity);
				} else {
					if(code.equals(Home.getPin())) {
						Home.setPinSet();
						
						// The dialog is not cancelable, which blocks further input until the
						// UI-thread callback dismisses it.
						final ProgressDialog progress = ProgressDialog.show(activity, "", Home.getString(R.string.loading), false, false);
	
						/* Load the home on a background thread */
						Thread backgroundThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Gives this new worker thread a Looper before it calls into Home.
								Looper.prepare();
								
								Home.clearHouse();
								
								// Uses the email and password already stored in Home. A false
								// result means the pull did not succeed.
								final boolean result = Home.pullHome(Home.getEmail(), Home.getPassword());
								
								/* Tell the UI thread to update as the loading has completed */
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.dismiss();
										
										if(!result) {
											/* Pulling the home failed, so push what we have */
											Home.pushHome();
										}
										// Stores the SSID of the current network as the home
										// network, without the quotes Android puts round it.
										String ssid = getSSID();
										Home.setSSID(ssid);
										Home.setCurrentSSID(ssid);
										// These flags are set only after the SSID is stored, and
										// all of it happens before the intro screen starts.
										Home.setRegistered(true);
										Home.setLoggedIn(true);
										launchIntroActivity();
										// addAccount runs first, and its result is the account
										// that switchAccount selects.
										Home.switchAccount(Home.addAccount());
										finish();	
									}
								});
							}
						});
						backgroundThread.start();
					} else {
						Home.showError(R.string.error, R.string.register_error7, activity);
					}
				}
			}
		});
		
		resend_btn.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				showResendPanel();
			}
		});
	}
	
	/**
	 * Returns the connected network's SSID with its quotes removed, or an empty string when there
	 * is no connection info or no SSID.
	 */
	public String getSSID() {
		WifiManager wifiManager;
		WifiInfo wifiInfo;
		String ssid;

		wifiManager = (WifiManager)this.getSystemService (Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();

		if(wifiInfo == null) {
			ssid = "";
		} else {
			ssid = wifiInfo.getSSID();
			if(ssid==null) {
				ssid = "";
			}
			ssid = ssid.replace("\"", "");
			Log.d(TAG, ssid);
		}
		return ssid;
	}
	
	protected void showResendPanel() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 
 		alertDialogBuilder.setTitle(getString(R.string.message13));
 
   		alertDialogBuilder
   			.setMessage(getString(R.string.message14))
   			.setCancelable(true)
   			.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog,int id) {
   					dialog.cancel();
   				}
   			})
   			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog,int id) {
   					// Sends the PIN already stored in onCreate again rather than generating a new
   					// one.
   					RemoteSettings.sendCode(Home.getEmail(), Home.getPin(), Home.getMac());
   					dialog.cancel();
   				}
   			});
      
   		// create alert dialog
   		AlertDialog alertDialog = alertDialogBuilder.create();
  
   		// show it
   		alertDialog.show();
	}
		
    /**
     * Opens the registration screen. The caller finishes this activity right after.
     */
    private void launchRegisterActivity() {
    	Intent registerActivity = new Intent(this, RegisterActivity.class);
	        	    	
        startActivity(registerActivity);
	}
    
    private void launchIntroActivity() {
    	Intent introActivity = new Intent(this, IntroActivity.class);
	        	    	
        startActivity(introActivity);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// Resume and pause keep Home's activity count balanced for this screen.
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
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Focus is captured before the touch is dispatched, so the check applies only when an
		// EditText was focused as the touch began.
		View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(event);

	    if (v instanceof EditText) {
	        View w = getCurrentFocus();
	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Converts raw screen coordinates into the parent's coordinates so they can be
	        // compared with getLeft and getRight. For example, a field at screen x 100 with left
	        // 20, touched at raw x 150, gives 150 + 20 - 100 = 70.
	        float x = event.getRawX() + w.getLeft() - scrcoords[0];
	        float y = event.getRawY() + w.getTop() - scrcoords[1];

	        // Reacts only to a finger lifted outside the field's bounds, so taps inside the field
	        // keep the keyboard open.
	        if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 
	 
	           InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	           imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0); 
	        }
	    }
	    return ret;
	}
}
