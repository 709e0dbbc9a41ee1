/*
 * Draws a circular progress indicator from a value clamped to 0..100. setProgress stores the value
 * and invalidates, and onDraw fits the largest square inside the padding, centres it, and strokes
 * a dim full ring with a white arc over it, proportional to progress and starting at twelve
 * o'clock.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garmeren.android.utils.Util;

/**
 * Round progress: a faint full ring with an arc over it that runs clockwise from the top, from 0
 * to 100.
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;

    private int progress = 0;
    private Paint backPaint;
    private Paint progressPaint;
    private RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = Util.dip2px(context, 4);
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(strokeWidth);
        backPaint.setColor(Color.argb(60, 255, 255, 255));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, so -5 stores 0 and 150 stores 100, and the arc never
        // sweeps more than a full turn.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so the oval is inset by half the stroke width to keep
        // the whole stroke inside the square instead of cut off at its edges.
        float half = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        // Angle -90 is the top, and the sweep is 360 * progress / 100, so progress 25 draws a 90
        // degree quarter arc.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
    }
}
