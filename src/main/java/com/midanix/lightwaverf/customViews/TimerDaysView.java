/*
 * A weekday-selection panel of seven toggle image buttons that reports the chosen days to the
 * hosting TimerActivity. Each button's Integer tag (1 on, 0 off) is its only state, and its check
 * drawable mirrors that tag. Two preset buttons set the first five or the last two buttons on,
 * Done turns the tags into a boolean[7] for setDays before hiding the DAYS panel, and Cancel hides
 * it without reporting. setDays(String) loads the checks from a string in which 'x' means off.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.TimerActivity;

import java.util.ArrayList;

public class TimerDaysView extends RelativeLayout {

	private TimerDaysView me;
	private TimerActivity delegate;
	private ArrayList<ImageButton> day_btns;
	
	public TimerDaysView(Context context, AttributeSet attrs) {		
		super(context,attrs);
		inflate(context);
	}
	public TimerDaysView(Context context) {		
		super(context);
		inflate(context);
	}
	public TimerDaysView(Context context, AttributeSet attrs, int defStyle) {		
		super(context,attrs,defStyle);
		inflate(context);
	}
	
	private void inflate(Context context)
	{
		delegate		= (TimerActivity)context;
		
		TimerDaysView.inflate(context, R.layout.timer_days_view, this);
		me = this;
		
		day_btns 		= new ArrayList<ImageButton>();
		
		// the seven day check buttons have consecutive ids
		for (int i=R.id.check1_btn; i<R.id.weekdays_btn; i++) {
			// The loop stops just before weekdays_btn, so the run must yield exactly seven
			// buttons, since every handler below indexes 0–6.
			ImageButton btn	= (ImageButton)findViewById(i);
			// Done reads this tag back as the checked state, so every button starts unchecked.
			btn.setTag(0);
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Flips the tag and swaps the drawable together, keeping image and state in
					// step.
					boolean on	= ((Integer)v.getTag())==1 ? true : false;
					if (on) {
						v.setTag(0);
						((ImageView)v).setImageResource(R.drawable.check_off);
					} else {
						v.setTag(1);
						((ImageView)v).setImageResource(R.drawable.check_on);
					}
				}
			});
			day_btns.add(btn);
		}
		
		Button weekdays_btn	= (Button)findViewById(R.id.weekdays_btn);
		weekdays_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<7; i++) {
					ImageButton btn		= day_btns.get(i);
					// Indices 0–4 are checked and 5–6 cleared, matching list order, which follows
					// the id order.
					if (i<5) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}	
			}
		});
		
		Button weekend_btn	= (Button)findViewById(R.id.weekend_btn);
		weekend_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<7; i++) {
					ImageButton btn		= day_btns.get(i);
					if (i>=5) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}	
			}
		});
		
		Button done_btn		= (Button)findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (delegate!=null) {
					// One slot per button in list order, true where the tag is 1.
					boolean days[] = new boolean[7];
					for (int i=0; i<7; i++) {
						View vw		= day_btns.get(i);
						days[i]		=  ((Integer)vw.getTag())==1 ? true : false;
					}
					delegate.setDays(days);
					delegate.hidePanel(TimerActivity.DAYS);
				}
			}
		});
		
		Button cancel_btn	= (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks are left as they are, and the activity is not sent any days.
				delegate.hidePanel(TimerActivity.DAYS);
			}
		});
		
	}
	
	/**
	 * An empty string becomes "xxxxxxx", all off; any character other than 'x' counts as checked,
	 * so "xxxxx11" checks only the last two. The loop follows the string's length: a shorter
	 * string leaves the remaining buttons unchanged, a longer one throws
	 * IndexOutOfBoundsException, and null throws NullPointerException.
	 */
	public void setDays(String _days)
	{
		String days;
		if (_days.equals("")) {
			days	= "xxxxxxx";
		} else {
			days	= _days;
		}
		
		for (int i=0; i<days.length(); i++) {
			ImageButton btn		= day_btns.get(i);
			if (days.charAt(i)=='x') {
				btn.setImageResource(R.drawable.check_off);
				btn.setTag(0);
			} else {
				btn.setImageResource(R.drawable.check_on);
				btn.setTag(1);
			}
		}
	}

}
