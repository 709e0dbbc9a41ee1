/*
 * Pairs a member's fname with an accountId, both public fields set by the constructor.
 */
package com.garmeren.android.events;

public class AtMemberEvent {
    public String fname;
    public Long accountId;

    public AtMemberEvent(String fname, Long accountId) {
        this.fname = fname;
        this.accountId = accountId;
    }
}
