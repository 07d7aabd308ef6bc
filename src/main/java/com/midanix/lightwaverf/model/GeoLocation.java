/*
 * Holds a latitude and longitude as strings, set by the constructor.
 */
package com.midanix.lightwaverf.model;

public class GeoLocation {
	public String lat;
	public String lon;
	
	public GeoLocation(String _lat, String _lng) {
		lat = _lat;
		lon = _lng;
	}

}
