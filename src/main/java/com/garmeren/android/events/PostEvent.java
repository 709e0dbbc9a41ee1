/*
 * Pairs an int flag with a Chat. Neither value is checked.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class PostEvent {
    public int flag;
    public Chat chat;

    public PostEvent(int flag, Chat chat) {
        this.flag = flag;
        this.chat = chat;
    }
}
