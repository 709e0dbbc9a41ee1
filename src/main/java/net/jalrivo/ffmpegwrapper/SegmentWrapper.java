/*
 * Hands an input and output path to native FFmpegWrapper code, first saving a 720x720 thumbnail of
 * the input's frame beside the output. Native progress arrives at the static onNativeProgress,
 * which finds the listener through a static reference set by the constructor and cleared when
 * cutSegment finishes.
 */
package net.jalrivo.ffmpegwrapper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import java.io.File;

public class SegmentWrapper {
    static{
        System.loadLibrary("FFmpegWrapper");
    }

    private String inputPath;
    private String outputPath;
    private static SegmentWrapper wrapper;

    public SegmentWrapper(){
        // The last constructed instance receives all native progress reports.
        wrapper = this;
    }

    public interface onProgressListener{
        void onProgress(int percent);
        void onCompleted(boolean success);
    }

    private long inputSize;

    private  onProgressListener onProgressListener;
    public void setOnProgressListener(onProgressListener listener){
        this.onProgressListener = listener;
    }

    public void setDuration(int duration){
        nativeSetDuration(duration);
    }

    public void cutSegment(String inputPath, String outputPath){
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        Bitmap bmp = MediaUtil.getVideoFrameImage(this.inputPath);
        if(bmp != null){
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, 720, 720);
            // Every "m3u8" becomes "jpg", e.g. /v/out.m3u8 gives /v/out.jpg.
            File picFile = new File(this.outputPath.replaceAll("m3u8","jpg"));
            FileUtil.saveBitmap(thumbnail, picFile);
        }

        File file = new File(this.inputPath);
        if(file.exists()){
            // Set before the native call so progress percentages can divide by it.
            inputSize = file.length();
            nativeCutSegment(this.inputPath, this.outputPath);
        }

        // Reports success even when the input file was missing.
        if(onProgressListener != null)
            onProgressListener.onCompleted(true);

        // Later native progress calls then return without reporting.
        wrapper = null;
    }

    // Called from native code; reports progress as a percentage of the input file size.
    public static void onNativeProgress(int progress){
        SegmentWrapper wrapper = SegmentWrapper.wrapper;
        if(wrapper == null || wrapper.onProgressListener == null)
            return;
        // Long multiplication avoids int overflow: 5,000,000 of 20,000,000 bytes gives 25.
        wrapper.onProgressListener.onProgress((int) (progress*100L / wrapper.inputSize));
    }

    /**
     * @param input , the path of the input media file
     * @param output, the path of the output file
     */
    public native void nativeCutSegment(String input, String output);

    public native void nativeSetDuration(int duration);

}
