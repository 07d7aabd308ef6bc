/*
 * Holds one mood of a zone: its id, display name, list position and paired and all-off flags, with
 * a JSON record for storage. The Zone constructor builds the zone's special all-off mood. LTimer
 * checks the all-off flag when labelling mood actions.
 */
package com.midanix.lightwaverf.model;

import com.midanix.lightwaverf.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Mood {
	private String name;
	private int id = 0;
	private Zone zone;
	private boolean allOff = false;
	private boolean paired = true; // Whether or not the mood has been paired
	private int listingPosition;

	public Mood(int i, String n, int lpos) {
		id = i;
		name = n;
		listingPosition = lpos;
	}

	public Mood(int i, String n, Zone z) {
		id = i;
		zone = z;
		name = n;
	}

	// This is used to create the "All off" Mood
	public Mood(Zone z) {
		name = Home.getString(R.string.all_off);
		allOff = true;
		zone = z;
		paired = true;
		id = 3; // The "All off" mood number
	}

	public boolean isAllOff() {
		return allOff;
	}
	
	public void setAllOff(boolean allOff) {
		this.allOff = allOff;
	}
	
	public int getListingPosition() {
		return listingPosition;
	}
	
	public void setListingPosition(int listingPosition) {
		this.listingPosition = listingPosition;
	}

	/**
	 * Removes every match of the regular expression held in the legal_characters resource.
	 */
	public void setName(String s){
		name = s.replaceAll(Home.getString(R.string.legal_characters), ""); // Filter out illegal chars
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public void setId(int i) {
		id = i;
	}

	public void setZone(Zone z) {
		zone = z;
	}

	public Zone getZone() {
		return zone;
	}

	/**
	 * Gives -1 when no zone is set.
	 */
	public int getZoneId() {
		int result = -1;
		if (zone != null)
			result = zone.getId();
		return result;
	}

	public void trigger() {
	}

	public boolean isPaired() {
		return paired;
	}

	public void setPaired(boolean mode) {
		paired = mode;
	}

	/**
	 * The zone is not written. allOff and paired are stored as 1 only when true and left out
	 * otherwise.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jrec = new JSONObject();

		jrec.put("name", name);
		jrec.put("id", id);
		jrec.put("listingPosition", listingPosition);
		if (allOff)
			jrec.put("allOff", 1);
		if (paired)
			jrec.put("paired", 1);

		return jrec;
	}
	
	/**
	 * Id and zone id are shown plus one, so a mood with no zone shows zoneId:0.
	 */
	public String toString() {
		return name + " id:" + (id+1) + " zoneId:" + (getZoneId()+1) + " allOff:" + allOff + " paired:" + paired + " listingPosition:" + listingPosition;
	}
}
