/*
 * Pairs a boxed Long eventId, which may be null, with an Entry, both set at construction.
 */
package com.garmeren.android.events.broadcast;

import com.garmeren.android.model.Entry;

public class EntryChangedEvent {
    public Long eventId;
    public Entry entry;

    public EntryChangedEvent(Long eventId, Entry entry) {
        this.eventId = eventId;
        this.entry = entry;
    }
}
