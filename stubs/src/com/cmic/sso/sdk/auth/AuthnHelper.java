// Stand-in for the carrier sign-in SDK's AuthnHelper: the shared entry point of the carrier's token service.
package com.cmic.sso.sdk.auth;

import android.content.Context;

public class AuthnHelper {
    private static AuthnHelper sInstance;
    private final Context mContext;

    private AuthnHelper(Context context) {
        mContext = context;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthnHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }
}
