// Stand-in for the Twitter kit's DefaultLogger: the log level the kit writes at.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    /**
     * Only stored; nothing is ever logged here, while the kit's logger writes to Android's log.
     */
    private final int mLogLevel;

    public DefaultLogger(int logLevel) {
        mLogLevel = logLevel;
    }
}
