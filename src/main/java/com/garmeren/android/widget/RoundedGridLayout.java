/*
 * Grid layout that clips all child drawing to a rounded rectangle with an 8 dp corner radius,
 * rebuilt on every dispatchDraw from the current size.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.GridLayout;

import com.garmeren.android.utils.Util;

/**
 * Grid whose cells are clipped to its rounded corners, so the photos in the corner cells get
 * rounded outer corners.
 */
public class RoundedGridLayout extends GridLayout {

    private float radius;
    private Path clipPath = new Path();
    private RectF rect = new RectF();

    public RoundedGridLayout(Context context) {
        this(context, null);
    }

    public RoundedGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = Util.dip2px(context, 8);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        // Only the children are clipped; the grid's own background is drawn before dispatchDraw
        // and keeps its square corners.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
