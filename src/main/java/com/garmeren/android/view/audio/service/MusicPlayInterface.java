/*
 * Lets clients bound to the music service start, pause, toggle and set the volume of looping
 * background music without knowing the service class.
 */
package com.garmeren.android.view.audio.service;

import android.net.Uri;

/**
 * Controls of the background music player.
 */
public interface MusicPlayInterface {
    void play(Uri uri);

    void pause();

    boolean isPlaying();

    /**
     * Pauses or resumes the same music, or starts uri when it is another one.
     */
    void changePlayState(Uri uri, boolean isSameMusic);

    void setVolume(float volume);
}
