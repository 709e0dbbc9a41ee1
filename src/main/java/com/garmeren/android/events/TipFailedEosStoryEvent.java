/*
 * Carries four final strings describing a failed tip.
 */
package com.garmeren.android.events;

public class TipFailedEosStoryEvent {
    public final String accountName;
    public final String message;
    public final String onChain;
    public final String url;

    /**
     * The parameter order differs from the field order: onChain is the second argument and message
     * is the third. Callers must pass them in that order.
     */
    public TipFailedEosStoryEvent(String accountName, String onChain, String message, String url) {
        this.accountName = accountName;
        this.message = message;
        this.onChain = onChain;
        this.url = url;
    }
}
