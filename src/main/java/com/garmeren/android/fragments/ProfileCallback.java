/*
 * Handles the profile fetch for apps other than WePro. It stores the returned event on the
 * fragment, then uploads the description text and the transfer info in one eventApi call, and
 * SavedEventCallback handles the reply.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProfileCallback extends EventCallback {
    final ProfileRunnable profile;
    ProfileCallback(ProfileRunnable caller){
        profile = caller;
    }
    @Override
    public void callback(Event event) {
        if (ret == 1) {
            // The event is kept on the fragment and then passed to getTransferInfo below.
            profile.submit.fragment.mEvent = event;
            List<NameValue> params = NameValue.list();
            NameValue description =
                    new NameValue("description", profile.submit.fragment.descriptionBox.getText().toString());
            params.add(description);
            // The map stays empty here, so the transfer info gets no extra entries. The WePro
            // verify path passes a map holding weProVerified instead.
            Map map = new HashMap();
            String transferInfo = profile.submit.fragment.getTransferInfo(profile.submit.fragment.mEvent, map);
            NameValue transferinfo = new NameValue("transferinfo", transferInfo);
            params.add(transferinfo);
            EventProxy.getInstance().eventApi(event.getId(), params,
                    new SavedEventCallback(this));
        }
    }
}
