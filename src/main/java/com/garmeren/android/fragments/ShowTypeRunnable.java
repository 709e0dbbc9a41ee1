/*
 * Gathers the profile form fields from the fragment, persists the new profile ID, and sends one
 * event update whose result goes to ShowTypeSavedCallback. Each step reaches the fragment through
 * the chain of outer references back to ProfileRunnable. The fragment's mEvent must already be set
 * by ShowTypeCallback before this runs.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShowTypeRunnable implements Runnable {
    final ShowTypeCallback outer;

    ShowTypeRunnable(ShowTypeCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Runs on the UI thread because it reads EditText and TextView values.
        CreateProfileFragment fragment = outer.outer.submit.fragment;
        // The profile ID is saved before the update call, so it is kept even if that call fails.
        AppConfiguration.get().PROFILE_ID = fragment.mEvent.ID;
        AppConfiguration.save();
        List<NameValue> params = NameValue.list();
        // The geocode and address are only sent for a valid point, so the 0,0 default from a
        // missing pin is left out.
        if (Util.validateLocation(fragment.mLat, fragment.mLng)) {
            // geocode is "lat,lng" built by plain string concatenation, so 31.2 and 121.5 give
            // "31.2,121.5".
            params.add(new NameValue("geocode", fragment.mLat + "," + fragment.mLng));
            params.add(new NameValue("address", fragment.addressEditBox.getText().toString()));
        }
        params.add(new NameValue("description", fragment.descriptionBox.getText().toString()));
        Map<String, String> transferMap = new HashMap<>();
        // usertypeId is 0 if no type was ever chosen, for example when the type field is hidden.
        transferMap.put("roleflag", fragment.usertypeId + "");
        transferMap.put("userType", fragment.enterShowType.getText().toString());
        // The fragment merges the role flag and type text into the event's existing transfer info,
        // and the combined string is sent as one value.
        String transferInfo = fragment.getTransferInfo(fragment.mEvent, transferMap);
        params.add(new NameValue("transferinfo", transferInfo));
        // PROFILE_ID was set just above from mEvent.ID.
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new ShowTypeSavedCallback(this));
    }
}
