/*
 * Moves its own window by updating the WindowManager layout params as the finger drags.
 * onInterceptTouchEvent watches each gesture and takes it over once a move beyond the touch slop
 * begins inside the anchor. After that, onTouchEvent shifts params x and y by the raw screen delta
 * from the down point. setWindow must be called first; until then touches behave as in a normal
 * FrameLayout.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Root of a window floating over other apps. Dragging it, from the anchor view when one is set or
 * from anywhere otherwise, moves the window; a touch that does not move stays a click for the
 * children.
 */
public class FloatLayoutWindow extends FrameLayout {

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private View anchorView;
    /**
     * Distance in pixels a finger may move before the gesture counts as a drag rather than a
     * click.
     */
    private int touchSlop;
    private boolean dragging;
    private boolean dragAllowed;
    /**
     * Raw screen coordinates are used because the view moves along with the window, so view-local
     * coordinates would not grow with the drag.
     */
    private float downX, downY;
    /**
     * Window position at touch down. The new position is always this plus the total delta, so
     * rounding errors do not build up over many moves.
     */
    private int startX, startY;

    public FloatLayoutWindow(Context context) {
        this(context, null);
    }

    public FloatLayoutWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setWindow(WindowManager windowManager, WindowManager.LayoutParams params) {
        this.windowManager = windowManager;
        this.windowParams = params;
    }

    public void setAnchorView(View view) {
        anchorView = view;
    }

    private boolean inAnchor(MotionEvent ev) {
        if (anchorView == null) {
            return true;
        }
        Rect rect = new Rect();
        anchorView.getDrawingRect(rect);
        // Maps the anchor's own bounds into this layout's coordinates so they can be compared with
        // the event's x and y.
        offsetDescendantRectToMyCoords(anchorView, rect);
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (windowManager == null || windowParams == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                dragAllowed = inAnchor(ev);
                downX = ev.getRawX();
                downY = ev.getRawY();
                startX = windowParams.x;
                startY = windowParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dragAllowed && (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop)) {
                    dragging = true;
                }
                break;
        }
        // Once true, the rest of the gesture is taken from the children and delivered to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (windowManager == null || windowParams == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                startX = windowParams.x;
                startY = windowParams.y;
                dragging = false;
                dragAllowed = inAnchor(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!dragging && dragAllowed && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    // x and y count from the edge named by the gravity, so they grow leftward for
                    // RIGHT and upward for BOTTOM.
                    int horizontal = Gravity.getAbsoluteGravity(windowParams.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                    int vertical = windowParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                    // Example: with gravity RIGHT, dragging 30 px to the right gives dx 30 and
                    // lowers x by 30, which moves the window to the right.
                    windowParams.x = startX + (int) (horizontal == Gravity.RIGHT ? -dx : dx);
                    windowParams.y = startY + (int) (vertical == Gravity.BOTTOM ? -dy : dy);
                    windowManager.updateViewLayout(this, windowParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that ends here without passing the slop is treated as a tap on this
                // layout.
                if (!dragging) {
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return true;
    }
}
