/*
 * Shows the home's timers as a vertical list of rows and lets rows be moved up, deleted or added.
 * The list is rebuilt from Home on every resume. While in the foreground, the activity registers
 * itself in Home and raises the activity count, undoing both on pause. timerViews keeps the
 * layout's child order, so each move or delete changes the list, the layout and Home together.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.TimerView;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;

import java.util.ArrayList;
import java.util.Collections;

public class TimersActivity extends Activity {
	
	private String TAG = "TimersActivity";
	private Button edit_btn;
	private Button plus_btn;
	private LinearLayout timers_lyt;
	private ArrayList<TimerView> timerViews;
	private TimersActivity activity;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timers_activity);
		activity = this;

		timers_lyt = (LinearLayout) findViewById(R.id.timers_lyt);
	}

	private void createList() {
		timers_lyt.removeAllViews();
		timerViews = new ArrayList<TimerView>();
		
		boolean first = true;	
		for (LTimer timer : Home.getTimers()) {
			// Only the first row is built with first set to true.
			TimerView timerView = new TimerView(this, timer, first);
			first = false;
			timers_lyt.addView(timerView);
			timerViews.add(timerView);
		}
		
	}

	protected void launchTimerInitActivity(int type) {

		Intent intent = new Intent(this, TimerInitActivity.class);
		intent.putExtra("new", true);
		startActivity(intent);

	}	

	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(TAG);
		Home.timersActivity = this;
		
		// Rebuilding here picks up timers created in TimerInitActivity once it returns.
		createList();

	}

	@Override
	protected void onPause() {
		super.onPause();

		Home.decActivityCount(TAG);
		Home.timersActivity = null;

	}

	@Override
	protected void onStop() {
		super.onStop();	
	}
	
	private void updateUpButton() {
		if (timerViews != null) {
			boolean first = true;
			for (TimerView timerView : timerViews) {
				timerView.setFirst(first);
				first = false;		
			}
		}
	}
	
	public void moveTimerViewUp(TimerView t) {
		if (timerViews != null) {
			int id = timerViews.indexOf(t);
			// An index of 0 is the top row and -1 a row not in the list, so neither moves. For
			// example, index 2 swaps with 1 and the view is re-added at layout index 1.
			if (id >= 1) {
				Collections.swap(timerViews, id, id-1);
				timers_lyt.removeView(t);
				timers_lyt.addView(t, id-1);
				// The swap may move the old first row down, so every row's first flag is set
				// again.
				updateUpButton();
				Home.moveTimerUp(t.getTimer());
				Home.save();
			}
		}
	}
	
	/**
	 * The row leaves the list and the layout alike, so the list's indexes stay the layout's for
	 * moveTimerViewUp.
	 */
	public void deleteTimer(TimerView t) {
		if (timerViews != null) {
			int id = timerViews.indexOf(t);
			if (id != -1) {
				timerViews.remove(id);
				Home.deleteTimer(t.getTimer());
				timers_lyt.removeView(t);
			}
			
		}
	}	
	
	public void addTimer() {
		Log.d(TAG, "addTimer");
		
		int totalEvents = Home.getTimers().size() + Home.getEvents().size();
		// Timers and events share one limit: 20 timers and 12 events make 32, which shows the
		// message, while 31 or fewer opens the new-timer screen.
		if (totalEvents > 31) {
			Home.userMessage(R.string.message19);
		} else {
			//start timer sequence
			launchTimerInitActivity(0);
		}

	}	
	
	public void setEditMode(boolean editMode) {
		if (timerViews != null) {
			boolean first = true;
			for (TimerView timerView : timerViews) {
				timerView.setEdit(editMode, first);	
				first = false;
			}
		}
		
	}
}
