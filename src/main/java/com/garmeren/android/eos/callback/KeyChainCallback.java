/*
 * getKey answers here; the Key is null exactly when success is false.
 */
package com.garmeren.android.eos.callback;

import com.garmeren.android.eos.bean.Key;

public interface KeyChainCallback {
    void callback(boolean success, Key key);
}
