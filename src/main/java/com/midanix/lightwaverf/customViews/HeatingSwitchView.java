/*
 * A horizontal strip of whole-number temperature labels from 10 to 35, with the selected label
 * drawn in red. When a drag ends, the view snaps to the nearest label, highlights it, parses its
 * text into currentValue and tells the listener. setTemperature posts a scroll to the value's
 * label so it runs later on the UI thread, when label widths can be measured. Programmatic
 * scrolling only moves the strip and the highlight. currentValue and the listener change only on a
 * touch release.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.Constants;

import java.util.ArrayList;

public class HeatingSwitchView extends HorizontalScrollView {


	Context context;
	HeatingChangeListener listener;
	
	/**
	 * Called once per touch release, with the value read from the snapped label.
	 */
	public interface HeatingChangeListener{		public void onHeatingValueChanged(float value);}

	TextView selectedView;
	/**
	 * Counts labels added in init, which is 26 for 10 to 35 in steps of 1.
	 */
	int nItems=0;
	
	final float lowBound=10, highBound=35, increment=1;
	/**
	 * The label whose value equals this number is highlighted while init builds the strip, which
	 * is how selectedView is first set.
	 */
	float currentValue=20;
	private static final int FONT_SIZE= 20;
	/**
	 * The initial capacity of 26 matches (35 - 10) / 1 + 1 labels.
	 */
	ArrayList<TextView> tempViewList=new ArrayList<TextView>(26);
	int selectedColor=0xffff0000,defaultColor=0xff000000;
	/**
	 * Mirrors setEnabled, and scrollTo only moves the strip while it is true.
	 */
	boolean enabled=true;


	public HeatingSwitchView(Context context) {
		super(context);
		init(context);
	}

	public HeatingSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HeatingSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		
		LinearLayout layoutToScroll = new LinearLayout(context);

		this.context=context;
		for(float i=lowBound;i<=highBound;i+=increment){
			TextView next = nextView(i);
			next.setBackgroundColor(Color.TRANSPARENT);
			layoutToScroll.addView(next);
			nItems++;
			tempViewList.add(next);
		}
		TextView first = tempViewList.get(0);
		// The first and last labels get extra outer padding, so they are wider than the middle
		// labels.
		first.setPadding(Constants.scaled(50),  Constants.sp10(), Constants.sp10(), Constants.sp10());
		
		TextView last = tempViewList.get(nItems-1);
		last.setPadding( Constants.sp10(), Constants.sp10(), Constants.scaled(55), Constants.sp10());
		layoutToScroll.setBackgroundColor(Color.TRANSPARENT);
		this.addView(layoutToScroll);


		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning false for other events leaves dragging to HorizontalScrollView, and
				// snapping happens only on release or cancel.
				if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL){
                    int scrollX = getScrollX();
                    int featureWidth = tempViewList.get(1).getMeasuredWidth();
                    // With a width of 60 and 26 items, 60/26 is 2. A scrollX of 598 then gives
                    // (598 + 2) / 60 = 10, so label 10 (value 20) is chosen, with scrollTo 600.
                    int activeFeature = (int)((scrollX + (featureWidth /( nItems))) / featureWidth);
                    int scrollTo = activeFeature*featureWidth;
                    int adjust= Constants.sp10();
                    // Index 0 pulls the scroll back by the wide first label's padding. An index
                    // past the end is clamped to the last label, but scrollTo was already computed
                    // from the unclamped index.
                    if(activeFeature==0)adjust=-1*Constants.scaled(55);
                    if(activeFeature>=nItems){activeFeature=nItems-1;adjust= Constants.scaled(55);}
                    smoothScrollTo(scrollTo+adjust, 0);
					selectedView.setTextColor(defaultColor);
					selectedView=tempViewList.get(activeFeature);
					selectedView.setTextColor(selectedColor);

					// The value comes from the label text, so it is always a whole number between
					// 10 and 35.
					currentValue=Float.parseFloat(selectedView.getText().toString());
					if(listener!=null)listener.onHeatingValueChanged(currentValue);
					return true;
				}
				return false;
			}
		});
		
		setBackgroundColor(Color.TRANSPARENT);
	}


	/**
	 * return the next View for adding to the scroll layout
	 * @param viewSetting value of view
	 * @return a View ready to add to queue
	 */
	private TextView nextView(float viewSetting) {

		TextView tv=new TextView(context);

		// "%.0f" turns 20f into "20", which Float.parseFloat reads back on release.
		tv.setText(String.format("%.0f", viewSetting));
		tv.setTextSize(Constants.scaled(FONT_SIZE));
		tv.setPadding(Constants.sp10()/2, Constants.sp10(), Constants.sp10()/2, Constants.sp10());

		// Exact float comparison works because the loop only produces whole values.
		if(viewSetting==currentValue){
			tv.setTextColor(selectedColor);
			selectedView=tv;
		}
		return tv;
	}

	/**
	 * Return current value of temperature
	 */
	public float getValue() {
		return currentValue;
	}
	
	
	/**
	 * set the temperature to given value
	 * @param newValue
	 */
	public void setTemperature(float newValue) {
	    // Deferring with post lets layout measure the labels first. enabled is forced true for the
	    // scroll and then restored.
	    this.post(new Runnable() {
            
            @Override
            public void run() {
                boolean oldEnabled=enabled;
                enabled=true;
                scrollTo(newValue);
                enabled=oldEnabled;
            }
        });
	}
	
	private void scrollTo(float newValue){
	    // correct to bounds
        if(newValue<lowBound){ 
            Log.d(getClass().getName(),"scrollTo: value is invalid, setting to low bound "+ newValue);
            newValue =  lowBound;
        }
        if(highBound<newValue){ 
            Log.d(getClass().getName(), "scrollTo: value is invalid, setting to high bound "+ newValue);
            newValue =  highBound;
        }
        if(enabled){
            // Label 1's width, as the touch snap uses: the first and last labels are wider.
            int featureWidth = tempViewList.get(1).getMeasuredWidth();
            // With a value of 20, this gives (20-10)/1 = 10. The scroll lands on label 10, as
            // the touch snap reads it, and label 10 is the one highlighted.
            int mActiveFeature = (int)((newValue - lowBound)/increment);
            mActiveFeature--;
            // With value 20 and width 60, this gives (9 + 1) * 60 = 600, the same offset the touch
            // snap gives for label 10.
            int scrollTo = (mActiveFeature+1)*featureWidth;
            int adjust= 0;
            Log.d(getClass().getName(), "scrollTo: newValue: "+newValue +" featureWidth: " +featureWidth+" activeFeature: "+mActiveFeature+" scrollTo: "+scrollTo);
            // Unlike the touch snap, no sp10 adjustment is added, and neither currentValue nor the
            // listener is updated.
            smoothScrollTo( scrollTo+adjust, 0);
            selectedView.setTextColor(defaultColor);
            // The +1 undoes the earlier decrement.
            selectedView=tempViewList.get(mActiveFeature+1);
            selectedView.setTextColor(selectedColor);

        }
	}
	
	public void setListener(HeatingChangeListener newListener) {
		listener = newListener;
	}
	
	/**
	 * Keeps the View's own enabled state and the field read by scrollTo in step.
	 */
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		this.enabled=enabled;
	}

}
