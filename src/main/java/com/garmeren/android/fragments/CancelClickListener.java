/*
 * Click handler that posts a LoginSwitchEvent with code 39 on the shared EventBus, whatever view
 * was clicked. It is created with a ShowVerifyDialogRunnable.
 */
package com.garmeren.android.fragments;

import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.LoginSwitchEvent;

class CancelClickListener implements View.OnClickListener {
    final ShowVerifyDialogRunnable outer;

    CancelClickListener(ShowVerifyDialogRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        // 39 is the LoginSwitchEvent code this flow posts; the verify success path posts the same
        // code.
        EventBus.getBus().post(new LoginSwitchEvent(39));
    }
}
