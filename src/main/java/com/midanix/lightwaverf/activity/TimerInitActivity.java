/*
 * Lets the user choose one event or one zone device and start a new timer for it. createList fills
 * the layout with an Events section and then one section per zone, and keeps each checkable row in
 * views. Done takes the first checked row, builds a new LTimer tied either to the event's name or
 * to the device action's command, adds it to Home, and opens TimerActivity on it in edit mode
 * using its index in Home's timer list. updateChecks unchecks every row except the one given,
 * which keeps a single selection. onCreate also registers this activity in Home.timerInitActivity.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.Constants;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.customViews.EventDeviceViewInterface;
import com.midanix.lightwaverf.customViews.EventRoomNameView;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;
import com.midanix.lightwaverf.model.Zone;

import java.util.ArrayList;

/**
 * TimerInitActivity
 * Used to set a new timer for a light or event
 */

public class TimerInitActivity extends Activity implements EventDeviceViewInterface {

	/**
	 * Only the checkable rows, in display order. Section headers and dividers are not included.
	 */
	private ArrayList<EventDeviceView> views;
	private LinearLayout options_lyt;
	private TimerInitActivity activity;
	/**
	 * Reset to a new LTimer on every onResume and replaced when Done builds the chosen timer.
	 */
	private LTimer timer;
	private String TAG = "TimerInitActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_init_activity);
		activity = this;

		options_lyt = (LinearLayout) findViewById(R.id.options_lyt);

		// Cancel Button clicked
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Done Button clicked
		Button done_btn = (Button) findViewById(R.id.done_btn);
		done_btn.setText(R.string.done);
		done_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check which light/event has been checked
				for (EventDeviceView view : views) {
					// The first checked row wins, and break stops the scan. finish runs in every
					// case, so Done with nothing checked just closes the screen.
					if (view.getCheck()) {
						setTimerFromDeviceView(view);
						if (timer != null) {
							Home.addTimer(timer);
						}
						launchTimerActivity();
						break;
					}
				}
				finish();
			}
		});

		TextView txt = (TextView) findViewById(R.id.header_txt);
		txt.setText(getResources().getString(R.string.add_timer));

		// Registered before the list is built.
		Home.timerInitActivity = this;
		createList();
	}

	private void launchTimerActivity() {
		Intent intent = new Intent(this, TimerActivity.class);
		// TimerActivity looks the timer up with Home.getTimers().get(timerId), so this relies on
		// addTimer having put this object in the list. indexOf returns -1 if it is not there.
		int id = Home.getTimers().indexOf(timer);
		intent.putExtra("timerId", id);
		intent.putExtra("edit", true);
		startActivity(intent);
		
	}
	
	/**
	 * An event row sets only event_name. A device row sets cmd to the command of an Action built
	 * from the device and its current setting.
	 */
	public void setTimerFromDeviceView(EventDeviceView view) {
		timer = new LTimer();
		if (view.isEvent()) {
			timer.event_name = view.getEvent().getName();
		} else {
			Action action = new Action(view.getDevice(), view.getSetting());
			timer.cmd = action.getCommand();
		}
	}
	
	/**
	 * Event rows come first under one header, then each zone gets its own header followed by its
	 * devices. Headers are not added to views, so they can never be chosen.
	 */
	private void createList() {
		views = new ArrayList<EventDeviceView>();

		// Add the events
		View events_view = new EventRoomNameView(this, getResources().getString(R.string.events));
		options_lyt.addView(events_view);

		for (Event event : Home.getEvents()) {
			EventDeviceView event_view = new EventDeviceView(this, event);
			options_lyt.addView(event_view);
			views.add(event_view);
			addHorizontalDivider(options_lyt);
		}
		// Add the lights/dimmers
		ArrayList<String> zones = Home.getZoneNames();
		for (String zoneName : zones) {
			Zone zone = Home.getZone(zoneName);

			View roomname_view = new EventRoomNameView(this, zone.getName());
			options_lyt.addView(roomname_view);

			ArrayList<Device> devices = zone.getDevices();
			for (Device device : devices) {
				EventDeviceView device_view = new EventDeviceView(this, device, true, false, 16, false);
				options_lyt.addView(device_view);
				views.add(device_view);
				addHorizontalDivider(options_lyt);
			}
		}
	}

	private void addHorizontalDivider(LinearLayout addDividerTo) {

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView divider = new TextView(this);
		LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(layoutParams);
		dividerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The divider is a one-unit line, scaled through Constants.scaled.
		dividerLayout.height = Constants.scaled(1);
		divider.setLayoutParams(dividerLayout);
		divider.setBackgroundColor(Color.GRAY);
		addDividerTo.addView(divider);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(TAG);
		// Clears any timer left over from an earlier visit to this screen.
		timer = new LTimer();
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

	/**
	 * Unchecks every row except checkedView, leaving at most that one selected. It compares by
	 * reference, so only that exact view stays checked.
	 */
	public void updateChecks(EventDeviceView checkedView) {
		for (EventDeviceView view : views) {
			if (view != checkedView)
				view.setChecked(false);
		}
	}
}
