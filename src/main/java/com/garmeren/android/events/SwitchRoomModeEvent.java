/*
 * Carries one int mode, stored unchecked.
 */
package com.garmeren.android.events;

public class SwitchRoomModeEvent {
    public int mode;

    public SwitchRoomModeEvent(int mode) {
        this.mode = mode;
    }
}
