/*
 * Carries show, a Chat, a chat list and a position in private fields that have only getters, so
 * receivers cannot reassign them once the event is built. The list is handed out exactly as it was
 * passed in.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.List;

public class FmUpEvent {
    private boolean show;
    private Chat chat;
    private List<Chat> chatList;
    private int position;

    public FmUpEvent(boolean show, Chat chat, List<Chat> chatList, int position) {
        this.show = show;
        this.chat = chat;
        this.chatList = chatList;
        this.position = position;
    }

    public boolean isShow() {
        return show;
    }

    public Chat getChat() {
        return chat;
    }

    public List<Chat> getChatList() {
        return chatList;
    }

    public int getPosition() {
        return position;
    }
}
