/*
 * Reports a member change as an int type plus either a Chat or a room id.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class MemberChangedEvent {
    /**
     * TYPE_UPDATE is the only type constant defined here. Because type is a plain int, other
     * values are accepted unchecked.
     */
    public static final int TYPE_UPDATE = 0;

    public int type;
    public Chat chat;
    public Long roomId;

    public MemberChangedEvent(int type, Chat chat) {
        this.type = type;
        this.chat = chat;
    }

    /**
     * Each constructor sets either chat or roomId and leaves the other null, so readers should
     * test which one is present.
     */
    public MemberChangedEvent(int type, Long roomId) {
        this.type = type;
        this.roomId = roomId;
    }
}
