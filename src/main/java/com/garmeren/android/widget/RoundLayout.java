/*
 * Clips its children to the largest circle that fits its bounds and then strokes a border along
 * that circle. dispatchDraw rebuilds the clip path on every frame from the current size, so the
 * clip follows any resize.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmeren.android.utils.Util;

/**
 * Frame that shows its children inside a circle and rings the circle with a border.
 */
public class RoundLayout extends FrameLayout {

    private Paint borderPaint;
    private Path clipPath = new Path();

    public RoundLayout(Context context) {
        this(context, null);
    }

    public RoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Util.dip2px(context, 2));
        // The border is invisible until setRoundBorderColor gives it a color.
        borderPaint.setColor(Color.TRANSPARENT);
    }

    public void setRoundBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
        // Drawn after restore so the clip does not cut the border, and inset by half the stroke
        // width so its outer edge meets the circle's edge.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
    }
}
