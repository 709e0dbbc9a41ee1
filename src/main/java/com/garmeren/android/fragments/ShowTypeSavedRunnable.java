/*
 * Runs on the UI thread after a successful save and queues ShowTypeGoHomeRunnable, which posts the
 * go-home event.
 */
package com.garmeren.android.fragments;

class ShowTypeSavedRunnable implements Runnable {
    final ShowTypeSavedCallback outer;

    ShowTypeSavedRunnable(ShowTypeSavedCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Posts the step that sends GoHomeEvent back onto the UI thread.
        outer.outer.outer.outer.submit.fragment.mActivity.runOnUiThread(new ShowTypeGoHomeRunnable(this));
    }
}
