/*
 * Records microphone audio to an .m4a file in the cache directory while a centered 150dp popup
 * shows a live volume bar. A single static instance is used. show replaces it and starts recording
 * at once, setActive swaps between the recording and cancel layouts, and dismiss stops sampling
 * and the recorder, reports the file path and elapsed seconds to the callback if still active, and
 * closes the popup. A background thread samples the recorder's amplitude every 200 ms and posts it
 * to a handler, which updates the bar and the duration.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.IOException;

public class VoiceRecordPopup {

    private Context context;
    private View mainView;
    private VoiceCallback mCallback;
    private MediaRecorder recorder;
    private SoundVolumnThread soundVolumnThread;
    private SoundVolumnHandler soundVolumnHandler;
    private ProgressBar volumnView;
    private PopupWindow popup;
    private static VoiceRecordPopup instance;
    private File audioFile;
    private View recordingLayout;
    private View cancelLayout;
    /**
     * When this is false at dismiss, the callback is not called for the recording.
     */
    private boolean activeFlag = true;
    /**
     * Whole seconds recorded so far, updated by the handler from the sampling thread.
     */
    private long duration;

    public VoiceRecordPopup(Context context, View v, VoiceCallback callback) {
        this.context = context;
        mainView = v;
        mCallback = callback;
    }

    /**
     * The new instance becomes the static one, and init starts recording immediately.
     */
    static public void show(Context context, View v, VoiceCallback callback) {
        VoiceRecordPopup own = instance;
        instance = new VoiceRecordPopup(context, v, callback);
        instance.init();
    }

    /**
     * release runs even if stop throws. Any exception is printed, and the popup is still closed
     * and the instance cleared.
     */
    static public void dismiss() {
        if (instance != null) {
            if (instance.soundVolumnThread != null) {
                instance.soundVolumnThread.stopThread();
            }


            try {
                if (instance.recorder != null){
                    try {
                        instance.recorder.stop();
                    } finally {
                        instance.recorder.release();
                        instance.recorder = null;
                    }
                }
                // Only an active recording is reported. If stop throws, this line is skipped as
                // well.
                if (instance.activeFlag) {
                    instance.mCallback.callback(instance.audioFile.getAbsolutePath(), instance.duration);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if (instance.popup != null && instance.popup.isShowing()) {
                instance.popup.dismiss();
            }
            instance = null;
        }
    }

    /**
     * Does nothing when the state is unchanged or when there is no instance.
     */
    static public void setActive(boolean active) {
        if (instance != null && instance.activeFlag != active) {
            instance.activeFlag = active;
            if (instance.activeFlag) {
                instance.recordingLayout.setVisibility(View.VISIBLE);
                instance.cancelLayout.setVisibility(View.GONE);
            } else {
                instance.recordingLayout.setVisibility(View.GONE);
                instance.cancelLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void init() {
        View root = LayoutInflater.from(context).inflate(R.layout.voice_popup, null);
        volumnView = (ProgressBar) root.findViewById(R.id.voice_volumn_progressbar);
        // The bar tops out at 5 while sampled levels run from 0 to 19, so any level of 5 or more
        // shows as full.
        volumnView.setMax(5);

        recordingLayout = root.findViewById(R.id.recording_layout);
        cancelLayout = root.findViewById(R.id.cancel_layout);


        soundVolumnHandler = new SoundVolumnHandler();

        File cacheDirectory = FileUtil.getDirectory("cache");

        if (!cacheDirectory.exists()){
            cacheDirectory.mkdirs();
        }

        // The file name is the current time in milliseconds.
        audioFile = new File(cacheDirectory, System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();

        recorder.setAudioSamplingRate(8000);//采样频率
        recorder.setAudioChannels(1);//声道
        // Source, output format, encoder and output file are set in the order MediaRecorder
        // requires before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(audioFile.getAbsolutePath());
        // Recording stops on its own after 80 seconds.
        recorder.setMaxDuration(80 * 1000);

        popup = new PopupWindow(root, Util.dip2px(context, 150), Util.dip2px(context, 150));
        popup.setFocusable(false);
        // The popup takes no focus or touches, so gestures keep reaching the view underneath.
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);

        soundVolumnThread = new SoundVolumnThread();
        soundVolumnThread.start();

        popup.showAtLocation(mainView, Gravity.CENTER, 0, 0);

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class SoundVolumnThread extends Thread {
        long startTime = 0;
        Boolean flag = true;

        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            while (flag) {
                if (soundVolumnHandler != null) {
                    Message msg = new Message();
                    msg.setData(new Bundle());
                    // Scales the peak amplitude since the previous call into 0 to 19. For example,
                    // 16384 * 20 / 32768 = 10, and the maximum 32767 gives 19.
                    msg.getData().putInt("volumn", recorder.getMaxAmplitude() * 20 / 32768);
                    // Elapsed time is measured from when the thread started, not from
                    // recorder.start.
                    msg.getData().putLong("duration", System.currentTimeMillis() - startTime);
                    soundVolumnHandler.sendMessage(msg);
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the loop flag, so the thread ends after its current sleep.
         */
        public void stopThread() {
            flag = false;
        }

    }

    private class SoundVolumnHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            volumnView.setProgress(msg.getData().getInt("volumn"));
            // Converts milliseconds to whole seconds, so 4900 ms gives 4.
            duration = msg.getData().getLong("duration", 0) / 1000;
        }

    }



    public interface VoiceCallback {
        void callback(String path, long duration);
    }

    /**
     * Hiding clears the recording layout and closes the popup without stopping the recorder;
     * dismiss is still what stops it.
     */
    public static void setVisibility(boolean visible) {
        if (!visible) {
            instance.recordingLayout.setVisibility(View.GONE);
            instance.popup.dismiss();
        }
    }
}
