/*
 * Carries an mFromId value and an isFollowing flag, both set by the one constructor.
 */
package com.garmeren.android.events.autoplay;

public class AddLikeUpEvent {
    public Long mFromId;
    public boolean isFollowing;

    public AddLikeUpEvent(Long mFromId,boolean following) {
        this.mFromId = mFromId;
        this.isFollowing=following;
    }
}
