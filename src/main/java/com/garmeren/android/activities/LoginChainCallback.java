/*
 * Last step of the login chain started by LoginProfileCallback: it receives the chain query result
 * and decides where login goes. An empty list shows the LoginSwitchEvent 23 screen on the UI
 * thread, and a non-empty list opens MainActivity and closes the login screen. A failed query does
 * nothing, so the login screen stays as it is.
 */
package com.garmeren.android.activities;

import android.content.Intent;

import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.model.Chat;

import java.util.List;

class LoginChainCallback implements ChainListCallback {

    final LoginProfileCallback profileCallback;

    LoginChainCallback(LoginProfileCallback callback) {
        this.profileCallback = callback;
    }

    @Override
    public void callback(boolean success, List<Chat> txList) {
        if (success) {
            if (txList.size() == 0) {
                profileCallback.handler.activity.runOnUiThread(() -> {

                    profileCallback.handler.activity.showUI(new LoginSwitchEvent(23));

                });
            } else {
                profileCallback.handler.activity.startActivity(new Intent(profileCallback.handler.activity, MainActivity.class));
                profileCallback.handler.activity.finish();
            }
        }
    }
}
