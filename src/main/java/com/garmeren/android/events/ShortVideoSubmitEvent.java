/*
 * Carries one final path string.
 */
package com.garmeren.android.events;

public class ShortVideoSubmitEvent {
    public final String path;

    public ShortVideoSubmitEvent(String path) {
        this.path = path;
    }
}
