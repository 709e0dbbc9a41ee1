// Stand-in for librestreaming's screen-capture client RESClient2: holds the MediaProjection and settings; no RTMP sender is built in, so opening the stream reports failure.
package me.lake.librestreaming.client;

import android.media.projection.MediaProjection;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;

public class RESClient2 {
    private RESConfig config;
    private MediaProjection mediaProjection;
    private RESConnectionListener connectionListener;
    private RESVideoChangeListener videoChangeListener;

    public boolean prepare(RESConfig config) {
        if (config == null || config.getTargetVideoSize() == null) {
            return false;
        }
        this.config = config;
        return true;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * This stub always returns null. librestreaming's client reports the address of the RTMP
     * server it is connected to.
     */
    public String getServerIpAddr() {
        return null;
    }

    public void setConnectionListener(RESConnectionListener listener) {
        connectionListener = listener;
    }

    public void setVideoChangeListener(RESVideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void startStreaming() {
        if (connectionListener != null) {
            connectionListener.onOpenConnectionResult(RESClient.RESULT_FAILED);
        }
    }

    public void stopStreaming() {
    }

    public void destroy() {
        mediaProjection = null;
    }
}
