/*
 * Carries a single boolean need flag, fixed by the constructor argument.
 */
package com.garmeren.android.events.broadcast;

public class OpenFullScreenEvent {
    public boolean need;

    public OpenFullScreenEvent(boolean need) {
        this.need = need;
    }
}
