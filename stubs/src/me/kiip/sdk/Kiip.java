// Stand-in for the Kiip rewards SDK's Kiip: holds the app's key and secret from init.
package me.kiip.sdk;

import android.app.Application;

public class Kiip {
    private static Kiip sInstance;
    private final String appKey;
    private final String appSecret;

    private Kiip(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public static Kiip init(Application application, String appKey, String appSecret) {
        sInstance = new Kiip(appKey, appSecret);
        return sInstance;
    }

    public static Kiip getInstance() {
        return sInstance;
    }
}
