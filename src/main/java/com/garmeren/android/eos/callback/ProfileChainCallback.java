/*
 * getProfile answers here with the result as JSON text; a null text always comes with false.
 */
package com.garmeren.android.eos.callback;

public interface ProfileChainCallback {
    void callback(boolean success, String json);
}
