package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midanix.lightwaverf.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Custom View to allow definition of a time within a 24 hour period
 * 
 * Uses wheels to display current state and should the user roll the wheel
 * and hit Done an interface is called to notify parent.
 * Manages updating of button text for start, end or plain time via setButtonText
 *  
 */
public class SetTimeView extends LinearLayout {
	
	private final String TAG = "SetTimeView";
	private WheelView hours_whl;
	private WheelView mins_whl;
	private WheelView temp_whl;
	
	private View myLayout;

	private SetTimeViewInterface parent;
	private Button done_btn;
	private boolean start;
	
	public SetTimeView(Context context) {
		super(context);
		inflate(context);
	}

	public SetTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		 }

	@SuppressLint("NewApi")
	public SetTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
		 }

	private void inflate(Context context) {
		
        View.inflate(context, R.layout.set_time_view, SetTimeView.this);
        
        hours_whl = (WheelView)findViewById(R.id.hours);
        hours_whl.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
        hours_whl.setCyclic(true);
        
        // Quarter hours only; the index times 15 gives the minutes.
        String[] mins = { "00", "15", "30", "45" };

        mins_whl = (WheelView)findViewById(R.id.mins);
        mins_whl.setViewAdapter(new ArrayWheelAdapter<String>(context, mins));
        mins_whl.setCyclic(true);
        
        
    	// Respond to Done button
        done_btn = (Button) findViewById(R.id.done_btn);
        done_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Done pressed "+parent);
        		// The start flag comes from the most recent setButtonText call, so the parent can
        		// tell a start time from an end time.
        		if (parent != null) parent.setTime(hours_whl.getCurrentItem(), mins_whl.getCurrentItem() * 15, start);
        		}
        	});
        
        // Respond to Cancel button
        Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG,"Cancel pressed "+parent);
        		if (parent != null) parent.hideTimeView();
        		}
        	});
        
	}
	
	public void setParent(SetTimeViewInterface _parent) {
		 parent = _parent;	
	}
	
	/**
	 * Preset view with 24 hour time. Minutes must be rounded to 15 minute interval
	 * @param hours
	 * @param mins
	 */
	public void setTime(int hours, int mins) {
		// Minutes are divided by 15 with integer division, so 44 rounds down to index 2, which is
		// 30.
		hours_whl.setCurrentItem(hours); mins_whl.setCurrentItem(mins/15);
		}
	
	public void setButtonText(String txt) {
		start = false;
		if (txt.equals("Start")) {
			start = true;
			done_btn.setText(getResources().getString(R.string.set_start_time));
			}
		else if (txt.equals("End")) {
			done_btn.setText(getResources().getString(R.string.set_end_time));
			}
		else done_btn.setText(getResources().getString(R.string.set_time));

		}


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void init(int hours, int mins) {
    	
    	setTime(hours, mins);
    }

}
