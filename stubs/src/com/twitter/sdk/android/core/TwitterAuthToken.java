// Stand-in for the Twitter kit's TwitterAuthToken: a signed-in user's OAuth token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /** OAuth 1.0a tokens carry no expiry. */
    public boolean isExpired() {
        return false;
    }
}
