/*
 * Handles the result of the profile event update and, only on success, moves on to
 * ShowTypeSavedRunnable on the activity's UI thread; the returned event itself is not read.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class ShowTypeSavedCallback extends EventCallback {
    final ShowTypeRunnable outer;

    ShowTypeSavedCallback(ShowTypeRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // The app only goes home on ret == 1; any other result leaves the user on this screen with
        // no message.
        if (ret == 1) {
            outer.outer.outer.submit.fragment.mActivity.runOnUiThread(new ShowTypeSavedRunnable(this));
        }
    }
}
