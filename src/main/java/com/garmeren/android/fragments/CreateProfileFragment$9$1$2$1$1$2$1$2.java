package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class CreateProfileFragment$9$1$2$1$1$2$1$2 extends EventCallback {
    final CreateProfileFragment$9$1$2$1$1$2$1 outer;

    CreateProfileFragment$9$1$2$1$1$2$1$2(CreateProfileFragment$9$1$2$1$1$2$1 outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // Any ret other than 1 counts as failure and shows the retry toast.
        if (ret == 1) {
            outer.outer.outer.outer.outer.outer.outer.outer.mActivity.runOnUiThread(new CreateProfileFragment$9$1$2$1$1$2$1$2$1(this));
        } else {
            outer.outer.outer.outer.outer.outer.outer.outer.mActivity.runOnUiThread(new CreateProfileFragment$9$1$2$1$1$2$1$2$2(this));
        }
    }
}
