/*
 * Relays alarm broadcasts onto the app's event bus as PopFishEvent posts, choosing the event's
 * form by the intent action.
 */
package com.garmeren.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garmeren.android.EventBus;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.module.linglongcat.events.PopFishEvent;

/**
 * 钓鱼定时出鱼
 */
public class FishAlarm extends BroadcastReceiver {

    private static String TAG = "FishAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each delivery registers this receiver with the bus; unRegister is the matching call that
        // removes it.
        EventBus.getBus().register(this);
        Log.e(TAG, "onReceive: 定时通知响应");
        if (intent.getAction().equals(SectionFragment.ACTION_ALARM)) {
            Log.e(TAG, "onReceive: 闹钟开启");
            EventBus.getBus().post(new PopFishEvent());
        } else if (intent.getAction().equals("StepService.alarm")) {
            // The step-service alarm posts the event built with 1, while the section alarm posts
            // the no-argument form.
            EventBus.getBus().post(new PopFishEvent(1));
        }

    }

    public void unRegister() {
        EventBus.getBus().unregister(this);
    }
}
