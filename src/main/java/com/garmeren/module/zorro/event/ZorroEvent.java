/*
 * Plain bus message: isPlay chooses play or stop for url, and chatId, flag and followingId tie it
 * to the chat, all set once by the constructor.
 */
package com.garmeren.module.zorro.event;

/**
 * Asks the audio player to play or stop the given url for a chat.
 */
public class ZorroEvent {
    public long chatId;
    public boolean isPlay;
    public String url;
    public int flag;
    public long followingId;

    public ZorroEvent(long chatId, boolean isPlay, String url, int flag, long followingId) {
        this.chatId = chatId;
        this.isPlay = isPlay;
        this.url = url;
        this.flag = flag;
        this.followingId = followingId;
    }
}
