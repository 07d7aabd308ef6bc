/*
 * Heading for a group of heating profiles, with extra handling for the holidays group. setType
 * shows either the saved holiday end date or a start button, and it clears the end date once that
 * date has passed. The start button asks the parent to show a date selector, and setEndDate saves
 * the chosen date in the dd/mm/yyyy form that setType parses. Call setParent before setType, since
 * setType asks the parent for the zone id.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Profile;

import java.util.Calendar;

public class HeatingProfileHeadingView extends RelativeLayout {

	private TextView sector_txt;
	private TextView date_txt;
	private ImageButton start_btn;
	private HeatingProfileHeadingViewInterface parent;
	private HeatingProfileHeadingView me;
	private boolean holiday = false;

	public HeatingProfileHeadingView(Context context) {
		super(context);
		inflate(context);
	}

	public HeatingProfileHeadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	@SuppressLint("NewApi")
	public HeatingProfileHeadingView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}
	public void setType(String type){
		sector_txt.setText(type);
		// Only the heading whose text equals the holidays string gets the date or the start
		// button; every other heading hides both.
		holiday = type.equals(getResources().getString(R.string.holidays));
		if(holiday){
			if(!Home.getHolidayEndDate().equals("")){
				
				String dateStr = Home.getHolidayEndDate();
				String[] tokens = dateStr.split("/");
				boolean clear = false;
				if(tokens.length == 3){
					Calendar today = Calendar.getInstance();
					Calendar date = Calendar.getInstance();
					// Month is stored 1-based and Calendar months are 0-based, hence the minus
					// one. A non-numeric token throws NumberFormatException.
					date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[0]));
					date.set(Calendar.MONTH, Integer.parseInt(tokens[1]) -1);
					date.set(Calendar.YEAR, Integer.parseInt(tokens[2]));
					
					// date keeps the current time of day and is built after today, so on the end
					// day itself today is not after date; the holiday clears only from the next
					// day. A string without exactly three parts is never cleared.
					clear = today.after(date);
					
				}
				
				if(clear){
					Home.setHolidayEndDate("");
					// With no parent, zone 0 is used; the start button reappears only if that zone
					// has holiday profiles.
					int zoneId = 0;
					if(parent!=null)
						zoneId = parent.getZoneId();
					if(Home.getProfileListByType(Profile.HOLIDAY, zoneId).size() > 0)
						start_btn.setVisibility(View.VISIBLE);
					else 
						start_btn.setVisibility(View.GONE);
					date_txt.setVisibility(View.GONE);
				} else {
					
					date_txt.setText(String.format("Running until %s", dateStr));
					start_btn.setVisibility(View.GONE);
					date_txt.setVisibility(View.VISIBLE);
				}
				
			} else {
				date_txt.setVisibility(View.GONE);
				start_btn.setVisibility(View.VISIBLE);

			}
				
		} else {
			date_txt.setVisibility(View.GONE);			
			start_btn.setVisibility(View.GONE);
		}

	}

	public void setParent(HeatingProfileHeadingViewInterface _parent) {
		parent = _parent;
	}

	private void inflate(Context context) {
		View.inflate(context, R.layout.heating_profile_heading, this);

		me = this;
		sector_txt = (TextView) findViewById(R.id.sector_txt);
		date_txt = (TextView) findViewById(R.id.date_txt);
		start_btn = (ImageButton) findViewById(R.id.start_btn);

		start_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this heading to the parent; nothing happens if no parent has been set.
				if (parent != null)
					parent.showDateSelector(me);
			}
		});

	}
	/**
	 * Expects a 1-based month so the saved string reads back correctly in setType; the date is
	 * stored in Home and saved at once.
	 */
	public void setEndDate(int date, int month, int year){
		String str = String.format("%02d/%02d/%04d", date, month, year);
		Home.setHolidayEndDate(str);
		date_txt.setText(String.format("Running until %s", str));
		start_btn.setVisibility(View.GONE);
		date_txt.setVisibility(View.VISIBLE);
		Home.save();
	}

}
