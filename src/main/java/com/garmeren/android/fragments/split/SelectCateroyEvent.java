/*
 * Pairs a category Entry with a channel id; the id is a boxed Long, so it may be null.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

public class SelectCateroyEvent {

    public Entry category;
    public Long relativeChannelId;

    public SelectCateroyEvent(Long relativeChannelId, Entry category) {
        this.relativeChannelId = relativeChannelId;
        this.category = category;
    }
}
