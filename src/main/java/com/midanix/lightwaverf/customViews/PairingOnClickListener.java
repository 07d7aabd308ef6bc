package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.midanix.lightwaverf.model.Device;

/**
 * Pairs an unpaired device from its row: sends the pairing request, marks the device paired (and
 * saves) and ends the row's pairing state, as MoodView's pair listener does for moods. The
 * Context is not needed.
 */
public class PairingOnClickListener implements View.OnClickListener {

	private final String TAG = "PairingOnClickListener";
	private Device device;
	private BaseDeviceView view;

	/**
	 * The context is accepted but not kept.
	 */
	public PairingOnClickListener(Context context, Device device, BaseDeviceView view) {
		this.device = device;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Without a device a click does nothing.
		if (device != null) {
			Log.d(TAG, "Pair device " + device.getName());
			device.sendPairing();
			// Marked paired before endPairing, so the row redraws in its paired state.
			device.makePaired();
			// Without a row only the device is updated.
			if (view != null) {
				view.endPairing();
			}
		}
	}
}
