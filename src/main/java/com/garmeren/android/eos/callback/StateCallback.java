/*
 * A plain success flag. ChainUtil's state adapter accepts a null listener, and isLiked reports
 * false both on failure and when the item is not liked.
 */
package com.garmeren.android.eos.callback;

public interface StateCallback {
    void callback(boolean success);
}
