/*
 * Encodes camera frames to H.264. frameAvailable, on the camera's thread, converts each NV21 frame
 * into mPending under mSync and wakes the encoder thread; feed then copies the frame to mWork and
 * queues it. A newer frame overwrites one that has not been fed yet. prepare picks a YUV420 input
 * layout the codec accepts, and convert writes that layout directly.
 */
package com.garmeren.android.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * H.264 from the camera preview frames CameraGLView hands over. Each NV21 frame is turned upright
 * (by the camera's rotation plus degrees), cropped to the encoder's aspect and scaled to width x
 * height.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    /**
     * Bits per pixel per frame; 360x640 at 25 fps gives 0.25 * 25 * 230400 = 1,440,000 bit/s.
     */
    private static final float BPP = 0.25f;

    /**
     * Extra clockwise rotation, added to the one the camera reports.
     */
    private final int mDegrees;
    private final int mWidth;
    private final int mHeight;
    /**
     * True for interleaved U/V chroma after the Y plane, false for separate U and V planes.
     */
    private boolean mSemiPlanar;
    /**
     * Y plane plus quarter-size U and V planes: width * height * 3 / 2 bytes, e.g. 345600 for
     * 360x640.
     */
    private final byte[] mPending;
    /**
     * Copy handed to the codec, so the camera thread can keep writing mPending while a frame
     * encodes.
     */
    private final byte[] mWork;
    private boolean mHasFrame;
    private long mFrameTimeUs;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int degrees, int width, int height) {
        super(muxer, listener);
        mDegrees = degrees;
        mWidth = width;
        mHeight = height;
        mPending = new byte[width * height * 3 / 2];
        mWork = new byte[mPending.length];
    }

    @Override
    void prepare() throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        int colorFormat = 0;
        // Semi-planar is taken wherever it appears in the list; planar is used only when no
        // semi-planar format is listed.
        for (int format : mMediaCodec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                colorFormat = format;
                break;
            } else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar && colorFormat == 0) {
                colorFormat = format;
            }
        }
        if (colorFormat == 0) {
            mMediaCodec.release();
            mMediaCodec = null;
            throw new IOException("no YUV420 input on the " + MIME_TYPE + " encoder");
        }
        mSemiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null)
            mListener.onPrepared(this);
    }

    /**
     * Takes one NV21 preview frame of width x height. rotation turns it clockwise upright; mirror
     * flips it (front camera). Only the newest frame waits for the encoder.
     */
    public void frameAvailable(byte[] nv21, int width, int height, int rotation, boolean mirror) {
        synchronized (mSync) {
            // Frames that arrive before startRecording or after a stop request are dropped.
            if (!mIsCapturing || mRequestStop)
                return;
            // Example: back-camera rotation 90 with mDegrees 0 converts at 90; with mDegrees 270
            // it converts at 0.
            convert(nv21, width, height, (rotation + mDegrees) % 360, mirror);
            // The timestamp is taken when the frame arrives, not when it is encoded.
            mFrameTimeUs = getPTSUs();
            mHasFrame = true;
            mSync.notifyAll();
        }
    }

    @Override
    protected boolean feed() {
        long timeUs;
        synchronized (mSync) {
            if (!mHasFrame)
                return false;
            // Copied under the lock so encode can run without holding it.
            System.arraycopy(mPending, 0, mWork, 0, mWork.length);
            timeUs = mFrameTimeUs;
            mHasFrame = false;
        }
        encode(mWork, mWork.length, timeUs);
        return true;
    }

    private void convert(byte[] src, int sw, int sh, int rotation, boolean mirror) {
        int dw = mWidth;
        int dh = mHeight;
        // At 90 and 270 the upright frame's width and height swap.
        boolean turned = rotation == 90 || rotation == 270;
        int rw = turned ? sh : sw;
        int rh = turned ? sw : sh;
        // Scale to cover the target, then crop the middle.
        float scale = Math.max((float) dw / rw, (float) dh / rh);
        float ox = (rw * scale - dw) / 2;
        float oy = (rh * scale - dh) / 2;
        int frame = dw * dh;
        for (int y = 0; y < dh; y++) {
            int ry = Math.min(rh - 1, (int) ((y + oy) / scale));
            for (int x = 0; x < dw; x++) {
                int rx = Math.min(rw - 1, (int) ((x + ox) / scale));
                // Mirroring is applied in upright coordinates, before mapping back to the source.
                if (mirror)
                    rx = rw - 1 - rx;
                int sx, sy;
                // Maps an upright pixel back to the source for a clockwise turn; at 90, upright
                // (0,0) reads source (0, sh - 1).
                if (rotation == 90) {
                    sx = ry;
                    sy = sh - 1 - rx;
                } else if (rotation == 180) {
                    sx = sw - 1 - rx;
                    sy = sh - 1 - ry;
                } else if (rotation == 270) {
                    sx = sw - 1 - ry;
                    sy = rx;
                } else {
                    sx = rx;
                    sy = ry;
                }
                mPending[y * dw + x] = src[sy * sw + sx];
                // Chroma is written once per 2x2 block, taken from the source block that holds the
                // mapped pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // NV21 stores V then U interleaved after the Y plane; sx & ~1 rounds down to
                    // the start of the pair.
                    int uv = sw * sh + (sy >> 1) * sw + (sx & ~1);
                    byte v = src[uv];
                    byte u = src[uv + 1];
                    if (mSemiPlanar) {
                        // Semi-planar output interleaves U then V, one pair for every two pixels
                        // of a row.
                        int i = frame + (y >> 1) * dw + x;
                        mPending[i] = u;
                        mPending[i + 1] = v;
                    } else {
                        // Planar output holds a U plane then a V plane, each a quarter of the Y
                        // plane's size.
                        int i = (y >> 1) * (dw >> 1) + (x >> 1);
                        mPending[frame + i] = u;
                        mPending[frame + frame / 4 + i] = v;
                    }
                }
            }
        }
    }
}
