/*
 * Records finger strokes as paths and redraws them all in onDraw. onTouchEvent starts a new stroke
 * on down, extends it on move and ends it on up or cancel, while undo drops the newest stroke. The
 * touchable flag decides whether touches are taken at all.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand drawing surface. While touchable, each finger stroke becomes a line in the current
 * stroke color; undo removes the last stroke. When not touchable, touches pass through.
 */
public class DrawableView extends View {

    /**
     * Each stroke keeps its own paint, so a later color change does not recolor strokes already
     * drawn.
     */
    private static class Stroke {
        Path path = new Path();
        Paint paint;
    }

    private List<Stroke> strokes = new ArrayList<>();
    /**
     * The stroke being drawn, or null between gestures; it is added to strokes on touch down, so
     * it is drawn while the finger is still moving.
     */
    private Stroke current;
    private int strokeColor;
    private float strokeWidth;
    private boolean touchable = true;

    public DrawableView(Context context) {
        super(context);
        strokeWidth = Util.dip2px(context, 4);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean canTouchable() {
        return touchable;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            // Returning false lets the down event, and with it the rest of the gesture, go to the
            // views underneath.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke();
                // Color and width are copied at touch down, so setStrokeColor affects only strokes
                // begun afterwards.
                current.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                current.paint.setStyle(Paint.Style.STROKE);
                current.paint.setStrokeJoin(Paint.Join.ROUND);
                current.paint.setStrokeCap(Paint.Cap.ROUND);
                current.paint.setStrokeWidth(strokeWidth);
                current.paint.setColor(strokeColor);
                current.path.moveTo(event.getX(), event.getY());
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                // Null when a move arrives without a preceding down, such as after a cancel; those
                // moves are ignored.
                if (current != null) {
                    current.path.lineTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        // Returning true for every action keeps the later events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }
}
