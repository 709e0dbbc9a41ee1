/*
 * Plays a single looping local track for clients that bind to the service and get a
 * MusicPlayInterface from the binder. At most one MediaPlayer exists: each new play releases the
 * old one first, and a failed start leaves none, so isPlaying then reports false. The volume is
 * kept apart from the player so it carries over to every track started later.
 */
package com.garmeren.android.view.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.garmeren.android.utils.CLog;

/**
 * Bound service that plays one piece of local music in a loop as background music.
 */
public class LocalMusicPlayService extends Service implements MusicPlayInterface {
    private static final String TAG = "LocalMusicPlayService";

    private MediaPlayer mediaPlayer;
    /**
     * Full volume on both channels until setVolume changes it; play applies it to each new player.
     */
    private float volume = 1.0f;
    private final LocalMusicPlayBinder binder = new LocalMusicPlayBinder();

    public class LocalMusicPlayBinder extends Binder {
        public MusicPlayInterface getService() {
            return LocalMusicPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void play(Uri uri) {
        // Releasing first keeps one player at a time and frees the previous track's resources.
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(volume, volume);
            // prepare is synchronous, so play blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            CLog.e(TAG, "play " + e.getMessage());
            // Drops the half-set-up player so mediaPlayer is null and later calls treat nothing as
            // loaded.
            release();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void changePlayState(Uri uri, boolean isSameMusic) {
        // When the player was released, for example after a failed play, even the same music is
        // restarted from the beginning through play.
        if (isSameMusic && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } else {
            play(uri);
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
