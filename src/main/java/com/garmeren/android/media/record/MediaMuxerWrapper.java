/*
 * Owns one MediaMuxer writing MPEG-4 and coordinates the encoders that register with it; prepare
 * and startRecording handle video first, then audio. Each encoder calls start after adding its
 * track and stop when it finishes. The muxer starts when the start count reaches the registered
 * count and is released when the count falls back to zero. All muxer calls are synchronized on
 * this object, which encoders also wait on.
 */
package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 file fed by one video and one audio MediaEncoder. The muxer starts once every encoder
 * has added its track, and stops once every started encoder has stopped.
 */
public class MediaMuxerWrapper {
    private final MediaMuxer mMediaMuxer;
    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;
    private int mEncoderCount;
    private int mStartedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String path) throws IOException {
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void prepare() throws IOException {
        if (mVideoEncoder != null)
            mVideoEncoder.prepare();
        if (mAudioEncoder != null)
            mAudioEncoder.prepare();
    }

    public void startRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.startRecording();
        if (mAudioEncoder != null)
            mAudioEncoder.startRecording();
    }

    public void stopRecording() {
        if (mVideoEncoder != null)
            mVideoEncoder.stopRecording();
        // References are dropped right after the stop requests; the encoders finish and call stop
        // on their own threads.
        mVideoEncoder = null;
        if (mAudioEncoder != null)
            mAudioEncoder.stopRecording();
        mAudioEncoder = null;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            mAudioEncoder = encoder;
        }
        // At most one video and one audio encoder are counted; a second encoder of the same kind
        // replaces the first.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    synchronized boolean start() {
        mStartedCount++;
        // With two encoders, the first call brings the count to 1 and returns false; the second
        // brings it to 2, starts the muxer and wakes the waiting encoder.
        if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    synchronized void stop() {
        mStartedCount--;
        // The last encoder to stop finishes the file; the muxer's stop is called only if it was
        // started.
        if (mStartedCount <= 0) {
            if (mIsStarted)
                mMediaMuxer.stop();
            mMediaMuxer.release();
            mIsStarted = false;
        }
    }

    synchronized int addTrack(MediaFormat format) {
        // MediaMuxer accepts tracks only before start.
        if (mIsStarted)
            throw new IllegalStateException("muxer already started");
        return mMediaMuxer.addTrack(format);
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples that arrive before start or after stop are dropped.
        if (mIsStarted)
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
