/*
 * Finishes login after the wallet save on the non-1 message path: on the UI thread it opens
 * MainActivity and closes the login screen, whatever the result.
 */
package com.garmeren.android.activities;

import android.content.Intent;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class LoginWalletSaveRetryCallback extends EventCallback {

    final LoginHandler handler;

    LoginWalletSaveRetryCallback(LoginHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callback(Event result) {
        handler.activity.runOnUiThread(() -> {
            handler.activity.startActivity(new Intent(handler.activity, MainActivity.class));
            handler.activity.finish();
        });
    }
}
