/*
 * Declares the operations that list and control screens call on a device, plus shared constants:
 * the type strings that Device compares and writes to JSON, the dimmer maximum, and heating limits
 * and defaults.
 */
package com.midanix.lightwaverf.model;

public interface DeviceInterface {
	static final int DEFAULT_AMBIENT_TEMPERATURE = 20;
	static final int HEATING_MAX = 30;
	public static final int HEATING_MIN = 10;
	/**
	 * Type values are compared with equals in Device, so stored JSON "type" strings must match
	 * these values exactly.
	 */
	public static final String DIMMER = "light-dimmer";
	/**
	 * Highest dimmer level; Device uses it as the full-on level and as the top of the 1 to 32
	 * range it maps to 0 to 100 percent.
	 */
	public static final int DIMMER_MAX = 32;
	public static final String LIGHT_SWITCH = "light-switch";
	public static final String SOCKET = "socket";
	public static final String OPEN_CLOSE = "open-close";
	public static final String HEATING = "heating";
	public static final String RADIATOR = "radiator";
	public static final String PIR_SENSOR = "pir-sensor";
	public static final String MOOD = "mood";
	public static final String ALL_OFF = "alloff";
	public static final String MAG_SWITCH = "mag-switch";
	public static final String CAMERA = "camera";
	public static final String COLOUR_LEDS = "colour-leds";
	public static final int MOOD1 = 3;
	public static final int HEAT_ADJUSTMENT = 10;
	public static final int HEATING_ID = 6;
	
	/**
	 * Implementations transmit the resulting command as well as recording the state.
	 */
	void setAssumedState(int onOffSetting);
	
	int getAssumedState();
	
	String getName();
	
	String getHwKey();
	
	String getType();
	
	boolean isDimmer();
	
	boolean isLightSwitch();
	
	boolean isCamera();
	
	boolean isHeating();
	
	boolean isPir();
	
	boolean isMagSwitch();
	
	boolean isMood();
	
	boolean isRadiator();
	
	boolean isColourLEDs();
	
	boolean isActiveDevice();
	
	boolean isPassiveDevice();
	
	boolean isOpenClose();
	
	/**
	 * Each turn or move method returns the state it set, for the caller to show.
	 */
	int turnOff();
	
	int turnOn();
	
	int close();

	int open();
	
	int stop();
	
	int getLastOnState();
	
	String getZoneName();
	
	boolean isPaired();

	int getDrawable();
	
}
