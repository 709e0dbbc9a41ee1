// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.LISessionManager: no SDK, so authorization always fails.
package com.garmeren.android.plugin.linkedin;

import android.app.Activity;
import android.content.Context;

public class LISessionManager {
    private static LISessionManager instance;

    /**
     * There is one lazily created instance, synchronized against racing first calls; context is
     * ignored.
     */
    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
        // Reports failure at once on the caller's thread. The activity, scope and dialog flag are
        // not used, and a null callback throws NullPointerException.
        callback.onAuthError(new LIAuthError("LinkedIn authorization is not available"));
    }
}
