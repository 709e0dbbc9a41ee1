/*
 * Gets the verification reply on an OkHttp worker thread. A 200 reply whose JSON holds a non-empty
 * license list updates the event stored on the fragment, using transfer info that marks the
 * entered ID as weProVerified. Every other outcome shows a message through a runnable posted to
 * the UI thread, chosen by the kind of failure.
 */
package com.garmeren.android.fragments;

import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.module.wepro.AuthenticationDataBean;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class VerifyRequestCallback implements Callback {
    final VerifyClickListener verifyClick;
    VerifyRequestCallback(VerifyClickListener caller) {
        verifyClick = caller;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network errors and timeouts land here, apart from non-200 replies, which are handled
        // below with a different runnable.
        verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new VerifyFailedRunnable(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200){
            // The body is read in full as one string before parsing, which happens on this worker
            // thread.
            final String data = response.body().string();
            Gson gson = new Gson();
            AuthenticationDataBean bean;
            try {
                // Malformed JSON throws JsonParseException. It is caught so the same error as a
                // non-200 reply is shown, and the method stops.
                bean = gson.fromJson(data, AuthenticationDataBean.class);
            } catch (JsonParseException e) {
                verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new VerifyErrorRunnable(this));
                return;
            }
            // Gson returns null for an empty body, so that case, a missing list and an empty list
            // all lead to the no-license message.
            if (bean != null && bean.getLicense_list() != null && bean.getLicense_list().size() != 0){
                List<NameValue> params = NameValue.list();
                Map map = new HashMap();
                map.put("weProVerified", verifyClick.setVerifyID.getText().toString().trim());
                String transferInfo = verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.getTransferInfo(verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mEvent,map);
                NameValue transferinfo = new NameValue("transferinfo", transferInfo);
                params.add(transferinfo);
                // Uses the event that WeProProfileCallback stored on the fragment, so this path
                // depends on that profile fetch having run first.
                EventProxy.getInstance().eventApi(verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mEvent.getId(), params,
                        new VerifyEventCallback(this));
            }else {
                verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new NoLicenseRunnable(this));
            }

        }else {
            verifyClick.showVerifyDialog.descriptionSubmit.weProProfile.profile.submit.fragment.mActivity.runOnUiThread(new VerifyErrorRunnable(this));
        }
    }
}
