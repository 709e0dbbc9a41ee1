/*
 * Shows a short failure toast in the activity reached through the chain of outer objects, starting
 * from the VerifyRequestCallback it was built with.
 */
package com.garmeren.android.fragments;

import android.widget.Toast;

class NoLicenseRunnable implements Runnable {
    final VerifyRequestCallback outer;

    NoLicenseRunnable(VerifyRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Fixed, unlocalized text; shown on the UI thread through runOnUiThread.
        Toast.makeText(outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
    }
}
