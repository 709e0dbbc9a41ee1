// Stand-in for the cloud push SDK's MessageReceiver: a broadcast receiver that hands delivered pushes to its on* methods.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver implements PushIntents.Handler {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the Handler methods are reached; the two protected hooks below never run here.
        PushIntents.dispatch(context, intent, this);
    }

    /** Called when a notification arrives while the app is in front. */
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
    }

    /** Called when a notification without an action is tapped. */
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }
}
