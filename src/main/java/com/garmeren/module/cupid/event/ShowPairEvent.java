/*
 * Immutable event carrying two counts, sum and correctNumber, plus two user IDs and a channel ID,
 * all set once in the constructor.
 */
package com.garmeren.module.cupid.event;

public class ShowPairEvent {
    public final int sum;
    public final int correctNumber;
    public final Long activeUserId;
    public final Long accessedUserId;
    public final Long channelId;


    public ShowPairEvent(final int sum, final int correctNumber, final Long activeUserId, final Long accessedUserId, final Long channelId) {
        this.sum = sum;
        this.correctNumber = correctNumber;
        this.activeUserId = activeUserId;
        this.accessedUserId = accessedUserId;
        this.channelId = channelId;
    }
}
