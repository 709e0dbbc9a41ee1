/*
 * Plays one media URL through ExoPlayer in a loop and keeps the playback position across player
 * rebuilds. The constructor builds two data source factories with the same user agent. Only the
 * media factory reports to the bandwidth meter, and that meter also drives the adaptive track
 * selection in init. init creates a fresh player, binds it to the view, picks a source type from
 * the URI, wraps it in a loop and seeks to the saved position. reset saves the position before
 * releasing, so the next init continues from there; release drops the player without saving, so
 * the next init seeks to whatever was last saved (0 if nothing was).
 */
package com.garmeren.android.common.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.garmeren.android.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

final class PlayerManager {

    /**
     * Milliseconds saved by reset and applied by init's seekTo; it starts at 0, so the first init
     * plays from the beginning.
     */
    private long contentPosition;

    private final DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private final DataSource.Factory manifestDataSourceFactory;
    /**
     * One meter is shared by the media data source factory and AdaptiveTrackSelection, so download
     * speed measured on media loads feeds the quality choice.
     */
    private final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    public PlayerManager(Context context) {
        // Manifest loads get no bandwidth meter, so manifest transfers are not reported to it and
        // only media transfers feed the estimate.
        manifestDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getString(R.string.app_name)));
        mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getString(R.string.app_name)), bandwidthMeter);
    }

    /**
     * Each call builds a new player and overwrites the field, so any previous player must already
     * have gone through reset or release.
     */
    public void init(Context context, SimpleExoPlayerView playerView, String mediaUrl) {
        // 为视频创建可适配formats的track selection factory
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // 创建 SimpleExoPlayer
        player = ExoPlayerFactory.newSimpleInstance(context,  new DefaultTrackSelector(videoTrackSelectionFactory));
        playerView.setPlayer(player);

        // A null handler and listener are passed, so the source reports no load events.
        MediaSource mediaSource = buildMediaSource(Uri.parse(mediaUrl), null, null);
        // The looping wrapper restarts the media at its end instead of letting playback reach the
        // ended state.
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(mediaSource);
        player.prepare(loopingMediaSource);
        // Applied before playback starts: after a reset that saved 12000, playback resumes 12
        // seconds in.
        player.seekTo(contentPosition);
        player.setPlayWhenReady(true);
    }

    /**
     * Saves the position, then releases, so a later init resumes where playback stopped.
     */
    public void reset() {
        if (player != null) {
            contentPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    /**
     * Returns 0 when no player exists, which looks the same as being at the very start.
     */
    public long currentPosition(){
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Unlike reset, this leaves contentPosition at its last saved value.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private MediaSource buildMediaSource(Uri uri, @Nullable Handler mainHandler,
                                         @Nullable AdaptiveMediaSourceEventListener eventListener) {
        // The type comes from the URI's extension: ".m3u8" gives HLS, ".mpd" gives DASH, ".ism"
        // gives Smooth Streaming, and a plain ".mp4" gives TYPE_OTHER.
        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // DASH and Smooth Streaming fetch the manifest through the unmetered factory and
                // the chunks through the metered one.
                return new DashMediaSource(uri, manifestDataSourceFactory,
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        (MediaSourceEventListener) eventListener);
            case C.TYPE_SS:
                return new SsMediaSource(uri, manifestDataSourceFactory,
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        (MediaSourceEventListener) eventListener);
            case C.TYPE_HLS:
                // HLS loads both the playlists and the segments through the metered factory.
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler,
                        (MediaSourceEventListener) eventListener);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, (ExtractorMediaSource.EventListener) eventListener);
            default:
                // This throws out of init after the player has already been created and attached
                // to the view.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }
}
