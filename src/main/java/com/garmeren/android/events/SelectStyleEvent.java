/*
 * Wraps one Event object.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Event;

public class SelectStyleEvent {
    public Event event;
    public SelectStyleEvent(Event event){
        this.event = event;
    }
}
