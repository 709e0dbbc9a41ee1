// Stand-in for ExoPlayer's ExtractorMediaSource: a plain media file (mp4, mp3, ...) at a URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends BaseMediaSource {
    public interface EventListener {
        void onLoadError(java.io.IOException error);
    }

    /**
     * The extractors factory, handler and listener are ignored, so onLoadError is never called,
     * unlike ExoPlayer.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
