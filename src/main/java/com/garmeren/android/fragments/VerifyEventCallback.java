/*
 * Receives the verify request's event result and picks the UI step: ret 1 runs
 * VerifySuccessRunnable, and everything else runs VerifyRetryRunnable. Both run on the activity's
 * UI thread, which is found through the chain of outer references.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class VerifyEventCallback extends EventCallback {
    final VerifyRequestCallback outer;

    VerifyEventCallback(VerifyRequestCallback outer) {
        this.outer = outer;
    }

    @Override
    public void callback(Event event) {
        // Any ret other than 1 counts as failure and shows the retry toast.
        if (ret == 1) {
            outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new VerifySuccessRunnable(this));
        } else {
            outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new VerifyRetryRunnable(this));
        }
    }
}
