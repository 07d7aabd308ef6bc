/*
 * Chooses which row view class to build for a device.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.View;

import com.midanix.lightwaverf.model.Device;

public class DeviceViewFactory {
	public static boolean editAllowed = true;
	// Builds the appropriate view object depending on the type of device
	public static View getDeviceView(Context context, Device device){
		View returnView = null;
		// The checks run in this order, so a device that reports both dimmer and mood gets a
		// DimmerView, and any unmatched type gets the plain on/off DeviceView. The device must be
		// non-null.
		if(device.isDimmer()){
			returnView = new DimmerView(context, device);
		}
		else if(device.isMood()){
			returnView = new MoodView(context, device);
		}
		else if(device.isOpenClose()){
			returnView = new OpenCloseView(context, device);
		}
		else if(device.isColourLEDs()){
			returnView = new LEDView(context, device);
		}
		else{
			returnView = new DeviceView(context, device);
		}	
		return returnView;
	}	

}
