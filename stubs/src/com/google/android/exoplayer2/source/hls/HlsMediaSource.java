// Stand-in for ExoPlayer's HlsMediaSource: an HLS (.m3u8) stream.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends BaseMediaSource {
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        // The handler and listener are ignored here, unlike ExoPlayer, which reports load events
        // through them.
        super(manifestUri, dataSourceFactory);
    }
}
