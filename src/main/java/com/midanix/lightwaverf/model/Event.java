/*
 * Models a named sequence of device actions and sends it as text commands over UDP: storeEvent
 * uploads the action list, triggerEvent starts it now or schedules it, and cancelEvent and clear
 * send stop and delete commands. addActionForDevice and setActions keep a parallel eventDevices
 * list, so removeDevice can find an action by its device's index. Every name assignment passes
 * through the legal_characters pattern. Renaming sets nameChanged until storeEvent sends the
 * sequence.
 */
package com.midanix.lightwaverf.model;

import android.content.Context;
import android.util.Log;

import com.midanix.lightwaverf.ListItemOperations;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements ListItemOperations {

	private List<Device> eventDevices;
	private String name;
	public ArrayList<LTimer> timers;
	public ArrayList<Action> actions;
	private int id;
	private Timer event_tmr;
	private final String TAG = "Event";
	private boolean error = false;
	/**
	 * Set by renameFromTo and cleared only after storeEvent actually sends, so an event with no
	 * actions keeps it true.
	 */
	public boolean nameChanged = false;

	public Event(String name) {
		// replaceAll treats the resource string as a regex and deletes every match from the given
		// name.
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		actions = new ArrayList<Action>();

		// timers stays null when Home returns nothing for this name.
		ArrayList<LTimer> _timers = Home.getTimersForEvent(this.name);
		if (_timers != null)
			this.timers = _timers;
	}

	public Event(String name, ArrayList<Action> actions) {
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.actions = actions;

		ArrayList<LTimer> _timers = Home.getTimersForEvent(this.name);
		if (_timers != null)
			this.timers = _timers;
	}

	public Action addActionForDevice(Device device, int setting) {
		Action action = new Action(device, setting);

		actions.add(action);

		// The list is created on the first add, and appending here in step with actions keeps the
		// two lists index-aligned.
		if (eventDevices == null)
			eventDevices = new ArrayList<Device>();

		eventDevices.add(action.getDevice());

		return action;
	}

	// Is a device in the events list of devices
	public boolean includesDevice(Device device) {
		if ((eventDevices != null) && (eventDevices.indexOf(device) != -1))
			return true;

		return false;
	}

	public int getSettingForDevice(Device device) {
		int setting = -1;

		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			// This is an identity comparison, so only the same Device instance matches, and the
			// first matching action wins; -1 means no action targets the device.
			if (action.getDevice() == device) {
				setting = action.getAssumedState();
				break;
			}
		}

		return setting;
	}

	/**
	 * Adds two hh:mm:ss delays field by field, carrying seconds and minutes. An r or R on either
	 * input makes the result start with a lowercase r. For example, "00:00:50" plus "R00:01:20"
	 * gives 70 seconds, which carries to "r00:02:10". If either value does not split into three
	 * parts, the result is an empty string.
	 */
	public static String sumDelays(String delay1, String delay2) {
		String prefix = "";

		if ((delay1.charAt(0) == 'r') || (delay1.charAt(0) == 'R')) {
			prefix = "r";
			delay1 = delay1.substring(1);
		}

		if ((delay2.charAt(0) == 'r') || (delay2.charAt(0) == 'R')) {
			prefix = "r";
			delay2 = delay2.substring(1);
		}

		String[] d1 = delay1.split(":");
		String[] d2 = delay2.split(":");

		if ((d1.length == 3) && (d2.length == 3)) {
			int[] d1i = { Integer.parseInt(d1[0]), Integer.parseInt(d1[1]), Integer.parseInt(d1[2]) };
			int[] d2i = { Integer.parseInt(d2[0]), Integer.parseInt(d2[1]), Integer.parseInt(d2[2]) };

			int[] sum = { d1i[0] + d2i[0], d1i[1] + d2i[1], d1i[2] + d2i[2] };

			while (sum[2] > 59) {
				sum[2] -= 60;
				sum[1] += 1;
			}

			while (sum[1] > 59) {
				sum[1] -= 60;
				sum[0] += 1;
			}

			// Hours beyond 23 are clamped rather than carried, so "20:00:00" plus "05:00:00" gives
			// "23:00:00".
			while (sum[0] > 23) {
				sum[0] = 23;
			}

			delay1 = String.format(prefix + "%02d:%02d:%02d", sum[0], sum[1], sum[2]);
		} else
			delay1 = "";

		return delay1;
	}

	public void triggerEvent(String timerTime) {
		String timerName;

		// A null time sends the start command at once. Otherwise a one-off timer command is built,
		// registered with Home and then sent.
		if (timerTime == null) {
			Log.d("Event", "triggerEvent " + name + " immediately.");
			UdpSend.send("FqP\"" + name + "\"|Start Sequence|" + name);
		} else {
			// The timer name is the current ddMMyyHHmmss, with the year minus 2000 and the hour on
			// the 24-hour clock.
			Calendar cal = Calendar.getInstance();
			int i = cal.get(Calendar.DAY_OF_MONTH);
			timerName = String.format("%02d", i);

			i = cal.get(Calendar.MONTH) + 1;
			timerName = timerName + String.format("%02d", i);

			i = cal.get(Calendar.YEAR);
			i -= 2000;
			timerName = timerName + String.format("%02d", i);

			i = cal.get(Calendar.HOUR_OF_DAY);
			timerName = timerName + String.format("%02d", i);

			i = cal.get(Calendar.MINUTE);
			timerName = timerName + String.format("%02d", i);

			i = cal.get(Calendar.SECOND);
			timerName = timerName + String.format("%02d", i);

			Log.d("Event", "triggerEvent " + name + " at time. " + timerTime);
			// The timer wraps the same FqP start command as the immediate branch, prefixed with !,
			// to run at timerTime.
			String cmd = "FiP\"" + timerName + "\"=!FqP\"" + name + "\"," + timerTime;
			LTimer myTmr = new LTimer(cmd, true);
			Home.addTimer(myTmr);
			UdpSend.send(cmd);
		}
	}

	private int milliSecondsFromDelayString(String ts) {
		String[] sa = ts.split(":");

		// "hh:mm:ss": ia holds hours, minutes and seconds, so "01:00:00" gives 3600000.
		int[] ia = { Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), Integer.parseInt(sa[2]) };

		return ((ia[0] * 60 * 60) + (ia[1] * 60) + ia[2]) * 1000;
	}

	public void storeEvent() {

		Log.d("Event", "storeEvent " + name);
		String userCommands;

		// Names of up to 16 characters are sent whole; longer names are cut to 16.
		if (name.length() > 16)
			userCommands = "FeP\"" + name.substring(0, 16) + "\"=";
		else
			userCommands = "FeP\"" + name + "\"=";

		// With no actions, nothing is sent and nameChanged keeps its value.
		if (actions.size() == 0)
			return;

		// For example, two actions give FeP"Name"=!cmd1,00:00:00,!cmd2,00:00:05, with each command
		// followed by its delay.
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);

			if (i > 0)
				userCommands += ",";

			userCommands += "!" + action.getCommand();

			String delay = action.getDelay();

			if (delay.equals(""))
				delay = "00:00:00";

			userCommands += "," + delay;
		}

		UdpSend.send(userCommands);
		nameChanged = false;

	}

	public void cancelEvent() {
		Log.d("Event", "cancelEvent " + name);
		UdpSend.send("FcP\"" + name + "\"|Cancel Sequence|" + name);
	}

	/**
	 * Both lists are replaced together, which keeps them index-aligned for removeDevice.
	 */
	public void clearActions() {
		actions = new ArrayList<Action>();
		eventDevices = new ArrayList<Device>();
	}

	public void deleteActionAt(int index) {
		// Only actions shrinks here; eventDevices is left unchanged.
		actions.remove(index);
		Home.actionsUpdated();
	}

	public void removeAction(Action action) {
		actions.remove(action);
	}

	/**
	 * Relies on eventDevices and actions sharing indices, which addActionForDevice and setActions
	 * maintain, so the action and the device entry are removed together.
	 */
	public void removeDevice(Device device) {
		if ((eventDevices == null) || (actions == null))
			return;

		int index = eventDevices.indexOf(device);

		if (index != -1) {
			actions.remove(index);
			eventDevices.remove(index);
		}
	}

	/**
	 * Events named by the arrive_home or leave_home strings cannot be renamed. Otherwise the
	 * rename applies only when from equals this event's name, and it is followed by Home.save.
	 */
	@Override
	/**
	 * @param from
	 *            from String
	 * @param to
	 *            to String
	 */
	public void renameFromTo(String from, String to) {
		if (from.equals(Home.getString(R.string.arrive_home)) || from.equals(Home.getString(R.string.leave_home))) {
			Home.userMessage(R.string.rename_event_error);
			return;
		}

		if (from.equals(name)) {
			name = to.replaceAll(Home.getString(R.string.legal_characters), "");
			nameChanged = true;
			Home.save();
		}
	}

	@Override
	public boolean delete(String name) {
		boolean result = false;
		// Removal is attempted only when the name matches this event; a mismatch returns false.
		if (name.equals(this.name))
			result = Home.removeEventNamed(name);
		return result;
	}

	public void clear() {
		UdpSend.send("FxP\"" + name + "\"|" + Home.getString(R.string.deleting_event));
	}

	@Override
	public void moveUp(String name, Context context) {
		Home.moveEventUp(this);
		// The context must be an EventsActivity, or the cast throws ClassCastException.
		EventsActivity ea = (EventsActivity) context;
		ea.recreateList();
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public void setActions(ArrayList<Action> actions) {
		this.actions = actions;
		eventDevices = new ArrayList<Device>(actions.size());

		for (Action action : actions)
			eventDevices.add(action.getDevice());
	}

	/**
	 * Timers, error and nameChanged are not written.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonEvent = new JSONObject();

		jsonEvent.put("name", name);
		jsonEvent.put("id", id);

		JSONArray jsonActions = new JSONArray();

		for (Action action : actions)
			jsonActions.put(action.toJSON());

		jsonEvent.put("actions", jsonActions);

		return jsonEvent;
	}

	public Action getActionById(int id) {
		// id is a position in actions, not the value from getId; an out-of-range position gives
		// null.
		if ((actions != null) && (id >= 0) && (id < actions.size()))
			return actions.get(id);

		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
	}

	@Override
	public String toString() {
		return name;
	}

}
