/*
 * A SeekBar whose measured height follows its thumb image, which setThumb(int) loads and measures.
 */
package com.midanix.lightwaverf.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DimmerBar extends SeekBar{
	int thumbHeight;
	Context context;
	
	public DimmerBar(Context context) {
		super(context);
		this.context = context;
	}
	
	public DimmerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public DimmerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Sets the thumb from a drawable id and decodes the same resource only to read its height.
	 * Until this is called, thumbHeight is 0 and the bar measures 0 high.
	 */
	public void setThumb(int id){
		Drawable db = context.getResources().getDrawable(id);
		super.setThumb(db);
		Bitmap thumbImage = BitmapFactory.decodeResource(getResources(), id);  
		thumbHeight = thumbImage.getHeight();       
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to 250 only when unconstrained. Height is the thumb height, capped by
        // any given size, so a 60-pixel thumb still measures 60 under an EXACTLY 80 spec but 40
        // under a 40 spec.
        int width = 250; 
        int height;
        if(MeasureSpec.getMode(widthMeasureSpec)!= MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        height = thumbHeight;
        if(MeasureSpec.getMode(heightMeasureSpec)!= MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);       
    }
}
