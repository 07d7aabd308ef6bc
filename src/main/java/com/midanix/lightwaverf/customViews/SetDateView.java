/*
 * A date picker panel built from three cyclic wheels for day, month and year, which reports the
 * chosen values to a registered SetDateViewInterface. Every constructor inflates the layout and
 * wires the wheels and both buttons, so the view is usable straight after construction. A parent
 * registers with setParent, may preset day and month with init or setDate, and may relabel the
 * Done button with setButtonText. Done turns wheel positions into a one-based day and month and an
 * absolute year, while Cancel asks the parent to hide the view.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Custom View to set date, month and year
 * 
 * Uses wheels to display current state and should the user roll the wheel
 * and hit Done an interface is called to notify parent.
 * Manages updating of button text for start, end or plain date via setButtonText
 *  
 */
public class SetDateView extends LinearLayout {
	
	private final String TAG = "SetDateView";
	private WheelView date_whl;
	private WheelView month_whl;
	private WheelView year_whl;
	
	private View myLayout;

	/**
	 * Receives both button callbacks; it stays null until setParent is called, and each click
	 * handler checks for null first, so without a parent a click only logs.
	 */
	private SetDateViewInterface parent;
	private Button done_btn;
	private boolean start;
	
	public SetDateView(Context context) {
		super(context);
		inflate(context);
	}

	public SetDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		 }

	@SuppressLint("NewApi")
	public SetDateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
		 }

	private void inflate(Context context) {
		
        // Inflates set_date_view with this view as its root, so the findViewById calls below find
        // the inflated children.
        View.inflate(context, R.layout.set_date_view, SetDateView.this);
        
        date_whl = (WheelView)findViewById(R.id.date);
        // Item index runs 0 to 30 for days 1 to 31; Done adds one to turn the index back into the
        // day.
        date_whl.setViewAdapter(new NumericWheelAdapter(context, 1, 31, "%02d"));
        date_whl.setCyclic(true);
        
        // Month names are in calendar order, so wheel index 0 is the first month and Done reports
        // index + 1 as the month number.
        String[] months = { getResources().getString(R.string.month1), getResources().getString(R.string.month2), getResources().getString(R.string.month3),
        					getResources().getString(R.string.month4), getResources().getString(R.string.month5), getResources().getString(R.string.month6), 
        					getResources().getString(R.string.month7), getResources().getString(R.string.month8), getResources().getString(R.string.month9), 
        					getResources().getString(R.string.month10), getResources().getString(R.string.month11), getResources().getString(R.string.month12) };
        
        month_whl = (WheelView)findViewById(R.id.months);
        month_whl.setViewAdapter(new ArrayWheelAdapter<String>(context, months));
        month_whl.setCyclic(true);
        
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);

        year_whl = (WheelView)findViewById(R.id.years);
        // Offers the current year and the next five, six items in all, with item index 0 being the
        // current year.
        year_whl.setViewAdapter(new NumericWheelAdapter(context, year, year + 5, "%04d"));
        year_whl.setCyclic(true);;
        
    	// Respond to Done button
        done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Done pressed " + parent);
        		Calendar today = Calendar.getInstance();
        		int year = today.get(Calendar.YEAR);
        		// For example, day index 4, month index 11 and year index 2 give setDate(5, 12, Y
        		// + 2), where Y is the year read from the calendar at the moment of the click.
        		if (parent != null) parent.setDate(date_whl.getCurrentItem()+1, month_whl.getCurrentItem()+1, year_whl.getCurrentItem()+year);
        		}
        	});
        
        // Respond to Cancel button
        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Cancel pressed " + parent);
        		if (parent != null) parent.hideDateView();
        		}
        	});
        
	}
	
	/**
	 * Provide reference to parent to enable call-backs
	 * 
	 * @param _parent 
	 */
	public void setParent(SetDateViewInterface _parent) {
		 parent = _parent;	
	}
	
	/**
	 * Preset view with date and month (ignores year)
	 * @param date
	 * @param month
	 */
	public void setDate(int date, int month) {
		// One-based values are shifted to wheel indices, so date 1 and month 1 select the first
		// item of each wheel; the year wheel keeps its position.
		date_whl.setCurrentItem(date-1); month_whl.setCurrentItem(month-1);
		}
	
	/**
	 * Change text as being used for start date etc
	 * @param txt
	 */
	public void setButtonText(String txt) {
		// Matching is exact and case-sensitive, and txt must not be null since equals is called on
		// it; any text other than "Start" or "End" gives the plain label, and start is true only
		// after "Start".
		start = false;
		if (txt.equals("Start")) {
			start = true;
			done_btn.setText(getResources().getString(R.string.set_start_date));
			}
		else if (txt.equals("End")) {
			done_btn.setText(getResources().getString(R.string.set_end_date));
			}
		else done_btn.setText(getResources().getString(R.string.set_date));

		}


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void init(int date, int month) {
    	
    	setDate(date, month);
    }

}
