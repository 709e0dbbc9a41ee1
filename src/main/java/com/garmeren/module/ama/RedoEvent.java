/*
 * Holder wrapping a single Chat in a public field, without behavior.
 */
package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

public class RedoEvent {
    public Chat chat;

    public RedoEvent(Chat chat) {
        this.chat = chat;
    }
}
