package com.garmeren.android.fragments;

import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.LoginSwitchEvent;

class CreateProfileFragment$9$1$2$1$1$1 implements View.OnClickListener {
    final CreateProfileFragment$9$1$2$1$1 outer;

    CreateProfileFragment$9$1$2$1$1$1(CreateProfileFragment$9$1$2$1$1 outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        // 39 is the LoginSwitchEvent code this flow posts; the verify success path posts the same
        // code.
        EventBus.getBus().post(new LoginSwitchEvent(39));
    }
}
