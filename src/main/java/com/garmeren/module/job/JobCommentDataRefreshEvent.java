/*
 * Immutable event pairing one comment with the add flag, both fixed when it is constructed.
 */
package com.garmeren.module.job;

import com.garmeren.android.model.Comment;

public class JobCommentDataRefreshEvent {
    public final Comment comment;
    public final boolean add;

    public JobCommentDataRefreshEvent(Comment comment, boolean add) {
        this.comment = comment;
        this.add = add;
    }
}
