/*
 * Pairs an int type with the affected Chat; both are public fields the constructor sets.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class ChatChangedEvent {
    public int type;
    public Chat chat;

    public ChatChangedEvent(int type, Chat chat) {
        this.type = type;
        this.chat = chat;
    }
}
