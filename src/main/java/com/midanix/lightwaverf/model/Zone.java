/*
 * Keeps one room's devices and moods, where each mood also sits in the device list wrapped in a
 * Device, so one ordered list holds both. The constructors and updateDevicesAndMoods add a mood
 * built from the zone alone when no mood reports itself as all-off. The addDevice overload that
 * takes a name and type index allows one heating device, at most MAX_PRODUCTS non-mood devices and
 * one mood per id. Commands go out through UdpSend as text prefixed with the room string that
 * getRoom takes from the first device's hardware key. initFromContext must run before addDevice
 * indexes device_types, and toJSON writes each mood's list index back as its listing position.
 */
package com.midanix.lightwaverf.model;

import android.content.Context;
import android.util.Log;

import com.midanix.lightwaverf.ListItemOperations;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone implements ListItemOperations {

	/**
	 * Mood ids 0 to MAX_MOODS - 1 are the slots searched by getFreeMoodId.
	 */
	public static final int MAX_MOODS = 3;
	/**
	 * Caps the non-mood devices counted by getDeviceCount, and bounds the ids searched by
	 * getFreeDeviceId.
	 */
	public static final int MAX_PRODUCTS = 6;

	protected String name;

	private int id;

	/**
	 * Filled and cached by getRoom the first time it is read while empty.
	 */
	protected String roomString;

	/**
	 * Holds ordinary devices and mood wrappers together, and its order gives each mood's listing
	 * position when toJSON runs.
	 */
	protected ArrayList<Device> devices;

	/**
	 * Loaded by initFromContext; addDevice indexes it directly by the type index.
	 */
	public static String[] device_types;

	public static String[] device_type_friendly_names;

	protected ArrayList<Mood> moods;

	public static String ALL_OFF;

	private final String TAG = "Zone";

	/**
	 * Every match of the regular expression in the legal_characters resource is removed from the
	 * name.
	 */
	public Zone(String _name, int _id) {
		this.name = _name.replaceAll(Home
				.getString(R.string.legal_characters), "");
		this.id = _id;
		this.devices = new ArrayList<Device>();
		this.moods = new ArrayList<Mood>();
		addAllOff();
	}

	/**
	 * The device and mood lists are stored as passed, not copied, so the caller's lists are the
	 * ones changed here.
	 */
	public Zone(String _name, int _id, ArrayList<Device> _devices,
			ArrayList<Mood> _moods) {
		this.name = _name.replaceAll(Home
				.getString(R.string.legal_characters), "");
		this.id = _id;
		this.devices = _devices;
		this.moods = _moods;
		// Only the mood is added: its device is made below with those of the other moods.
		if (!allOffMoodAvailable())
			moods.add(new Mood(this));

		// Counted before any mood device is appended, so deviceCount + index later finds the
		// index-th appended mood device.
		int deviceCount = devices.size();
		// Sort the moods by listing position, then insert a device for each
		// mood at its listing position.
		if (_moods != null) {
			// Sorting a copy leaves the zone's own mood list in its stored order.
			ArrayList<Mood> workingMoods = new ArrayList<Mood>(_moods.size());
			for (Mood mood : _moods) {
				workingMoods.add(mood);
			}
			// Bubble sort by listing position, repeated until a pass makes no swap: positions 3,
			// 1, 2 become 1, 3, 2 and then 1, 2, 3.
			if (workingMoods.size() > 1) {
				Boolean swapped;
				do {
					Mood previous;
					Mood current;
					swapped = false;
					for (int index = 1; index < workingMoods.size(); index++) {
						previous = workingMoods.get(index - 1);
						current = workingMoods.get(index);
						if (previous.getListingPosition() > current
								.getListingPosition()) {
							// Removing previous and re-adding it at index swaps it one step to the
							// right.
							workingMoods.remove(index - 1);
							workingMoods.add(index, previous);
							swapped = true;
						}
					}
				} while (swapped);
			}

			for (Mood mood : workingMoods) {
				Device moodDevice = new Device(mood);
				moodDevice.setZone(this);
				devices.add(moodDevice);

			}
			Device shuffledDevice;
			Mood currentMood;
			for (int index = 0; index < workingMoods.size(); index++) {
				// Take the next appended mood device and move it to its
				// listing position

				shuffledDevice = devices.remove(deviceCount + index);
				currentMood = shuffledDevice.getMood();
				// Inserting in ascending order keeps each insertion before the remaining appended
				// devices, so the next one stays at deviceCount + index: [A, B, M0, M2] with
				// positions 0 and 2 becomes [M0, A, M2, B]. A position beyond the current list
				// size throws IndexOutOfBoundsException.
				devices.add(currentMood.getListingPosition(), shuffledDevice);
			}
		}
	}

	/**
	 * Creates either list if it is null, gives the new mood listing position 0 and appends its
	 * device. In the first constructor the list is empty, so index and position agree.
	 */
	private void addAllOff() {
		Mood allOff = new Mood(this);
		if (moods == null) {
			moods = new ArrayList<Mood>();
		}
		if (devices == null) {
			devices = new ArrayList<Device>();
		}
		moods.add(allOff);
		allOff.setListingPosition(0);
		Device allOffDevice = new Device(allOff);
		allOffDevice.setZone(this);
		devices.add(allOffDevice);
	}

	public ArrayList<Device> getDevices() {
		return this.devices;
	}
	
	public void setDevices(ArrayList<Device> _devices) {
		this.devices = _devices;
	}
	
	/**
	 * Points every device and mood back at this zone. It returns true only when a mood had to be
	 * added, so the caller knows a save is needed.
	 */
	public boolean updateDevicesAndMoods() {
		for(Device device: devices) {
			device.setZone(this);
		}
		
		for(Mood mood: moods) {
			mood.setZone(this);
		}
		
		boolean saveNeeded = false;
		if (!allOffMoodAvailable()) {
			Mood allOff = new Mood(this);

			moods.add(allOff);

			Device allOffDevice = new Device(allOff);
			allOffDevice.setZone(this);

			devices.add(allOffDevice);
			allOff.setListingPosition(devices.size());
			saveNeeded = true;
		}
		return saveNeeded;
	}
	
	/**
	 * Counts only non-mood devices, and gives 0 when the list is null.
	 */
	private int getDeviceCount() {
		int count = 0;
		if (devices != null) {
			for (Device device : this.devices) {
				if (!device.isMood()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Registers a mood wrapper's Mood as well, and checks none of the limits applied by the other
	 * overload.
	 */
	public boolean addDevice(Device newDevice) {
		if (newDevice.isMood()) {
			this.moods.add(newDevice.getMood());
		}
		return this.devices.add(newDevice);
	}

	/**
	 * Returns true only when something was added. Each refusal shows a user message and returns
	 * false.
	 */
	public boolean addDevice(String deviceName, int typeIndex) {

		boolean retval = false;
		if (typeIndex == DeviceInterface.HEATING_ID) {
			if (hasHeating()) {
				Home.userMessage(R.string.zone_has_heating);
			} else if (getDeviceCount() >= MAX_PRODUCTS) {
				String sorry = Home.getString(R.string.sorry_only);
				String slots = Home.getString(R.string.slots_for_products);
				Home.userMessage(sorry + MAX_PRODUCTS + slots);
			} else {
				Device device = new Device(deviceName, getFreeDeviceId(), // returns
																			// 0
																			// if
																			// devices
																			// is
																			// null
						device_types[typeIndex], 0, 0, false, this);
				retval = device != null;
				devices.add(device);
			}
		} else if (typeIndex >= DeviceInterface.MOOD1 && typeIndex < DeviceInterface.HEATING_ID) {
			// 3 is first mood
			typeIndex -= DeviceInterface.MOOD1;

			if (moodAlreadySet(typeIndex)) {
				Home.userMessage(R.string.mood_already_set);
			} else {
				if (!Home.shownMessage(R.string.how_to_save_mood)) {
					Home.userMessage(R.string.how_to_save_mood);
				}

				// The current device count becomes the listing position, matching the index at
				// which the wrapper is appended below.
				Mood mood = new Mood(typeIndex, deviceName, devices.size());
				mood.setZone(this);
				retval = mood != null;
				mood.setZone(this);
				moods.add(mood);
				Device moodDevice = new Device(mood);
				moodDevice.setZone(this);
				devices.add(moodDevice);
			}
		} else {
			if (getDeviceCount() >= MAX_PRODUCTS) {
				String sorry = Home.getString(R.string.sorry_only);
				String slots = Home.getString(R.string.slots_for_products);
				Home.userMessage(sorry + MAX_PRODUCTS + slots);
			} else {
				Device device = new Device(deviceName, getFreeDeviceId(), // returns
																			// 0
																			// if
																			// devices
																			// is
																			// null
						device_types[typeIndex], 0, 0, false, this);
				retval = device != null;
				devices.add(device);
			}
		}
		return retval;
	}

	/**
	 * Compares ids across every mood, the all-off one included.
	 */
	private boolean moodAlreadySet(int moodId) {
		boolean set = false;
		if (moods != null && moods.size() != 0) {
			for (Mood mood : moods) {
				if (mood.getId() == moodId) {
					set = true;
					break;
				}
			}
		}
		return set;
	}

	private boolean allOffMoodAvailable() {
		if (moods != null) {
			for (Mood mood : moods) {
				if (mood.isAllOff()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Appends a number to the names of devices that duplicate another
	 * device's name.
	 * 
	 * @return true if device names were updated.
	 */
	public boolean ensureUniqueDeviceNames() {
		boolean namesUpdated = false;
		if (devices != null) {
			for (Device device : devices) {
				String deviceName = device.getName();
				int count = 1;
				// The outer device's name is captured first, so three devices named "Lamp" leave
				// the first as is and make the others "Lamp 1" and "Lamp 2". Later passes compare
				// against the renamed names.
				for (Device deviceB : devices) {
					if (device != deviceB) {
						String nameB = deviceB.getName();
						if (deviceName.equals(nameB)) {
							nameB += " " + String.valueOf(count);
							count++;
							namesUpdated = true;
							deviceB.setName(nameB);
						}
					}
				}

			}
			return namesUpdated;
		} else {
			return false;
		}
	}

	/**
	 * Gives the lowest id from 0 to 2 that no mood other than all-off uses, ignores ids outside
	 * that range, and returns -1 when all are taken or 0 when the list is null.
	 */
	private int getFreeMoodId() {
		if (moods != null) {
			boolean[] usedIds = new boolean[MAX_MOODS];
			int id;
			for (Mood mood : moods) {
				if (mood.isAllOff())
					continue;
				id = mood.getId();
				if (id >= 0 && id < MAX_MOODS) {
					usedIds[id] = true;
				}
			}
			for (int actualId = 0; actualId < MAX_MOODS; actualId++) {
				if (!usedIds[actualId]) {
					return actualId;
				}
			}
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Works like getFreeMoodId for ids 0 to 5, but counts the ids of every device, mood wrappers
	 * included.
	 */
	private int getFreeDeviceId() {
		if (devices != null) {
			boolean[] usedIds = new boolean[MAX_PRODUCTS];
			int id;
			for (Device device : devices) {
				id = device.getId();
				if (id >= 0 && id < MAX_PRODUCTS) {
					usedIds[id] = true;
				}
			}
			for (int actualId = 0; actualId < MAX_PRODUCTS; actualId++) {
				if (!usedIds[actualId]) {
					return actualId;
				}
			}
			return -1;
		} else {
			return 0;
		}
	}

	public int getId() {
		return this.id;
	}

	public void setId(int _id) {
		this.id = _id;
	}

	public void setName(String _name) {
		this.name = _name.replaceAll(Home
				.getString(R.string.legal_characters), "");
	}

	/**
	 * The friendly names come from the device_type_friendly_names_debug array.
	 */
	public static void initFromContext(Context context) {
		device_types = context.getResources().getStringArray(
				R.array.device_types);
		device_type_friendly_names = context.getResources().getStringArray(
				R.array.device_type_friendly_names_debug);
		ALL_OFF = context.getString(R.string.all_off);

	}

	/**
	 * Get all of the devices for a given type
	 * 
	 * @param deviceType
	 * @return ArrayList<Device> of devices
	 */
	public ArrayList<Device> getDevicesForType(String deviceType) {
		ArrayList<Device> devicesForType = new ArrayList<Device>(5);
		for (Device device : devices) {
			if (device.getType().equals(deviceType)) {
				devicesForType.add(device);
			}
		}
		return devicesForType;
	}

	public Device getDeviceById(int deviceId) {
		Device requestedDevice = null;
		for (Device device : devices) {
			if (device.getId() == deviceId) {
				requestedDevice = device;
				break;
			}
		}
		return requestedDevice;
	}
	
	public Device getDeviceNamed(String deviceName) {
		Device requestedDevice = null;
		for (Device device : devices) {
			if (device.getName().equals(deviceName)) {
				requestedDevice = device;
				break;
			}
		}
		return requestedDevice;
	}

	public List<Mood> getMoods() {
		return this.moods;
	}

	/**
	 * Takes the text before the first "D" in the first device's hardware key, so "R1D2" gives
	 * "R1". With no devices and nothing cached, the stored value is returned unchanged.
	 */
	public String getRoom() {
		if (devices.size() > 0
				&& (roomString == null || roomString.length() == 0)) {
			String deviceHwKey = devices.get(0).getHwKey();
			String[] parts = deviceHwKey.split("[D]");
			roomString = parts[0];
		}
		return roomString;
	}

	public void allOff() {
		// With room "R1" this sends "R1Fa".
		UdpSend.send(this.getRoom() + "Fa");
		saveDeviceSettings();
	}

	/**
	 * Calls turnOff on each device between doNotSend and allowSend. If a turnOff throws, allowSend
	 * is not reached.
	 */
	public void saveDeviceSettings() {
		UdpSend.doNotSend();
		for (DeviceInterface device : devices) {
			device.turnOff();
		}
		UdpSend.allowSend();
	}

	/**
	 * A null mood or one with an empty name sends nothing. Mood id 2 in room "R1" sends "R1FmP2".
	 */
	public void setMood(Mood mood) {
		if (mood == null || mood.getName().length() == 0) {
			return;
		}
		int moodId = mood.getId();
		UdpSend.send(this.getRoom() + "FmP" + moodId);
	}

	/**
	 * Returns true only if the device left the device list and, for a mood, its Mood left the mood
	 * list. Home is told to drop the device from events, and then either the mood or the paired
	 * device by zone id.
	 */
	public boolean removeDevice(Device device) {
		boolean success = true;
		if (device.isMood()) {
			success = this.moods.remove(device.getMood());
		}
		boolean retValue = this.devices.remove(device);
		Home.removeDeviceFromEvents(device);
		if (device.isMood()) {
			Home.removeMood(this.id, device.getMood().getId());
		} else {
			device.sendPairing();
			Home.removeDevice(this.id, device.getId());
		}

		return success && retValue;
	}

	/**
	 * Removes only the first heating device found.
	 */
	public boolean removeHeating() {
		for (Device device : devices) {
			if (device.isHeating()) {
				return removeDevice(device);
			}
		}
		return false;
	}

	public void removeMood(Mood mood) {
		this.moods.remove(mood);
		Home.save();
	}

	public void addMood(Mood mood) {
		this.moods.add(mood);
		Home.save();
	}

	/**
	 * The id comes from getNextMoodId, so it is -1 when all three slots are used.
	 */
	public Mood addMoodNamed(String name) {
		Mood mood = new Mood(getNextMoodId(), name, this);
		this.moods.add(mood);
		Home.save();
		return mood;
	}

	public boolean hasHeating() {
		for (Device device : devices) {
			if (device.isHeating()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mood ids 0 to 2 are looked up in a three-slot table; the all-off mood (id 3) takes no slot.
	 * It returns -1 when all three are used.
	 */
	public int getNextMoodId() {
		// A true entry marks a free slot. With moods 0 and 2 in use the result is 1, and a
		// non-all-off mood with an id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		boolean[] moodIds = new boolean[] { true, true, true };
		for (Mood mood : moods) {
			if (!mood.isAllOff())
				moodIds[mood.getId()] = false;
		}
		int id = -1;
		for (int index = 0; index < moodIds.length; index++) {
			if (moodIds[index]) {
				id = index;
				break;
			}
		}
		return id;
	}

	public Device getDeviceByMoodId(int moodId) {
		for (Device device : devices) {
			if (!device.isMood()) {
				continue;
			}
			Mood mood = device.getMood();
			if (moodId == mood.getId()) {
				return device;
			}
		}
		return null;
	}

	public Mood getMoodById(int moodId) {
		for (Mood mood : moods) {
			if (mood.getId() == moodId) {
				return mood;
			}

		}
		return null;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public void renameFromTo(String from, String to) {
		if (from.equals(this.name)) {
			ArrayList<String> names = Home.getZoneNames();
			int index = names.indexOf(from);
			Home.renameZone(index, from, to);
			this.name = to.replaceAll(Home
					.getString(R.string.legal_characters), "");
		}
	}

	@Override
	public boolean delete(String named) {
		if (named.equals(this.name)) {
			return Home.removeZone(this);
		} else {
			return false;
		}
	}

	@Override
	public void moveUp(String named, Context context) {
		if (named.equals(this.name)) {
			Home.moveZoneUp(this, (ZonesActivity) context);
		}
	}

	/**
	 * The same move is applied to the home's stored copy of this zone when that is another list,
	 * and only that path saves.
	 */
	public void moveDeviceUp(Device device, ZoneActivity activity) {
		// An index of 0 or -1 (not found) does nothing. A device at index 2 moves to 1, and the
		// stored copy is moved by the same indices, which assumes it has the same order.
		int index = devices.indexOf(device);
		if (index > 0) {
			devices.remove(index);
			devices.add(index - 1, device);
			Zone copyZone = Home.getZoneById(this.id);
			if (copyZone != null) {
				ArrayList<Device> copyDevices = copyZone.getDevices();
				if (copyDevices != null) {
					if (copyDevices != devices) {
						device = copyDevices.remove(index);
						copyDevices.add(index - 1, device);
					}
					Home.save();
				}
			}
			activity.itemWasMoved();
		}
	}

	/**
	 * Mood wrappers are left out of the devices array. Instead their index is saved as the mood's
	 * listing position, which the four-argument constructor uses to put them back. A
	 * NullPointerException is logged, and the object built so far is returned.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonZone = new JSONObject();

		try {
			if (this.name != null) {
				jsonZone.put("name", this.name);
			}
			jsonZone.put("id", this.id);

			JSONArray jsonZoneDevices = new JSONArray();
			if (this.devices != null) {
				Device device;
				for (int i = 0; i < this.devices.size(); i++) {
					device = this.devices.get(i);
					if (device != null && device.isMood()) {
						Mood mood = device.getMood();
						if (mood != null) {
							int oldPos = mood.getListingPosition();
							mood.setListingPosition(i);
							if (mood.getName().equals("bright ")) {
								Log
										.d(TAG, "The listing position for "
												+ "bright"
												+ " is moved from "
												+ oldPos + " to " + i);
							}
						}
					} else {
						jsonZoneDevices.put(device.toJSON());
					}

				}
			}

			jsonZone.put("devices", jsonZoneDevices);

			JSONArray jsonZoneMoods = new JSONArray();
			if (this.moods != null) {
				Mood mood;
				for (int i = 0; i < this.moods.size(); i++) {
					mood = this.moods.get(i);
					if (mood != null) {
						jsonZoneMoods.put(mood.toJSON());
					}
				}
			}
			jsonZone.put("moods", jsonZoneMoods);

		} catch (NullPointerException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return jsonZone;
	}

}
