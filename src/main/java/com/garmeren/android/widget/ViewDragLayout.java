/*
 * Hands touch handling to a ViewDragHelper whose callback captures any child, lets it move with no
 * clamping, and reports capture and release to the listener. track records the latest touch
 * position on every event, both while intercepting and while handling. That way the press and drop
 * callbacks report where the finger is, not where the child is.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout whose children can be dragged around with a finger. The listener hears when a child is
 * picked up and where, in this layout's coordinates, it is dropped.
 */
public class ViewDragLayout extends FrameLayout {

    public interface OnDragListener {
        void onPress(View view, int x, int y);

        void onDrop(View view, int x, int y);
    }

    private ViewDragHelper dragHelper;
    private OnDragListener listener;
    private int touchX, touchY;

    public ViewDragLayout(Context context) {
        this(context, null);
    }

    public ViewDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child under the finger can be captured.
                return true;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                if (listener != null) {
                    listener.onPress(capturedChild, touchX, touchY);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (listener != null) {
                    listener.onDrop(releasedChild, touchX, touchY);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Passing the proposed position through unchanged lets children be dragged past
                // the layout's edges.
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getHeight();
            }
        });
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    private void track(MotionEvent ev) {
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The position is recorded before the helper sees the event, so callbacks fired by this
        // event read current coordinates.
        track(ev);
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        dragHelper.processTouchEvent(event);
        // Claims the event while a child is captured or when the touch lands on a child, so the
        // following moves keep arriving; touches on empty space are left unclaimed.
        return dragHelper.getCapturedView() != null || dragHelper.findTopChildUnder((int) event.getX(), (int) event.getY()) != null;
    }
}
