// Stand-in for the mobile ads SDK's MobileAds: takes the app id at start-up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String sAppId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // Only stores the code; the SDK isn't started.
        sAppId = applicationCode;
    }
}
