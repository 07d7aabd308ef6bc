/*
 * Edits one LTimer, the working timer, on a single screen and then saves it back to Home or to an
 * event. onCreate picks where the working timer comes from: a stored timer found by index when no
 * event name is passed, the first timer of a named event, or a new LTimer when neither is found.
 * The time, date, days and months panels slide in from a button panel. The public setters write
 * panel choices into the working timer and refresh the four summary texts, and hidePanel slides
 * the panel out again. The Done button shows a confirmation dialog and only then writes to Home or
 * sends UDP commands. dateMode and visiblePanel are shared state: dateMode decides which date
 * field setDate and clearDate change, and visiblePanel decides what hideOtherPanels closes.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.TimerDateView;
import com.midanix.lightwaverf.customViews.TimerDaysView;
import com.midanix.lightwaverf.customViews.TimerMonthsView;
import com.midanix.lightwaverf.customViews.TimerTimeView;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;
import com.midanix.lightwaverf.udp.UdpSend;

public class TimerActivity extends Activity {
	// Type of timer ie. event timer, stand-alone timer, 
	// initialising timer
	public static final int NONE = 0;
	public static final int EVENT = 1;
	public static final int TIMER = 2;
	// Panel modes
	public static final int TIME = 1;
	/**
	 * Panel ids share numbers with the mode ids (TIME and EVENT are both 1, DATE and TIMER are
	 * both 2). They never clash because mode and visiblePanel are compared only against their own
	 * set.
	 */
	public static final int DATE = 2;
	public static final int DAYS = 3;
	public static final int MONTHS = 4;
	public static final int BUTTONS = 5;
	/**
	 * Held in dateMode, so setDate and clearDate know whether to change start_date or end_date.
	 */
	public static final int START_DATE = 1;
	public static final int END_DATE = 2;
	final String TAG = "TimerActivity";
	private SlideAnimation buttons_anim;
	private SlideAnimation date_anim;
	private SlideAnimation time_anim;
	private SlideAnimation days_anim;
	private SlideAnimation months_anim;
	private LinearLayout timer_buttons;
	private TimerDateView timer_date_view;
	private TimerDaysView timer_days_view;
	private TimerMonthsView timer_months_view;
	private TimerTimeView timer_time_view;
	/**
	 * All edits change only this object. Home is written to only from the Done dialog's OK button.
	 */
	private LTimer timer;
	private int mode;
	/**
	 * An index into Home.getTimers(). It is meaningful only when mode is TIMER.
	 */
	private int timerId;
	private TextView time_txt;
	private TextView dates_txt;
	private TextView days_txt;
	private TextView months_txt;
	private Event event;
	/**
	 * Records which panel hideOtherPanels should slide out. Every hide path resets it to NONE.
	 */
	private int visiblePanel = NONE;
	private int dateMode;
	private TimerActivity activity;
	private TextView heading_lbl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer_activity);

		activity = this;

		heading_lbl = (TextView) findViewById(R.id.heading);

		// Get Event if there is one
		Bundle extras = getIntent().getExtras();
		String eventName;
		// A missing or empty event name means a stored timer is being edited by its index.
		eventName = extras.getString("eventName");

		boolean edit = false;
		if (eventName == null || eventName.equals("")) {
			mode = TIMER;
			timerId = extras.getInt("timerId");
			// The working timer is built from the stored one. Done later writes it back with copy,
			// so Cancel leaves the stored timer unchanged.
			if (Home.getTimers() != null)
				timer = new LTimer(Home.getTimers().get(timerId));
			heading_lbl.setText(R.string.timer_details);
			// Set to true when the screen is opened straight after a timer is created, so the
			// button panel opens at once (see the edit check further down).
			edit = extras.getBoolean("edit");
		} else {
			event = Home.getEventNamed(eventName);
			if (event != null) {
				// EVENT mode applies only when the event already has timers. An event with none
				// leaves timer null, so the mode becomes NONE, but event stays set, and Done then
				// creates the event's first timer.
				if (event.timers != null) {
					mode = EVENT;
					timer = new LTimer(event.timers.get(0));
				}
			}
		}
		// Falls back to a blank timer so the summary texts and panels always have an object to
		// read.
		if (timer == null) {
			mode = NONE;
			timer = new LTimer();
		}

		time_txt = (TextView) findViewById(R.id.time_txt);
		dates_txt = (TextView) findViewById(R.id.dates_txt);
		days_txt = (TextView) findViewById(R.id.days_txt);
		months_txt = (TextView) findViewById(R.id.months_txt);

		time_txt.setText(timer.getTimeString());
		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());

		// Cancel Button clicked
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Pause Button clicked
		Button pause_btn = (Button) findViewById(R.id.pause_btn);
		pause_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only flips the working copy. Nothing is sent until Done is confirmed.
				timer.active = !timer.active;
				if (timer.active)
					((Button) v).setText(R.string.pause);
				else
					((Button) v).setText(R.string.activate);
			}
		});
		// Sets the label to match the loaded state before any click happens.
		if (timer.active)
			pause_btn.setText(R.string.pause);
		else
			pause_btn.setText(R.string.activate);

		// Done Button clicked
		Button done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				// Set the relevant title
				alertDialogBuilder.setTitle(getResources().getString(R.string.warning));

				// The message is a template with the placeholders #time#, #dates#, #not# and
				// #repeats#. Each one is replaced below.
				String str = getResources().getString(R.string.message30);

				str = str.replace("#time#", timer.getTimeString());
				str = str.replace("#dates#", timer.getDatesString().toLowerCase());

				// A repeating timer drops #not# and fills #repeats# with "on <days> in <months>".
				// Otherwise #not# becomes the localized "not " and #repeats# is left blank.
				if (timer.isRepeating()) {
					str = str.replace("#not#", "");
					String repeats = String.format("%s %s %s %s", getResources().getString(R.string.on).toLowerCase(), timer.getDaysString(true), getResources().getString(R.string.in).toLowerCase(), timer.getMonthsString(true));
					str = str.replace("#repeats#", repeats);
				} else {
					str = str.replace("#not#", getResources().getString(R.string.not) + " ").replace("#repeats#", "");
				}

				alertDialogBuilder.setMessage(str);
				alertDialogBuilder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// In TIMER mode the edits are copied into the stored timer at timerId.
						// Then either the timer's command (after adjustStartDateToTomorrow) is
						// sent, or a command that deletes the timer by name, and Home is saved.
						if (mode == TIMER) {
							LTimer editTimer = Home.getTimers().get(timerId);
							if (editTimer != null) {
								editTimer.copy(timer);
								if (timer.active) {
									timer.adjustStartDateToTomorrow();
									UdpSend.send(timer.getCommand());
								} else {
									// Timer needs to be deactivated
									UdpSend.send(String.format("!FxP\"%s\"|Deleting Timer", timer.name));
								}
								Home.save();
							}
						} else if (event != null) {
							if (event.timers == null) {
								timer.event_name = event.getName(); 
								Home.setTimerForEvent(event.getName(), timer);
								Home.addTimer(timer);
							} else {
								Home.setTimerForEvent(event.getName(), timer);
								UdpSend.send(timer.getCommand());
							}
						}
						finish();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		// Delete Button clicked
		Button delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete timer from Home
				if (event != null) {
					// This can read index 0 because the delete button is visible only when
					// event.timers is non-null (see below).
					LTimer eventTimer = event.timers.get(0);
					// Home may have reloaded its timers since, so the one it holds now is found by
					// name; the event's list is then read again (null once it has no timers).
					for (LTimer t : Home.getTimers())
						if (eventTimer.name.equals(t.name))
							eventTimer = t;
					Home.deleteTimer(eventTimer);
					event.timers = Home.getTimersForEvent(event.getName());
				}
				finish();
			}
		});

		// Delete is offered only for an event that already has timers, never for a stored timer or
		// a new one.
		if (event != null) {
			if (event.timers != null)
				delete_btn.setVisibility(View.VISIBLE);
			else
				delete_btn.setVisibility(View.GONE);
		} else
			delete_btn.setVisibility(View.GONE);

		Button action_btn = (Button) findViewById(R.id.action_btn);
		// Brings the button panel back and slides out whichever panel is open.
		action_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timer_buttons.setVisibility(View.VISIBLE);
				buttons_anim.start(SlideAnimation.IN_UP, false);
				hideOtherPanels();
			}
		});

		timer_buttons = (LinearLayout) findViewById(R.id.timer_buttons_view);
		buttons_anim = new SlideAnimation(timer_buttons, activity, 1000);
		if (edit) {
			timer_buttons.setVisibility(View.VISIBLE);
			buttons_anim.start(SlideAnimation.IN_UP, false);
		} else
			timer_buttons.setVisibility(View.GONE);

		// The listeners below use timer_time_view and the other panel views, which are assigned
		// only at the end of onCreate. This works because clicks can only arrive after onCreate
		// returns.
		Button start_time_btn = (Button) timer_buttons.findViewById(R.id.start_time_btn);
		start_time_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Set Start Time");
				timer_time_view.setVisibility(View.VISIBLE);
				// Each panel is loaded with the timer's current value before it slides in, while
				// the button panel slides out.
				timer_time_view.setTime(timer.time);
				time_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = TIME;
			}
		});

		Button start_date_btn = (Button) timer_buttons.findViewById(R.id.start_date_btn);
		start_date_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Set Start Date");
				timer_date_view.setVisibility(View.VISIBLE);
				timer_date_view.setDate(timer.start_date);
				// The "forever" option is hidden for the start date. For the end date it calls
				// setForever, which clears end_date.
				timer_date_view.showForever(false);
				date_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				dateMode = START_DATE;
				visiblePanel = DATE;
			}
		});

		Button end_date_btn = (Button) timer_buttons.findViewById(R.id.end_date_btn);
		end_date_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Set End Date");
				timer_date_view.setVisibility(View.VISIBLE);
				timer_date_view.setDate(timer.end_date);
				timer_date_view.showForever(true);
				date_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				dateMode = END_DATE;
				visiblePanel = DATE;
			}
		});

		Button set_days_btn = (Button) timer_buttons.findViewById(R.id.set_days_btn);
		set_days_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Set Days");
				timer_days_view.setVisibility(View.VISIBLE);
				timer_days_view.setDays(timer.days);
				days_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = DAYS;
			}
		});

		Button set_months_btn = (Button) timer_buttons.findViewById(R.id.set_months_btn);
		set_months_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Set Months");
				timer_months_view.setVisibility(View.VISIBLE);
				timer_months_view.setMonths(timer.months);
				months_anim.start(SlideAnimation.IN_UP, false);
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
				visiblePanel = MONTHS;
			}
		});

		// Timer panel cancel button clicked
		Button timer_cancel_btn = (Button) timer_buttons.findViewById(R.id.cancel_btn);
		timer_cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Cancel");
				buttons_anim.start(SlideAnimation.OUT_DOWN, true);
			}
		});

		// Each panel starts hidden and gets its own slide animation. The button listeners make the
		// panels visible only when they are opened.
		timer_time_view = (TimerTimeView) findViewById(R.id.timer_time_view);
		timer_time_view.setVisibility(View.GONE);
		time_anim = new SlideAnimation(timer_time_view, activity, 1000);

		timer_days_view = (TimerDaysView) findViewById(R.id.timer_days_view);
		timer_days_view.setVisibility(View.GONE);
		days_anim = new SlideAnimation(timer_days_view, activity, 1000);

		timer_months_view = (TimerMonthsView) findViewById(R.id.timer_months_view);
		timer_months_view.setVisibility(View.GONE);
		months_anim = new SlideAnimation(timer_months_view, activity, 1000);

		timer_date_view = (TimerDateView) findViewById(R.id.timer_date_view);
		timer_date_view.setVisibility(View.GONE);
		date_anim = new SlideAnimation(timer_date_view, activity, 1000);
	}

	/**
	 * Slides out the panel named by visiblePanel but does not bring back the button panel. The
	 * action button does that itself.
	 */
	private void hideOtherPanels() {
		switch (visiblePanel) {
		case DATE:
			date_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case DAYS:
			days_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case TIME:
			time_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case MONTHS:
			months_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		}
		visiblePanel = NONE;
	}

	/**
	 * The panel to close comes from the argument, not from visiblePanel. Any unknown value just
	 * slides the button panel back in.
	 */
	public void hidePanel(int panel) {
		switch (panel) {
		case DATE:
			date_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case DAYS:
			days_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case TIME:
			time_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		case MONTHS:
			months_anim.start(SlideAnimation.OUT_DOWN, true);
			break;
		}
		buttons_anim.start(SlideAnimation.IN_UP, false);
		visiblePanel = NONE;
	}

	/**
	 * Builds a 7-character pattern with the day letter for each selected day and 'x' for each
	 * unselected one, plus a readable list. For example, {true,false,true,false,false,false,false}
	 * gives "mxwxxxx" and the day1 and day3 names. The array is indexed into "mtwtfss", so it must
	 * not be longer than 7.
	 */
	public void setDays(boolean[] selected) {
		String selectedStr = "";
		String daysStr = "mtwtfss";
		String days = "";
		String pattern = "";
		int count = 0;

		for (int i = 0; i < selected.length; i++) {

			// For debugging
			if (i > 0)
				selectedStr += String.format(", %b", selected[i]);
			else
				selectedStr += String.format("%b", selected[i]);
			
			if (!selected[i]) {
				pattern += "x";
				count++;
			} else {
				// Day names are consecutive string resources starting at Monday
				if (days.equals(""))
					days = getString(R.string.day1 + i);
				else
					days += ", " + getString(R.string.day1 + i);
				pattern += daysStr.charAt(i);
			}
		}

		// Debugging
		Log.d(TAG, "setDays " + selectedStr + " " + daysStr);

		// All seven unselected means no repeating days. None unselected means every day, and the
		// pattern is then "mtwtfss".
		if (count == 7) {
			days = getResources().getString(R.string.no_repeating_days);
		}
		if (count == 0) {
			days = getResources().getString(R.string.every_day);
		}

		// No selection is stored as "" rather than "xxxxxxx".
		timer.days = (count == 7) ? "" : pattern;
		days_txt.setText(days);

	}

	/**
	 * Works the same way as setDays but with 12 months over "jfmamjjasond". For example, {true,
	 * ten falses, true} gives "jxxxxxxxxxxd", and all false stores "".
	 */
	public void setMonths(boolean[] selected) {
		String selectedStr = "";
		String monthsStr = "jfmamjjasond";
		String months = "";
		String pattern = "";
		int count = 0;

		for (int i = 0; i < selected.length; i++) {

			// For debugging
			if (i > 0)
				selectedStr += String.format(", %b", selected[i]);
			else
				selectedStr += String.format("%b", selected[i]);
			
			if (!selected[i]) {
				pattern += "x";
				count++;
			} else {
				// Month names are consecutive string resources starting at January
				if (months.equals(""))
					months = getString(R.string.month1 + i);
				else
					months += ", " + getString(R.string.month1 + i);
				pattern += monthsStr.charAt(i);
			}
		}

		// Debugging
		Log.d(TAG, "setMonths " + selectedStr + " " + monthsStr);

		if (count == 12) {
			months = getResources().getString(R.string.no_repeating_months);
		}
		if (count == 0) {
			months = getResources().getString(R.string.every_month);
		}

		timer.months = (count == 12) ? "" : pattern;
		months_txt.setText(months);
	}

	/**
	 * The string is stored as given. The summary shows it through getTimeString.
	 */
	public void setTime(String time) {
		Log.d(TAG, "setTime " + time);
		timer.time = time;
		time_txt.setText(timer.getTimeString());
	}

	/**
	 * dateMode picks which date is cleared. All three summaries are refreshed so they stay in step
	 * with the working timer.
	 */
	public void clearDate() {
		if (dateMode == START_DATE)
			timer.start_date = null;
		else
			timer.end_date = null;
		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());
	}

	public void setDate(int date, int month, int year) {
		// date and month are incremented by one but year is used as given. For example, date 4 and
		// month 0 give "05/01/" followed by the year padded to at least two digits.
		String dateStr = String.format("%02d/%02d/%02d", date + 1, month + 1, year);

		Log.d(TAG, "setDate " + dateStr);

		if (dateMode == START_DATE)
			timer.start_date = dateStr;
		else
			timer.end_date = dateStr;
		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());
	}

	/**
	 * Always clears end_date, whatever dateMode is set to.
	 */
	public void setForever() {
		timer.end_date = null;
		dates_txt.setText(timer.getDatesString());
		days_txt.setText(timer.getDaysString());
		months_txt.setText(timer.getMonthsString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with decActivityCount in onPause, so Home's count goes up and down once per
		// visible period.
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
