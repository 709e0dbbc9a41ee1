/*
 * Last step of the non-WePro profile flow. It runs on the UI thread after the event is saved and
 * decides where the user goes next.
 */
package com.garmeren.android.fragments;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.activities.BackUpAccountActivity;
import com.garmeren.android.events.GoHomeEvent;

class GoHomeRunnable implements Runnable {
    final SavedEventCallback savedEventCallback;
    GoHomeRunnable(SavedEventCallback caller){
        savedEventCallback = caller;
    }
    @Override
    public void run() {
        // A non-empty chainDomain sends the user to the account backup screen. Otherwise a
        // GoHomeEvent is posted on the shared bus.
        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain)) {
            BackUpAccountActivity.goActivity(savedEventCallback.profileCallback.profile.submit.fragment.mActivity);
        } else {
            EventBus.getBus().post(new GoHomeEvent());
        }
    }
}
