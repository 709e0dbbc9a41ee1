/*
 * Carries an int action code, its text and the accountId involved, all as public fields set by the
 * constructor.
 */
package com.garmeren.android.events;

public class IMJoinPartEvent {
    public int action;
    public String text;
    public Long accountId;

    public IMJoinPartEvent(int action, String text, Long accountId) {
        this.action = action;
        this.text = text;
        this.accountId = accountId;
    }
}
