/*
 * Plain holder for the parts of a postal address, with a GeoLocation built from latitude and
 * longitude strings passed in as text.
 */
package com.midanix.lightwaverf.model;

public class Address {
    public String line1;
    public String line2;
    public String city;
    public String postcode;
    public String country;
    public GeoLocation geoLocation;

    public Address(String line1, String line2, String city, String postcode, String country, String lat, String lon) {
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.postcode = postcode;
        this.country = country;
        this.geoLocation = new GeoLocation(lat, lon);
    }
}
