/*
 * On a successful verification, closes the verify dialog, posts a LoginSwitchEvent with the value
 * 39 on the shared bus, and confirms with a toast, all on the UI thread.
 */
package com.garmeren.android.fragments;

import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.LoginSwitchEvent;

class VerifySuccessRunnable implements Runnable {
    final VerifyEventCallback outer;

    VerifySuccessRunnable(VerifyEventCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The dialog is dismissed before the switch event is posted, so the next screen does not
        // open under it.
        outer.outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.verifyDialog.dismiss();
        EventBus.getBus().post(new LoginSwitchEvent(39));
        Toast.makeText(outer.outer.verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity, "Verify success", Toast.LENGTH_SHORT).show();
    }
}
