package com.garmeren.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;

/**
 * This screen hosts the current account's UserInfoFragment, with no title bar or action bar.
 */
public class PerMyPageActivity extends DefaultActivity {
    private Fragment fragment;
    private FragmentTransaction ft;
    private RelativeLayout my_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, since requesting it after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_per_my_page);
        initView();
    }

    private void initView(){
        fragment = UserInfoFragment.newInstance(AppConfiguration.get().ACCOUNT_ID, null);
        // The fragment is added on every onCreate, so after a recreation a second copy can sit on
        // top of the restored one.
        ft = getSupportFragmentManager().beginTransaction().add(R.id.my_container, fragment);
        ft.commit();

    }
}
