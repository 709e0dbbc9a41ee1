// Stand-in for ExoPlayer's LoopingMediaSource: plays its source over and over.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public Uri getUri() {
        return childSource.getUri();
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return childSource.getDataSourceFactory();
    }

    @Override
    public boolean isLooping() {
        // Only a flag here; ExoPlayer's LoopingMediaSource itself repeats its child's timeline.
        return true;
    }
}
