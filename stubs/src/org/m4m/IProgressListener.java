// Stand-in for the media library's IProgressListener: told of a composing job's start, progress (0..1), pause, stop, end and errors.
package org.m4m;

public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
