/*
 * Pairs the selected Event with a From value, so one receiver can tell the LTMENU and MTMENU
 * sources apart.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Event;

/**
 * A team picked from the left menu (LTMENU) or from a team's menu dialog (MTMENU).
 */
public class DrawerMenuItemSelectedEvent {
    public enum From {
        LTMENU, MTMENU
    }

    public From from;
    public Event event;

    public DrawerMenuItemSelectedEvent(From from, Event event) {
        this.from = from;
        this.event = event;
    }
}
