/*
 * Holds one timed temperature setting: start and end times as "HH:MM" strings, a whole-degree
 * temperature, a type and a zone id, plus an id and an end date that are kept only in memory. It
 * converts to and from a JSON object with the keys start, end, temp, type and zoneId, turns its
 * times into fractional hours, and formats them as a command string.
 */
package com.midanix.lightwaverf.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	public static final int WEEKDAY = 0;
	public static final int WEEKEND = 1;
	public static final int HOLIDAY = 2;

	/**
	 * Start, end and temp keep these defaults for the two constructors that take no JSON.
	 */
	private String start = "06:00";

	private String end = "23:00";

	private String end_date;

	private int temp = 20;

	private int id;

	private int type;

	private int zoneId = 0;

	public Profile() {

	}

	public Profile(int id) {
		this.zoneId = id;
	}

	/**
	 * The JSON library throws if any of the five keys is missing. The id and end date are not
	 * read, so they stay 0 and null.
	 */
	public Profile(JSONObject jsonProfile) throws JSONException {
		this.start = jsonProfile.getString("start");
		this.end = jsonProfile.getString("end");
		this.temp = jsonProfile.getInt("temp");
		this.zoneId = jsonProfile.getInt("zoneId");
		this.type = jsonProfile.getInt("type");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setEndDate(String endDate) {
		this.end_date = endDate;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public void setType(int _type) {
		this.type = _type;
	}

	public int getId() {
		return id;
	}

	public int getZoneId() {
		return zoneId;
	}

	public String getStart() {
		return this.start;
	}
	
	/**
	 * Splits at the colon, so "06:30" gives 6 + 30/60 = 6.5. A null start gives 0, and text with
	 * no colon or with non-numeric parts throws.
	 */
	public double getStartTime() {
		double retValue = 0;
		if(start == null)  {
			return retValue;
		} else {
			String[] parts = start.split(":");
			float hr = Float.parseFloat(parts[0]);
			int min = Integer.parseInt(parts[1]);
			retValue = hr + min/60d; 
		}
		return retValue;
	}
	
	/**
	 * Applies the same conversion to end, so "23:45" gives 23.75.
	 */
	public double getEndTime() {
		double retValue = 0;
		if(end == null)  {
			return retValue;
		} else {
			String[] parts = end.split(":");
			float hr = Float.parseFloat(parts[0]);
			int min = Integer.parseInt(parts[1]);
			retValue = hr + min/60d; 
		}
		return retValue;
	}
	
	public String getEnd() {
		return this.end;
	}

	public String getEndDate() {
		return this.end_date;
	}

	public int getTemp() {
		return this.temp;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * A temp of 7 with 06:00 and 23:00 gives "P07,S:06:00,E23:00", because the temperature is
	 * zero-padded to two digits.
	 */
	public String getCommand() {
		return String.format("P%02d,S:%s,E%s", this.temp, this.start,
				this.end);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject jsonProfile = new JSONObject();
		jsonProfile.put("start", this.start);
		jsonProfile.put("end", this.end);
		jsonProfile.put("temp", this.temp);
		jsonProfile.put("type", this.type);
		jsonProfile.put("zoneId", this.zoneId);

		return jsonProfile;
	}

	@Override
	public String toString() {
		return String.format(
				"id=%d, zoneId=%d, type=%d, temp=%02dºC, start=%s, end=%s",
				this.id, this.zoneId, this.type, this.temp, this.start,
				this.end);
	}

}
