/*
 * Slides a view by one full display width or height, either into its layout position or out of it,
 * through a TranslateAnimation built in start(). A listener can hide the view once the slide ends.
 * guiRunnable and UpdateAnim post per-step Y positions through a Handler bound to the Looper of
 * the thread that constructs this object.
 */
package com.midanix.lightwaverf.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Timer;

@SuppressLint("NewApi")
public class SlideAnimation {

	/**
	 * IN values are 1 to 4 and OUT values are 5 to 8; start() relies on every OUT value being
	 * greater than IN_RIGHT.
	 */
	public static final int IN_UP=1;
	public static final int IN_DOWN=2;
	public static final int IN_LEFT=3;
	public static final int IN_RIGHT=4;

	public static final int OUT_UP=5;
	public static final int OUT_DOWN=6;
	public static final int OUT_LEFT=7;
	public static final int OUT_RIGHT=8;
	
	private String TAG="SlideAnimation";
	private View view;
	private Context context;
	private long startTime;
	private int duration;
	private boolean hideOnEnd;
	private float startX; 
	private float startY; 
	private float targetX; 
	private float targetY; 
	
	private Handler guiHandler=new Handler();
	
	private Timer anim_tmr;
	private int animTotal;
	private int animCount;

	public SlideAnimation(View v,Context c,int _duration)
	{
		view=v;
		context=c;
		duration=_duration;
	}
	
	public void start(int direction,boolean _hideOnEnd)
	{
		hideOnEnd=_hideOnEnd;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		int width;
		int height;
		
		// Display.getSize is used from API 14 on; older releases fall back to getWidth and
		// getHeight, both in pixels.
		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
		    Point p=new Point();
		    display.getSize(p);
		    width=p.x;
		    height=p.y;
		} 
		else 
		{ 
			width=display.getWidth();
			height=display.getHeight();
		}

		float fromDeltaX=0;
		float fromDeltaY=0;
		float toDeltaX=0;
		float toDeltaY=0;
		
		// Deltas are pixel offsets from the view's own position. IN directions move the start
		// point off screen and end at 0, and OUT directions start at 0 and end off screen. For
		// example, IN_UP on a 1920-pixel-high display starts the view 1920 pixels below its place.
		// An unknown direction leaves all four deltas at 0.
		switch (direction) {
			case IN_UP:
				fromDeltaY=height;
				break;
				
			case IN_DOWN:
				fromDeltaY=-height;
				break;
				
			case IN_LEFT:
				fromDeltaX=width;
				break;
				
			case IN_RIGHT:
				fromDeltaX=-width;
				break;
			case OUT_UP:
				toDeltaY=-height;
				break;
			case OUT_DOWN:
				toDeltaY=height;
				break;
			case OUT_LEFT:
				toDeltaX=-width;
				break;
			case OUT_RIGHT:
				toDeltaX=width;
				break;
		}
		
		// On this branch any OUT direction hides the view at once and any other value shows it,
		// and hideOnEnd has no effect.
		if (Build.VERSION.RELEASE.equals("4.1.2"))
		{
			// No translate animation on this release; only toggle visibility
			if (direction>IN_RIGHT)
				view.setVisibility(View.GONE);
			else
				view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			TranslateAnimation anim = new TranslateAnimation(fromDeltaX, toDeltaX, fromDeltaY, toDeltaY);
			// The duration given to the constructor.
			anim.setDuration(duration);
			// Without fill-after the view snaps back to its layout position when the slide ends,
			// so an OUT slide only stays off screen if hideOnEnd hides it.
			anim.setFillAfter(false);
			
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					Log.d(TAG,"onAnimationStart");
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					Log.d(TAG,"onAnimationRepeat");
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.d(TAG,"onAnimationEnd");
					if (hideOnEnd)
						view.setVisibility(View.GONE);
				}
			});
			view.startAnimation(anim);
		}
		Log.d(TAG,"Screen size ("+width+", "+height+")  direction:"+direction+" deltas:"+fromDeltaX+">"+toDeltaX+" - "+fromDeltaY+">"+toDeltaY+" "+android.os.Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE);
	}
	
	private void UpdateAnim()
	{
		guiHandler.post(guiRunnable);
	}
	
    private final Runnable guiRunnable = new Runnable() {
        public void run() {
    		animCount++;
    		if (animCount==animTotal)
    		{
    			view.setY(targetY);
    			anim_tmr.cancel();
    			anim_tmr=null;
    		}
    		else
    		{
    			float pos = ((animCount / (animTotal)) * (targetY-startY))+startY;
    			view.setY(pos);
    		}
        }
    };

}
