/*
 * Holds one tab's values, which are set once in the constructor and returned unchanged by the
 * CustomTabEntity getters, because the shown code has no setters.
 */
package com.garmeren.android.widget.maintab;

import com.garmeren.android.model.Event;

/**
 * Tab for a channel Event, or the action button when isAction is set.
 */
public class TabEntity implements CustomTabEntity {
    private boolean isAction;
    private String title;
    private int icon;
    private Event event;

    public TabEntity(boolean isAction, String title, int icon, Event event) {
        this.isAction = isAction;
        this.title = title;
        this.icon = icon;
        this.event = event;
    }

    @Override
    public boolean isActionTab() {
        return isAction;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabIcon() {
        return icon;
    }

    @Override
    public Object getTabData() {
        return event;
    }
}
