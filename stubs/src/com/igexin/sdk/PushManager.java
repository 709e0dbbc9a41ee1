// Stand-in for the Getui push SDK's PushManager: starts the app's push service and intent service; no push channel is reachable, so no client id is ever issued.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Class<? extends GTIntentService> intentService;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<? extends Service> userServiceClass) {
        try {
            context.startService(new Intent(context, userServiceClass));
        } catch (RuntimeException ignored) {
        }
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        // The class is only stored and never receives anything, whereas Getui delivers the client
        // id and messages to it.
        intentService = serviceClass;
    }

    public String getClientid(Context context) {
        // This is always null, whereas Getui returns the client id once registration has
        // succeeded.
        return null;
    }

    /** Reporting feedback needs the push channel, so it is never sent. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
