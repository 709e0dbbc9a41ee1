package com.garmeren.android.fragments;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.GoHomeEvent;

class CreateProfileFragment$9$1$1$1$1$1$1 implements Runnable {
    final CreateProfileFragment$9$1$1$1$1$1 outer;

    CreateProfileFragment$9$1$1$1$1$1$1(CreateProfileFragment$9$1$1$1$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Last step of the profile flow; it runs after the profile event update reports ret == 1.
        EventBus.getBus().post(new GoHomeEvent());
    }
}
