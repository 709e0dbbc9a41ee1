// Stand-in for ExoPlayer's SimpleExoPlayer: plays a MediaSource through Android's MediaPlayer, starting when ready if asked to.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.HashMap;
import java.util.Map;

public class SimpleExoPlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeek = -1;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Drops any earlier source and starts loading this one. */
    public void prepare(MediaSource mediaSource) {
        releasePlayer();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        prepared = false;
        try {
            Map<String, String> headers = new HashMap<>();
            if (mediaSource.getDataSourceFactory() != null && mediaSource.getDataSourceFactory().getUserAgent() != null) {
                headers.put("User-Agent", mediaSource.getDataSourceFactory().getUserAgent());
            }
            player.setDataSource(context, mediaSource.getUri(), headers);
            player.setLooping(mediaSource.isLooping());
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != mediaPlayer) {
                        return;
                    }
                    prepared = true;
                    if (pendingSeek >= 0) {
                        mp.seekTo((int) pendingSeek);
                        pendingSeek = -1;
                    }
                    if (playWhenReady) {
                        mp.start();
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // A source that fails to set up leaves no player and reports no error, where ExoPlayer
            // passes load failures to its listeners as an ExoPlaybackException.
            releasePlayer();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeek = positionMs;
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : Math.max(0, pendingSeek);
    }

    public long getDuration() {
        // Returns -1 for an unknown duration, where ExoPlayer returns C.TIME_UNSET.
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : -1;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            prepared = false;
            player.release();
        }
    }
}
