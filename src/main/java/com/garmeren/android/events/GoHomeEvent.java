/*
 * The no-argument constructor keeps the initializer's 1; the other constructor replaces it with
 * whatever code it gets.
 */
package com.garmeren.android.events;

/**
 * checkFlag is the delayHandler message LoginActivity sends once the profile is reloaded; the
 * no-argument form asks for case 1, the plain way home.
 */
public class GoHomeEvent {
    public int checkFlag = 1;

    public GoHomeEvent() {
    }

    public GoHomeEvent(int checkFlag) {
        this.checkFlag = checkFlag;
    }
}
