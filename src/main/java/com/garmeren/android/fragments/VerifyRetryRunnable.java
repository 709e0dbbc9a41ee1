/*
 * Shows a short "try again" toast when the verify event result is not ret 1.
 */
package com.garmeren.android.fragments;

import android.widget.Toast;

class VerifyRetryRunnable implements Runnable {
    final VerifyEventCallback outer;

    VerifyRetryRunnable(VerifyEventCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The toast uses a fixed English message rather than a string resource.
        Toast.makeText(outer.outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Failed,Please try again...", Toast.LENGTH_SHORT).show();
    }
}
