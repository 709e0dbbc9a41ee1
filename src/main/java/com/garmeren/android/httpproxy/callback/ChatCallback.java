/*
 * Chat result receiver whose four callback overloads all do nothing by default, so a subclass
 * overrides only the shape it expects.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

public class ChatCallback extends BaseCallback {
    public ChatCallback() {}
    public void callback(Chat newChat) {}
    public void callback(Chat newChat, List<Comment> commend) {}
    public void callback(List<Chat> chatList) {}
    public void callback(boolean isMember, Chat newChat) {}
}
