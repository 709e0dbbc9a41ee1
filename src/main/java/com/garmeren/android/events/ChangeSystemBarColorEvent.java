/*
 * Carries one flag, startRecording, as a public field set by the constructor.
 */
package com.garmeren.android.events;

public class ChangeSystemBarColorEvent {
    public boolean startRecording;

    public ChangeSystemBarColorEvent(boolean startRecording) {
        this.startRecording = startRecording;
    }
}
