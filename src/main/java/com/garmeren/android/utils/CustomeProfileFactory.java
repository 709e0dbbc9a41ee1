/*
 * Picks the profile fragment for the signed-in account from the app configuration. A "wepro" app
 * gets its own fragment, a nonzero profileStyle gets the styled one, and any other app gets the
 * plain one.
 */
package com.garmeren.android.utils;

import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.fragments.ProfileStyleUserInfoFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.module.wepro.fragment.WeproUserInfoFragment;

/**
 * The profile page of the signed-in user in the style of the app.
 */
public class CustomeProfileFactory {

    public static Fragment newInstance() {
        Long accountId = AppConfiguration.get().ACCOUNT_ID;
        // The "wepro" check comes first, so it wins over any profileStyle value.
        if ("wepro".equals(AppConfiguration.get().APP)) {
            return WeproUserInfoFragment.newInstance(accountId, null, false);
        } else if (AppConfiguration.get().profileStyle != 0) {
            return ProfileStyleUserInfoFragment.newInstance(accountId, null);
        }
        return UserInfoFragment.newInstance(accountId, null);
    }
}
