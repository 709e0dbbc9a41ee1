/*
 * Implemented by fragments that can report the Event they currently show.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.model.Event;

public interface EventFragment {
    public Event getCurrentEvent();
}
