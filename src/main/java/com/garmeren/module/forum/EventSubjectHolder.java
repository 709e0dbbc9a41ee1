/*
 * Event tile for the subject layout; it passes its view and style straight to EventViewHolder and
 * adds nothing.
 */
package com.garmeren.module.forum;

import android.view.View;

import com.garmeren.android.view.timeline.EventViewHolder;

/**
 * Default event tile on the subject layout; binding and clicks are those of EventViewHolder.
 */
public class EventSubjectHolder extends EventViewHolder {

    public EventSubjectHolder(View itemView, int style) {
        super(itemView, style);
    }
}
