/*
 * Builds one row in the timers list of a TimersActivity, showing a timer's icon, name and summary,
 * with buttons that either open the timer for editing or, in edit mode, move it up or delete it.
 * The row calls back into the hosting activity for moving and deleting. That activity switches
 * rows between normal and edit mode through setEdit and setFirst, and the first flag keeps the top
 * row from offering a move up.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.TimerActivity;
import com.midanix.lightwaverf.activity.TimersActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;

public class TimerView extends RelativeLayout {

	private TextView name_txt;
	private TextView details_txt;
	private TextView zone_txt;
	private ImageView icon_img;
	private String TAG = "TimerView";
	private ImageButton action_btn;
	private ImageButton up_btn;
	private ImageButton delete_btn;
	private LTimer timer;
	private boolean edit;
	private TimersActivity parent;
	private TimerView timerView;
	private boolean first;
	
//constructors
	public TimerView(Context context) {
		super(context);
		inflate(context);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}
	
	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	
	/**
	 * Sets timer and first before inflate, because inflate reads both to fill the icon, texts and
	 * button visibility. The other constructors leave timer null, so those parts stay empty.
	 */
	public TimerView(Context context, LTimer _timer, boolean _first) {
		super(context);
		
		first = _first;
		timer = _timer;
		inflate(context);
		
		// Tints inactive timers. This runs after inflate, because main_lyt exists only once the
		// layout is inflated.
		if (!timer.active) {
			RelativeLayout lyt = (RelativeLayout)findViewById(R.id.main_lyt);
			lyt.setBackgroundColor(Color.parseColor("#e2bfcb"));
		}
	}
	

	/******************************************
	 * Inflate the view from the .xml
	 */
	private void inflate(Context context) {
		inflate(context, R.layout.timer_view, this);
		// The context must be a TimersActivity, or the cast throws; the move, delete and launch
		// actions all go through it.
		parent = (TimersActivity)context;
		timerView = this;
		
		action_btn = (ImageButton)findViewById(R.id.action_btn);
		action_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Edit timer");
				launchTimerActivity();
			}
		});
		
		up_btn = (ImageButton)findViewById(R.id.up_btn);
		up_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Move timer up");
				if (parent != null)
					parent.moveTimerViewUp(timerView);
			}
		});
		
		delete_btn = (ImageButton)findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Delete timer");
				if (parent != null)
					parent.deleteTimer(timerView);
			}
		});
		
		icon_img = (ImageView)findViewById(R.id.icon_img);
		
		if (timer != null) {
			// Event timers get the events icon; other timers use their device's drawable, and no
			// icon is set if getDevice returns null.
			if (timer.isEvent()) {
				icon_img.setImageResource(R.drawable.icon_events);
			}
			else {
				Device device = timer.getDevice();
				if (device != null)
					icon_img.setImageResource(device.getDrawable());
			}
		}

		name_txt = (TextView)findViewById(R.id.name_txt);
		details_txt = (TextView)findViewById(R.id.details_txt);
		zone_txt = (TextView)findViewById(R.id.zone_txt);
				
		zone_txt.setVisibility(INVISIBLE);
		if (timer != null) {
			name_txt.setText(timer.getName());
			details_txt.setText(timer.toString());
		}

		// Every row starts out of edit mode, with only the action button visible.
		setEdit(false, first);
	}
	
	/**
	 * In edit mode, delete replaces the action button, and up is shown only when the row is not
	 * first. Leaving edit mode hides up and collapses delete.
	 */
	public void setEdit(boolean _edit, boolean _first) {
		first = _first;
		edit = _edit;
		
		if (edit) {
			if (!first)
				up_btn.setVisibility(VISIBLE);
			delete_btn.setVisibility(VISIBLE);
			action_btn.setVisibility(INVISIBLE);	
		}
		else {
			up_btn.setVisibility(INVISIBLE);
			delete_btn.setVisibility(GONE);
			action_btn.setVisibility(VISIBLE);
		}
	}

	/**
	 * Changes only the up button, and only while editing; outside edit mode the flag is just
	 * stored.
	 */
	public void setFirst(boolean _first) {
		first = _first;
		
		if (edit) {
			if (first) 
				up_btn.setVisibility(INVISIBLE);
			else
				up_btn.setVisibility(VISIBLE);
		}
	}
	
	public LTimer getTimer() {
		return timer;
	}
	
	private void launchTimerActivity() {
		// The timer is passed to TimerActivity by its position in Home.getTimers(), so that list
		// must still hold it when the row is tapped.
		int id = Home.getTimers().indexOf(timer);
		Intent intent = new Intent(parent, TimerActivity.class);
		intent.putExtra("timerId", id);
		parent.startActivity(intent);
	}
}
