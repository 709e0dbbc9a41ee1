/*
 * Carries one boxed Long commentId, which may be null.
 */
package com.garmeren.android.events;

public class ScrollToItemEvent {
    public Long commentId;

    public ScrollToItemEvent(Long commentId) {
        this.commentId = commentId;
    }
}
