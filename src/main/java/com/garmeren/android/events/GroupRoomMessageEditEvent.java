/*
 * Pairs an int type with a message string, both public fields that the constructor fills.
 */
package com.garmeren.android.events;

public class GroupRoomMessageEditEvent {
    public int type;
    public String message;

    public GroupRoomMessageEditEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
