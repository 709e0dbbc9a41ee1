/*
 * Pairs an item id with an int position.
 */
package com.garmeren.android.events;

public class PlayerSeekToEvent {
    public long itemId;
    public int position;

    public PlayerSeekToEvent(long itemId,int position) {
        this.itemId = itemId;
        this.position = position;
    }
}
