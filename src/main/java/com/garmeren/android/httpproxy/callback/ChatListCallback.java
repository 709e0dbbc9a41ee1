/*
 * Abstract receiver that subclasses must implement to accept a list of chats.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

public abstract class ChatListCallback extends BaseCallback {
    public abstract void callback(List<Chat> chatList);
}
