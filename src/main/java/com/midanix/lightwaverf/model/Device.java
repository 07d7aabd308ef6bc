/*
 * Models a single controllable item (a device, or a mood shown as one) and turns requested
 * settings into text commands sent over UDP. Each command is the hardware key from getHwKey
 * (one-based zone and device indices) followed by the code from getCommand and, for most types, a
 * "|"-separated label built from zone and device names. setAssumedState is the only place that
 * builds and sends commands, and turnOn, turnOff, open, close and stop all go through it. The
 * class also keeps the assumed and last-on levels and a pairing flag, and supplies icon, JSON and
 * rename/delete/reorder support.
 */
package com.midanix.lightwaverf.model;

import android.content.Context;

import com.midanix.lightwaverf.ListItemOperations;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements DeviceInterface, ListItemOperations {

	/**
	 * Command prefix per type, to which getCommand appends the numeric setting; the types mapped
	 * to "" send the bare number.
	 */
	private static HashMap<String, String> deviceCommands = new HashMap<String, String>(10);
	static {
		deviceCommands.put(DeviceInterface.DIMMER, "FdP");
		deviceCommands.put(DeviceInterface.LIGHT_SWITCH, "F");
		deviceCommands.put(DeviceInterface.HEATING, "FdP");
		deviceCommands.put(DeviceInterface.SOCKET, "F");
		deviceCommands.put(DeviceInterface.RADIATOR, "F");
		deviceCommands.put(DeviceInterface.COLOUR_LEDS, "FdP");
		deviceCommands.put(DeviceInterface.MAG_SWITCH, "");
		deviceCommands.put(DeviceInterface.PIR_SENSOR, "");
		deviceCommands.put(DeviceInterface.CAMERA, "");
	}

	/**
	 * Icon per type; types missing here fall back to a default icon in getDrawable.
	 */
	private static HashMap<String, Integer> drawableLookup = 
			new HashMap<String, Integer>(6); 
	 static {
		 drawableLookup.put(DeviceInterface.LIGHT_SWITCH, R.drawable.icon_light);
		 drawableLookup.put(DeviceInterface.DIMMER, R.drawable.icon_light);
		 drawableLookup.put(DeviceInterface.SOCKET, R.drawable.icon_power);
		 drawableLookup.put(DeviceInterface.HEATING, R.drawable.icon_heating);
		 drawableLookup.put(DeviceInterface.MOOD, R.drawable.icon_mood);
		 drawableLookup.put(DeviceInterface.OPEN_CLOSE, R.drawable.icon_curtain);
		 drawableLookup.put(DeviceInterface.RADIATOR, R.drawable.icon_radiator);
		 drawableLookup.put(DeviceInterface.COLOUR_LEDS, R.drawable.icon_led);
	 }

	private final String TAG = "Device";
	
	private String name;
	private int id;
	private int assumedState;
	private final String type;
	private Zone zone;
	private boolean paired;
	private int lastOnState;
	
	private Mood mood;
	private Context context;
	private boolean inError;
		
	/**
	 * Shared placeholder returned by unknown(); it has no zone, so its hardware key is empty.
	 */
	private final static Device unknown = new Device("Not found", 0, "unknown", 0, 0, true, null);
	
	
	public Device(final String name, final int id, final String type, 
			final boolean paired, final Zone zone) {
		super();
		// Every character that matches the legal_characters resource pattern is removed, and the
		// other name setters strip the same way.
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.id = id;
		this.type = type;
		this.lastOnState = 0;
		this.paired = paired;
		this.zone = zone;
	}
	
	/**
	 * A mood wrapped as a device gets id -1 and no zone, so getHwKey returns "" unless setZone is
	 * called later.
	 */
	public Device(final Mood associatedMood){
			
		this.name = associatedMood.getName();
		this.type = DeviceInterface.MOOD;
		this.mood = associatedMood;
		this.id = -1;
	}
	
	public Device(final String name, final int id, final String type, 
			final int assumedState, final int lastOnState, final boolean paired) {
		super();
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.id = id;
		this.type = type;
		this.setAssumedState(assumedState, false);
		this.lastOnState = lastOnState;
		this.paired = paired;
		this.zone = null;
	}
	
	public Device(final String name, final int id, final String type, 
			final int assumedState, final int lastOnState, final boolean paired, final Zone zone) {
		super();
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.id = id;
		this.type = type;
		this.setAssumedState(assumedState, false);
		this.lastOnState = lastOnState;
		this.paired = paired;
		this.zone = zone;
	}

	//Use this to specify that the device is unpaired
	public Device(final String name, final int id, final String type, final Zone zone) {
		super();
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.id = id;
		this.type = type;
		this.lastOnState = 0;
		this.paired = false;
		this.zone = zone;
	}


	public Zone getZone() {
		return zone;
	}

	public Mood getMood(){
		return mood;
	}

	public void setZone(Zone zone) {
		this.zone = zone;
	}

	public void setPaired(boolean paired) {
		this.paired = paired;
		// Resetting a dimmer's last-on level to full (32) means the next turnOn goes to full
		// brightness.
		if (type.equals(DIMMER)) lastOnState = DIMMER_MAX; 
	}

		
	public synchronized void sendPairing() {
		//F1 requests pairing
		UdpSend.send(getHwKey() + "F1");
	}
	




	@Override
	public synchronized void setAssumedState(final int setting) {
		setAssumedState(setting, true);
	}
	
	/**
	 * With send false only local state changes, which is how the constructors restore a saved
	 * state without transmitting it.
	 */
	public synchronized void setAssumedState(final int setting, final boolean send) {
		
		// Use the details of the individual device to generate the correct command
		String cmdToSend;
						
		if (this.isMood()){
			
			
			// Zone and mood ids are one-based in the command, as MoodView sends them.
			if (mood.isAllOff()){
				// The All Off mood uses "Fa"; other moods send "FmP" and the one-based mood id,
				// e.g. zone 0 mood 1 gives "R1FmP2".
				cmdToSend = "R" + (mood.getZoneId()+1) + "Fa";
			}
				
			else {
				cmdToSend = "R" + (mood.getZoneId()+1) + "FmP" + (mood.getId()+1);
			}
		}
		
		else if (this.isOpenClose()){
			
			cmdToSend = getHwKey() + "F";
			
			// Open/close devices store 0 close, 1 open, 2 stop; the command ends with an event
			// label and the device name, e.g. "R1D1F(|Open|Blind".
			assumedState = setting;
			
			// Create command, e.g. "R1D1F(" where ( signals open
			switch (setting){
				
				case 0:
					cmdToSend += ")|Close|";
					break;

				case 1:
					cmdToSend += "(|Open|";
					break;

				case 2:
					cmdToSend += "^|Stop|";
					break;
			}
			
			cmdToSend += name;
		}
		else if (this.isRadiator()){
			
			// Radiator heating one, hence add some extra info
			if (setting==0) cmdToSend = getHwKey() + "F0|" + Home.getString(R.string.radiator) + " " + Home.getString(R.string.off);
			else cmdToSend = getHwKey() + "F1|" + Home.getString(R.string.radiator) + " " + Home.getString(R.string.on);
		}
		else {
			
			assumedState = setting;
		
			// A non-zero setting is remembered as the last on state for the benefit of the toggle button
			if (setting!=0) {
				// Because zero is never stored here, turnOn can restore the previous non-zero
				// level after turnOff.
				lastOnState = setting;
			}
			
			// Set the relevant text event according to whether it is on, off or somewhere in between
			if (setting==0){
				if (zone==null)	cmdToSend = getHwKey() + "F0|" + Home.getString(R.string.set) + " " + name + "|" + Home.getString(R.string.to_off);
				else cmdToSend = getHwKey() + "F0|" + zone.getName() + "|" + name + " " + Home.getString(R.string.off);
			}
			else if (type.equals(DeviceInterface.SOCKET)) {
				if (zone==null) cmdToSend = getHwKey() + getCommand(setting) + "|" + Home.getString(R.string.set) + " " + name + "|" + Home.getString(R.string.to_on);
				else cmdToSend = getHwKey() + getCommand(setting) + "|" + zone.getName() + "|" + name + " " + Home.getString(R.string.on);
			}
			else {
				
				// Map the level range 1-32 to a percentage 0-100
				int settingAsCentile = (int) (100.0 * (((setting-1.0)/(DIMMER_MAX-1))));
				if (zone==null)	cmdToSend = getHwKey() + getCommand(setting) + "|" + Home.getString(R.string.set) + " " + name + "|" + Home.getString(R.string.to) + " " + settingAsCentile + "%";
				else cmdToSend = getHwKey() + getCommand(setting) + "|" + zone.getName() + "|" + name + " " + settingAsCentile + "%";
			}
		}
		
		// Nothing goes out until the whole command string is built, so a send always carries the
		// full label.
		if (send) UdpSend.send(cmdToSend);
		
	}
	
	
	/**
	 * Simple getter for command, there is a hack for open/close devices as we map their state to a switch
	 */
	public String getCommand(int setting){
		
		// Open/close settings map to the same characters used in setAssumedState; a dimmer has two
		// special codes, "F0" for 0 and "Fo" for -2.
		String command="";

		if (isOpenClose()){
			
			// Map setting to an on/off for the command
			switch (setting){
				
				// Map zero close to off
				case 0:
					command = "F)";
					break;
				
				// Map 1 open to on
				case 1:
					command = "F(";
					break;
					
				// Map 2 to stop
				case 2:
					command = "F^";
					break;
			}
		}
		else if (type.equals(DIMMER) && setting == 0) command = "F0";
		else if (type.equals(DIMMER) && setting == -2) command = "Fo";
		else {
			// For the other types the code is the prefix from deviceCommands followed by the
			// setting, e.g. a socket with setting 1 gives "F1".
			command = deviceCommands.get(type) + setting;
		}
		
		return command;
	}

	@Override
	public int getAssumedState() {
		return this.assumedState;
	}


	public String getName() {
		return name;
	}
	
	@Override
	public String getHwKey(){
		
		String hwKey="";
		
		// A device with no zone has an empty key, so any command sent for it lacks the room and
		// device prefix.
		if (zone==null) hwKey = "";
		
		else {
			
			// Wifilink zone index is 1 based
			int rZoneWifiLinkIndex = zone.getId()+1;
			
			hwKey = "R" + rZoneWifiLinkIndex;

			if (isMood()){
				
				//All Off mood uses its own operation
				if (mood.isAllOff()) hwKey += "Fa";
				else hwKey += "FmP" + (mood.getId()+1);
				
				
			} else if (isRadiator()) {
				// Radiators are addressed as "Dh" rather than by their index, e.g. "R1Dh".
				hwKey += "Dh";
			} else {
				// Wifilink device index is 1 based
				hwKey += "D" + (id+1);
			}
			
		}
		
		return hwKey;
	}
	
	@Override
	public String getType() {
		return type;
	}

	public int getRoomId() {
		return zone==null ? -1 : zone.getId();
	}
	
	public int getId(){
		return id;
	}
	
	public static Device unknown(){
		return unknown;
	}

	public int getLastOnState() {
		return lastOnState;
	}


	@Override
	public synchronized int turnOn() {
		
		// Order of choice: the stored last-on level, then full level 32 for a dimmer, then default
		// temperature 20 for heating, otherwise plain on (1).
		if (lastOnState > 0) {setAssumedState(lastOnState);}
		else if (isDimmer()) {
			this.lastOnState = DIMMER_MAX;
			setAssumedState(this.lastOnState);
		}
		else if (isHeating()) {
			this.lastOnState = Device.DEFAULT_AMBIENT_TEMPERATURE;
			setAssumedState(this.lastOnState);
		}
		else setAssumedState(1);
		
		return getAssumedState();
	}
	
	public synchronized int open() {
		setAssumedState(1);
		return 1;
	}

	public synchronized int close() {
		setAssumedState(0);
		return 0;
	}

	public synchronized int stop() {
		setAssumedState(2);
		return 2;
	}

	@Override
	public synchronized int turnOff() {
		setAssumedState(0);
		return 0;
	}
	
	/**
	 * Writes the pairing flag under "paired"; toJSON uses "isPaired" and adds the lock flags, so
	 * readers must use the key that matches the method that wrote the data.
	 */
	public JSONObject toJSONObject() throws JSONException {

		JSONObject meJSON = new JSONObject();

		meJSON.put("id", this.id);
		meJSON.put("type", this.type);
		meJSON.put("name", this.name);
		meJSON.put("assumedState", this.getAssumedState());
		meJSON.put("lastOnState", this.getLastOnState());
		meJSON.put("paired", this.paired);

		return meJSON;
	}

	@Override
	public boolean isDimmer() {
		return type!=null && type.equals(DIMMER);
	}

	@Override
	public boolean isLightSwitch() {
		return type!=null && type.equals(LIGHT_SWITCH);
	}

	@Override
	public boolean isHeating() {
		return type!=null && type.equals(HEATING);
	}

	@Override
	public boolean isPir() {
		return type!=null && type.equals(PIR_SENSOR);
	}

	@Override
	public boolean isMagSwitch() {
		return type!=null && type.equals(MAG_SWITCH);
	}

	@Override
	public boolean isMood() {
		return type!=null && type.equals(MOOD);
	}

	@Override
	public boolean isRadiator() {
		return type!=null && type.equals(RADIATOR);
	}

	@Override
	public boolean isColourLEDs() {
		return type!=null && type.equals(COLOUR_LEDS);
	}
	
	@Override
	public boolean isActiveDevice(){

		return !isPassiveDevice();
	}

	@Override
	public boolean isCamera() {
		return type!=null && type.equals(CAMERA);
	}
	
	@Override
	public boolean isOpenClose() {
		return type!=null && type.equals(OPEN_CLOSE);
	}

	@Override
	public boolean isPassiveDevice() {
		return type!=null && (type.equals(PIR_SENSOR) || type.equals(MAG_SWITCH) || type.equals(CAMERA) || type.equals(MOOD));
	}
	
	@Override
	public String getZoneName() {
		return zone == null ? "" : zone.name;
	}

	@Override
	public boolean isPaired() {
		return paired;
	}

	public void makePaired() {
		paired = true;
		// Pairing is saved at once through Home.save(), while openPairing only clears the flag in
		// memory.
		Home.save();
	}

	public void openPairing(){
		paired = false;
	}

	public void setName(String name) {
		// Null or empty names are ignored, so the current name stays.
		if (name!=null && name.length()>0) this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");

	}

	@Override
	public int getDrawable() {

		Integer result;
		
		//If this is a mood, work out the correct icon to use
		if (type == DeviceInterface.MOOD) {
			// Mood ids 0 to 3 have their own icons, and any other id or a missing mood uses the
			// generic mood icon.
			if (mood != null) {
				switch (mood.getId()){
					case 0:
						result = R.drawable.icon_mood1;
						break;
					case 1:
						result = R.drawable.icon_mood2;
						break;
					case 2:
						result = R.drawable.icon_mood3;
						break;
					case 3:
						result = R.drawable.icon_mood4;
						break;
					default:
						result = R.drawable.icon_mood;
						break;
				}
			}
			else result = R.drawable.icon_mood;
		}
		else result = drawableLookup.get(type);
		
		//If lack of icons, return default
		if (result == null)
			result = android.R.drawable.btn_default_small;

		return result.intValue();
	}

	public JSONObject toJSON() throws JSONException {
		
		JSONObject jsonDevice = new JSONObject();
		
		jsonDevice.put("id", this.id);
		jsonDevice.put("type", this.type);
		jsonDevice.put("name", this.name);
		jsonDevice.put("assumedState", this.assumedState);
		jsonDevice.put("lastOnState", this.lastOnState);
		jsonDevice.put("isPaired", this.paired);
		jsonDevice.put("locked", this.locked);
		jsonDevice.put("fullyLocked", this.fullyLocked);
		
		return jsonDevice;
		
	}
	
	@Override
	public String toString() {
		// The identity hash tells apart instances that share a name and state.
		return String.format(
				"name:%s lastOnState:%d assumedState:%d memory:%x",
				name, lastOnState, assumedState, System.identityHashCode(this));
	}

	public void rename(String newName) {
		// Renaming happens only for devices in a zone and only when the new name differs.
		if (!name.equals(newName) && zone != null) {
			name = newName.replaceAll(Home.getString(R.string.legal_characters), "");
		}
	}

	@Override
	public void renameFromTo(String oldName, String newName) {
		// The list operations find their target by matching the current name, and act only when
		// the device belongs to a zone.
		if (oldName.equals(name) && zone != null) {
			name = newName.replaceAll(Home.getString(R.string.legal_characters), "");
		}
	}

	@Override
	public boolean delete(String oldName) {
		if (oldName.equals(name) && zone != null) {
			return zone.removeDevice(this);
		}
		
		return false;
	}
	
	@Override
	public void moveUp(String targetName, Context activity) {
		
		if (targetName.equals(name) && zone != null) {
			// The context must be a ZoneActivity, or the cast throws ClassCastException.
			zone.moveDeviceUp(this, (ZoneActivity)activity);
		}
	}
	
	public boolean isError() {
		return inError;
	}

	public void setError(boolean hasError) {
		this.inError = hasError;
	}

	/**
	 * These lock flags are only written out by toJSON and have no other use in this class.
	 */
	public boolean locked = false;
	public boolean fullyLocked = false;

}
