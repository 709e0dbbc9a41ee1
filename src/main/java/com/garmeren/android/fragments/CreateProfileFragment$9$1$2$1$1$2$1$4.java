package com.garmeren.android.fragments;

import android.widget.Toast;

class CreateProfileFragment$9$1$2$1$1$2$1$4 implements Runnable {
    final CreateProfileFragment$9$1$2$1$1$2$1 outer;

    CreateProfileFragment$9$1$2$1$1$2$1$4(CreateProfileFragment$9$1$2$1$1$2$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Same message as the other ID failure; shown on the UI thread.
        Toast.makeText(outer.outer.outer.outer.outer.outer.outer.outer.mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
    }
}
