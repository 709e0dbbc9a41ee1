// Stand-in for the media library's VideoFormat: the codec, size, bitrate, frame rate and key-frame interval of a target video.
package org.m4m;

public abstract class VideoFormat {
    private final String mimeType;
    private final int width;
    private final int height;
    private int bitRateInKBytes;
    private int frameRate;
    private int iFrameInterval;

    protected VideoFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        this.bitRateInKBytes = bitRate;
    }

    public int getVideoBitRateInKBytes() {
        return bitRateInKBytes;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getVideoFrameRate() {
        return frameRate;
    }

    public void setVideoIFrameInterval(int interval) {
        this.iFrameInterval = interval;
    }

    public int getVideoIFrameInterval() {
        return iFrameInterval;
    }
}
