/*
 * Abstract receiver that subclasses implement to accept one like result.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Like;

/**
 * Like asynchronous callback
 */
public abstract class LikeCallback extends BaseCallback {
    public abstract void callback(Like like);
}
