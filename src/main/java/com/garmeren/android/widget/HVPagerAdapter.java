package com.garmeren.android.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Adapter for {@link HVViewPager}; pages are laid out the same way in either swipe orientation.
 */
public abstract class HVPagerAdapter extends PagerAdapter {
}
