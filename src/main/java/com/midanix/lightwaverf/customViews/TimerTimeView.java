/*
 * Provides the panel for choosing when a timer fires: either a clock time on hour and minute
 * wheels, or a half-hour offset before or after dawn or dusk on a single wheel. The time, dawn and
 * dusk radio buttons switch mode through setDisplayMode, and each switch first saves the wheel
 * position under the old mode. The before and after buttons only change mode. Done encodes the
 * wheel state into a string for the hosting TimerActivity, and setTime decodes the same format
 * back, so the two must stay in step.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.TimerActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerTimeView extends LinearLayout {

	/**
	 * Mode codes held in mode. Done maps the four offset ones to the string prefixes 96 to 99, and
	 * storePreviousHours groups them into a dawn pair and a dusk pair.
	 */
	private static final int TIME = 1;
	private static final int BEFORE_DAWN = 2;
	private static final int AFTER_DAWN = 3;
	private static final int BEFORE_DUSK = 4;
	private static final int AFTER_DUSK = 5;
	private WheelView hours_whl;
	private WheelView mins_whl;
	private String TAG = "TimerTimeView";
	private TextView hours_lbl;
	private TextView mins_lbl;
	private String[] minutes;
	private Button done_btn;
	private Button cancel_btn;
	private int mode = TIME;
	private RadioButton time_btn;
	private RadioButton dawn_btn;
	private RadioButton dusk_btn;
	private RadioButton before_btn;
	private RadioButton after_btn;
	private RadioGroup before_after_grp;
	private TimerActivity delegate;
	private TimerTimeView me;
	/**
	 * Last wheel index saved for each mode family, so switching back restores that family's
	 * position. timeHours stays 6 until a position is first saved while in time mode.
	 */
	private int timeHours = 6;
	private int dawnHours = 0;
	private int duskHours = 0;
	
	
	boolean noDawnDusk = false;

	
	public TimerTimeView(Context context) {
		super(context);
		inflate(context);
	}
	
	public TimerTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}
	
	@SuppressLint("NewApi")
	public TimerTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	
	private void inflate(Context context) {
		// The hosting context must be a TimerActivity, or the cast throws; that activity receives
		// the chosen string and hides the panel.
		delegate = (TimerActivity)context;
		inflate(context, R.layout.timer_time_buttons, this);
		me = this;
		minutes = new String[5];
		// Builds the five offset labels: 0, 30, 60, 90 and 120, each followed by the localized
		// minutes word. The wheel index, not the minute value, is what gets stored and encoded.
		for (int i = 0; i < 5; i++) {
			minutes[i] = String.format("%d %s", i*30, delegate.getString(R.string.minutes));
		}
		hours_lbl = (TextView)findViewById(R.id.hours_lbl);
		mins_lbl = (TextView)findViewById(R.id.mins_lbl);
		
		hours_whl = (WheelView)findViewById(R.id.hours);
		hours_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
		hours_whl.setCyclic(true);
		
		mins_whl = (WheelView)findViewById(R.id.mins);
		mins_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
		mins_whl.setCyclic(true);
		
		dawn_btn = (RadioButton)findViewById(R.id.dawn_btn);
		dawn_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must run before setDisplayMode, which changes mode and swaps the adapter. In the
				// other order the position would be filed under the new mode. Example: in time
				// mode with the wheel at 8, tapping dawn stores timeHours 8, then shows the offset
				// list at dawnHours.
				storePreviousHours();
				setDisplayMode(BEFORE_DAWN);
				hours_whl.setCurrentItem(dawnHours);
			}
		});
		
		dusk_btn = (RadioButton)findViewById(R.id.dusk_btn);
		dusk_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storePreviousHours();
				setDisplayMode(BEFORE_DUSK);
				hours_whl.setCurrentItem(duskHours);
			}
		});
		
		time_btn = (RadioButton)findViewById(R.id.time_btn);
		time_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storePreviousHours();
				setDisplayMode(TIME);
				hours_whl.setCurrentItem(timeHours);
			}
		});
		
		before_after_grp = (RadioGroup)findViewById(R.id.before_after_grp);
		// Hidden because the view starts in time mode; setDisplayMode shows it for the offset
		// modes.
		before_after_grp.setVisibility(GONE);
		
		before_btn = (RadioButton)findViewById(R.id.before_btn);
		before_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only mode changes, and the wheel keeps its index, because before and after share
				// one saved dawn or dusk offset.
				if (dawn_btn.isChecked())
					mode = BEFORE_DAWN;
				else
					mode = BEFORE_DUSK;	
			}
		});
		
		after_btn = (RadioButton)findViewById(R.id.after_btn);
		after_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dawn_btn.isChecked())
					mode = AFTER_DAWN;
				else
					mode = AFTER_DUSK;	
			}
			
		});
		
		done_btn = (Button)findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String time = "";
				switch (mode) {
				case TIME:
					// Time mode joins the two wheel positions, e.g. hour 7 and minute 5 give
					// 07:05.
					time = String.format("%02d:%02d", hours_whl.getCurrentItem(), mins_whl.getCurrentItem());
					break;
				case BEFORE_DAWN:
					// Offset modes put the code in the hour field and the offset index in the
					// minute field, e.g. 60 minutes before dawn (index 2) gives 96:02, which
					// setTime turns back into that mode and index.
					time = String.format("96:%02d", hours_whl.getCurrentItem());
					break;
				case AFTER_DAWN:
					time = String.format("97:%02d", hours_whl.getCurrentItem());
					break;
				case BEFORE_DUSK:
					time = String.format("98:%02d", hours_whl.getCurrentItem());
					break;
				case AFTER_DUSK:
					time = String.format("99:%02d", hours_whl.getCurrentItem());
					break;
				}
			
				// The string is sent before the panel is hidden; cancel only hides it, so the
				// activity keeps its previous time.
				delegate.setTime(time);
				delegate.hidePanel(TimerActivity.TIME);
			}
		});
		
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.hidePanel(TimerActivity.TIME);
			}
		});
	}
	
	private void storePreviousHours() {
		switch (mode) {
		case TIME:
			timeHours = hours_whl.getCurrentItem();
			break;
		case BEFORE_DAWN:
		case AFTER_DAWN:
			dawnHours = hours_whl.getCurrentItem();
			break;
		case BEFORE_DUSK:
		case AFTER_DUSK:
			duskHours = hours_whl.getCurrentItem();
			break;
		}
	}
	
	
	/**
	 * Shows either the hour and minute wheels or the offset wheel with the before and after group.
	 * It also checks the radio buttons that match the mode, so the before and after handlers read
	 * the right dawn or dusk state.
	 */
	private void setDisplayMode(int displayMode) {
		mode = displayMode;
		
		if (mode == TIME) {
			before_after_grp.setVisibility(GONE);
			mins_whl.setVisibility(VISIBLE);
			mins_lbl.setVisibility(VISIBLE);
			time_btn.setChecked(true);
			hours_lbl.setText(delegate.getString(R.string.hours));
			// A new adapter is set on every switch, so callers set the current item only after
			// this call, indexing into the new 0 to 23 or 0 to 4 range.
			hours_whl.setViewAdapter(new NumericWheelAdapter(delegate, 0, 23, "%02d"));
		}
		else {
			before_after_grp.setVisibility(VISIBLE);
			mins_whl.setVisibility(GONE);
			mins_lbl.setVisibility(GONE);
			hours_lbl.setText(delegate.getString(R.string.minutes));
			hours_whl.setViewAdapter(new ArrayWheelAdapter<String>(delegate, minutes));
			// The dawn or dusk button is checked too, which the before and after buttons read.
			(mode == BEFORE_DAWN || mode == AFTER_DAWN ? dawn_btn : dusk_btn).setChecked(true);
			
			// Relabels the shared before and after buttons for dawn or dusk and checks the one
			// matching the mode.
			switch (mode) {
			case BEFORE_DAWN:
				before_btn.setText(delegate.getString(R.string.before_dawn));
				after_btn.setText(delegate.getString(R.string.after_dawn));
				before_btn.setChecked(true);
				break;
				
			case AFTER_DAWN:
				before_btn.setText(delegate.getString(R.string.before_dawn));
				after_btn.setText(delegate.getString(R.string.after_dawn));
				after_btn.setChecked(true);
				break;
				
			case BEFORE_DUSK:
				before_btn.setText(delegate.getString(R.string.before_dusk));
				after_btn.setText(delegate.getString(R.string.after_dusk));
				before_btn.setChecked(true);
				break;
				
			case AFTER_DUSK:
				before_btn.setText(delegate.getString(R.string.before_dusk));
				after_btn.setText(delegate.getString(R.string.after_dusk));
				after_btn.setChecked(true);
				break;
			}
		}
	}

	public void setTime(String time) {
		String[] tokens = time.split(":");   //time is in the format hh:mm where hh may be a magic number i.e. 96, 97, 98, 99.
		// A string without exactly one colon is ignored and leaves the view unchanged; non-numeric
		// parts make parseInt throw NumberFormatException.
		if (tokens.length == 2)  {
			int hours = Integer.parseInt(tokens[0]);
			int mins = Integer.parseInt(tokens[1]);
			// Any hours value other than 96 to 99 falls to the default and is shown as a clock
			// time, e.g. 18:30 sets the wheels to 18 and 30.
			switch (hours) {
			
			//dawn/dusk
			case 96:
				setDisplayMode(BEFORE_DAWN);
				hours_whl.setCurrentItem(mins);
				break;
				
			case 97:
				setDisplayMode(AFTER_DAWN);
				hours_whl.setCurrentItem(mins);
				break;
				
			case 98:
				setDisplayMode(BEFORE_DUSK);
				hours_whl.setCurrentItem(mins);
				break;
				
			case 99:
				setDisplayMode(AFTER_DUSK);
				hours_whl.setCurrentItem(mins);
				break;
			
				
			//time
			default:
				setDisplayMode(TIME);
				hours_whl.setCurrentItem(hours);
				mins_whl.setCurrentItem(mins);
			}
		}
	}
}
