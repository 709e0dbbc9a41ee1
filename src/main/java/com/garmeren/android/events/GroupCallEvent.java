/*
 * Carries a single gk string in a public field set by the constructor.
 */
package com.garmeren.android.events;

public class GroupCallEvent {
    public String gk;

    public GroupCallEvent(String gk) {
        this.gk = gk;
    }
}
