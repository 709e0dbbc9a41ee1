/*
 * Puts the pager's touch handling behind a flag. While canScroll is false, both touch methods
 * report every event as unhandled, so swipes neither start nor continue, while setCurrentItem
 * still changes pages.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class TabPager extends ViewPager {

    private boolean canScroll = true;

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
