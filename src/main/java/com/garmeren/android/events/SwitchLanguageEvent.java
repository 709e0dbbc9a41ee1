/*
 * Declares a marker type with no fields, whose constructor only calls super.
 */
package com.garmeren.android.events;

public class SwitchLanguageEvent {
    public SwitchLanguageEvent() {
        super();
    }


}
