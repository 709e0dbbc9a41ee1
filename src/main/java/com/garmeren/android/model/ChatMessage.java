/*
 * Keeps one chat of a room as an ActiveAndroid row holding the server id, the room id, the chat's
 * json text in content and a time; getID returns that stored server id.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A chat of a room kept locally as its server json, keyed by the server id.
 */
public class ChatMessage extends Model {
    @Column(name = "id")
    public Long id;

    @Column(name = "roomid")
    public Long roomId;

    @Column(name = "content")
    public String content;

    @Column(name = "time")
    public Long time;

    @Override
    public Long getID() {
        return id;
    }

    public ChatMessage() {
        super();
    }
}
