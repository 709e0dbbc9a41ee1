/*
 * Wraps one final Chat reference.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class TwilioRoomBuild {

    public final Chat chat;

    public TwilioRoomBuild(Chat chat) {
        this.chat = chat;
    }
}
