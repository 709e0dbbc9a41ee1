/*
 * Holder passing one Chat in a public field; no logic.
 */
package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

public class CreateAnswerChatEvent {

    public Chat chat;

    public CreateAnswerChatEvent(Chat chat) {
        this.chat = chat;
    }
}
