/*
 * Lets a listener follow a voice recording: loading, success with PCM data, failure.
 */
package com.garmeren.android.view.voicerecord;

/**
 * desc   : 录音监听回調
 */
public interface RecordStateCallback {

    void loading();

    void success(String pcmData);

    void failed(String msg);
}
