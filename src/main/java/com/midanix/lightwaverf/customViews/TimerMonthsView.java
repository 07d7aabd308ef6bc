/*
 * A month-selection panel of twelve toggle image buttons that reports the chosen months to the
 * hosting TimerActivity. Each button's Integer tag (1 on, 0 off) is its state, and its check
 * drawable mirrors that tag. Preset buttons check all months or one three-month season and clear
 * the rest. Done turns the tags into a boolean[12] for setMonths before hiding the MONTHS panel,
 * and Cancel hides it without reporting. setMonths(String) loads the checks from a string in which
 * 'x' means off.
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

public class TimerMonthsView extends RelativeLayout {

	private TimerMonthsView me;
	private TimerActivity delegate;
	private ArrayList<ImageButton> month_btns;
	
	public TimerMonthsView (Context context, AttributeSet attrs) {		
		super(context,attrs);
		inflate(context);
	}
	public TimerMonthsView (Context context) {		
		super(context);
		inflate(context);
	}
	public TimerMonthsView (Context context, AttributeSet attrs, int defStyle) {		
		super(context,attrs,defStyle);
		inflate(context);
	}
	
	private void inflate(Context context)
	{
		delegate		= (TimerActivity)context;
		
		TimerMonthsView.inflate(context, R.layout.timer_months_view, this);
		me = this;
		
		month_btns 		= new ArrayList<ImageButton>();
		
		// January-July and August-December use two separate runs of consecutive ids
		int id;
		for (int i=0; i<12; i++) {
			if (i<7) {
				// Indices 0–6 count up from jan_btn and 7–11 from aug_btn, e.g. i = 9 gives
				// aug_btn + 2; list index i therefore holds month i with January at 0.
				id		= R.id.jan_btn + i;
			} else {
				id		= R.id.aug_btn + i-7;
			}
			ImageButton btn	= (ImageButton)findViewById(id);
			// Done reads this tag back as the checked state, so every month starts unchecked.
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
			month_btns.add(btn);
		}
		
		Button all_months_btn	= (Button)findViewById(R.id.all_months_btn);
		all_months_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks every month with no exception.
				for (int i=0; i<12; i++) {
					ImageButton btn		= month_btns.get(i);
					btn.setTag(1);
					btn.setImageResource(R.drawable.check_on);
				}				
			}
		});
		
		Button spring_btn	= (Button)findViewById(R.id.spring_btn);
		spring_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<12; i++) {
					ImageButton btn		= month_btns.get(i);
					// Indices 2–4, March to May.
					if (i>=2 && i<5) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}
			}
		});
		
		Button summer_btn	= (Button)findViewById(R.id.summer_btn);
		summer_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<12; i++) {
					ImageButton btn		= month_btns.get(i);
					// Indices 5–7, June to August.
					if (i>=5 && i<8) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}	
			}
		});
		
		Button autumn_btn	= (Button)findViewById(R.id.autumn_btn);
		autumn_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<12; i++) {
					ImageButton btn		= month_btns.get(i);
					// Indices 8–10, September to November.
					if (i>=8 && i<11) {
						btn.setTag(1);
						btn.setImageResource(R.drawable.check_on);
					} else {
						btn.setTag(0);
						btn.setImageResource(R.drawable.check_off);
					}
				}	
			}
		});
		
		Button winter_btn	= (Button)findViewById(R.id.winter_btn);
		winter_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i=0; i<12; i++) {
					ImageButton btn		= month_btns.get(i);
					// Wraps across the year end: index 11 (December) plus indices 0 and 1
					// (January, February).
					if (i==11 || i<2) {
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
					// One slot per month with January at 0, true where the tag is 1.
					boolean months[] = new boolean[12];
					for (int i=0; i<12; i++) {
						View vw		= month_btns.get(i);
						months[i]		=  ((Integer)vw.getTag())==1 ? true : false;
					}
					delegate.setMonths(months);
					delegate.hidePanel(TimerActivity.MONTHS);
				}
			}
		});
		
		Button cancel_btn	= (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks are left as they are, and the activity is not sent any months.
				delegate.hidePanel(TimerActivity.MONTHS);
			}
		});
	}
	
	public void setMonths(String _months)
	{
		String months;
		// An empty string becomes twelve 'x' characters, all off, and any other character counts
		// as checked, e.g. "xx111xxxxxxx" checks March to May. The loop follows the string's
		// length: a shorter string leaves later months unchanged, a longer one throws
		// IndexOutOfBoundsException, and null throws NullPointerException at equals.
		if (_months.equals("")) {
			months	= "xxxxxxxxxxxx";
		} else {
			months	= _months;
		}
		for (int i=0; i<months.length(); i++) {
			ImageButton btn		= month_btns.get(i);
			if (months.charAt(i)=='x') {
				btn.setTag(0);
				btn.setImageResource(R.drawable.check_off);
			} else {
				btn.setTag(1);
				btn.setImageResource(R.drawable.check_on);
			}
		}	
	}

}
