// Stand-in for the Twitter kit's Twitter: keeps the config of the last initialize call.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        // Only stores the config; the kit sets itself up here.
        sConfig = config;
    }
}
