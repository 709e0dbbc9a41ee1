/*
 * Runs on the UI thread once the first submit succeeds. It saves the typed first and last names to
 * the host user, then fetches the account profile with one of three callbacks, which decides which
 * flow follows.
 */
package com.garmeren.android.fragments;

import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;

class ProfileRunnable implements Runnable {
    final SubmitCallback submit;
    ProfileRunnable(SubmitCallback caller){ submit = caller;}
    @Override
    public void run() {
        User user = UserProxy.getInstance().getHostUser();
        user.FirstName = submit.fragment.firstNameBox.getText().toString();
        user.LastName = submit.fragment.lastNameBox.getText().toString();
        // The names are saved before the profile fetch, so they stay saved even if the fetch or
        // any later step fails.
        user.save();
        // A visible show-type entry wins. Only when it is hidden does APP choose between the WePro
        // flow, which adds license verification, and the plain save-and-go-home flow.
        if (submit.fragment.enterShowType.getVisibility() == View.VISIBLE) {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID,
                    new ShowTypeCallback(this));
        } else {
            if ("wepro".equals(AppConfiguration.get().APP)) {
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new WeProProfileCallback(this));
            } else {
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new ProfileCallback(this));
            }
        }
    }
}
