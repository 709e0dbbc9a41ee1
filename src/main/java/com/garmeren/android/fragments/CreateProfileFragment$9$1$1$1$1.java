package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class CreateProfileFragment$9$1$1$1$1 extends EventCallback {
    final CreateProfileFragment$9$1$1$1 outer;

    CreateProfileFragment$9$1$1$1$1(CreateProfileFragment$9$1$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // The app only goes home on ret == 1; any other result leaves the user on this screen with
        // no message.
        if (ret == 1) {
            outer.outer.outer.outer.outer.mActivity.runOnUiThread(new CreateProfileFragment$9$1$1$1$1$1(this));
        }
    }
}
