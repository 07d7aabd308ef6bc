/*
 * Keeps Home's current SSID in step with the device's Wi-Fi connection. When the supplicant
 * connects, it schedules a one-shot timer task that reads the SSID a second later. When it
 * disconnects, or an intent has no action, it sets the SSID to "no wifi". Wi-Fi state-change
 * broadcasts are matched but do nothing. The timer task uses the context and timer stored by the
 * latest onReceive.
 */
package com.midanix.lightwaverf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import com.midanix.lightwaverf.model.Home;

import java.util.Timer;
import java.util.TimerTask;

public class WifiReceiver extends BroadcastReceiver {
	
	private Context context;
	private final String TAG = "WifiReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The context is kept in a field because the timer task reads it after onReceive has
		// returned.
		this.context = context;

		Log.d(TAG, "onReceive action " + action);
		
		try {
			if(action != null) {
				if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
						// read the SSID after a short delay
						ssidTimer = new Timer();
						ssidTimer.schedule(new SetSSID(), 1000);
					} else {
						Log.d(TAG, "onReceive ssid:[no wifi]");
						Home.setCurrentSSID("no wifi");
					}
				}
			} else {
				Log.d(TAG, "onReceive action not existent setting ssid to no wifi");
				Home.setCurrentSSID("no wifi");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	private class SetSSID extends TimerTask {

		public void run() {
			try {
				String ssid = getSSID(context);
				Log.d(TAG, "setSSID ssid:[" + ssid + "]");
				Home.setCurrentSSID(ssid);
				
				// Cancelling ends the timer's background thread once the single run has finished.
				ssidTimer.cancel();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

	}
	
    private Timer ssidTimer;
	
	private String getSSID(Context context) {
		String ssid;

		try {
			// Any runtime failure here, Looper.prepare included, is caught below and yields
			// "Runtime error" as the SSID.
			Looper.prepare();

			WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if(wifiInfo == null) {
				ssid = "";
			} else {
				ssid = wifiInfo.getSSID();
				if(ssid == null) {
					ssid = "";
				}
				// Android wraps SSIDs in double quotes, so a stored "home" in quotes becomes home.
				ssid = ssid.replace("\"", "");
				Log.d(TAG, "getSSID found [" + ssid + "]");
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
			ssid = "Runtime error";
		}
		return ssid;
	}
}
