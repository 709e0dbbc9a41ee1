/*
 * Carries one filename string.
 */
package com.garmeren.android.events;

public class VoiceStopEvent {
    public String filename;

    public VoiceStopEvent(String filename) {
        this.filename = filename;
    }
}
