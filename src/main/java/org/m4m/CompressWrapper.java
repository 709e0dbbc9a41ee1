/*
 * Shrinks a video to an H.264 file whose longer side is 640, or copies it unchanged when its
 * bitrate is already close to the target. Progress and completion go to an optional listener.
 * setPath reads size, rotation, duration and sample rate from metadata and derives the output
 * size. startCompress compares the source bitrate with the target and chooses one of two paths.
 * One is a MediaComposer re-encode, with a RotateEffect for rotated sources and audio that keeps
 * the source's rate and channels. The other is a plain file copy. setPath must run before
 * startCompress, which reads the paths and sizes it fills.
 */
package org.m4m;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import java.io.File;
import java.io.IOException;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.RotateEffect;

public class CompressWrapper {
    private Context mContext;
    private MediaComposer mediaComposer;
    /**
     * The composer callbacks check this for null. The copy branch in startCompress performs the
     * copy only inside its non-null check, so with no listener set that branch writes nothing.
     */
    private onProgressListener onProgressListener;
    private String mInputPath;
    private String mOutputPath;
    private int outWidth = 640;
    private int outHeight = 360;
    private int rotation = 0;
    private int duration = 0;
    /**
     * Kilo units, compared in startCompress against the source bitrate divided by 1000, and passed
     * to setVideoBitRateInKBytes.
     */
    private int bitrate = 512;
    private int samplerate;

    public interface onProgressListener {
        void onProgress(int progress);
        void onCompleted(boolean success, int duration);
    }

    public CompressWrapper(Context context) {
        mContext = context;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setOnProgressListener(onProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void setPath(String input, String output) {
        mInputPath = input;
        mOutputPath = output;

        int width = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 640);
        int height = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 360);
        rotation = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0);
        // Milliseconds truncated to whole seconds, so 9999 becomes 9.
        duration = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / 1000;

        // 44100 is passed as the fallback for a source whose rate cannot be read.
        samplerate = MediaUtil.getAudioSampleRate(mInputPath, 44100);

        // Scale the longer side to 640 and keep the aspect ratio
        if (width > height) {
            outWidth = 640;
            // Example: 1280x720 gives 640 and 640*720/1280 = 360. Portrait or square sources take
            // the else branch with height fixed at 640.
            outHeight = outWidth * height / width;
        } else {
            outHeight = 640;
            outWidth = outHeight * width / height;
        }
        // Swap dimensions for 90/270 degree rotations
        if (rotation != 0 && rotation / 90 % 2 == 1) {
            // 90 and 270 give an odd quotient and swap the sides. 180 gives 2, which is even, so
            // the size is kept.
            int temp = outWidth;
            outWidth = outHeight;
            outHeight = temp;
        }

    }

    public void startCompress() {

        // Metadata bitrate is in bits per second, so dividing by 1000 matches the kilo units of
        // bitrate. A missing key yields 0.
        int sourceBitrate = MediaUtil.getMediaProperty(mInputPath, MediaMetadataRetriever.METADATA_KEY_BITRATE, 0) / 1000;
        CLog.e(this.getClass().getSimpleName(), sourceBitrate + " - " + bitrate);
        // Re-encode only when the source bitrate exceeds the target by more than 300; otherwise copy the file
        if (sourceBitrate - bitrate > 300) {
            AndroidMediaObjectFactory mediaObjectFactory = new AndroidMediaObjectFactory(mContext);
            mediaComposer = new MediaComposer(mediaObjectFactory, new IProgressListener() {
                @Override
                public void onMediaStart() {
                }

                @Override
                public void onMediaProgress(float v) {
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
                    // The trace is printed before the listener hears success=false with duration
                    // 0.
                    e.printStackTrace();
                    if (onProgressListener != null)
                        onProgressListener.onCompleted(false, 0);
                }
            });
            try {

                mediaComposer.addSourceFile(new Uri(mInputPath));
                mediaComposer.setTargetFile(mOutputPath);

                VideoFormatAndroid targetVideoFormat = new VideoFormatAndroid("video/avc", outWidth, outHeight);
                targetVideoFormat.setVideoBitRateInKBytes(bitrate);
                targetVideoFormat.setVideoFrameRate(25);
                targetVideoFormat.setVideoIFrameInterval(1);
                mediaComposer.setTargetVideoFormat(targetVideoFormat);

                // The audio target copies the source's sample rate and channel count. When no
                // audio format is found, no audio target is set on the composer.
                MediaFormat originAudioFormat = MediaUtil.getAudioFormat(mInputPath);
                if (originAudioFormat != null) {
                    CLog.e("CompressWrapper", originAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) + "    " + originAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    AudioFormatAndroid targetAudioFormat = new AudioFormatAndroid("audio/mp4a-latm", originAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), originAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    targetAudioFormat.setAudioBitrateInBytes(96 * 1024);
                    targetAudioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    mediaComposer.setTargetAudioFormat(targetAudioFormat);
                }

                // Width and height were already swapped in setPath for 90/270, so the effect only
                // has to turn the picture. A zero rotation adds no effect.
                if (rotation != 0)
                    mediaComposer.addVideoEffect(new RotateEffect(rotation, mediaObjectFactory.getEglUtil()));
                mediaComposer.start();

            } catch (IOException e) {
                e.printStackTrace();
                if (onProgressListener != null)
                    onProgressListener.onCompleted(false, 0);
            }
        } else {
            if (onProgressListener != null) {
                // The copy runs on the calling thread. Completion is reported right after it, with
                // the duration from setPath and success=true.
                FileUtil.copy(new File(mInputPath), new File(mOutputPath));
                onProgressListener.onCompleted(true, duration);
            }
        }
    }
}
