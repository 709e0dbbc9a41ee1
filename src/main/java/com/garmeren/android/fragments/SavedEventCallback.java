/*
 * Handles the reply to the description and transfer info upload. Only when ret is 1 does it move
 * to the UI thread to navigate away; otherwise nothing happens.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class SavedEventCallback extends EventCallback {
    final ProfileCallback profileCallback;
    SavedEventCallback(ProfileCallback caller){
        profileCallback = caller;
    }

    @Override
    public void callback(Event event) {
        if (ret == 1) {
            profileCallback.profile.submit.fragment.mActivity.runOnUiThread(new GoHomeRunnable(this));
        }
    }
}
