/*
 * Hosts the account backup step after sign-up. Once the backup fragment posts BackUpOKEvent, this
 * screen posts GoHomeEvent so the app moves on to the home screen.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.BackUpOKEvent;
import com.garmeren.android.events.GoHomeEvent;
import com.garmeren.android.fragments.BackUpAccountFragment;
import com.squareup.otto.Subscribe;

/**
 * Backs up the account just signed up, starting at the password step; once backed up, the sign-up
 * goes on to the main screen as one without a chain does.
 */
public class BackUpAccountActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // Adds the fragment only when the container is empty, so recreation does not stack a
        // second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, BackUpAccountFragment.newInstance(true)).commitAllowingStateLoss();
        // Registered from creation until destruction, so a BackUpOKEvent posted while the screen
        // is paused is still handled.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenBackedUp(BackUpOKEvent event) {
        // The backup is followed by the same home transition as a sign-up without a chain;
        // subscribers to GoHomeEvent carry it out.
        EventBus.getBus().post(new GoHomeEvent());
    }

    public static void goActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BackUpAccountActivity.class));
    }
}
