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
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Custom view made up of a single wheel to allow temperature in degrees Celsius to be chosen
 * 
 * Fixed label and buttons define function (Done & Cancel)
 * Interface is used to return call to parent 
 * 
 * 
 */
public class SetTempView extends LinearLayout {
	
	private final String TAG = "SetTempView";
	private WheelView temp_whl;

	private SetTempViewInterface parent;
	
	public SetTempView(Context context) {
		super(context);
		inflate(context);
	}

	public SetTempView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		 }

	@SuppressLint("NewApi")
	public SetTempView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
		 }

	private void inflate(Context context) {

        View.inflate(context, R.layout.set_temp_view, this);
        
        temp_whl = (WheelView)findViewById(R.id.temp);
        // The range 10 to 30 °C gives index 0 for 10 °C, so reads add 10 and setTemp subtracts 10.
        temp_whl.setViewAdapter(new NumericWheelAdapter(context, DeviceInterface.HEATING_MIN, DeviceInterface.HEATING_MAX, "%02d"));
        temp_whl.setCyclic(true);
        
    	// Respond to Done button
        Button done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Done pressed");
        		// Index plus 10 gives whole °C, e.g. index 12 returns 22.
        		if (parent != null) parent.setTemp(temp_whl.getCurrentItem()+DeviceInterface.HEATING_MIN);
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
	
	public void setParent(SetTempViewInterface _parent) {
		 parent = _parent;	
	}
	
	/**
	 * Take temperature as whole degrees Celsius
	 * @param temp as deg C 10 - 30
	 */
	public void setTemp(int temp) {
		temp_whl.setCurrentItem(temp - DeviceInterface.HEATING_MIN);
		}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void init(int temp) {
    	
    	setTemp(temp);
    }

}
