/*
 * Carries one long channel id, set once in the constructor.
 */
package com.garmeren.android.events;

public class NewRoomEvent {
    public long channelId;
    public NewRoomEvent(long channelId){
        this.channelId = channelId;
    }
}
