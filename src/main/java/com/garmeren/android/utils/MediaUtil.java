/*
 * Reads metadata, video frames and audio track formats from media files by path. Each method
 * builds its own retriever or extractor and releases it in finally. Failures become a log entry
 * plus a default or null return. getAudioSampleRate builds on getAudioFormat.
 */
package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Properties of media files read through the platform retriever and extractor.
 */
public class MediaUtil {

    /**
     * A numeric metadata value of the file, e.g. MediaMetadataRetriever.METADATA_KEY_DURATION,
     * or the default when it has none.
     */
    public static int getMediaProperty(String path, int key, int defaultValue) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            // Non-numeric metadata throws NumberFormatException, which is a RuntimeException, so
            // it falls through to the default below. trim handles padded values.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            CLog.e("MediaUtil", "getMediaProperty " + path + " " + e.getMessage());
            return defaultValue;
        } finally {
            // Runs in finally, so the retriever is also released after the return value in try has
            // been computed.
            release(retriever);
        }
    }

    /**
     * The first frame of the video, or null.
     */
    public static Bitmap getVideoFrameImage(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            CLog.e("MediaUtil", "getVideoFrameImage " + path + " " + e.getMessage());
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * The format of the first audio track, or null without one.
     */
    public static MediaFormat getAudioFormat(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Returns the first track whose MIME type starts with audio/, in track order, so files
            // without an audio track end with null.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return format;
                }
            }
        } catch (IOException | RuntimeException e) {
            CLog.e("MediaUtil", "getAudioFormat " + path + " " + e.getMessage());
        } finally {
            // The extractor is released on every path, including the early return of a found
            // format.
            extractor.release();
        }
        return null;
    }

    public static int getAudioSampleRate(String path, int defaultValue) {
        MediaFormat format = getAudioFormat(path);
        // Without the key, getInteger would throw, so a format that lacks a sample rate also gives
        // the default.
        if (format == null || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            return defaultValue;
        }
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    /**
     * Exceptions from release are swallowed so that cleanup in finally never replaces the method's
     * own result.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
