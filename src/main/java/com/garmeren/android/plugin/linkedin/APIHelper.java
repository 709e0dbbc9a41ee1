// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.APIHelper: no SDK session, so every request fails.
package com.garmeren.android.plugin.linkedin;

import android.content.Context;

public class APIHelper {
    private static APIHelper instance;

    /**
     * The instance is created lazily and synchronized, so racing first calls get the same one;
     * context is not used.
     */
    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void postRequest(Context context, String url, String body, ApiListener apiListener) {
        // onApiError runs synchronously on the caller's thread with the url in its message, and
        // onApiSuccess is never called.
        apiListener.onApiError(new LIApiError("LinkedIn API is not available: " + url));
    }
}
