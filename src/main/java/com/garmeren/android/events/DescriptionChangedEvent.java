/*
 * Carries a description string in a public field set by the constructor.
 */
package com.garmeren.android.events;

public class DescriptionChangedEvent {
    public String description;

    public DescriptionChangedEvent(String description) {
        this.description = description;
    }
}
