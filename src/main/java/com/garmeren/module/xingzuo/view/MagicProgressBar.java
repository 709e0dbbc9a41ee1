/*
 * Draws a grey rounded track with an orange fill whose width is percent of the view's width.
 * setPercent clamps the value and redraws. setSmoothPercent animates from the current value
 * through setPercent, so every frame is clamped and drawn the same way.
 */
package com.garmeren.module.xingzuo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rounded horizontal progress bar; the percent runs from 0 to 100 and can be animated to.
 */
public class MagicProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private volatile float percent;
    private ValueAnimator animator;

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.LTGRAY);
        fillPaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setSmoothPercent(float target) {
        // A running animation is cancelled first so two animators don't both set percent.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(percent, Math.max(0, Math.min(100, target)));
        animator.setDuration(200);
        animator.addUpdateListener(animation -> setPercent((Float) animation.getAnimatedValue()));
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using half the height as the corner radius gives fully round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        // The fill width, for example 100 px at 25 percent of a 400 px bar. The same rect is
        // reused for both shapes.
        rect.right = getWidth() * percent / 100f;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
