/*
 * Final link in the profile-save chain: it posts GoHomeEvent on the shared bus, and holds the
 * previous step only to keep the chain of references.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.GoHomeEvent;

class ShowTypeGoHomeRunnable implements Runnable {
    final ShowTypeSavedRunnable outer;

    ShowTypeGoHomeRunnable(ShowTypeSavedRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Last step of the profile flow; it runs after the profile event update reports ret == 1.
        EventBus.getBus().post(new GoHomeEvent());
    }
}
