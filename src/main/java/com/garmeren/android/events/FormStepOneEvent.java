/*
 * Carries a title and a content string as public fields set by the constructor.
 */
package com.garmeren.android.events;

public class FormStepOneEvent {
    public String title;
    public String content;

    public FormStepOneEvent(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
