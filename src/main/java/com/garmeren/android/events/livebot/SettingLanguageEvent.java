/*
 * Immutable holder for a left and a right language choice: for each side a language code, a
 * display name and an int resource id, all final and assigned once.
 */
package com.garmeren.android.events.livebot;

/**
 * Use for Broadcast fragment setting bottom to transfer data
 */
public class SettingLanguageEvent {
    public final String leftLanguageCode;
    public final String rightLanguageCode;
    public final String leftLanguage;
    public final String rightLanguage;
    public final int leftResourceId;
    public final int rightResourceId;

    /**
     * Arguments come as codes, then names, then resource ids; the body assigns in a different
     * order but each field gets its own argument.
     */
    public SettingLanguageEvent(String leftLanguageCode, String rightLanguageCode, String leftLanguage, String rightLanguage, int leftResourceId, int rightResourceId) {
        this.leftLanguage = leftLanguage;
        this.rightLanguage = rightLanguage;
        this.leftResourceId = leftResourceId;
        this.rightResourceId = rightResourceId;
        this.leftLanguageCode = leftLanguageCode;
        this.rightLanguageCode = rightLanguageCode;
    }
}
