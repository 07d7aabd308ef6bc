/*
 * Draws three dials of 60 small bars each: a large dial near the top, and two smaller dials side
 * by side below it, centred on the left and right quarters of the width. The kilowatts, per_hour
 * and cost_today counters say how many bars of each dial are painted white, and the rest are blue.
 * setValues turns fractions into those counters and asks for a redraw. onDraw reads the counters
 * together with the geometry that init derives once from the width.
 */
package com.midanix.lightwaverf.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.midanix.lightwaverf.R;

@SuppressLint("NewApi")
public class CustomCanvas extends View {
	private Paint blue_pnt;
	private Paint white_pnt;
	private Point centre;	
	private Point centre1;	
	private Point centre2;	
	private int cost_today;
	private Point segment;	
	private Point segmentb;
	private int width;
	private int radius;
	private int radiusb;
	private int kilowatts;
	private int per_hour;
	private final int SEGMENT_COUNT = 60;
	
	public CustomCanvas(Context context, int _width) {
		super(context);
		width = _width;		
		init(context);
	}

	/**
	 * This constructor does not set the width, so init works from 0 and every radius, bar size and
	 * centre comes out as zero.
	 */
	public CustomCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		blue_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		blue_pnt.setColor(getResources().getColor(R.color.Blue));
		white_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		white_pnt.setColor(getResources().getColor(R.color.White));
		cost_today = 0;
		per_hour = 0;
		kilowatts = 0;
		// All geometry scales from width. For width 400, radius is 140, radiusb is 77, segment is
		// 7 by 14 and segmentb is 3 by 7. The centre is (200, 154), and both small dials sit at y
		// 354, at x 100 and x 300.
		radius = (int)(((width/2) * 0.7f));
		radiusb = (int) (radius * 0.55f);
		segment = new Point(radius / 20, radius / 10);
		segmentb = new Point(radiusb / 20, radiusb / 10);	
		centre = new Point(width / 2, radius + segment.y);
		int y = (width / 2) + radius + segment.y;
		centre1 = new Point(width / 4, y);
		centre2 = new Point((width / 4) * 3, y);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if(null != centre && null != centre1 && null != centre2 && null != segment && null != segmentb){

			// Each dial rotates the canvas around its own centre, and save and restore keep those
			// rotations from carrying into the next dial.
			canvas.save();
			// The sweep starts at -150 degrees and turns 5 degrees per bar, so the 60 bars run
			// from -150 to 145 degrees and leave a gap at the bottom.
			canvas.rotate(-150, centre.x, centre.y);
			for(int a=0;a<SEGMENT_COUNT;a++){
				// Bars whose index is below the counter are white, so with kilowatts 30 the first
				// 30 bars of the sweep are lit.
				if(a < kilowatts){
					canvas.drawRect(centre.x - (segment.x / 2), centre.y - radius, centre.x + (segment.x / 2), 
							centre.y - radius + segment.y, white_pnt);
				}
				else{
					canvas.drawRect(centre.x - (segment.x / 2), centre.y - radius, centre.x + (segment.x / 2), 
							centre.y - radius + segment.y, blue_pnt);
				}
				canvas.rotate(5f, centre.x, centre.y);								
			}
			canvas.restore();
			
			canvas.save();
			canvas.rotate(-150, centre1.x, centre1.y);
			for(int a=0;a<SEGMENT_COUNT;a++){
				if(a < per_hour){
					canvas.drawRect(centre1.x - (segmentb.x / 2), centre1.y - radiusb, centre1.x + (segmentb.x / 2), 
							centre1.y - radiusb + segmentb.y, white_pnt);
				}
				else{
					canvas.drawRect(centre1.x - (segmentb.x / 2), centre1.y - radiusb, centre1.x + (segmentb.x / 2), 
							centre1.y - radiusb + segmentb.y, blue_pnt);
				}		
				canvas.rotate(5f, centre1.x, centre1.y);	
			}
			canvas.restore();

			canvas.save();
			canvas.rotate(-150, centre2.x, centre2.y);
			for(int a=0;a<SEGMENT_COUNT;a++){
				if(a < cost_today){
					canvas.drawRect(centre2.x - (segmentb.x / 2), centre2.y - radiusb, centre2.x + (segmentb.x / 2), 
							centre2.y - radiusb + segmentb.y, white_pnt);
				}
				else{
					canvas.drawRect(centre2.x - (segmentb.x / 2), centre2.y - radiusb, centre2.x + (segmentb.x / 2), 
							centre2.y - radiusb + segmentb.y, blue_pnt);
				}						
				canvas.rotate(5f, centre2.x, centre2.y);
			}
			canvas.restore();
		}		
    }
	
	/**
	 * postInvalidate queues a redraw instead of drawing here, so this can be called off the UI
	 * thread.
	 */
	public void setValues(float kw, float ph, float ct){
		setKilowatts(kw);
		setPerHour(ph);
		setCostToday(ct);
		this.postInvalidate();
	}
		
	/**
	 * The fraction becomes a bar count by truncation: 0.5 gives 30 and 0.99 gives 59. A value of 1
	 * or more lights every bar, and a value of 0 or less lights none.
	 */
	public void setKilowatts(float val){
		kilowatts = (int)(SEGMENT_COUNT * val);
	}
	
	public void setPerHour(float val){
		per_hour = (int)(SEGMENT_COUNT * val);
	}
	
	public void setCostToday(float val){
		cost_today = (int)(SEGMENT_COUNT * val);
	}
}
