/*
 * Inflates a delay-time layout and formats its days, hours and minutes fields as one
 * colon-separated string.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;

public class DelayTimeView extends LinearLayout {
	int days, hours, minutes;
	TextView day_txt;
	TextView hour_txt;
	TextView min_txt;
	protected Context context;
	
	@SuppressWarnings("deprecation")
	public DelayTimeView(Context _context) {
		super(_context);		
		LayoutInflater  linflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View myLayout = linflater.inflate(R.layout.delay_time_view, null);
        addView(myLayout);
	}
	
	/**
	 * Each part gets a leading zero when it is below 10 and is otherwise printed whole. For
	 * example, 3 days, 12 hours and 5 minutes give "03:12:05", and 120 days puts "120" in the
	 * first place.
	 */
	public String getTimeString(){
		String ret_str = "";
		ret_str = days < 10 ? "0" + Integer.toString(days) : Integer.toString(days);
		ret_str += ":";
		ret_str += hours < 10 ? "0" + Integer.toString(hours) : Integer.toString(hours);
		ret_str += ":";
		ret_str += minutes < 10 ? "0" + Integer.toString(minutes) : Integer.toString(minutes);
		return ret_str;
	}
	
}
