/*
 * Callbacks a HeatingView makes to its host for the temperature and program buttons, the latter
 * with the zone id.
 */
package com.midanix.lightwaverf.customViews;

public interface HeatingViewInterface {
	public void setTempPressed();
	public void startHeatingProfilesActivity(int zoneId);
}
