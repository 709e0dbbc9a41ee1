/*
 * Carries one boolean isOn, always set by the constructor.
 */
package com.garmeren.android.events;

public class SwitchGPSEvent {
    public boolean isOn = false;

    public SwitchGPSEvent(boolean isOn){
        this.isOn = isOn;
    }
}
