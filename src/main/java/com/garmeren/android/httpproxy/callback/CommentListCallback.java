/*
 * Abstract receiver that subclasses must implement to accept a list of comments.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

import java.util.List;

public abstract class CommentListCallback extends BaseCallback {
    public abstract void callback(List<Comment> comment);
}
