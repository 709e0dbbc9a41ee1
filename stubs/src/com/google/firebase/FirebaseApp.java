// Stand-in for the Firebase SDK's FirebaseApp: the app instance made once from the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            // This always builds an app, whereas Firebase reads its options from the app's
            // resources and returns null when they are missing.
            sDefault = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
