/*
 * Base for one track's encoder. A subclass creates the MediaCodec in prepare and supplies input
 * through feed. run, on the thread that startRecording launches, alternates feed with draining
 * output into the shared MediaMuxerWrapper; the first output format adds the track and starts the
 * muxer, waiting for the other encoders. stopRecording only sets a flag, and the thread then
 * queues end of stream, drains the rest, releases the codec, leaves the muxer and tells the
 * listener. mSync guards the stop flag and lets subclasses wake the thread.
 */
package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder writing into a MediaMuxerWrapper. It registers itself with the muxer on
 * construction; after startRecording its own thread feeds the codec and drains it into the muxer
 * until stopRecording, then ends the stream and releases the codec.
 */
public abstract class MediaEncoder implements Runnable {
    /**
     * 10 ms wait for each codec buffer call; drain and signalEndOfInputStream count their retries
     * in these units.
     */
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    /**
     * Lock and wait object shared with subclasses; stopRecording and new input notify on it.
     */
    protected final Object mSync = new Object();
    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    /**
     * mIsCapturing holds from startRecording until end of stream or release; mRequestStop ends
     * run's loop.
     */
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    private boolean mMuxerStarted;
    private int mTrackIndex;
    /**
     * Last timestamp written, used to keep this track's samples non-decreasing.
     */
    private long prevOutputPTSUs;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        // Registering in the constructor lets the muxer know every encoder before any of them
        // calls start.
        muxer.addEncoder(this);
    }

    /**
     * Creates and starts mMediaCodec, then tells the listener.
     */
    abstract void prepare() throws IOException;

    /**
     * Queues the next input into the codec; false when none was ready.
     */
    protected abstract boolean feed();

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
        }
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        synchronized (mSync) {
            // Ignored before startRecording or once already requested, so repeated calls notify
            // only once.
            if (!mIsCapturing || mRequestStop)
                return;
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!mRequestStop) {
            if (!feed()) {
                synchronized (mSync) {
                    // Re-checked under the lock so a stop that arrives after feed is not slept
                    // through; notifyAll from stopRecording or new input ends the wait early.
                    if (!mRequestStop) {
                        try {
                            mSync.wait(10);
                        } catch (InterruptedException e) {
                            // An interrupt still goes on to end of stream and release below.
                            break;
                        }
                    }
                }
            }
            drain(false);
        }
        // End of stream must be queued before drain(true) can see it, and release must come last.
        signalEndOfInputStream();
        drain(true);
        release();
    }

    protected void encode(byte[] data, int length, long presentationTimeUs) {
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index >= 0) {
            ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
            buffer.clear();
            // Input larger than the codec buffer is cut to fit, and the rest is dropped.
            length = Math.min(length, buffer.remaining());
            buffer.put(data, 0, length);
            mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        }
    }

    private void signalEndOfInputStream() {
        // Up to 50 tries of 10 ms, about half a second; if no buffer frees up, drain(true) ends on
        // its own timeout.
        for (int i = 0; i < 50; i++) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                mMediaCodec.queueInputBuffer(index, 0, 0, getPTSUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
        }
    }

    /**
     * Moves the encoded output into the muxer. With untilEOS it waits (a few seconds at most) for
     * the end of the stream.
     */
    private void drain(boolean untilEOS) {
        int tries = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without untilEOS one empty poll returns; with it, 300 polls of 10 ms allow about
                // 3 s.
                if (!untilEOS || ++tries > 300)
                    return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mMediaCodec.getOutputFormat();
                // Adds this track and counts this encoder as started; start returns false until
                // every registered encoder has done the same.
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    synchronized (mMuxer) {
                        // Waits on the muxer's monitor until start's notifyAll wakes it, checking
                        // every 100 ms for a stop request.
                        while (!mMuxer.isStarted() && !mRequestStop) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer encoded = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config went into the track format already.
                    mBufferInfo.size = 0;
                }
                // Samples that come out before the muxer starts are dropped.
                if (mBufferInfo.size > 0 && mMuxerStarted && mMuxer.isStarted()) {
                    // Example: outputs stamped 1000 then 990 µs write the second one as 1000.
                    if (mBufferInfo.presentationTimeUs < prevOutputPTSUs)
                        mBufferInfo.presentationTimeUs = prevOutputPTSUs;
                    prevOutputPTSUs = mBufferInfo.presentationTimeUs;
                    mMuxer.writeSampleData(mTrackIndex, encoded, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // End of stream ends capture; run then releases.
                    mIsCapturing = false;
                    return;
                }
            }
        }
    }

    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaCodec = null;
        }
        // Only an encoder that counted itself into the muxer's start count counts itself back out.
        if (mMuxerStarted) {
            mMuxerStarted = false;
            mMuxer.stop();
        }
        if (mListener != null)
            mListener.onStopped(this);
    }

    protected long getPTSUs() {
        // Monotonic microseconds shared by all encoders, so audio and video timestamps line up.
        return System.nanoTime() / 1000L;
    }
}
