// Stand-in for the cloud push SDK's intent format: the action and extras a delivered push arrives with.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

public final class PushIntents {
    public static final String ACTION_MESSAGE = "com.alibaba.push2.action.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION = "com.alibaba.push2.action.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    public interface Handler {
        void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

        void onMessage(Context context, CPushMessage message);

        void onNotificationOpened(Context context, String title, String summary, String extraMap);

        void onNotificationRemoved(Context context, String messageId);
    }

    private PushIntents() {
    }

    /** Hands a push intent to the matching handler method. */
    static void dispatch(Context context, Intent intent, Handler handler) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_MESSAGE:
                CPushMessage message = new CPushMessage();
                message.setMessageId(intent.getStringExtra("messageId"));
                message.setAppId(intent.getStringExtra("appId"));
                message.setTitle(intent.getStringExtra("title"));
                message.setContent(intent.getStringExtra("content"));
                handler.onMessage(context, message);
                break;
            case ACTION_NOTIFICATION:
                Map<String, String> extras = new HashMap<>();
                Bundle bundle = intent.getBundleExtra("extraMap");
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        extras.put(key, String.valueOf(bundle.get(key)));
                    }
                }
                handler.onNotification(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), extras);
                break;
            case ACTION_NOTIFICATION_OPENED:
                handler.onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), intent.getStringExtra("extraMap"));
                break;
            case ACTION_NOTIFICATION_REMOVED:
                handler.onNotificationRemoved(context, intent.getStringExtra("messageId"));
                break;
            default:
                break;
        }
    }
}
