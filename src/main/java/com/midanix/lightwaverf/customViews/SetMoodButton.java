/*
 * An image button that shows a glowing layered image when pressed, then fades the glow out and
 * restores the standard image. setPressed(true) shows the glow at full alpha and schedules
 * resetImage five seconds later. resetImage calls dimIndicator, which lowers the glow alpha and
 * reschedules itself every 200 ms until the alpha would drop below zero. The glowAlpha field
 * carries the fade position between these calls.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.midanix.lightwaverf.R;

/**
 * Custom button that extends an ImageView 
 * 
 * Redefines image after press has been acted upon to indicate feedback
 * 
 */
public class SetMoodButton extends ImageView {
	
	private static final long WAIT_5_SEC = 5000;
	/**
	 * Created with the no-argument constructor, so callbacks run on the looper of the thread that
	 * builds the button.
	 */
	private Handler resetHandler = new Handler();
	private int glowAlpha = 255;
	
	public SetMoodButton(Context context) {
		super(context);
		}
	
	public SetMoodButton(Context context, AttributeSet attrs) {
		 super(context, attrs);
		}
	
	private Runnable resetImage = new Runnable() {
		public void run() {
			dimIndicator(true);
			}
		};
		
	protected void dimIndicator(boolean step) {
		// Layer 1 of set_mood_ll is the glow layer whose alpha is stepped.
		LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.set_mood_ll);
    	Drawable drawable = ld.getDrawable(1);
    	// Each step lowers alpha by 20: from 255 the twelfth step reaches 15 and the thirteenth
    	// would give -5. After about 2.4 s of steps the standard image therefore returns, and
    	// alpha is reset to 255 for the next press.
    	glowAlpha -= 20;
    	if (glowAlpha < 0) {
    		Log.d("SetMoodButton","Image reset to standard");
    		glowAlpha = 255;
        	drawable.setAlpha(glowAlpha);
    		setImageResource(R.drawable.startmood_btn);
    		}
    	else {
    		Log.d("SetMoodButton","Glow set to " + glowAlpha);
        	drawable.setAlpha(glowAlpha);
    		setImageDrawable(ld);
    		// Passing false applies a single step without scheduling the next one.
    		if (step) resetHandler.postDelayed(resetImage, 200);
    		}
		}
	
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		Log.d("SetMoodButton","setPressed: called "+pressed);
		if (pressed) {
			LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.set_mood_ll);
        	Drawable drawable = ld.getDrawable(1);
        	glowAlpha = 255;
        	drawable.setAlpha(glowAlpha);
    		setImageDrawable(ld);
    		// Pressing again cancels a callback already posted, so only one fade runs.
    		resetHandler.removeCallbacks(resetImage);
    		resetHandler.postDelayed(resetImage, WAIT_5_SEC);
			}
		}
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		}
	
	
}
