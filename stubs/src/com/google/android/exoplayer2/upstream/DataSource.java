// Stand-in for ExoPlayer's DataSource: where media bytes come from; its Factory carries the user agent used to fetch them.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
        /**
         * ExoPlayer's Factory declares createDataSource() instead; this one only gives a user
         * agent.
         */
        String getUserAgent();
    }
}
