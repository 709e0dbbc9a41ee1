/*
 * Carries one final boolean, liked.
 */
package com.garmeren.android.events;

public class ToLikeChatItemEvent {
    public final boolean liked;

    public ToLikeChatItemEvent(boolean liked) {
        this.liked = liked;
    }
}
