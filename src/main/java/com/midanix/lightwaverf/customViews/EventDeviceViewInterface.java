/*
 * Callback the hosting context must implement so a row can report being checked.
 */
package com.midanix.lightwaverf.customViews;

public interface EventDeviceViewInterface {
	public void updateChecks(EventDeviceView _device);
}
