/*
 * Handles the profile fetch in the WePro flow. It stores the event on the fragment, then uploads
 * only the description text, and DescriptionSubmitCallback handles the reply and opens the
 * verification prompt.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.List;

class WeProProfileCallback extends EventCallback {
    final ProfileRunnable profile;
    WeProProfileCallback(ProfileRunnable caller){
        profile = caller;
    }

    @Override
    public void callback(Event event) {
        // Stored before the ret check, unlike ProfileCallback, so the verify step finds this event
        // even when this reply failed but submitOk was already set.
        profile.submit.fragment.mEvent = event;
        if (ret == 1 || profile.submit.fragment.submitOk) {
            List<NameValue> params = NameValue.list();
            NameValue description =
                    new NameValue("description", profile.submit.fragment.descriptionBox.getText().toString());
            params.add(description);
            EventProxy.getInstance().eventApi(event.getId(), params,
                    new DescriptionSubmitCallback(this));
        }
    }
}
