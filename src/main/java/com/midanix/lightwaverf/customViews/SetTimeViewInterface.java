/*
 * Callbacks from SetTimeView: Cancel hides it; Done passes hours, minutes, start.
 */
package com.midanix.lightwaverf.customViews;

public interface SetTimeViewInterface {

	public void hideTimeView();
	public void setTime(int hours, int mins, boolean start);
	}
