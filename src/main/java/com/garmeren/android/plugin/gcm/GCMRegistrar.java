// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar.
package com.garmeren.android.plugin.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Asks Google Play services for a registration id and keeps it, with whether the server has it,
 * in the app's preferences.
 */
public final class GCMRegistrar {
    /**
     * This names the private preferences file that holds both values below.
     */
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    /**
     * checkDevice requires this package, and register and unregister send their requests to it.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /**
     * Throws when the device has no Google services to deliver messages.
     */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws when the manifest lacks the service that receives the messages.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).setPackage(context.getPackageName());
        // Either a service or a broadcast receiver of this package for the RECEIVE action is
        // enough; it throws only when both queries come back empty.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE + " in the manifest");
        }
    }

    public static void register(Context context, String... senderIds) {
        // The on-server flag is cleared first, so a fresh id is not taken as known to the server
        // until setRegisteredOnServer(context, true) is called again.
        setRegisteredOnServer(context, false);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF_PACKAGE);
        // The app extra is an immutable PendingIntent of this package. The request goes out
        // through startService, and the id comes back later as a REGISTRATION intent.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Several sender ids are joined with commas, e.g. "a" and "b" become "a,b".
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        // Only the flag is cleared here. The stored id stays until the unregistered answer reaches
        // GCMBaseIntentService, which sets it to the empty string.
        setRegisteredOnServer(context, false);
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        // The empty string means no registration id is stored.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * This is package-private, so only code in this package, such as GCMBaseIntentService, writes
     * the id.
     */
    static void setRegistrationId(Context context, String regId) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
