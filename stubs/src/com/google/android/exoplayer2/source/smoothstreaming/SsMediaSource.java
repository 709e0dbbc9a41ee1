// Stand-in for ExoPlayer's SsMediaSource: a SmoothStreaming stream.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends BaseMediaSource {
    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DefaultSsChunkSource.Factory chunkSourceFactory,
                         Handler eventHandler, MediaSourceEventListener eventListener) {
        // The manifest data source factory, handler and listener are dropped here, while ExoPlayer
        // loads the manifest with that factory and reports events through the listener.
        super(manifestUri, chunkSourceFactory.dataSourceFactory);
    }
}
