/*
 * Keeps values within rangeMin..rangeMax and maps them linearly onto a track. The track is inset
 * by the thumb radius at each end, so a thumb at either extreme stays fully visible. Touches turn
 * x back into a value through the same mapping. Every change, whether from code or a finger,
 * redraws the view and notifies the listener.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.utils.Util;

/**
 * Seek bar with one thumb (after setValue(value)) or two thumbs (after setValue(min, max)). The
 * range is read from the layout attributes rsb_min and rsb_max, 0 to 100 by default. Moving a
 * thumb reports the current values to the OnRangeChangedListener.
 */
public class RangeSeekBar extends View {

    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);
    }

    private float rangeMin = 0, rangeMax = 100;
    private float leftValue, rightValue;
    private boolean twoThumbs = false;
    /**
     * Holds -1 when no drag is in progress, 0 for the left or only thumb, and 1 for the right
     * thumb.
     */
    private int draggingThumb = -1;
    private OnRangeChangedListener listener;
    private Paint linePaint, progressPaint, thumbPaint;
    private float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The attributes are read as floats by name from the app namespace. A missing
            // attribute keeps its default.
            rangeMin = attrs.getAttributeFloatValue(NAMESPACE, "rsb_min", rangeMin);
            rangeMax = attrs.getAttributeFloatValue(NAMESPACE, "rsb_max", rangeMax);
        }
        leftValue = rangeMin;
        rightValue = rangeMax;
        thumbRadius = Util.dip2px(context, 10);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(Util.dip2px(context, 2));
        progressPaint = new Paint(linePaint);
        progressPaint.setColor(0xFF2196F3);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(Util.dip2px(context, 2), 0, 0, Color.GRAY);
        // setShadowLayer on shapes needs a software layer to render on hardware-accelerated views.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float value) {
        twoThumbs = false;
        // rightValue is left as it was and is ignored while only one thumb is shown.
        leftValue = clamp(value);
        notifyChanged(false);
    }

    public void setValue(float min, float max) {
        twoThumbs = true;
        // Swapped arguments are accepted: setValue(80, 20) gives a left value of 20 and a right
        // value of 80.
        leftValue = clamp(Math.min(min, max));
        rightValue = clamp(Math.max(min, max));
        notifyChanged(false);
    }

    private float clamp(float value) {
        return Math.max(rangeMin, Math.min(rangeMax, value));
    }

    private void notifyChanged(boolean fromUser) {
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, twoThumbs ? rightValue : leftValue, fromUser);
        }
    }

    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(float value) {
        float span = rangeMax - rangeMin;
        // A zero span puts every value at the left end instead of dividing by zero. With range
        // 0..100 and a track from 20 to 220, a value of 25 gives x = 70.
        return lineLeft() + (span == 0 ? 0 : (value - rangeMin) / span) * (lineRight() - lineLeft());
    }

    private float valueOf(float x) {
        float width = lineRight() - lineLeft();
        // This is the inverse of xOf, clamped to the range. Before layout the width is not
        // positive, so every x gives rangeMin. On the track above, x = 120 gives 50.
        float ratio = width <= 0 ? 0 : (x - lineLeft()) / width;
        return clamp(rangeMin + ratio * (rangeMax - rangeMin));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the thumb diameter plus padding plus an extra 4dp. The width is the spec
        // size, or the suggested minimum when the spec is unspecified.
        int height = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom() + Util.dip2px(getContext(), 4));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(lineLeft(), y, lineRight(), y, linePaint);
        // With one thumb, progress fills from the track start to the thumb. With two thumbs, it
        // fills between them.
        float start = twoThumbs ? xOf(leftValue) : lineLeft();
        float end = twoThumbs ? xOf(rightValue) : xOf(leftValue);
        canvas.drawLine(start, y, end, y, progressPaint);
        canvas.drawCircle(xOf(leftValue), y, thumbRadius, thumbPaint);
        if (twoThumbs) {
            canvas.drawCircle(xOf(rightValue), y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb follows the finger.
                draggingThumb = twoThumbs && Math.abs(x - xOf(rightValue)) < Math.abs(x - xOf(leftValue)) ? 1 : 0;
                // When both thumbs are equally near, the left thumb is chosen because the
                // comparison is strict. Scrolling parents are kept from taking the gesture until
                // up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // A touch down moves the chosen thumb straight to the finger.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingThumb = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        float value = valueOf(x);
        if (draggingThumb == 1) {
            // Each thumb stops at the other, so leftValue never passes rightValue in two-thumb
            // mode.
            rightValue = Math.max(value, leftValue);
        } else if (twoThumbs) {
            leftValue = Math.min(value, rightValue);
        } else {
            leftValue = value;
        }
        notifyChanged(true);
    }
}
