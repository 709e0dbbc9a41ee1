/*
 * Draws expanding rings from a list of their start times. start() runs a runnable that adds a time
 * and reposts itself every mDuration / 5 ms. onDraw turns each time's age into a radius and alpha,
 * drops rings older than mDuration, and keeps redrawing every 10 ms while any remain. stop()
 * cancels the runnable and clears the rings at once.
 */
package com.garmeren.module.eos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rings that grow from the centre to the edge and fade out, a new one every fifth of the
 * duration, while started.
 */
public class WaterRippleView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mDuration = 2000;
    private Interpolator mInterpolator = new LinearInterpolator();
    /**
     * Start times in ms of the live rings, oldest first.
     */
    private List<Long> mCircles = new ArrayList<>();
    private boolean mRunning;

    private Runnable mCreateCircle = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                mCircles.add(System.currentTimeMillis());
                invalidate();
                // With the default 2000 ms, a ring is added every 400 ms, so about five are
                // visible at once.
                postDelayed(mCreateCircle, mDuration / 5);
            }
        }
    };

    public WaterRippleView(Context context) {
        super(context);
    }

    public WaterRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }

    public void start() {
        // Guard so that a second start does not post a second chain of ring creation.
        if (!mRunning) {
            mRunning = true;
            mCreateCircle.run();
        }
    }

    public void stop() {
        mRunning = false;
        removeCallbacks(mCreateCircle);
        mCircles.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int alpha = mPaint.getAlpha();
        Iterator<Long> iterator = mCircles.iterator();
        while (iterator.hasNext()) {
            // For example, with a 2000 ms duration a ring 500 ms old gives 0.25; with the linear
            // interpolator its radius is a quarter of maxRadius and its alpha 75 % of the paint
            // alpha.
            float fraction = (System.currentTimeMillis() - iterator.next()) / (float) mDuration;
            if (fraction >= 1f) {
                iterator.remove();
                continue;
            }
            float value = mInterpolator.getInterpolation(fraction);
            mPaint.setAlpha((int) (alpha * (1f - value)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * value, mPaint);
        }
        // Restores the base alpha so the next frame starts from it.
        mPaint.setAlpha(alpha);
        if (!mCircles.isEmpty()) {
            postInvalidateDelayed(10);
        }
    }
}
