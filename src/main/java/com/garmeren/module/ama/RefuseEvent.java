/*
 * Plain holder carrying one Chat in a public field; nothing else.
 */
package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

public class RefuseEvent {

    public Chat chat;

    public RefuseEvent(Chat chat) {
        this.chat = chat;
    }
}
