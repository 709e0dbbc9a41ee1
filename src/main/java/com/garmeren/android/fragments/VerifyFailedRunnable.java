/*
 * Shows the ID failure toast for the verify request, using the activity reached through the
 * request callback's chain of outer objects.
 */
package com.garmeren.android.fragments;

import android.widget.Toast;

class VerifyFailedRunnable implements Runnable {
    final VerifyRequestCallback outer;

    VerifyFailedRunnable(VerifyRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Shown on the UI thread; the text is fixed and not localized.
        Toast.makeText(outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
    }
}
