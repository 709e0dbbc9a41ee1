/*
 * Pairs an int mode with the Chat it applies to; both are public and set by the constructor.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class EditChatActionEvent {
    public int mode;
    public Chat chat;

    public EditChatActionEvent(int mode, Chat chat) {
        this.mode = mode;
        this.chat = chat;
    }
}
