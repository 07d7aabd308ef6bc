/*
 * Host callbacks for the heading: the zone id and a request to show a date selector.
 */
package com.midanix.lightwaverf.customViews;

public interface HeatingProfileHeadingViewInterface {
	public int getZoneId();
	public void showDateSelector(HeatingProfileHeadingView _view);
}
