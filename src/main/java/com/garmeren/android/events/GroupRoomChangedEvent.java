/*
 * Pairs an int type with a roomId string; both are public and set by the constructor.
 */
package com.garmeren.android.events;

public class GroupRoomChangedEvent {
    public int type;
    public String roomId;

    public GroupRoomChangedEvent(int type, String roomId) {
        this.type = type;
        this.roomId = roomId;
    }
}
