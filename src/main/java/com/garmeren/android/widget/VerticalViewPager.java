/*
 * Sets vertical swipe orientation during construction; the one-argument constructor delegates to
 * the other, so both paths set it.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * View pager that always turns its pages with vertical swipes.
 */
public class VerticalViewPager extends HVViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSwipeOrient(ORIENT_VERTICAL);
    }
}
