/*
 * Abstract receiver implemented to accept an array of primitive long ids.
 */
package com.garmeren.android.httpproxy.callback;

public abstract class IdArrayCallback extends BaseCallback {
    public abstract void callback(long[] ids);
}
