package com.garmeren.android.fragments;

class CreateProfileFragment$9$1$1$1$1$1 implements Runnable {
    final CreateProfileFragment$9$1$1$1$1 outer;

    CreateProfileFragment$9$1$1$1$1$1(CreateProfileFragment$9$1$1$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Posts the step that sends GoHomeEvent back onto the UI thread.
        outer.outer.outer.outer.outer.outer.mActivity.runOnUiThread(new CreateProfileFragment$9$1$1$1$1$1$1(this));
    }
}
