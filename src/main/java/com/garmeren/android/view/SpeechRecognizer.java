/*
 * Each start creates a fresh MediaRecorder that writes AAC audio in MPEG-4 to a timestamp-named
 * cache file. stop releases the recorder, then either deletes the file or hands it to
 * RecognizerProxy on a new thread, which deletes it afterwards. The callback therefore runs on
 * that worker thread.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.speech.RecognizerProxy;

import java.io.File;

/**
 * Records the microphone to a cache file from start until stop; stop(true) then sends the
 * recording to the speech recognizer and passes non-empty text to the TextCallback, off the UI
 * thread.
 */
public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";

    private Activity mActivity;
    private TextCallback mCallback;
    private MediaRecorder mRecorder;
    private String mPath;

    public SpeechRecognizer(Activity activity, TextCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void start() {
        mPath = new File(FileUtil.getDirectory("cache"), System.currentTimeMillis() + ".m4a").getAbsolutePath();
        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder requires this order of calls: audio source, output format, encoder,
            // output file, prepare, then start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mPath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            CLog.e(TAG, "start " + e.getMessage());
            // On failure the recorder is released and set to null. A later stop then finds nothing
            // recorded and only deletes the file path.
            releaseRecorder();
        }
    }

    /**
     * Stops recording; with recognize the recording is recognized, otherwise it is thrown away.
     */
    public void stop(boolean recognize) {
        boolean recorded = mRecorder != null;
        if (recorded) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping right after starting leaves no valid recording.
                recorded = false;
            }
            // The recorder is released whether or not stop succeeded.
            releaseRecorder();
        }
        // Copied into a final local so the worker thread keeps this path even if start runs again
        // and changes mPath.
        final String path = mPath;
        if (!recognize || !recorded) {
            if (path != null) {
                new File(path).delete();
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String text = RecognizerProxy.recognize(mActivity.getApplicationContext(), path, null);
                // The file is deleted once recognition returns, whether or not any text came back.
                new File(path).delete();
                if (!TextUtils.isEmpty(text) && mCallback != null) {
                    mCallback.onRecognized(text);
                }
            }
        }.start();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    public interface TextCallback {
        void onRecognized(String text);
    }
}
