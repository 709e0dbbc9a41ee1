/*
 * Carries one cover URL string, stored as given by the constructor.
 */
package com.garmeren.android.events.broadcast;

public class HostPhotoCommentEvent {
    public HostPhotoCommentEvent(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String coverUrl;
}
