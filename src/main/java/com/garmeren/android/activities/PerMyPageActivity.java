/*
 * Shows the current account's user info full screen, with the title hidden, by hosting a
 * UserInfoFragment built for ACCOUNT_ID in my_container.
 */
package com.garmeren.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;

public class PerMyPageActivity extends DefaultActivity {
    private Fragment fragment;
    private FragmentTransaction ft;
    private RelativeLayout my_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_per_my_page);
        initView();
    }

    private void initView(){
        fragment = getSupportFragmentManager().findFragmentById(R.id.my_container);
        // The fragment is added only when none was restored, so a recreation reuses the existing one.
        if (fragment == null) {
            // The fragment is built for the logged-in account, with null as its second argument.
            fragment = UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
            ft = getSupportFragmentManager().beginTransaction().add(R.id.my_container, fragment);
            ft.commit();
        }

    }
}
