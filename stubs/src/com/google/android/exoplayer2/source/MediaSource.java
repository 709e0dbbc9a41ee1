// Stand-in for ExoPlayer's MediaSource: a stream to play, given by its URI and the data source factory that fetches it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();

    boolean isLooping();
}
