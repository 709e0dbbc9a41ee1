/*
 * Draws a filled circle and an outline, then a clockwise arc from the top whose sweep is the
 * remaining percent. start() records the start time and posts a runnable on the main looper every
 * 50 ms. Each tick recomputes the percent from wall-clock time, and redraws and notifies only when
 * the value changes. The runnable reposts itself until the percent reaches 0 or stop() clears
 * running; detaching the view from the window also stops it.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round countdown: the progress arc shrinks from full to empty over the set time, reporting
 * the remaining percent to the listener, 0 at the end.
 */
public class CustomizeProgressbar extends View {

    /**
     * Tick period; the shown percent changes at most this often.
     */
    private static final int STEP_MILLIS = 50;

    private int outLineColor = Color.BLACK;
    private int outLineWidth = 2;
    private int inCircleColor = Color.TRANSPARENT;
    private int progressColor = Color.RED;
    private int progressLineWidth = 8;
    /**
     * Read on every tick, so a change during a countdown rescales it at once.
     */
    private long timeMillis = 3000;
    private long startTime;
    /**
     * Percent remaining, from 100 down to 0; it sets the arc sweep.
     */
    private int progress = 100;
    /**
     * Checked by each tick before it reposts itself; cleared by stop() and when the countdown
     * ends.
     */
    private boolean running;

    /**
     * Passed back unchanged to the listener, so one listener can tell several bars apart.
     */
    private int listenerWhat;
    private OnCountdownProgressListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    /**
     * Bound to the main looper, so ticks run on the UI thread and may call invalidate() directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis() - startTime;
            // Worked: with 3000 ms and 1500 ms elapsed, 100 - 150000 / 3000 gives 50; from 3000 ms
            // on, max clamps the value to 0, and a time of 0 or less jumps straight to 0.
            int value = timeMillis <= 0 ? 0 : (int) Math.max(0, 100 - elapsed * 100 / timeMillis);
            if (value != progress) {
                progress = value;
                invalidate();
                if (mListener != null) {
                    mListener.onProgress(listenerWhat, progress);
                }
            }
            // No tick is posted after progress reaches 0, so the listener gets 0 exactly once per
            // run.
            if (progress > 0 && running) {
                mHandler.postDelayed(this, STEP_MILLIS);
            } else {
                running = false;
            }
        }
    };

    public CustomizeProgressbar(Context context) {
        super(context);
    }

    public CustomizeProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizeProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight());
        // The radius is inset by half the wider stroke so neither stroke is clipped: a 100 px view
        // with strokes 2 and 8 gives a radius of 50 - 4 = 46.
        float half = Math.max(outLineWidth, progressLineWidth) / 2f;
        float radius = size / 2f - half;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(inCircleColor);
        // The fill is drawn first so the outline and the arc paint over it.
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(outLineWidth);
        mPaint.setColor(outLineColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setStrokeWidth(progressLineWidth);
        mPaint.setColor(progressColor);
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The sweep starts at -90 degrees, which is 12 o'clock; 75 percent gives a 270-degree
        // clockwise arc.
        canvas.drawArc(mArcRect, -90, 360 * progress / 100f, false, mPaint);
    }

    public void setOutLineColor(int color) {
        this.outLineColor = color;
        invalidate();
    }

    public void setInCircleColor(int color) {
        this.inCircleColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    public void setProgressLineWidth(int width) {
        this.progressLineWidth = width;
        invalidate();
    }

    public void setOutLineWidth(int width) {
        this.outLineWidth = width;
        invalidate();
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        this.listenerWhat = what;
        this.mListener = listener;
    }

    /**
     * Starts the countdown from full.
     */
    public void start() {
        // Cancels any pending tick first, so a restart never leaves two tick chains running.
        stop();
        progress = 100;
        startTime = System.currentTimeMillis();
        running = true;
        invalidate();
        // The first tick runs 50 ms later; until then the full circle is shown.
        mHandler.postDelayed(progressRunnable, STEP_MILLIS);
    }

    public void reStart() {
        // Same as start().
        start();
    }

    public void stop() {
        running = false;
        mHandler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending tick so the handler stops posting for a view that is no longer
        // shown.
        stop();
    }

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }
}
