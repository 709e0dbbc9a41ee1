/*
 * Re-encodes one video to an H.264 file and applies an ImageOverlayEffect built from a
 * caller-supplied bitmap, reporting progress and completion to an optional listener. setPath reads
 * the source's size, rotation, duration and, when asked, bitrate from metadata, then derives an
 * output size whose longer side is 640. startCompress builds a MediaComposer with fixed video and
 * audio targets plus the overlay. setPath must run before startCompress. A negative bitrate is
 * only resolved from the source if setBitrate is called before setPath.
 */
package org.m4m;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.MediaUtil;

import java.io.IOException;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.ImageOverlayEffect;

public class ComposeWrapper {
    private Context mContext;
    private MediaComposer mediaComposer;

    private Bitmap mBitmap;
    /**
     * May stay null. Every callback checks it first, so a compose can run with no reports at all.
     */
    private onProgressListener onProgressListener;
    private String mInputPath;
    private String mOutputPath;
    /**
     * These defaults are what getOutWidth and getOutHeight return until setPath replaces them.
     */
    private int outWidth = 640;
    private int outHeight = 360;
    private int rotation = 0;
    /**
     * Whole seconds, handed to onCompleted only on success.
     */
    private int duration = 0;
    /**
     * Target video bitrate in kilo units, passed to setVideoBitRateInKBytes. A negative value is
     * swapped for the source bitrate inside setPath.
     */
    private int bitrate = 512;

    public interface onProgressListener {
        void onProgress(int progress);
        /**
         * The code passes duration as whole seconds on success and 0 on any failure.
         */
        void onCompleted(boolean success, int duration);
    }

    public ComposeWrapper(Context context) {
        mContext = context;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public void setOnProgressListener(ComposeWrapper.onProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    public void setPath(String input, String output) {
        mInputPath = input;
        mOutputPath = output;

        // The third argument is the fallback used when the metadata lacks the key.
        int width = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 640);
        int height = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 360);
        rotation = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0);
        // Milliseconds are truncated to seconds, so 12500 becomes 12.
        duration = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / 1000;
        // A negative bitrate means the source bitrate is used, read from metadata in bits per second
        // and converted to kilo units.
        if (bitrate < 0)
            bitrate = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_BITRATE, 512 * 1000) / 1000;

        // Scale the longer side to 640 and keep the aspect ratio
        if (width > height) {
            outWidth = 640;
            // Example: a 1920x1080 source gives 640 and 640*1080/1920 = 360. Integer division
            // truncates any fraction.
            outHeight = outWidth * height / width;
        } else {
            // Equal sides also land here, so a square source gives 640x640. Example: 1080x1920
            // gives 640*1080/1920 = 360 wide and 640 high.
            outHeight = 640;
            outWidth = outHeight * width / height;
        }
        // Swap dimensions for 90/270 degree rotations
        if (rotation != 0 && rotation / 90 % 2 == 1) {
            // 90/90%2 and 270/90%2 are both 1, so those angles swap the sides, turning 640x360
            // into 360x640. 180 gives 2%2 = 0, so the size is kept.
            int temp = outWidth;
            outWidth = outHeight;
            outHeight = temp;
        }
        CLog.i("CompressVideo", "Video size : " + outWidth + " X " + outHeight + " rotate : " + rotation);
    }

    /**
     * Starts composing asynchronously. If setup throws IOException, the trace is printed and the
     * listener is told the compose did not succeed.
     */
    public void startCompress() {
        AndroidMediaObjectFactory mediaObjectFactory = new AndroidMediaObjectFactory(mContext);
        mediaComposer = new MediaComposer(mediaObjectFactory, new IProgressListener() {
            @Override
            public void onMediaStart() {
            }

            @Override
            public void onMediaProgress(float v) {
                // v is a fraction of the work done. It is scaled and truncated, so 0.456 reports
                // 45.
                if (onProgressListener != null)
                    onProgressListener.onProgress((int) (v * 100));
            }
            @Override
            public void onMediaPause() {
            }
            @Override
            public void onMediaStop() {

            }
            @Override
            public void onMediaDone() {
                if (onProgressListener != null)
                    onProgressListener.onCompleted(true, duration);
            }
            @Override
            public void onError(Exception e) {
                // Failure is reported as success=false with duration 0. The exception itself is
                // not forwarded to the listener.
                if (onProgressListener != null)
                    onProgressListener.onCompleted(false, 0);
            }
        });

        try {

            mediaComposer.addSourceFile(new Uri(mInputPath));
            mediaComposer.setTargetFile(mOutputPath);

            VideoFormatAndroid targetVideoFormat = new VideoFormatAndroid("video/avc", outWidth, outHeight);
            // With the default of 512 this is the value used unless setBitrate or setPath changed
            // it.
            targetVideoFormat.setVideoBitRateInKBytes(bitrate);
            targetVideoFormat.setVideoFrameRate(25);
            targetVideoFormat.setVideoIFrameInterval(1);
            mediaComposer.setTargetVideoFormat(targetVideoFormat);

            // Audio is always re-encoded as AAC-LC at 44100 Hz with one channel, whatever the
            // source audio is.
            AudioFormatAndroid targetAudioFormat = new AudioFormatAndroid("audio/mp4a-latm", 44100, 1);
            targetAudioFormat.setAudioBitrateInBytes(96 * 1024);
            targetAudioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaComposer.setTargetAudioFormat(targetAudioFormat);
            // The overlay is built here from the current mBitmap and rotation, so setBitmap has to
            // happen before startCompress.
            mediaComposer.addVideoEffect(new ImageOverlayEffect(rotation, mBitmap, mediaObjectFactory.getEglUtil()));
            mediaComposer.start();

        } catch (IOException e) {
            e.printStackTrace();
            // Setup failure produces the same listener report as onError.
            if (onProgressListener != null)
                onProgressListener.onCompleted(false, 0);
        }

    }
}
