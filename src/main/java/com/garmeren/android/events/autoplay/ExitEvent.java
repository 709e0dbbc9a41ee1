/*
 * Empty marker event with no fields; its type alone is the message.
 */
package com.garmeren.android.events.autoplay;

public class ExitEvent {

    public ExitEvent() {
    }
}
