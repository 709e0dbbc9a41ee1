/*
 * Wraps one Chat reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class ToDeleteChatItemEvent {
    public Chat chat;
    public ToDeleteChatItemEvent(Chat chat){
        this.chat = chat;
    }

}
