/*
 * Concatenates the given mp4 files with MediaMuxer. The first video and first audio track formats
 * of the first file create the output tracks. Then every file's samples of those two kinds are
 * copied in file order, with their times shifted by the total duration of the files before.
 * videoSplice returns true only when the whole output was written and stopped; any IOException or
 * runtime exception is printed and gives false, and the muxer is always released.
 */
package com.garmeren.module.eos.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins mp4 files one after the other into one. The output takes its video and audio track formats
 * from the first file.
 */
public class Mp4ParseUtil {
    private final String[] mInPaths;
    private final String mOutPath;

    public Mp4ParseUtil(Context context, String[] inPaths, String outPath) {
        mInPaths = inPaths;
        mOutPath = outPath;
    }

    public boolean videoSplice() {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(mOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            int audioTrack = -1;
            MediaExtractor first = new MediaExtractor();
            first.setDataSource(mInPaths[0]);
            for (int i = 0; i < first.getTrackCount(); i++) {
                MediaFormat format = first.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track of each kind is added, and MediaMuxer needs all tracks
                // added before start().
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = muxer.addTrack(format);
                } else if (mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = muxer.addTrack(format);
                }
            }
            first.release();
            muxer.start();

            // Each sample is read whole into this 1 MiB buffer, which is reused for every sample.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offset = 0;
            for (String path : mInPaths) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(path);
                long duration = 0;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Tracks of other kinds, and tracks of a kind the first file lacked, are
                    // skipped.
                    int track = mime.startsWith("video/") ? videoTrack : mime.startsWith("audio/") ? audioTrack : -1;
                    if (track < 0) {
                        continue;
                    }
                    // A file's length is taken from its longest copied track, using KEY_DURATION
                    // in microseconds.
                    duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                    extractor.selectTrack(i);
                    // readSampleData returns -1 once the selected track has no more samples, which
                    // ends the loop.
                    while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                        info.offset = 0;
                        // For example, if the earlier files lasted 3,000,000 µs, this file's
                        // sample at 0 µs is written at 3,000,000 µs.
                        info.presentationTimeUs = offset + extractor.getSampleTime();
                        info.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(track, buffer, info);
                        extractor.advance();
                    }
                    // The track is unselected so that the next track read from this extractor is
                    // the only one selected.
                    extractor.unselectTrack(i);
                }
                extractor.release();
                offset += duration;
            }
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
