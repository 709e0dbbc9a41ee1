package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class CreateProfileFragment$9$1$1 extends EventCallback {
    final CreateProfileFragment$9$1 outer;

    CreateProfileFragment$9$1$1(CreateProfileFragment$9$1 outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // A null event is ignored even on success, since the next step reads mEvent.ID.
        if (ret == 1) {
            if (event != null) {
                outer.outer.outer.mEvent = event;
                outer.outer.outer.mActivity.runOnUiThread(new CreateProfileFragment$9$1$1$1(this));
            }
        }
    }
}
