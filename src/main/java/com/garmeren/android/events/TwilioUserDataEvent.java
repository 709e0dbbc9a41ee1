/*
 * Wraps one mutable Chat reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class TwilioUserDataEvent {
    public Chat chat;

    public TwilioUserDataEvent(Chat chat) {
        this.chat = chat;
    }
}
