/*
 * Pairs an int media-source code with an optional Uri for receivers of the switch.
 */
package com.garmeren.android.events.broadcast;

import android.net.Uri;

/**
 * 切换媒体源
 */
public class ChangeMediaSourceEvent {
    public int mMediaSource;
    public Uri uri;

    /**
     * With this constructor uri stays null, so receivers must handle a missing Uri.
     */
    public ChangeMediaSourceEvent(int mediaSource) {
        this.mMediaSource = mediaSource;
    }

    /**
     * 播放文件
     */
    public ChangeMediaSourceEvent(int mediaSource, Uri uri) {
        this.mMediaSource = mediaSource;
        this.uri = uri;
    }
}
