/*
 * Null-safe checks for whether a string has any characters, optionally after trimming, so "  "
 * counts as absent.
 */
package com.midanix.lightwaverf;

public class Util {

	public static boolean stringPresent(String s) {
		if(s!=null && s.length()>0) return true;
		return false;
	}
	
	public static boolean trimStringPresent(String s) {
		if(s != null)
			return stringPresent(s.trim());
		else
			return false;
	}
}
