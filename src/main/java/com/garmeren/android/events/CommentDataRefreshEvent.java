/*
 * Carries one Comment and a boolean add, both public fields set by the constructor, with nothing
 * validated or copied.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Comment;

public class CommentDataRefreshEvent {
    public Comment comment;
    public boolean add;

    public CommentDataRefreshEvent(Comment comment, boolean add) {
        this.comment = comment;
        this.add = add;
    }
}
