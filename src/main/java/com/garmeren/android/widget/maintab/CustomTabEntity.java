/*
 * Supplies a tab's title, icon resource and the data handed back when the tab is selected or
 * reselected.
 */
package com.garmeren.android.widget.maintab;

/**
 * One tab of {@link MainTabLayout}.
 */
public interface CustomTabEntity {
    /**
     * True for the action button, which is not a channel tab.
     */
    boolean isActionTab();

    String getTabTitle();

    int getTabIcon();

    Object getTabData();
}
