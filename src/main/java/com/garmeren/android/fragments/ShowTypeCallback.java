/*
 * First step of the profile-save chain. On a successful, non-null event it hands off to
 * ShowTypeRunnable on the activity's UI thread.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class ShowTypeCallback extends EventCallback {
    final ProfileRunnable outer;

    ShowTypeCallback(ProfileRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // A null event is ignored even on success, since the next step reads mEvent.ID.
        if (ret == 1) {
            if (event != null) {
                // The event is stored on the fragment before the runnable is posted, because
                // ShowTypeRunnable reads mEvent from there.
                outer.submit.fragment.mEvent = event;
                outer.submit.fragment.mActivity.runOnUiThread(new ShowTypeRunnable(this));
            }
        }
    }
}
