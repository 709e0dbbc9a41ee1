/*
 * Drives one voice recording at a time with MediaRecorder, writing AAC audio in an MPEG-4 file
 * under the cache directory. While the recorder exists, a main-thread loop samples its peak level
 * every 50 ms and pushes it to the wave view. A caller starts with StartReg, ends with Stop(0) and
 * then asks for the result with Stop(2); the recorded flag ties those steps together. destroy
 * releases the recorder and stops the sampling loop.
 */
package com.garmeren.android.view.voicerecord;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;

/**
 * Records a voice clip to a cache file and feeds the microphone level to a WaveSurfaceView.
 * Stop(0) stops recording; Stop(2) then reports the clip's path to the callback, or a failure
 * when nothing was recorded. Callbacks run on the UI thread.
 */
public class RecordingPresenter {
    private static final String TAG = "RecordingPresenter";
    /**
     * Milliseconds between level samples, about 20 per second.
     */
    private static final int LEVEL_INTERVAL = 50;

    private Activity activity;
    private WaveSurfaceView waveView;
    private RecordStateCallback callback;
    private MediaRecorder recorder;
    private String title = "";
    private String path;
    private boolean recorded = false;
    /**
     * Runs on the main looper, so addLevel and the drawing it triggers happen on the UI thread.
     */
    private Handler levelHandler = new Handler(Looper.getMainLooper());

    private Runnable levelRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once stopRecorder sets recorder to null, because it then
            // does not post again.
            if (recorder != null) {
                if (waveView != null) {
                    // getMaxAmplitude returns the peak since the last call, from 0 to 32767, so
                    // dividing gives 0 to 1; for example, 16383 gives about 0.5.
                    waveView.addLevel(recorder.getMaxAmplitude() / 32767f);
                }
                levelHandler.postDelayed(this, LEVEL_INTERVAL);
            }
        }
    };

    public RecordingPresenter(Activity activity, WaveSurfaceView waveView, RecordStateCallback callback) {
        this.activity = activity;
        this.waveView = waveView;
        this.callback = callback;
    }

    /**
     * Names the next clip files after title.
     */
    public void steTitle(String title) {
        // Null is stored as an empty name, which gives files like "_<millis>.m4a".
        this.title = title == null ? "" : title;
    }

    public void StartReg() {
        // Any recorder still open is released first. recorded is reset so an earlier clip is never
        // reported for this one.
        stopRecorder();
        recorded = false;
        // Example: title "memo" at millis 123456 gives memo_123456.m4a in the cache directory; the
        // timestamp keeps clips with the same title apart.
        path = new File(FileUtil.getDirectory("cache"), title + "_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        try {
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, file, prepare, start.
            // Setting them in another order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            // Sampling starts only after start succeeds. If any step throws, the catch releases
            // the recorder and reports failure instead.
            levelHandler.post(levelRunnable);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.loading();
                }
            });
        } catch (Exception e) {
            CLog.e(TAG, "StartReg " + e.getMessage());
            stopRecorder();
            fail("record failed");
        }
    }

    /**
     * Step 0 stops the recording; step 2 hands the finished clip to the callback.
     */
    public void Stop(int step) {
        if (step == 0) {
            if (recorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured, for example when it is stopped right after start. recorded then
                    // stays false, so Stop(2) reports failure.
                    recorder.stop();
                    recorded = true;
                } catch (RuntimeException e) {
                    recorded = false;
                }
                // The recorder is released either way, which also ends the level loop on its next
                // run.
                stopRecorder();
            }
        } else if (step == 2) {
            // path is copied so the posted callback reports this clip, even if a new StartReg
            // changes path before the callback runs.
            final String clip = path;
            // Succeeds only after a clean Stop(0) while the file still exists; after clearFiles or
            // a failed stop the result is "no recording". Any step other than 0 or 2 does nothing.
            if (recorded && clip != null && new File(clip).exists()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(clip);
                    }
                });
            } else {
                fail("no recording");
            }
        }
    }

    public void clearFiles() {
        if (path != null) {
            // Deletes the current clip. recorded is cleared as well, so a later Stop(2) cannot
            // report the deleted file.
            new File(path).delete();
        }
        recorded = false;
    }

    public void clidview() {
        if (waveView != null) {
            waveView.clear();
        }
    }

    public void destroy() {
        stopRecorder();
        // Also removes a level sample still waiting on the handler, not just ending the loop
        // through the recorder.
        levelHandler.removeCallbacks(levelRunnable);
    }

    private void stopRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void fail(final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.failed(msg);
            }
        });
    }

    private void post(Runnable runnable) {
        // Without an activity, callbacks are dropped instead of running on another thread.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
