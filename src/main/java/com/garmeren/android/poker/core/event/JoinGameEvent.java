/*
 * An event carrying one profile, an Event from the app model.
 */
package com.garmeren.android.poker.core.event;

import com.garmeren.android.model.Event;

public class JoinGameEvent {
    public Event profile;

    public JoinGameEvent(Event profile) {
        this.profile = profile;
    }
}
