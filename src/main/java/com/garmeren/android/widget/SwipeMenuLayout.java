/*
 * Lays a row out as two side-by-side children: the content fills the row's width, and the menu
 * sits just past its right edge, so scrolling the row itself reveals the menu. The scroll stays
 * between 0 and the menu's measured width. dragTo sets it directly while a finger moves, and
 * smoothOpen and smoothClose hand it to a Scroller that computeScroll advances frame by frame. The
 * nested listener, attached to a RecyclerView, picks the row a gesture drags, remembers the single
 * open row, and closes that row on any touch outside its menu.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * List row whose menu panel sits to the right of its content and is shown by swiping the row
 * left. The swiping itself is done for a whole list by {@link OnSwipeItemTouchListener}.
 */
public class SwipeMenuLayout extends ViewGroup {

    /**
     * Either child may be null. Measuring and layout then skip it, and a missing menu counts as 0
     * wide.
     */
    private View contentContainer;
    private ViewGroup menuContainer;
    private Scroller scroller;

    public SwipeMenuLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public void setContentContainer(View contentContainer) {
        this.contentContainer = contentContainer;
    }

    public void setMenuContainer(ViewGroup menuContainer) {
        this.menuContainer = menuContainer;
    }

    public View getContentContainer() {
        return contentContainer;
    }

    public ViewGroup getMenuContainer() {
        return menuContainer;
    }

    private int menuWidth() {
        return menuContainer == null ? 0 : menuContainer.getMeasuredWidth();
    }

    public boolean isOpen() {
        // Any scroll counts as open, so a row that is mid-drag or mid-animation is also open.
        return getScrollX() > 0;
    }

    void dragTo(int x) {
        // Clamps to the range 0 to menuWidth. With a 200 px menu, dragTo(-30) gives 0 and
        // dragTo(260) gives 200.
        scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
    }

    public void smoothOpen() {
        // The Scroller runs from the current scroll over the remaining distance. invalidate starts
        // the draw pass whose computeScroll applies each step.
        scroller.startScroll(getScrollX(), 0, menuWidth() - getScrollX(), 0);
        invalidate();
    }

    public void smoothClose() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Keeps invalidating until the Scroller reports it has finished, which keeps the animation
        // running frame after frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (contentContainer != null) {
            // The content is forced to the row's full width and sets the row's height. The menu is
            // then measured at its natural width and exactly that height.
            contentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = contentContainer.getMeasuredHeight();
        }
        if (menuContainer != null) {
            menuContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (contentContainer != null) {
            contentContainer.layout(0, 0, width, contentContainer.getMeasuredHeight());
        }
        if (menuContainer != null) {
            // The menu starts at x = width, off the visible area, and slides into view as scrollX
            // grows.
            menuContainer.layout(width, 0, width + menuContainer.getMeasuredWidth(), menuContainer.getMeasuredHeight());
        }
    }

    /**
     * Lets the rows of a recycler view be swiped open; only one row stays open, and a tap on an
     * open row's content closes it.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * touchedRow is the row under the current gesture's down event, and openRow is the row
         * last snapped open. startScroll is touchedRow's scroll at that down, so a drag continues
         * from wherever the row already was.
         */
        private int touchSlop;
        private SwipeMenuLayout touchedRow;
        private SwipeMenuLayout openRow;
        private float downX, downY;
        private int startScroll;
        private boolean dragging;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    downX = e.getX();
                    downY = e.getY();
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    touchedRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                    // When a row is open, a down outside its visible menu closes it and returns
                    // true, so the whole gesture is consumed. On screen the menu covers x from
                    // width - scrollX to width.
                    if (openRow != null && openRow.isOpen()) {
                        boolean onMenu = touchedRow == openRow && e.getX() >= openRow.getWidth() - openRow.getScrollX();
                        if (!onMenu) {
                            openRow.smoothClose();
                            openRow = null;
                            touchedRow = null;
                            return true;
                        }
                    }
                    if (touchedRow != null) {
                        startScroll = touchedRow.getScrollX();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    // A drag begins only once horizontal travel passes the touch slop and is
                    // larger than vertical travel, which leaves vertical gestures to the list.
                    if (touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        // Keeps the list's parent from taking the gesture once a row owns it.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (touchedRow == null || !dragging) {
                return;
            }
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger left increases the scroll: with startScroll 0 and dx -80,
                    // this calls dragTo(80).
                    touchedRow.dragTo(startScroll - (int) (e.getX() - downX));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release the row snaps open only past half the menu width: with a 200 px
                    // menu, 101 opens it and 100 closes it.
                    if (touchedRow.getScrollX() > touchedRow.menuWidth() / 2) {
                        touchedRow.smoothOpen();
                        openRow = touchedRow;
                    } else {
                        touchedRow.smoothClose();
                    }
                    dragging = false;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
