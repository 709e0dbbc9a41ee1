// Stand-in for the Twitter kit's TwitterConfig: the settings Twitter.initialize takes.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    final Context context;
    final DefaultLogger logger;
    final TwitterAuthConfig authConfig;
    final boolean debug;

    private TwitterConfig(Builder builder) {
        context = builder.mContext;
        logger = builder.mLogger;
        authConfig = builder.mAuthConfig;
        debug = builder.mDebug;
    }

    public static class Builder {
        private final Context mContext;
        private DefaultLogger mLogger;
        private TwitterAuthConfig mAuthConfig;
        private boolean mDebug;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder logger(DefaultLogger logger) {
            mLogger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
