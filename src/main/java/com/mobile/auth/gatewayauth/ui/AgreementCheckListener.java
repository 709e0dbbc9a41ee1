/*
 * Hands each check-state change of the agreement checkbox, together with the owning
 * AgreementLayout, to a native handler from the SDK's shared library.
 */
package com.mobile.auth.gatewayauth.ui;

import android.widget.CompoundButton;

final class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Layout whose checkbox this listener is attached to; the native handler receives it through
     * this field.
     */
    final AgreementLayout owner;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    AgreementCheckListener(AgreementLayout owner) {
        this.owner = owner;
    }

    @Override
    public final native void onCheckedChanged(CompoundButton buttonView, boolean nowChecked);
}
