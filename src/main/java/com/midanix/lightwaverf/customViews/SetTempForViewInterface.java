/*
 * Callbacks from SetTempForView: Cancel hides it; Done passes degrees, hours, minutes.
 */
package com.midanix.lightwaverf.customViews;

public interface SetTempForViewInterface {

	public void hideTempView();
	public void setTemp(int temp, int hours, int mins);
	}
