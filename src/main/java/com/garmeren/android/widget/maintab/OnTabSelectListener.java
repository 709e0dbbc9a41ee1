/*
 * Callbacks for a tab being picked and for an already-picked tab being picked again.
 */
package com.garmeren.android.widget.maintab;

/**
 * Told when a channel tab of {@link MainTabLayout} is picked; obj is the tab's data.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position, Object obj);

    void onTabReselect(int position, Object obj);
}
