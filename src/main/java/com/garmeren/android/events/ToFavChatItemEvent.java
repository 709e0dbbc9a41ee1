/*
 * Wraps one Chat reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class ToFavChatItemEvent {
    public Chat chat;
    public ToFavChatItemEvent(Chat chat){
        this.chat = chat;
    }

}
