/*
 * A picker panel that chooses a heating temperature and a duration in hours and quarter-hours on
 * three cyclic wheels, then reports them to a registered SetTempForViewInterface. Each constructor
 * inflates the layout and wires the wheels and buttons. A parent registers with setParent and
 * presets the wheels with init or setTemp. Done converts wheel positions to degrees, hours and
 * minutes, while Cancel asks the parent to hide the view.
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
import com.midanix.lightwaverf.model.DeviceInterface;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Custom view made up of 3 wheels allowing temperature in degrees Celsius
 * and the time period as a combination of hours and minutes to be chosen.
 * 
 * Fixed label and buttons define function (Done & Cancel)
 * Interface is used to return call to parent 
 * 
 * 
 */
public class SetTempForView extends LinearLayout {
	
	private final String TAG = "SetTempForView";
	private WheelView hours_whl;
	private WheelView mins_whl;
	private WheelView temp_whl;
	
	private View myLayout;
	
	private SetTempForViewInterface parent;

	
	public SetTempForView(Context context) {
		super(context);
		inflate(context);
	}

	public SetTempForView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		 }

	@SuppressLint("NewApi")
	public SetTempForView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
		 }

	private void inflate(Context context) {

        View.inflate(context, R.layout.set_tempfor_view, this);
        
        hours_whl = (WheelView)findViewById(R.id.hours);
        // Hours index equals the hour value, 0 to 23, so Done applies no offset.
        hours_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
        hours_whl.setCyclic(true);
        
        // Four quarter-hour labels; Done multiplies the index by 15, so index 2 reports 30
        // minutes.
        String[] mins = { "00", "15", "30", "45" };

        mins_whl = (WheelView)findViewById(R.id.mins);
        mins_whl.setViewAdapter(new ArrayWheelAdapter<String>(context, mins));
        mins_whl.setCyclic(true);
        
        temp_whl = (WheelView)findViewById(R.id.temp);
        // Index 0 is DeviceInterface.HEATING_MIN, and the wheel covers every whole degree up to
        // HEATING_MAX.
        temp_whl.setViewAdapter(new NumericWheelAdapter(context, DeviceInterface.HEATING_MIN, DeviceInterface.HEATING_MAX, "%02d"));
        temp_whl.setCyclic(true);
        
    	// Respond to Done button
        Button done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Done pressed");
        		// Arguments follow the interface order of temperature, hours and minutes. For
        		// example, temperature index 5, hours index 1 and minutes index 3 report
        		// HEATING_MIN + 5 degrees for 1 hour 45 minutes.
        		if (parent != null) parent.setTemp(temp_whl.getCurrentItem()+DeviceInterface.HEATING_MIN, hours_whl.getCurrentItem(), mins_whl.getCurrentItem() * 15);
        		}
        	});
        
        // Respond to Cancel button
        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Cancel pressed");
        		if (parent != null) parent.hideTempView();
        		}
        	});
        
	}
	
	public void setParent(SetTempForViewInterface _parent) {
		 parent = _parent;	
	}
	
	/**
	 * Take temperature as whole degrees Celsius
	 * @param temp as deg C 10 - 30
	 */
	public void setTemp(int temp) {
		// Inverse of the Done conversion, so HEATING_MIN + 5 selects index 5; no range check is
		// made here.
		temp_whl.setCurrentItem(temp - DeviceInterface.HEATING_MIN);
		}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void init(int temp) {
    	
    	setTemp(temp);
    	// Unlike setTemp alone, init also resets the duration to 0 hours 00 minutes.
    	hours_whl.setCurrentItem(0); mins_whl.setCurrentItem(0);
    }

}
