/*
 * A data carrier only; receivers read the public mChat and isUpdatePoints fields, both set once in
 * the constructor.
 */
package com.garmeren.module.xingzuo.events;

import com.garmeren.android.model.Chat;

/**
 * Posted when a meteorolite was caught; isUpdatePoints asks for the claim to be sent for mChat.
 */
public class ObtainMeteoroliteEvent {
    public Chat mChat;
    public boolean isUpdatePoints;

    public ObtainMeteoroliteEvent(Chat chat, boolean isUpdatePoints) {
        this.mChat = chat;
        this.isUpdatePoints = isUpdatePoints;
    }
}
