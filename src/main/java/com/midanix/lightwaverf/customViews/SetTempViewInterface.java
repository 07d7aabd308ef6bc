/*
 * Callbacks from SetTempView: Cancel hides it; Done passes whole degrees.
 */
package com.midanix.lightwaverf.customViews;

public interface SetTempViewInterface {

	public void hideTempView();
	public void setTemp(int temp);
	}
