/*
 * Immutable translation message with text, title, an int rank and a language code.
 */
package com.garmeren.android.events.livebot;

/**
 * Translation message Event
 */
public class UpdateTranslateEvent {
    public final String title;
    public final String text;
    public final int rank;
    public final String transCode;

    /**
     * Text comes before title in the arguments, and langCode is stored as transCode.
     */
    public UpdateTranslateEvent(String text, String title, int rank, String langCode) {
        this.text = text;
        this.title = title;
        this.rank = rank;
        transCode = langCode;
    }
}
