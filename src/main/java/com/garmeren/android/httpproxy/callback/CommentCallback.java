/*
 * Abstract receiver that subclasses implement to accept a single comment result.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

/**
 * Asynchronous callback
 */
public abstract class CommentCallback extends BaseCallback {
    public CommentCallback() {}
    public abstract void callback(Comment commend);
}
