// Stand-in for the Twitter kit's TwitterCore: hands out an API client for a session.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public TwitterApiClient getApiClient(TwitterSession session) {
        // Makes a new client on each call; the kit keeps one per session.
        return new TwitterApiClient(session);
    }
}
