// Stand-in for the Amazon ads SDK's AdRegistration: holds the app key; an empty key is refused.
package com.amazon.device.ads;

public final class AdRegistration {
    private static String sAppKey;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Amazon ads app key is empty");
        }
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
