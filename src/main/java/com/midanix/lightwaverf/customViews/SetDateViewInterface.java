/*
 * Callbacks from SetDateView: Cancel hides it; Done passes day, month, year.
 */
package com.midanix.lightwaverf.customViews;

public interface SetDateViewInterface {

	public void hideDateView();
	public void setDate(int date, int month, int year);
	}
