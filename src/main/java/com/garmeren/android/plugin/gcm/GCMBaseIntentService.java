// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService.
package com.garmeren.android.plugin.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the intents Google Play services delivers into the on* callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * The worker thread is named after the first sender id, or gets an empty suffix when none is
     * given.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * The default does nothing, so the count of dropped messages is discarded unless a subclass
     * overrides this.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * True lets the library retry the registration.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Context context = getApplicationContext();
        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            // The extras are checked in this order, so registration_id wins over unregistered and
            // error when several are present. With none of them, the intent is ignored.
            if (registrationId != null) {
                // The id is stored before the callback, so onRegistered can already read it
                // through GCMRegistrar.getRegistrationId.
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                // The old id is read before clearing, so onUnregistered gets the id that was
                // dropped; the empty string then means no registration.
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                // Only this error code is offered to onRecoverableError; every other code goes
                // straight to onError.
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    if (!onRecoverableError(context, error)) {
                        onError(context, error);
                    }
                } else {
                    onError(context, error);
                }
            }
        } else if (INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                // A missing total counts as 0, while a non-numeric one makes parseInt throw
                // NumberFormatException.
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                // Any other message type, including none, goes to onMessage, and intents with
                // other actions are ignored.
                onMessage(context, intent);
            }
        }
    }
}
