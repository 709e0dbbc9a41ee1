/*
 * Reads 16-bit mono PCM from the microphone with AudioRecord and feeds it to an AAC MediaCodec.
 * MediaEncoder's thread calls feed and drains the output into the muxer. prepare opens both the
 * recorder and the codec, startRecording starts capture before the encoder thread, and release
 * stops the recorder before the codec and the muxer share.
 */
package com.garmeren.android.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * AAC from the microphone, mono at 44.1 kHz.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * 2048 bytes: 1024 two-byte samples, about 23 ms of sound per read at 44.1 kHz.
     */
    private final byte[] mPcm = new byte[SAMPLES_PER_FRAME * 2];
    private AudioRecord mAudioRecord;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Buffer holds at least four reads (8192 bytes), so capture can run ahead of the encoder
        // thread.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mPcm.length * 4));
        // A recorder that failed to initialize is released at once and reported as an IOException
        // to prepare's caller.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            mAudioRecord = null;
            throw new IOException("the microphone cannot be opened");
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null)
            mListener.onPrepared(this);
    }

    @Override
    void startRecording() {
        // Capture starts before the superclass launches the thread that calls feed.
        mAudioRecord.startRecording();
        super.startRecording();
    }

    @Override
    protected boolean feed() {
        // Blocking read; zero or an error code returns false, and run then waits briefly before
        // trying again.
        int read = mAudioRecord.read(mPcm, 0, mPcm.length);
        if (read <= 0)
            return false;
        encode(mPcm, read, getPTSUs());
        return true;
    }

    @Override
    protected void release() {
        if (mAudioRecord != null) {
            try {
                // stop throws if recording never started; the recorder is released either way.
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        super.release();
    }
}
