/*
 * Image view that shows a glowing "on" image when pressed and fades it back to "off". After a five
 * second hold, the second layer of the on drawable loses 10 alpha every 100 ms until it drops
 * below zero, and then the off image returns. initIds must be called first, or clicked does
 * nothing.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GlowButton extends ImageView{

	private final String TAG = "GlowButton";
	
	private Handler dimIndicator_hdr;
	public int offId = -1;
	private int onId = -1;
	private static final long WAIT_5_SEC = 5 * 1000;
	private int glowAlpha;

	
	public GlowButton(Context context) {
		super(context);
		dimIndicator_hdr = new Handler();
		glowAlpha = 255;
		
	}

	public GlowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		dimIndicator_hdr = new Handler();
		glowAlpha = 255;

	}
	
   private Runnable dimIndicator_run = new Runnable() {
       
       public void run() {
    	   dimIndicator();
       }
   };
   
   /**
    * Starting from 255, the alpha reaches 5 after 25 steps and -5 on the 26th. The fade therefore
    * ends about 2.5 s after it starts, and the alpha is reset to 255 before the off image is set.
    */
   protected void dimIndicator() {
	   LayerDrawable ld = (LayerDrawable)getResources().getDrawable(onId);
	   Drawable drawable = ld.getDrawable(1);
	   
	   glowAlpha -= 10;
	   if(glowAlpha < 0){
		   //final stage
		   glowAlpha = 255;
		   drawable.setAlpha(glowAlpha);
		   setImageResource(offId);
	   } else {
		   //another stage
		   drawable.setAlpha(glowAlpha);
		   setImageDrawable(ld);
		   
		   dimIndicator_hdr.postDelayed(dimIndicator_run, 100);
	   }
   }
   

   /**
    * removeCallbacks cancels any pending fade, so a new press restarts the five second wait and a
    * release shows the off image at once.
    */
   public void clicked(boolean pressed) {
	if(onId == -1 || offId == -1)
		return;
	
	dimIndicator_hdr.removeCallbacks(dimIndicator_run);
	
	if(pressed){
		LayerDrawable ld = (LayerDrawable)getResources().getDrawable(onId);
		Drawable drawable = ld.getDrawable(1);
		
		glowAlpha = 255;
		drawable.setAlpha(glowAlpha);
		setImageDrawable(ld);
		dimIndicator_hdr.postDelayed(dimIndicator_run, WAIT_5_SEC);
	} else {
		setImageResource(offId);
	}
   }
		
   public void initIds(int on, int off) {
	   onId = on;
	   offId = off;
	   
		setImageResource(offId);
   }
	
}
