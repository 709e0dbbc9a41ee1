/*
 * Carries one text string in a public field set by the constructor.
 */
package com.garmeren.android.events;

public class IMMessageEvent {
    public String text;

    public IMMessageEvent(String text) {
        this.text = text;
    }
}
