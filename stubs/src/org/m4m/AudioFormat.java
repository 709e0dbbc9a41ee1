// Stand-in for the media library's AudioFormat: the codec, sample rate, channels, bitrate and profile of a target audio track.
package org.m4m;

public abstract class AudioFormat {
    private final String mimeType;
    private final int sampleRate;
    private final int channelCount;
    private int bitrateInBytes;
    private int profile;

    protected AudioFormat(String mimeType, int sampleRate, int channelCount) {
        this.mimeType = mimeType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getAudioSampleRateInHz() {
        return sampleRate;
    }

    public int getAudioChannelCount() {
        return channelCount;
    }

    public void setAudioBitrateInBytes(int bitrate) {
        this.bitrateInBytes = bitrate;
    }

    public int getAudioBitrateInBytes() {
        return bitrateInBytes;
    }

    public void setAudioProfile(int profile) {
        this.profile = profile;
    }

    public int getAudioProfile() {
        return profile;
    }
}
