/*
 * Wraps a single Chat in a public field; no further logic.
 */
package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

public class ReplyEvent {
    public Chat chat;

    public ReplyEvent(Chat chat) {
        this.chat = chat;
    }
}
