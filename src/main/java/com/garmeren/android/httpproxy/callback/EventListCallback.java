/*
 * Subclasses must implement the single-argument callback to receive the events as a list.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Event set asynchronous callback
 */
public abstract class EventListCallback extends BaseCallback {
    public abstract void callback(List<Event> eventList);
}
