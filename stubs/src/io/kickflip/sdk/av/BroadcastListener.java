// Stand-in for Kickflip's BroadcastListener: told of a broadcast's start, segments, uploads, stop, completion and errors.
package io.kickflip.sdk.av;

import io.kickflip.sdk.exception.KickflipException;

public interface BroadcastListener {
    void onBroadcastStart();

    void onBroadcastLive(String url);

    void onSegmentUpload();

    void onM3u8Uploaded(String path);

    void onThumbnailUploaded(String path);

    void onBroadcastStop();

    void onBroadcastComplete();

    void onBroadcastError(KickflipException error);

    void onBitrate(int bitrate);

    void onUploadProgress(int count, int total);
}
