/*
 * Opens InnerCameraRecorder and waits for it to report a recorded file. The file's duration is
 * then read from its metadata, and the path and duration go to the callback. Close and cancel are
 * ignored, so in those cases the callback gets nothing.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

/**
 * Pops up the in-app camera recorder and hands back the recorded file with its length in
 * milliseconds.
 */
public class ShortVideoRecorder {

    public interface RecordCallback {
        void onRecord(String path, long duration);
    }

    public static void show(Activity activity, final RecordCallback callback) {
        new InnerCameraRecorder(activity, new InnerCameraRecorder.RecordCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRecord(String path) {
                callback.onRecord(path, duration(path));
            }
        }).popup();
    }

    private static long duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Any failure to read or parse the duration gives 0 rather than an exception.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Release runs on every path, and its errors are swallowed so they cannot replace
                // the value being returned.
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }
}
