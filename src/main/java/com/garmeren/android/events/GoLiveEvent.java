/*
 * Carries a chatId and an int prerollpos, both public and set by the constructor.
 */
package com.garmeren.android.events;

public class GoLiveEvent {
    public Long chatId;
    public int prerollpos;

    public GoLiveEvent(Long chatId, int prerollpos) {
        this.chatId = chatId;
        this.prerollpos = prerollpos;
    }
}
