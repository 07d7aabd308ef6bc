/*
 * A date-picker panel with three cyclic wheels that reports the user's choice to the hosting
 * TimerActivity, which it gets by casting the view's context. The day wheel runs 1–31, the month
 * wheel shows twelve localized names, and the year wheel spans six two-digit years starting at the
 * current one. setDate positions the wheels from a slash-separated string, or from today when the
 * string is null or empty, and shows the delete button only for a given date. Each button calls
 * clearDate, setDate or setForever on the activity and then hides the DATE panel.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.TimerActivity;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimerDateView extends RelativeLayout {

	private static final String TAG = "TimerDateView";
	
	/**
	 * Current year minus 2000 (2025 gives 25); it is the first value on the year wheel and the
	 * offset between a year wheel index and its year value.
	 */
	int year;
	private TimerDaysView me;
	private TimerActivity delegate;
	private WheelView date_whl;
	private WheelView month_whl;
	private WheelView year_whl;
	
	public TimerDateView(Context context, AttributeSet attrs) {		
		super(context,attrs);
		inflate(context);
	}
	public TimerDateView(Context context) {		
		super(context);
		inflate(context);
	}
	public TimerDateView(Context context, AttributeSet attrs, int defStyle) {		
		super(context,attrs,defStyle);
		inflate(context);
	}
	
	private void inflate(final Context context)
	{
		// The hosting context must be a TimerActivity, or this cast throws ClassCastException.
		delegate		= (TimerActivity)context;
		
		inflate(context, R.layout.set_date_view, this);
		
		date_whl			= (WheelView) findViewById(R.id.date);
		// Wheel indices 0–30 stand for days 1–31, shown with two digits.
		date_whl.setViewAdapter(new NumericWheelAdapter(context, 1, 31, "%02d"));
		date_whl.setCyclic(true);
		
		String months[] 	= new String[] {getResources().getString(R.string.month1)
        									,getResources().getString(R.string.month2)
        									,getResources().getString(R.string.month3)
        									,getResources().getString(R.string.month4)
        									,getResources().getString(R.string.month5)
        									,getResources().getString(R.string.month6)
        									,getResources().getString(R.string.month7)
        									,getResources().getString(R.string.month8)
        									,getResources().getString(R.string.month9)
        									,getResources().getString(R.string.month10)
        									,getResources().getString(R.string.month11)
        									,getResources().getString(R.string.month12)};
		month_whl			= (WheelView) findViewById(R.id.months);
		month_whl.setViewAdapter(new ArrayWheelAdapter<String>(context, months));
		month_whl.setCyclic(true);
		
		Calendar today		= Calendar.getInstance();
		year				= today.get(Calendar.YEAR)-2000;
		year_whl			= (WheelView) findViewById(R.id.years);
		// Six entries from year to year+5, e.g. 25 through 30; index 0 is always the current year.
		year_whl.setViewAdapter(new NumericWheelAdapter(context, year, year+5, "%02d"));
		year_whl.setCyclic(true);
		
		Button delete_btn	= (Button)findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Done pressed "+delegate);
				if (delegate!=null) {
					delegate.clearDate();
					delegate.hidePanel(TimerActivity.DATE);
				}
			}
		});
		
		Button done_btn		= (Button)findViewById(R.id.done_btn);
		done_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Done pressed "+delegate);
				if (delegate!=null) {
					// Day and month go out as zero-based wheel indices and the year as a two-digit
					// value, e.g. 5 March on the second year entry with year 25 gives (4, 2, 26).
					delegate.setDate(date_whl.getCurrentItem(), month_whl.getCurrentItem(), year_whl.getCurrentItem()+year);
					delegate.hidePanel(TimerActivity.DATE);
				}
			}
		});
		
		Button cancel_btn	= (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Cancel pressed "+delegate);
				if (delegate!=null) {
					delegate.hidePanel(TimerActivity.DATE);
				}
			}
		});
		
		Button forever_btn	= (Button)findViewById(R.id.forever_btn);
		forever_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Forever pressed "+delegate);

				delegate.setForever();
				if (delegate!=null) {
					delegate.hidePanel(TimerActivity.DATE);
				}
			}
		});
	}
	
	public void setDate(String dateStr)
	{
		Button delete_btn	= (Button)findViewById(R.id.delete_btn);
		
		if (dateStr==null || dateStr.equals("")) {
			Calendar today		= Calendar.getInstance();
			date_whl.setCurrentItem(today.get(Calendar.DAY_OF_MONTH)-1);
			month_whl.setCurrentItem(today.get(Calendar.MONTH));
			// Index 0 is the current year, so an empty date starts on today's day, month and year.
			year_whl.setCurrentItem(0);
			
			delete_btn.setVisibility(View.GONE);
		} else {
			
			// Expects day/month/year with a 1-based day and month and a year on the same two-digit
			// scale as year, e.g. "05/03/26" with year 25 selects items 4, 2 and 1. Any other
			// token count changes nothing, not even the delete button, and a non-numeric token
			// throws NumberFormatException.
			String tokens[] = dateStr.split("/");
			if (tokens.length==3) {
				int dateID			= Integer.parseInt(tokens[0])-1;
				int monthID			= Integer.parseInt(tokens[1])-1;
				int yearID			= Integer.parseInt(tokens[2])-year;
				date_whl.setCurrentItem(dateID);
				month_whl.setCurrentItem(monthID);
				year_whl.setCurrentItem(yearID);
				
				delete_btn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden Forever button takes no layout space.
	 */
	public void showForever(boolean show)
	{
		Button forever_btn	= (Button)findViewById(R.id.forever_btn);
		
		if (show) {
			forever_btn.setVisibility(View.VISIBLE);
		} else {
			forever_btn.setVisibility(View.GONE);
		}
	}
}
