package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The size is fixed by the first measure with a nonzero size. Later measure passes, for example
 * while the window shrinks, do not change it.
 */
public class NoResizeLayout extends FrameLayout {
	private int measureWidth, measureHeight;
    private View childView;
    
	public NoResizeLayout(Context context) {
		super(context);
	}

	public NoResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void addView (View child) {
		childView = child;
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		super.addViewInLayout(child, this.getChildCount(), params);	
		// Once a size is stored, the child is laid out at full size right away, because onLayout
		// does nothing.
		if(measureWidth > 0 && measureHeight > 0)
			child.layout(0, 0, measureWidth, measureHeight);		
		super.invalidate();		
	}
	
	@Override
	public void onLayout (boolean changed, int l, int t, int r, int b)
	{
		// Avoid from calling super layout which will rearrange children elements, size of all children elements are calculated in onMeasure
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// While both stored sizes are still zero, every measure pass tries again to capture the
		// size.
		if(measureWidth == 0 && measureHeight == 0) {
			measureWidth = MeasureSpec.getSize(widthMeasureSpec);
			measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		    setMeasuredDimension (measureWidth, measureHeight);
		    // The child element is resized too
		    if(childView != null)
					childView.layout(0, 0, measureWidth, measureHeight);	    
		} else {
			// Later passes keep the stored size, whatever the new spec says.
			setMeasuredDimension(measureWidth, measureHeight);
		}
    }
}
