package com.midanix.lightwaverf;

/**
 * Static container class for holding the developer API key.
 */
public class DeveloperKey {

	/**
	 * Placeholder text, not a working key.
	 */
	public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

}
