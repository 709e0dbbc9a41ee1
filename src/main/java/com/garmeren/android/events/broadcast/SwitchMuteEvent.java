/*
 * Carries one muteFlag boolean, set by the constructor.
 */
package com.garmeren.android.events.broadcast;

public class SwitchMuteEvent {
    public boolean muteFlag;

    public SwitchMuteEvent(boolean muteFlag) {
        this.muteFlag = muteFlag;
    }
}
