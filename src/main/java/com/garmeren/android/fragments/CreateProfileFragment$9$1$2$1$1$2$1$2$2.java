package com.garmeren.android.fragments;

import android.widget.Toast;

class CreateProfileFragment$9$1$2$1$1$2$1$2$2 implements Runnable {
    final CreateProfileFragment$9$1$2$1$1$2$1$2 outer;

    CreateProfileFragment$9$1$2$1$1$2$1$2$2(CreateProfileFragment$9$1$2$1$1$2$1$2 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Toast.makeText(outer.outer.outer.outer.outer.outer.outer.outer.outer.mActivity, "Failed,Please try again...", Toast.LENGTH_SHORT).show();
    }
}
