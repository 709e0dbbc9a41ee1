/*
 * Handles the reply to the WePro description upload and, on success, opens the verification prompt
 * on the UI thread.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

class DescriptionSubmitCallback extends EventCallback {
    final WeProProfileCallback weProProfile;
    DescriptionSubmitCallback(WeProProfileCallback caller){
        weProProfile = caller;
    }

    @Override
    public void callback(Event event) {
        // Setting submitOk here means a later retry of this step still reaches the prompt even
        // when ret is not 1.
        if (ret == 1 || weProProfile.profile.submit.fragment.submitOk) {
           weProProfile.profile.submit.fragment.submitOk = true;
           weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new ShowVerifyDialogRunnable(this));
        }
    }
}
