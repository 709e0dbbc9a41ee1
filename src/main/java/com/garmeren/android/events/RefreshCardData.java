/*
 * Wraps one final Event object.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Event;

public class RefreshCardData {
    public final Event event;

    public RefreshCardData(Event event) {
        this.event = event;
    }
}
