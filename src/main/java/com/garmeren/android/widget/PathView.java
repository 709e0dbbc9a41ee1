/*
 * Animates a stroke tracing the outline of a rectangle. start builds the closed rectangle path and
 * runs a linear animator from 0 to 1 over the duration. Each update stores the fraction and
 * invalidates, and onDraw takes that fraction of the path's length and strokes it.
 */
package com.garmeren.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.garmeren.android.utils.Util;

/**
 * Progress drawn as a line running once round the edge of a width x height box, clockwise from
 * the top left corner, over the set duration.
 */
public class PathView extends View {

    private long duration = 1000;
    private Paint paint;
    private Path path = new Path();
    private Path drawPath = new Path();
    private PathMeasure pathMeasure;
    private float progress;
    private ValueAnimator animator;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dip2px(context, 4));
        paint.setColor(Color.RED);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start(int width, int height) {
        // The path runs along the centre of the stroke, so it is inset by half the stroke width to
        // keep the whole line inside the box.
        float half = paint.getStrokeWidth() / 2;
        path.reset();
        path.moveTo(half, half);
        path.lineTo(width - half, half);
        path.lineTo(width - half, height - half);
        path.lineTo(half, height - half);
        path.close();
        pathMeasure = new PathMeasure(path, false);
        // A running animation is cancelled so that two animators do not both write progress.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        // A negative duration is raised to 0, because ValueAnimator rejects negative durations.
        animator.setDuration(Math.max(0, duration));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until start has built the path.
        if (pathMeasure == null) {
            return;
        }
        drawPath.reset();
        // Example: in a 100 x 50 box with a 4 px stroke, the perimeter is 2 * (96 + 46) = 284, so
        // progress 0.5 draws 142 px, which is the whole top edge and the whole right edge.
        pathMeasure.getSegment(0, pathMeasure.getLength() * progress, drawPath, true);
        canvas.drawPath(drawPath, paint);
    }
}
