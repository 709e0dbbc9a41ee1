/*
 * Extends ViewPager to page vertically as well as horizontally. setSwipeOrient installs a page
 * transformer that cancels each page's horizontal offset and adds an equal vertical one. The touch
 * handlers rescale and swap x and y so ViewPager's horizontal drag logic reads vertical movement.
 * noScroll turns off all paging by touch.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * View pager that swipes horizontally (orient 1) or vertically (orient 2). In vertical mode each
 * page is moved from its horizontal slot to the matching vertical slot, and touch coordinates are
 * swapped so a vertical drag turns the pages.
 */
public class HVViewPager extends ViewPager {

    public static final int ORIENT_HORIZONTAL = 1;
    public static final int ORIENT_VERTICAL = 2;

    private int swipeOrient = ORIENT_HORIZONTAL;
    private boolean noScroll = false;

    public HVViewPager(Context context) {
        super(context);
    }

    public HVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeOrient(int orient) {
        swipeOrient = orient;
        if (orient == ORIENT_VERTICAL) {
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // Position -1, the previous page, gets translation x of plus one width,
                    // cancelling its slot one width to the left, and translation y of minus one
                    // height, which places it one height above.
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(page.getHeight() * position);
                }
            });
        } else {
            setPageTransformer(false, null);
            // Clears the offsets that the vertical transformer left on existing pages.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
        }
    }

    public void noScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate is scaled to the other axis: in a 1000 x 2000 view, point (100, 500)
        // becomes (250, 200).
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves every touch to the children, so the pager never turns.
        if (noScroll)
            return false;
        if (swipeOrient != ORIENT_VERTICAL)
            return super.onInterceptTouchEvent(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Gives the event back its own coordinates for the children.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        if (swipeOrient != ORIENT_VERTICAL)
            return super.onTouchEvent(ev);
        return super.onTouchEvent(swapXY(ev));
    }
}
