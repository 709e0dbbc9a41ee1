// Stand-in for the Twitter kit's TwitterException: an error reported to a Callback.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
