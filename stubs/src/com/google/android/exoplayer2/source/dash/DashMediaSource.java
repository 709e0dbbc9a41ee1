// Stand-in for ExoPlayer's DashMediaSource: a DASH (.mpd) stream.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends BaseMediaSource {
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory,
                           Handler eventHandler, MediaSourceEventListener eventListener) {
        // The manifest data source factory, handler and listener are dropped in this stub, while
        // ExoPlayer's DashMediaSource loads the manifest with that factory and reports load events
        // through the handler and listener.
        super(manifestUri, chunkSourceFactory.dataSourceFactory);
    }
}
