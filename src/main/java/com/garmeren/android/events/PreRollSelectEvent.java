/*
 * Carries a url, a play flag and an associated Chat, all set in one constructor.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class PreRollSelectEvent {

    public String url;
    public boolean isPlay;
    public Chat chat;

    public PreRollSelectEvent(String url,boolean isPlay,Chat chat) {
        this.url = url;
        this.isPlay = isPlay;
        this.chat = chat;
    }
}
