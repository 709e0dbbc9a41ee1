/*
 * Holds error, result, status and size fields beside a no-op callback() that subclasses override
 * to receive results.
 */
package com.garmeren.android.httpproxy.callback;

/**
 * Asynchronous callback
 */
public class BaseCallback {
    public String error;
    public String result;
    public int ret = 0;
    public int size = 0;
    public int androidVersion = 1;
    public BaseCallback() {}
    public void callback() {}
}
