// Stand-in for the media library's MediaComposer: writes the source's tracks into the target MP4 with MediaExtractor and MediaMuxer on a worker thread, reporting progress; re-encoding to the target formats and frame effects are not built in.
package org.m4m;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaComposer {
    private final AndroidMediaObjectFactory factory;
    private final IProgressListener listener;
    private final List<Uri> sources = new ArrayList<>();
    private final List<IVideoEffect> effects = new ArrayList<>();
    private String targetFile;
    private VideoFormat videoFormat;
    private AudioFormat audioFormat;
    private volatile boolean stopped;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.factory = factory;
        this.listener = listener;
    }

    public void addSourceFile(Uri fileUri) throws IOException {
        if (!new File(fileUri.getString()).exists()) {
            throw new IOException("No such file: " + fileUri.getString());
        }
        sources.add(fileUri);
    }

    public void setTargetFile(String fileName) throws IOException {
        targetFile = fileName;
    }

    public void setTargetVideoFormat(VideoFormat format) {
        videoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormat format) {
        audioFormat = format;
    }

    public void addVideoEffect(IVideoEffect effect) {
        effects.add(effect);
    }

    public void start() {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onMediaStart();
                try {
                    compose();
                    if (stopped) {
                        listener.onMediaStop();
                    } else {
                        listener.onMediaProgress(1f);
                        listener.onMediaDone();
                    }
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }, "MediaComposer").start();
    }

    public void stop() {
        stopped = true;
    }

    private void compose() throws IOException {
        if (sources.isEmpty() || targetFile == null) {
            throw new IOException("No source or target file");
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            // Only the first added source is read in this stub, while m4m's MediaComposer joins
            // all added sources one after another into the target.
            extractor.setDataSource(sources.get(0).getString());
            muxer = new MediaMuxer(targetFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] trackMap = new int[extractor.getTrackCount()];
            long duration = 0;
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackMap.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                    }
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            for (IVideoEffect effect : effects) {
                if (effect instanceof org.m4m.effects.RotateEffect) {
                    // Only a RotateEffect has any result in this stub, and only as an MP4
                    // orientation hint, where m4m redraws the frames. The angle is brought into
                    // 0..359, so -90 gives (-90 % 360 + 360) % 360 = 270. MediaMuxer throws
                    // IllegalArgumentException for any hint but 0, 90, 180 or 270, so an angle
                    // such as 45 ends in onError.
                    muxer.setOrientationHint(((effect.getAngle() % 360) + 360) % 360);
                }
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!stopped) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    muxer.writeSampleData(track, buffer, info);
                    if (duration > 0) {
                        listener.onMediaProgress(Math.min(1f, (float) extractor.getSampleTime() / duration));
                    }
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }
}
