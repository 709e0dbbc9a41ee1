/*
 * Picks one of three profile fragments from the launch extras and the app configuration, and
 * places it in the container. The fragment reports the loaded profile back through
 * LoadUserCallback, and the profile's DeviceName becomes the action bar title. The static go
 * methods are the entry points and differ only in the extras they set.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.ProfileStyleUserInfoFragment;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.model.Event;
import com.garmeren.module.wepro.fragment.WeproUserInfoFragment;

/**
 * Shows a user's profile in the style of the app; the title follows the loaded profile.
 */
public class UserInfoActivity extends DefaultActivity {

    /**
     * Built by the activity and handed to the fragment, which calls it with the profile it loaded.
     */
    public interface LoadUserCallback {
        void callback(Event profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Long accountId = getIntent().getLongExtra("accountId", 0);
        LoadUserCallback callback = new LoadUserCallback() {
            @Override
            public void callback(final Event profile) {
                // The callback may arrive off the UI thread, so the title change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setActionBarTitle(profile.DeviceName);
                    }
                });
            }
        };
        Fragment fragment;
        // Order matters. The search flag wins over every app setting, then comes wepro with a
        // likeId, wepro without one, a nonzero profileStyle, and finally the default
        // UserInfoFragment. For example, wepro opened through goSearchActivity still gets
        // UserInfoFragment.
        if (getIntent().getBooleanExtra("isSearch", false))
            fragment = UserInfoFragment.newInstance(accountId, true, callback);
        else if ("wepro".equals(AppConfiguration.get().APP) && getIntent().hasExtra("likeId"))
            fragment = WeproUserInfoFragment.newInstance(accountId, callback, getIntent().getLongExtra("likeId", 0));
        else if ("wepro".equals(AppConfiguration.get().APP))
            fragment = WeproUserInfoFragment.newInstance(accountId, callback, true);
        else if (AppConfiguration.get().profileStyle != 0)
            fragment = ProfileStyleUserInfoFragment.newInstance(accountId, callback, true);
        else
            fragment = UserInfoFragment.newInstance(accountId, callback, true);
        // Uses replace rather than add, so on recreation the freshly built fragment takes the
        // place of the restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public static void goActivity(Context context, Long accountId, boolean refresh) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("refresh", refresh);
        context.startActivity(intent);
    }

    /**
     * Opened from a like row; the wepro profile header gets the like's id.
     */
    public static void goActivity(Context context, Long accountId, boolean refresh, Long likeId) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("refresh", refresh);
        intent.putExtra("likeId", likeId);
        context.startActivity(intent);
    }

    /**
     * Sets no refresh extra. The isSearch flag alone selects the search variant of
     * UserInfoFragment.
     */
    public static void goSearchActivity(Context context, Long accountId) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("isSearch", true);
        context.startActivity(intent);
    }
}
