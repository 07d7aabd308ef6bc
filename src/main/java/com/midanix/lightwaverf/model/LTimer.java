/*
 * Holds one timer as plain public fields and moves it between three forms: the timer command text
 * (parsed by the String constructor, rebuilt by getCommand), a JSON record (toJSON), and display
 * text for the UI (getTimeString, getDaysString, getMonthsString, getWhen and others). Dates are
 * "dd/MM/yy" text, where day 99 means the last day of the month. Times are "HH:mm" text, where
 * hours 96–99 stand for offsets from dawn or dusk. Device and event names are looked up through
 * Home by cmd or event_name. getCalendar and adjustStartDateToTomorrow turn the text fields into
 * Calendar values for scheduling.
 */
package com.midanix.lightwaverf.model;

import android.util.Log;

import com.midanix.lightwaverf.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LTimer {
	public final String TAG = "LTimer";
	public String name;
	public String event_name; // if not empty then event_name is used in place of cmd (i.e. FqP"event_name")
	public String cmd; // hwKey
	/**
	 * Either "HH:mm" or, when the hour is 96–99, a dawn/dusk code whose minutes part counts
	 * 30-minute steps (see getTimeString and getCalendar).
	 */
	public String time;
	/**
	 * Text in "dd/MM/yy" form; a day of 99 is read as the last day of the month by
	 * adjustStartDateToTomorrow and getCalendar.
	 */
	public String start_date;
	public String end_date;
	/**
	 * One character per weekday, Monday first; an 'x' turns that day off.
	 */
	public String days = "mtwtfss";
	/**
	 * Twelve characters, January first; an 'x' turns that month off.
	 */
	public String months = "jfmamjjasond";
	public boolean active;

	/**
	 * Constructor used when creating a new blank timer
	 */
	public LTimer() {
		// Defaults to one hour from now, and the name becomes a yyyyMMddHHmmss timestamp of that
		// same moment.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, 1);
		time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		start_date = String.format("%02d/%02d/%02d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR)-2000);
		name = String.format("%d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		active = true;
	}

	/**
	 * Copies the same nine fields as copy(); a new field must be added to both, and to the
	 * nine-argument constructor and toJSON.
	 */
	public LTimer(LTimer src) {
		name = src.name;
		cmd = src.cmd;
		time = src.time;
		start_date = src.start_date;
		end_date = src.end_date;
		days = src.days;
		months = src.months;
		event_name = src.event_name;
		active = src.active;
	}
	
	/**
	 * Argument order differs from field order: cmd comes sixth, after both dates.
	 */
	public LTimer(String n, String e, String t, String s, String ed, String c, String d, String m, boolean a) {
		name = n;
		event_name = e;
		time = t;
		start_date = s;
		end_date = ed;
		cmd = c;
		days = d;
		months = m;
		active = a;
	}

	/**
	 * Parses a timer command such as !FiP"tmr"=!FqP"Wake",T07:30,Dmtwtfxx. The name is taken from
	 * between the first two quotes. The text after '=' is split on commas. Each token is routed by
	 * its first letter, and any other token is read as the command or event. If "FiP" or a quote
	 * is missing, every field except days and months stays unset and active stays false.
	 */
	public LTimer(String timerData, boolean a) {
		String s, ls;
		String[] tok;
		int quotePos;
		String tmp;

		// Cleared first so that a missing D/W or M token means "no repeat" instead of keeping the
		// every-day and every-month defaults.
		days = "";
		months = "";
		int pos = timerData.indexOf("FiP");
		if (pos != -1) {
			pos = timerData.indexOf('"');
			if (pos != -1) {
				s = timerData.substring(pos + 1);
				pos = s.indexOf('"');
				name = s.substring(0, pos);

				// Searches within the text after the opening quote, so the '=' that follows the
				// name is found.
				s = s.substring(s.indexOf('=') + 1);

				tok = s.split(",");
				for (int i = 0; i < tok.length; i++) {
					ls = tok[i].substring(0, 1);
					if (ls.equals("T"))
						time = tok[i].substring(1);
					else if (ls.equals("S")) {
						start_date = tok[i].substring(1);
						// Only the part before a '|' is kept as the date.
						String[] tmp2 = start_date.split("\\|");
						if (tmp2.length > 1)
							start_date = tmp2[0];
					} else if (ls.equals("E")) {
						end_date = tok[i].substring(1);
						String[] tmp2 = end_date.split("\\|");
						if (tmp2.length > 1)
							end_date = tmp2[0];
					} else if (ls.equals("W") || ls.equals("D"))
						days = tok[i].substring(1);
					else if (ls.equals("M"))
						months = tok[i].substring(1);
					else {
						// A token such as !FqP"Wake" has the text between its first quote and its
						// last character taken (the closing quote dropped). A token with no quote
						// is used whole.
						quotePos = tok[i].indexOf('"');
						if (quotePos != -1) {
							tmp = tok[i].substring(quotePos + 1, tok[i].length() - 1);
						} else
							tmp = tok[i];
						// Text starting with '!' is a device command; anything else, such as the
						// quoted event name, goes to event_name.
						if (!tmp.equals("") && tmp.length() > 0) {
							if (tmp.charAt(0) == '!')
								cmd = tmp;
							else
								event_name = tmp;
						}
					}
				}
				active = a;
			}
		}
	}

	/**
	 * Same field-by-field copy as the copy constructor, for an existing instance.
	 */
	public void copy(LTimer src) {
		name = src.name;
		cmd = src.cmd;
		time = src.time;
		start_date = src.start_date;
		end_date = src.end_date;
		days = src.days;
		months = src.months;
		event_name = src.event_name;
		active = src.active;
	}
	
	public void adjustStartDateToTomorrow() {
		Calendar start = null;
		Calendar now = Calendar.getInstance();
		int year = 0, month = 0, day = 0, hour = 0, minute = 0;
		
		// An empty start date is stored back as null, so this method can change start_date even
		// when no adjustment is made.
		if (start_date != null && start_date.equals(""))
			start_date = null;
		
		if (start_date != null) {
			String[] tok = start_date.split("/");
			if (tok.length < 3)
				return;
			
			year = Integer.parseInt(tok[2]) + 2000;
			month = Integer.parseInt(tok[1])-1; // January is zero
			day = Integer.parseInt(tok[0]);
			// Month is zero-based here, so 1 is February (28), and 3, 5, 8 and 10 (Apr, Jun, Sep,
			// Nov) get 30; e.g. "99/06/xx" becomes day 30.
			if (day == 99) {
				switch (month) {
				case 1:
					day = 28;
					break;
				case 3:
				case 5:
				case 8:
				case 10:
					day = 30;
					break;
				default:
					day = 31;
					break;
				}
			}
		} else {
			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			hour = now.get(Calendar.HOUR);
			minute = now.get(Calendar.MINUTE);
		}
		
		// Each part that fails to parse falls back to 0 on its own; a time without a colon leaves
		// start_date untouched.
		if (time != null) {
			String[] t = time.split(":");
			if (t.length < 2)
				return;
			try {
				 hour = Integer.parseInt(t[0]);
			}
			catch (NumberFormatException e) {
				hour = 0;
			}
			try {
				minute = Integer.parseInt(t[1]);
			}
			catch (NumberFormatException e) {
				minute = 0;
			}
		}
		
		start = Calendar.getInstance();
		start.set(year, month, day, hour, minute, 0);
		
		// Update start date so it is tomorrow or later
		if (start.compareTo(now) < 1) {
			// When the start moment is at or before now (compareTo < 1), start_date is replaced
			// with tomorrow's date in the same dd/MM/yy form; the time field is left as is.
			Calendar tmp = Calendar.getInstance();
			tmp.add(Calendar.DATE, 1);
			String oldDate = start_date;
			start_date = String.format("%02d/%02d/%02d", tmp.get(Calendar.DATE), tmp.get(Calendar.MONTH)+1, tmp.get(Calendar.YEAR)-2000);
			Log.d(TAG, String.format("adjustStartDateToTomorrow before:%s after:%s", oldDate, start_date));
		}
	}

	/**
	 * Returns null when cmd is null or empty, or when Home has no device for that key.
	 */
	public Device getDevice() {
		Device d = null;

		if (cmd != null && !cmd.equals(""))
			d = Home.getDeviceByHwKey(cmd);

		return d;
	}

	/**
	 * Builds the command text that the String constructor parses: the !FiP"name"= header, then
	 * either !FqP"event" or the device command (with a '!' added if missing), then T, S, E, D and
	 * M tokens for each non-empty field. Returns "" when there is neither an event name nor a
	 * command.
	 */
	public String getCommand() {
		String s = "";

		s = String.format("!FiP\"%s\"=", name);
		if (event_name != null && !event_name.equals("")) {
			s += "!FqP\"";
			// Names or commands over 16 characters are cut to 16, as Event.storeEvent cuts the
			// event's name.
			if (event_name.length() > 16)
				s += event_name.substring(0, 16) + '"';
			else
				s += event_name + '"';
		} else if (cmd != null) {
			// Only the first 16 characters of the command are sent, counted after the '!' is
			// added.
			if (cmd.charAt(0) != '!')
				s += '!';
			if (cmd.length() > 16)
				s += cmd.substring(0, 16);
			else
				s += cmd;
		} else
			return "";
		if (time != null && !time.equals(""))
			s += ",T" + time;
		if (start_date != null && !start_date.equals(""))
			s += ",S" + start_date;
		if (end_date != null && !end_date.equals(""))
			s += ",E" + end_date;
		if (days != null && !days.equals(""))
			s += ",D" + days;
		if (months != null && !months.equals(""))
			s += ",M" + months;

		return s;
	}

	/**
	 * For dawn/dusk codes the minutes field is multiplied by 30; e.g. "98:2" gives "60 minutes
	 * before dusk". Any other two-part time is returned as is, and a time without exactly one
	 * colon gives "".
	 */
	public String getTimeString() {
		String s = "";
		String[] tok;

		tok = time.split(":");
		if (tok.length == 2) {
			int t = Integer.parseInt(tok[0]);
			int offset = Integer.parseInt(tok[1]);
			switch (t) {
				case 96:
					s = String.format("%d %s %s ", offset * 30, Home.getString(R.string.minutes), Home.getString(R.string.before_dawn));
					break;
				case 97:
					s = String.format("%d %s %s ", offset * 30, Home.getString(R.string.minutes), Home.getString(R.string.after_dawn));
					break;
				case 98:
					s = String.format("%d %s %s ", offset * 30, Home.getString(R.string.minutes), Home.getString(R.string.before_dusk));
					break;
				case 99:
					s = String.format("%d %s %s ", offset * 30, Home.getString(R.string.minutes), Home.getString(R.string.after_dusk));
					break;
				default:
					s = time;
			}
		}
		
		return s;
	}

	/**
	 * Lists the enabled weekdays, limited to weekdays that actually occur between start and end
	 * date when both are set. Returns the every-day string when all seven remain.
	 */
	public String getDaysString() {
		String s = "";
		int count = 0;
		
		if (days.equals(""))
			s = Home.getString(R.string.no_repeating_days);
		else {
			String start_d = start_date;
			if (start_date == null)
				start_d = "";
			String end_d = end_date;
			if (end_date == null)
				end_d = "";
			boolean[] allowedDays = new boolean[7];

			// A date range of six days or fewer can exclude weekdays; a range of a week or more
			// allows all seven again.
			if (!start_d.equals("") && !end_d.equals("")) {
				// Only allow days that are between start and end date
				// First mark all days as not allowed
				for (int i = 0; i < 7; i++)
					allowedDays[i] = false;
				Calendar start = null;
				Calendar end = null;
				int year = 0, month = 0, day = 0;

				String[] tok = start_date.split("/");
				if (tok.length == 3) {
					try {
						year = Integer.parseInt(tok[2]) + 2000;
						month = Integer.parseInt(tok[1])-1; // January is zero
						day = Integer.parseInt(tok[0]);
						start = Calendar.getInstance();
						start.set(year, month, day);
					}
					catch (NumberFormatException e) {
						Log.d("LTimer", "parseInt failed for start_date:" + start_date);
					}
				}

				tok = end_date.split("/");
				if (tok.length == 3) {
					try {
						int endYear = Integer.parseInt(tok[2]) + 2000;
						int endMonth = Integer.parseInt(tok[1])-1; // January is zero
						int endDay = Integer.parseInt(tok[0]);
						end = Calendar.getInstance();
						end.set(endYear, endMonth, endDay);
					}
					catch (NumberFormatException e) {
						Log.d("LTimer", "parseInt failed for end_date:" + end_date);
					}
				}

				if (start != null && end != null) {
					// Mark each weekday between start and end date as allowed. Stepping from a copy
					// of start, made before end, keeps the end date itself in range.
					Calendar tmp = (Calendar) start.clone();
					tmp.set(year, month, day);
					while (tmp.compareTo(end) <= 0) {
						// Calendar numbers Sunday as 1 and Monday as 2, so subtracting 2 gives
						// Monday = 0, and Sunday (-1) wraps to 6, matching the order of days.
						int dow = tmp.get(Calendar.DAY_OF_WEEK)-2;
						if (dow < 0)
							dow += 7;
						allowedDays[dow] = true;
						tmp.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			} else {
				// No date range so all days are allowed
				for (int i = 0; i < 7; i++)
					allowedDays[i] = true;
			}

			int start = 0;
			String dayPrefix = "";
			if (days != null && !days.equals("")) {
				for (int i = start; i < 7; ++i) {
					// Characters past the end of a short days string are treated as off.
					if (i < days.length() && days.charAt(i) != 'x' && allowedDays[i]) {
						// Day name string resources are consecutive
						dayPrefix = Home.getString(R.string.day1 + i);
						if (s.equals(""))
							s = dayPrefix;
						else
							s += ", " + dayPrefix;
						count++;
					}
				}
			}
			if (count == 7)
				s = Home.getString(R.string.every_day);
		}
		
		return s;
	}

	/**
	 * Same approach as getDaysString, for months. Here months is indexed up to position 11 without
	 * a length check, so it must hold twelve characters whenever it is not empty.
	 */
	public String getMonthsString() {
		String s = "";
		int count = 0;
		
		if (months.equals(""))
			s = Home.getString(R.string.no_repeating_months);
		else {
			String start_d = start_date;
			if (start_date == null)
				start_d = "";
			String end_d = end_date;
			if (end_date == null)
				end_d = "";
			boolean[] allowedMonths = new boolean[12];

			if (!start_d.equals("") && !end_d.equals("")) {
				// Only allow months that are between start and end date
				// First mark all months as not allowed
				for (int i = 0; i < 12; i++)
					allowedMonths[i] = false;
				Calendar start = null;
				Calendar end = null;
				int year = 0, month = 0, day = 0;

				String[] tok = start_date.split("/");
				if (tok.length == 3) {
					try {
						year = Integer.parseInt(tok[2]) + 2000;
						month = Integer.parseInt(tok[1])-1; // January is zero
						day = Integer.parseInt(tok[0]);
						start = Calendar.getInstance();
						start.set(year, month, day);
					}
					catch (NumberFormatException e) {
						Log.d("LTimer", "parseInt failed for start_date:" + start_date);
					}
				}

				tok = end_date.split("/");
				if (tok.length == 3) {
					try {
						int endYear = Integer.parseInt(tok[2]) + 2000;
						int endMonth = Integer.parseInt(tok[1])-1; // January is zero
						int endDay = Integer.parseInt(tok[0]);
						end = Calendar.getInstance();
						end.set(endYear, endMonth, endDay);
					}
					catch (NumberFormatException e) {
						Log.d("LTimer", "parseInt failed for end_date:" + end_date);
					}
				}

				if (start != null && end != null) {
					// Mark each month between start and end date as allowed (from a copy of start,
					// as for the days), stepping from the first of the start month so that an end
					// day earlier than the start day still counts its month.
					Calendar tmp = (Calendar) start.clone();
					tmp.set(year, month, 1);
					while (tmp.compareTo(end) <= 0) {
						// The start month is marked before stepping. For example, start 20/11 and
						// end 05/01 of the next year marks Nov, Dec and Jan, because 1 January is
						// still on or before 5 January.
						allowedMonths[month] = true;
						tmp.add(Calendar.MONTH, 1);
						month = tmp.get(Calendar.MONTH);
					}
				}
			} else {
				// No date range so all months are allowed
				for (int i = 0; i < 12; i++)
					allowedMonths[i] = true;
			}

			for (int i = 0; i < 12; i++) {
				if (months.charAt(i) != 'x' && allowedMonths[i]) {
					// Month name string resources are consecutive
					String month = Home.getString(R.string.month1 + i);
					if (s.equals(""))
						s = month;
					else
						s += ", " + month;
					count++;
				}
			}
			if (count == 12)
				s = Home.getString(R.string.every_month);
		}
		
		return s;
	}

	/**
	 * Repeating when at least one weekday or month is enabled; all-'x' strings of exactly 7 or 12
	 * characters count as not repeating.
	 */
	public boolean isRepeating() {
		boolean result = false;

		if (days != null && !days.equals("") && !days.equals("xxxxxxx"))
			result = true;
		if (months != null && !months.equals("") && !months.equals("xxxxxxxxxxxx"))
			result = true;

		return result;
	}

	public String getDaysString(boolean andSpaces) {
		String s = getDaysString();
		int lastcomma;

		if (andSpaces) {
			// Replaces only the last comma with the localized "and": "Mon, Tue, Wed" becomes "Mon,
			// Tue and Wed", because the text after the comma keeps its leading space.
			lastcomma = s.lastIndexOf(',');
			if (lastcomma != -1)
				s = s.substring(0, lastcomma) + " " + Home.getString(R.string.and) + s.substring(lastcomma+1);
		}
		
		return s;
	}

	public String getMonthsString(boolean andSpaces) {
		String s = getMonthsString();
		int lastcomma;

		if (andSpaces) {
			lastcomma = s.lastIndexOf(',');
			if (lastcomma != -1)
				s = s.substring(0, lastcomma) + " " + Home.getString(R.string.and) + s.substring(lastcomma+1);
		}
		
		return s;
	}

	public String getDatesString() {
		String s = "";
		String sd = start_date;
		if (start_date == null)
			sd = "";
		String ed = end_date;
		if (end_date == null)
			ed = "";

		// A timer with no repeat and no end date is shown as running from its start date to the
		// same date. The text is built from fixed literals rather than string resources.
		if (days.equals("") && months.equals("") && ed.equals(""))
			ed = sd;

		if (!sd.equals("") && !ed.equals(""))
			s = String.format("Från %s till %s", sd, ed);
		else if (!sd.equals(""))
			s = String.format("Från %s", sd);
		else if (!ed.equals(""))
			s = String.format("Till %s", ed);
		else
			s = "Från nu och tillsvidare";

		return s;
	}

	public String getWhen() {
		String s = "";
		String sd = start_date;
		if (start_date == null)
			sd = "";
		String ed = end_date;
		if (end_date == null)
			ed = "";

		// Days are shown upper-cased with 'x' as '_', e.g. "mtwtfxx" becomes "MTWTF__". The
		// surrounding words are fixed literals.
		if (!sd.equals("") && !ed.equals(""))
			s = String.format("Elk %s @ %s vanaf %s totdat %s", days.toUpperCase().replace('X', '_'), getTimeString(), start_date, end_date);
		else if (!sd.equals("")) {
			if (days.equals("") && months.equals(""))
				s = String.format("Endast %s @ %s", start_date, getTimeString());
			else
				s = String.format("Elk %s @ %s vanaf %s", days.toUpperCase().replace('X', '_'), getTimeString(), start_date);
		}
		else if (!ed.equals(""))
			s = String.format("Elk %s @ %s totdat %s", days.toUpperCase().replace('X', '_'), getTimeString(), end_date);
		else
			s = String.format("Elk %s @ %s", days.toUpperCase().replace('X', '_'), getTimeString());

		return s;
	}
	
	/**
	 * One-shot only when end date, days and months are all null or empty; start date and time do
	 * not matter.
	 */
	public boolean isOneShot() {
		boolean result = true;
		
		if (end_date != null && !end_date.equals(""))
			result = false;
		else if (days != null && !days.equals(""))
			result = false;
		else if (months != null && !months.equals(""))
			result = false;
		
		return result;
	}
	
	public boolean isEvent() {
		boolean event = true;
		
		if (event_name == null || event_name.equals(""))
			event = false;
		
		return event;
	}
	
	/**
	 * Falls back to the literal "Event" or "Device" when Home has no matching entry.
	 */
	public String getName() {
		String s = null;
		
		if (isEvent()) {
			Event event = Home.getEventNamed(event_name);
			if (event == null)
				s = "Event";
			else
				s = event.getName();
		}
		else {
			Device d = Home.getDeviceByHwKey(cmd);
			if (d == null)
				s = "Device";
			else
				s = d.getName();
		}
		
		return s;
	}
	
	public String getActionString() {
		String s = null;
		
		if (isEvent())
			s = "Event";
		else {
			Action a = new Action(cmd);
			int setting = a.getSetting();
			// Open/close actions map setting 0, 1 and others to close, open and stop. A dimmer or
			// colour setting of -2 shows ON. Other dimmer settings become a percentage in 5%
			// steps: setting 32 gives (31/31*20)*5 = 100%, and setting 16 gives (int)(15/31*20) =
			// 9, so 45%.
			if (a.isOpenClose())
				if (setting == 0)
					s = Home.getString(R.string.close).toUpperCase();
				else if (setting == 1)
					s = Home.getString(R.string.open).toUpperCase();
				else
					s = Home.getString(R.string.stop).toUpperCase();
			else if (setting == 0)
				s = Home.getString(R.string.off).toUpperCase();
			else if (!a.isDimmer() && !a.isColourLEDs())
				if (a.isMood()) {
					if (a.getDevice().getMood().isAllOff())
						s = Home.getString(R.string.off).toUpperCase();
					else
						s = Home.getString(R.string.start_mood).toUpperCase();
				} else
					s = Home.getString(R.string.on).toUpperCase();
			else if (setting == -2)
				s = Home.getString(R.string.on).toUpperCase();
			else
				s = ((int)((setting-1) / 31.0f * 20.0f))*5 + "%";
		}
		
		return s;
	}

	/**
	 * Null fields are left out of the record, while active is always written.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jrec = new JSONObject();

		if (name != null)
			jrec.put("name", name);
		if (event_name != null)
			jrec.put("event_name", event_name);
		if (time != null)
			jrec.put("time", time);
		if (start_date != null)
			jrec.put("start_date", start_date);
		if (end_date != null)
			jrec.put("end_date", end_date);
		if (cmd != null)
			jrec.put("cmd", cmd);
		if (days != null)
			jrec.put("days", days);
		if (months != null)
			jrec.put("months", months);
		jrec.put("active", active);

		return jrec;
	}

	public String toString() {
		String action = "";
		if (!isEvent())
			action = String.format("%s ", getActionString());
		return String.format("%s %s", action, getTimeString());
	}
	
	/**
	 * Builds the start (end false) or end (end true) moment. Default parts are today, or 31 Dec
	 * 2028 for a missing end date, at 06:00. Returns null when a date or time has too few parts.
	 */
	public Calendar getCalendar(boolean end) {
		Calendar cal = null;
		Calendar now = Calendar.getInstance();
		int year = 0, month = 0, day = 0, hour = 6, minute = 0, offset = 0;
		
		if (!end) {
			if (start_date != null && !start_date.equals("")) {
				String[] tok = start_date.split("/");
				if (tok.length < 3)
					return cal;
				
				year = Integer.parseInt(tok[2]) + 2000;
				month = Integer.parseInt(tok[1])-1; // January is zero
				day = Integer.parseInt(tok[0]);
				if (day == 99) {
					switch (month) {
					case 1:
						day = 28;
						break;
					case 3:
					case 5:
					case 8:
					case 10:
						day = 30;
						break;
					default:
						day = 31;
						break;
					}
				}
			} else {
				year = now.get(Calendar.YEAR);
				month = now.get(Calendar.MONTH);
				day = now.get(Calendar.DAY_OF_MONTH);
			}
		} 
		else if (end_date != null && !end_date.equals("")) {
			String[] tok = end_date.split("/");
			if (tok.length < 3)
				return cal;
			
			year = Integer.parseInt(tok[2]) + 2000;
			month = Integer.parseInt(tok[1])-1; // January is zero
			day = Integer.parseInt(tok[0]);
			if (day == 99) {
				switch (month) {
				case 1:
					day = 28;
					break;
				case 3:
				case 5:
				case 8:
				case 10:
					day = 30;
					break;
				default:
					day = 31;
					break;
				}
			}
		}
		else {
			// No end date so use a far future date by default
			year = 2028;
			month = 11;
			day = 31;
		}

		if (time != null) {
			String[] t = time.split(":");
			if (t.length < 2)
				return cal;
			// If either part fails to parse, the result is 06:00, since minute is still 0 when the
			// hour fails and the hour is reset when the minute fails.
			try {
				 hour = Integer.parseInt(t[0]);
				 minute = Integer.parseInt(t[1]);
			}
			catch (NumberFormatException e) {
				hour = 6; // Use 6am as default
			}
			// For dawn/dusk times the minutes field holds the offset in steps of 30 minutes
			switch (hour) {
			// Dawn/dusk codes take their hour and minute from DawnDusk and add the offset; e.g.
			// "96:2" gives 60 minutes before dawn and "99:1" gives 30 minutes after dusk.
			case 96:
				offset = -minute * 30;
				hour = DawnDusk.getDawn(Calendar.HOUR);
				minute = DawnDusk.getDawn(Calendar.MINUTE);
				break;
			case 97:
				offset = minute * 30;
				hour = DawnDusk.getDawn(Calendar.HOUR);
				minute = DawnDusk.getDawn(Calendar.MINUTE);
				break;
			case 98:
				offset = -minute * 30;
				hour = DawnDusk.getDusk(Calendar.HOUR);
				minute = DawnDusk.getDusk(Calendar.MINUTE);
				break;
			case 99:
				offset = minute * 30;
				hour = DawnDusk.getDusk(Calendar.HOUR);
				minute = DawnDusk.getDusk(Calendar.MINUTE);
				break;
			}
		}
		
		cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);
		// Calendar.add rolls the offset across hour and day boundaries.
		if (offset != 0)
			cal.add(Calendar.MINUTE, offset);
		
		return cal;
	}
}
