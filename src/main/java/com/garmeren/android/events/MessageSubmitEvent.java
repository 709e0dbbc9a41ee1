/*
 * Carries a message text and a path. Both are final and fixed when the object is built.
 */
package com.garmeren.android.events;

public class MessageSubmitEvent {
    public final String message;
    public final String path;

    public MessageSubmitEvent(String message, String path) {
        this.message = message;
        this.path = path;
    }
}
