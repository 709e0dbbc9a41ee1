/*
 * Carries an untyped tag, a checked flag and a link; receivers must cast tag themselves.
 */
package com.garmeren.android.events;

public class FormStepThreeEvent {
    public Object tag;
    public boolean isChecked;
    public String link;

    public FormStepThreeEvent(Object tag, boolean isChecked, String link) {
        this.tag = tag;
        this.isChecked = isChecked;
        this.link = link;
    }
}
