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
public class SegmentView extends View {

	private int radius;
	private int width = 0, value;
	private Paint blue_pnt, white_pnt;
	private Point segment, centre;
	private Context context;

	private final int SEGMENT_COUNT = 60;
	
	public SegmentView(Context context, int width) {
        super(context);
        this.width = width;
        this.context = context;
	}

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void init(Context context) {
		// The geometry is worked out lazily on the first draw, because getWidth is 0 until layout;
		// a width passed to the constructor is kept. For example, a width of 200 gives radius 100,
		// ticks 5x10 px, and a centre of (100,100).
		if (width == 0) width = getWidth();
		blue_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		blue_pnt.setColor(getResources().getColor(R.color.Blue));
		white_pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		white_pnt.setColor(getResources().getColor(R.color.White));
		radius = width/2;
		segment = new Point(radius/20, radius/10);
		centre  = new Point(width/2, radius);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // init runs once, on the first draw, whether or not a width was passed to the
        // constructor.
        if (centre == null) init(context);
        if (centre != null && segment != null) {
	        canvas.save();
	        // Starting at -150 and turning 5 degrees 60 times sweeps from -150 to +145 degrees,
	        // which gives the 300-degree arc.
	        canvas.rotate(-150, centre.x, centre.y);
	        // Segments are 5 degrees apart, forming a 300 degree arc
			for (int i = 0; i < SEGMENT_COUNT; i++) {
				if (i < value)
					canvas.drawRect(centre.x-segment.x/2, centre.y-radius, centre.x+segment.x/2, centre.y-radius+segment.y, white_pnt);
				else
					canvas.drawRect(centre.x-segment.x/2, centre.y-radius, centre.x+segment.x/2, centre.y-radius+segment.y, blue_pnt);
				canvas.rotate(5, centre.x, centre.y);
			}
	        canvas.restore();
	        // This save has no matching restore.
	        canvas.save();
        }
    }

    /**
     * val is expected to be a fraction from 0 to 1. For example, 0.5 lights 30 segments.
     * postInvalidate lets this be called from any thread.
     */
    public void setValue(float val) {
    	value = (int)(val * SEGMENT_COUNT);
    	postInvalidate();
    }
}
