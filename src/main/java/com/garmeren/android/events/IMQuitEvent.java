/*
 * Pairs an ircId with an accountId; both are public fields set by the constructor.
 */
package com.garmeren.android.events;

public class IMQuitEvent {
    public String ircId;
    public Long accountId;

    public IMQuitEvent(String ircId, Long accountId) {
        this.ircId = ircId;
        this.accountId = accountId;
    }
}
