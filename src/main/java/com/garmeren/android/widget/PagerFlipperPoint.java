/*
 * Draws one page-indicator dot: a filled circle in the on or off colour, outlined by a 3-pixel
 * stroke in the point_color resource. Its size comes from its layout parameters rather than its
 * measured size, so those parameters must hold a pixel width and height.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmeren.android.R;

public class PagerFlipperPoint extends View {

	private boolean indexed = false;
	private int onColor = 0, offColor = 0;
	
	public PagerFlipperPoint(Context context) {
		super(context);
	}

	public PagerFlipperPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerFlipperPoint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
		// postInvalidate lets the dot redraw even when it is marked from a thread other than the
		// UI thread.
		postInvalidate();
	}
	
	/**
	 * This does not trigger a redraw; the new colours show on the next draw. A value of 0 selects
	 * the resource default.
	 */
	public void setPointColor(int onColor, int offColor) {
		this.onColor = onColor;
		this.offColor = offColor;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		if (indexed == true) {
			Paint p = new Paint();
			if(this.onColor != 0) 
				p.setColor(this.onColor);
			else
				p.setColor(getResources().getColor(R.color.pager_flipper_selected));
			p.setAntiAlias(true);
			p.setDither(true);
			p.setStyle(Paint.Style.FILL);
			// Uses integer halves of the width: a 30-pixel dot has its centre at (15,15) and a
			// radius of 13. The 2-pixel inset keeps the stroke inside the view.
			canvas.drawCircle(this.getLayoutParams().width/2, this.getLayoutParams().height/2, this.getLayoutParams().width/2-2, p);
			
			p.setColor(getResources().getColor(R.color.point_color));
	        p.setStrokeWidth(3);
	        p.setDither(true);
	        p.setStyle(Paint.Style.STROKE);
	        canvas.drawCircle(this.getLayoutParams().width/2, this.getLayoutParams().height/2, this.getLayoutParams().width/2-2, p);
		}
		else {
			Paint p = new Paint();
			if(this.offColor != 0) 
				p.setColor(this.offColor);
			else
				p.setColor(getResources().getColor(R.color.pager_flipper_unselected));
			p.setAntiAlias(true);
			p.setDither(true);
			p.setStyle(Paint.Style.FILL);
			// The unmarked dot is smaller, with radius width/3: 10 for a 30-pixel dot.
			canvas.drawCircle(this.getLayoutParams().width/2, this.getLayoutParams().height/2, this.getLayoutParams().width/3, p);
			
			p.setColor(getResources().getColor(R.color.point_color));
	        p.setStrokeWidth(3);
	        p.setAntiAlias(true);
	        p.setDither(true);
	        p.setStyle(Paint.Style.STROKE);
	        canvas.drawCircle(this.getLayoutParams().width/2, this.getLayoutParams().height/2, this.getLayoutParams().width/3, p);
		}		
	}
}
