/*
 * Event object carrying a list of job comments, supplied when it is constructed.
 */
package com.garmeren.module.job;

import com.garmeren.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class JobCommentDataEvent {
    /**
     * The empty list set here is always overwritten by the constructor argument.
     */
    public List<Comment> comments = new ArrayList<>();

    public JobCommentDataEvent(List<Comment> comments) {
        this.comments = comments;
    }
}
