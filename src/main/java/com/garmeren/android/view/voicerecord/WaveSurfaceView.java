/*
 * Keeps a sliding window of at most lineCount levels and redraws the whole surface on every
 * change, on whatever thread calls addLevel or clear. The levels list is guarded by its own lock
 * because adding and drawing can happen on different threads. Drawing is skipped while the surface
 * does not exist.
 */
package com.garmeren.android.view.voicerecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;

/**
 * Surface that draws the latest microphone levels as vertical bars around its middle line, the
 * newest on the right. setLine_off sets how many bars fit across.
 */
public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final LinkedList<Float> levels = new LinkedList<>();
    private int lineCount = 40;
    private Paint paint;
    /**
     * True between surfaceCreated and surfaceDestroyed; lockCanvas is only tried while it is true.
     */
    private boolean surfaceReady = false;

    public WaveSurfaceView(Context context) {
        this(context, null);
    }

    public WaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        getHolder().addCallback(this);
    }

    public void setLine_off(int lineCount) {
        // At least one bar, so the bar width below never divides by zero.
        this.lineCount = Math.max(1, lineCount);
    }

    /**
     * Adds a level from 0 to 1 and redraws.
     */
    public void addLevel(float level) {
        synchronized (levels) {
            // Out-of-range values are clamped, so 1.4 is drawn as 1 and -0.2 as 0. The oldest
            // levels are dropped to keep at most lineCount.
            levels.addLast(Math.max(0, Math.min(1, level)));
            while (levels.size() > lineCount) {
                levels.removeFirst();
            }
        }
        draw();
    }

    public void clear() {
        synchronized (levels) {
            levels.clear();
        }
        draw();
    }

    private void draw() {
        if (!surfaceReady) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas can return null even while the surface exists, and then nothing is drawn.
        if (canvas == null) {
            return;
        }
        try {
            // Clears to transparent so no bars remain from the previous frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Example: a width of 400 and 40 lines give a step of 10 pixels and a stroke of 5.
            float step = (float) getWidth() / lineCount;
            float middle = getHeight() / 2f;
            paint.setStrokeWidth(Math.max(1, step / 2));
            synchronized (levels) {
                // Bars are right-aligned. With 40 lines and 3 levels, i starts at 37 and the bars
                // sit at x 375, 385 and 395 for a width of 400.
                int i = lineCount - levels.size();
                for (Float level : levels) {
                    float x = step * i + step / 2;
                    // A level of 0.5 on a 100-pixel surface gives half 25, so the bar runs from 25
                    // to 75. Silence still draws a 2-pixel stub.
                    float half = Math.max(1, level * middle);
                    canvas.drawLine(x, middle - half, x, middle + half, paint);
                    i++;
                }
            }
        } finally {
            // In finally so the canvas is always posted back, even if drawing throws; a canvas
            // left locked would block later locks.
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
