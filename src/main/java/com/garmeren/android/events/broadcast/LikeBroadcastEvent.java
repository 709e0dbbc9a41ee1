/*
 * Carries one liked flag; the constructor always replaces its false default.
 */
package com.garmeren.android.events.broadcast;

public class LikeBroadcastEvent {
    public boolean liked = false;

    public LikeBroadcastEvent(boolean liked) {
        this.liked = liked;
    }
}
