// Stand-in for Kickflip's SessionConfig: the output location and video settings of a broadcast session.
package io.kickflip.sdk.av;

public class SessionConfig {
    private final String outputLocation;
    private int videoBitrate;
    private boolean privateVisibility;
    private boolean localFile;
    private int filter;
    private int recordMode;
    private boolean verticalVideoCorrection;
    private int videoWidth;
    private int videoHeight;
    private boolean useAdaptiveBit;
    private int mediaSource;
    private String rtmpDomain;
    private String rtmpVhost;

    private SessionConfig(String outputLocation) {
        this.outputLocation = outputLocation;
    }

    public String getOutputLocation() {
        return outputLocation;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public boolean isPrivate() {
        return privateVisibility;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    public int getFilter() {
        return filter;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public boolean isVerticalVideoCorrection() {
        return verticalVideoCorrection;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isUseAdaptiveBit() {
        return useAdaptiveBit;
    }

    public int getMediaSource() {
        return mediaSource;
    }

    public String getRtmpDomain() {
        return rtmpDomain;
    }

    public String getRtmpVhost() {
        return rtmpVhost;
    }

    public void setRtmpVhost(String rtmpVhost) {
        this.rtmpVhost = rtmpVhost;
    }

    void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    void setFilter(int filter) {
        this.filter = filter;
    }

    void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }

    public static class Builder {
        private final SessionConfig config;

        public Builder(String outputLocation) {
            config = new SessionConfig(outputLocation);
        }

        public Builder withVideoBitrate(int bitrate) {
            config.videoBitrate = bitrate;
            return this;
        }

        public Builder withPrivateVisibility(boolean isPrivate) {
            config.privateVisibility = isPrivate;
            return this;
        }

        public Builder withLocalFile(boolean localFile) {
            config.localFile = localFile;
            return this;
        }

        public Builder withFilter(int filter) {
            config.filter = filter;
            return this;
        }

        public Builder withRecordMode(int recordMode) {
            config.recordMode = recordMode;
            return this;
        }

        public Builder withVerticalVideoCorrection(boolean correct) {
            config.verticalVideoCorrection = correct;
            return this;
        }

        public Builder withVideoResolution(int width, int height) {
            config.videoWidth = width;
            config.videoHeight = height;
            return this;
        }

        public Builder withUseAdaptiveBit(boolean adaptive) {
            config.useAdaptiveBit = adaptive;
            return this;
        }

        public Builder withMediaSource(int mediaSource) {
            config.mediaSource = mediaSource;
            return this;
        }

        public Builder withRtmpDomain(String rtmpDomain) {
            config.rtmpDomain = rtmpDomain;
            return this;
        }

        public Builder withRtmpVhost(String rtmpVhost) {
            config.rtmpVhost = rtmpVhost;
            return this;
        }

        public SessionConfig build() {
            return config;
        }
    }
}
