package com.garmeren.android.fragments;

import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.LoginSwitchEvent;

class CreateProfileFragment$9$1$2$1$1$2$1$2$1 implements Runnable {
    final CreateProfileFragment$9$1$2$1$1$2$1$2 outer;

    CreateProfileFragment$9$1$2$1$1$2$1$2$1(CreateProfileFragment$9$1$2$1$1$2$1$2 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The dialog is dismissed before the switch event is posted, so the next screen does not
        // open under it.
        outer.outer.outer.outer.outer.outer.outer.outer.verifyDialog.dismiss();
        EventBus.getBus().post(new LoginSwitchEvent(39));
        Toast.makeText(outer.outer.outer.outer.outer.outer.outer.outer.outer.mActivity, "Verify success", Toast.LENGTH_SHORT).show();
    }
}
