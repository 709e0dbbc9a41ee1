/*
 * Carries one action code plus a list of chats that the action applies to. The constructor sets
 * only the action, and addId then appends chats one at a time, so the list is complete only after
 * the caller has added every selected chat.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.List;

public class MultiChatActionEvent {
    /**
     * The action codes run from 0 to 3. The action field is a plain int, so the constructor does
     * not reject other values.
     */
    public static final int MULTI_ACTION_FORWARD = 0;
    public static final int MULTI_ACTION_FAVORITE = 1;
    public static final int MULTI_ACTION_DELETE = 2;
    public static final int MULTI_ACTION_MORE = 3;

    /**
     * The list starts empty. addId appends chats in call order and, like any ArrayList, accepts
     * duplicates and null.
     */
    public List<Chat> chats = new ArrayList<>();
    public int action;
    /**
     * count starts at 0, and addId does not change it.
     */
    public int count = 0;

    public MultiChatActionEvent(int action) {
        this.action = action;
    }

    public void addId(Chat chat) {
        this.chats.add(chat);
    }
}
