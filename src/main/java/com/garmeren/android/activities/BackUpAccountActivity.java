package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BackUpAccountFragment;

/**
 * Backs up the account just signed up, starting at the password step.
 */
public class BackUpAccountActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, BackUpAccountFragment.newInstance(true)).commitAllowingStateLoss();
    }

    public static void goActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BackUpAccountActivity.class));
    }
}
