/*
 * Lays out a row of PagerFlipperPoint dots, one of which is marked as the current page. reset
 * appends new dots using the size, margin and colours set beforehand. setIndex later re-marks the
 * existing children, each of which must be a PagerFlipperPoint.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PagerFlipperBar extends LinearLayout {
	private int pointSize;
	private int marginSize;
	
	private int onColor = 0, offColor = 0;
	
	public PagerFlipperBar(Context context) {
		super(context);
	}

	public PagerFlipperBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerFlipperBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSize(int pointSize, int marginSize) {
		this.pointSize = pointSize;
		this.marginSize = marginSize;
	}
	
	public void setIndex(int index) {
		PagerFlipperPoint flipperPoint;
		for(int i = 0; i < this.getChildCount(); i++) {
			flipperPoint = (PagerFlipperPoint) this.getChildAt(i);
			// An index outside 0 to childCount-1 leaves every dot unmarked.
			if(i == index) {
				flipperPoint.setIndexed(true);
			}
			else {
				flipperPoint.setIndexed(false);
			}
		}
	}
	
	public void reset(int count, int index) {
		PagerFlipperPoint flipperPoint;
		for(int i = 0; i < count; i++) {
			flipperPoint = generateFlipperPoint();
			if(i == index) {
				flipperPoint.setIndexed(true);
			}
			else {
				flipperPoint.setIndexed(false);
			}
		}
	}
	
	public void setPointColor(int onColor, int offColor) {
		this.onColor = onColor;
		this.offColor = offColor;
	}
	
	private PagerFlipperPoint generateFlipperPoint() {
		PagerFlipperPoint flipperPoint = new PagerFlipperPoint(this.getContext());
		// Colours are passed only when both are non-zero; otherwise the dot falls back to its
		// resource colours.
		if(this.onColor != 0 && this.offColor != 0) flipperPoint.setPointColor(onColor, offColor);
		this.addView(flipperPoint);
		// Sizes are written after addView, because adding the child gives it LinearLayout
		// parameters that these lines then edit in place.
		flipperPoint.getLayoutParams().width = pointSize;
		flipperPoint.getLayoutParams().height = pointSize;
		
		LinearLayout.LayoutParams params = (LayoutParams) flipperPoint.getLayoutParams();
		params.setMargins(marginSize, 6, marginSize, 6);
		return flipperPoint;
	}
}
