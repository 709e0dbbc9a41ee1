/*
 * Carries a text plus a filename. The constructor takes the file first.
 */
package com.garmeren.android.events;

public class SpeechRecognizeEvent {
    public String text;
    public String filename;

    public SpeechRecognizeEvent(String file, String text) {
        this.filename = file;
        this.text = text;
    }
}
