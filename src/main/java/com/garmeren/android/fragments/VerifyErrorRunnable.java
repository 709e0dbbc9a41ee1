/*
 * Shows a short failure toast asking the user to check the ID, reaching the activity through the
 * verify callback's chain of enclosing objects.
 */
package com.garmeren.android.fragments;

import android.widget.Toast;

class VerifyErrorRunnable implements Runnable {
    final VerifyRequestCallback outer;

    VerifyErrorRunnable(VerifyRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Same message as the other ID failure; shown on the UI thread.
        Toast.makeText(outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Failed,Please make sure ID is right...", Toast.LENGTH_SHORT).show();
    }
}
