/*
 * Holds an index, set through setIndex before sending, so one subclass can serve several requests
 * and read it when a single event or a list arrives.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Every overload is a no-op, so callers override only the shape their request delivers.
 */
public class EventCallback extends BaseCallback {
    /**
     * Which of several parallel requests this callback answers.
     */
    protected int index;

    public EventCallback() {}
    public void setIndex(int index) {
        this.index = index;
    }
    public void callback(Event event) {}
    public void callback(List<Event> eventList) {}
}
