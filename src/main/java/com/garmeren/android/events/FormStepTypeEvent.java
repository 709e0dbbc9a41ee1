/*
 * Carries eventType as a boxed Long, so it may be null.
 */
package com.garmeren.android.events;

public class FormStepTypeEvent {
    public Long eventType;

    public FormStepTypeEvent(Long eventType) {
        this.eventType = eventType;
    }
}
