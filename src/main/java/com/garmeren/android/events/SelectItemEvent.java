/*
 * Carries a selected Chat and optionally an Event stored as channel.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

public class SelectItemEvent {
    public Chat item;
    public Event channel;
    /**
     * This constructor leaves channel null, so readers must handle the case where no Event is
     * attached.
     */
    public SelectItemEvent(Chat item){
        this.item = item;
    }
    public SelectItemEvent(Event channel, Chat item){
        this.channel = channel;
        this.item = item;
    }
}
