// Stand-in for Kickflip's Broadcaster: keeps the session's state and reports start, stop and completion to its listener; a stop with a next step set posts FinishBroadcastEvent on the app's bus; no camera capture or segment encoding is built in.
package io.kickflip.sdk.av;

import java.io.IOException;
import android.content.Context;
import android.media.projection.MediaProjection;

import com.garmeren.android.EventBus;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;

import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.view.GLCameraEncoderView;

public class Broadcaster {
    public String coverPath;

    private final Context mContext;
    private final SessionConfig mConfig;
    private final TransferMgr mTransferMgr;
    private final Bus mEventBus = new Bus(ThreadEnforcer.ANY);
    private BroadcastListener mListener;
    private GLCameraEncoderView mPreview;
    private MediaProjection mMediaProjection;
    private boolean mScreenSharing;
    private boolean mRecording;
    private boolean mNeedNextStep;
    private boolean mNeedContinue;
    private boolean mMute;
    private boolean mUseFrontCamera;
    private Long mBroadcastId;
    private String mStreamName;

    public Broadcaster(Context context, SessionConfig config) throws IOException {
        this(context, config, null);
    }

    public Broadcaster(Context context, SessionConfig config, TransferMgr transferMgr) throws IOException {
        mContext = context;
        mConfig = config;
        mTransferMgr = transferMgr;
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public SessionConfig getSessionConfig() {
        return mConfig;
    }

    public void setBroadcastListener(BroadcastListener listener) {
        mListener = listener;
    }

    public void setPreviewDisplay(GLCameraEncoderView preview) {
        mPreview = preview;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public void setScreenSharing(boolean screenSharing) {
        mScreenSharing = screenSharing;
    }

    public void startRecording(Long broadcastId, String streamName, String coverPath) {
        if (mRecording) {
            return;
        }
        mBroadcastId = broadcastId;
        mStreamName = streamName;
        this.coverPath = coverPath;
        mRecording = true;
        if (mListener != null) {
            mListener.onBroadcastStart();
            mListener.onBitrate(mConfig.getVideoBitrate());
        }
    }

    public void stopRecording() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mListener != null) {
            mListener.onBroadcastStop();
        }
        if (mListener != null) {
            mListener.onBroadcastComplete();
        }
        if (mNeedNextStep) {
            EventBus.getBus().post(new FinishBroadcastEvent());
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void release() {
        if (mRecording) {
            stopRecording();
        }
        mPreview = null;
        mMediaProjection = null;
    }

    public boolean isNeedNextStep() {
        return mNeedNextStep;
    }

    public void setNextStep(boolean needNextStep) {
        mNeedNextStep = needNextStep;
    }

    public void setNeedContinue(boolean needContinue) {
        mNeedContinue = needContinue;
    }

    public void setCanDownload(boolean canDownload) {
        mConfig.setLocalFile(canDownload);
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void adjustVideoBitrate(int bitrate) {
        mConfig.setVideoBitrate(bitrate);
        if (mListener != null) {
            mListener.onBitrate(bitrate);
        }
    }

    public void switchRecordMode(int recordMode) {
        mConfig.setRecordMode(recordMode);
    }

    public void applyFilter(int filter) {
        mConfig.setFilter(filter);
    }

    /**
     * Only a front-camera flag flips in this stub, while Kickflip's Broadcaster switches the
     * camera that is actually capturing.
     */
    public void requestOtherCamera() {
        mUseFrontCamera = !mUseFrontCamera;
    }

    /**
     * Empty in this stub, unlike Kickflip, where resuming the host activity takes the camera back
     * for preview and recording.
     */
    public void onHostActivityResumed() {
    }

    /**
     * Empty in this stub, unlike Kickflip, where pausing the host activity releases the camera.
     */
    public void onHostActivityPaused() {
    }

    /** Deletes the recorded files in the session's output folder. */
    public void deleteCache() {
        File dir = new File(mConfig.getOutputLocation()).getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /** Deletes the session's output file. */
    public void deleteTemp() {
        new File(mConfig.getOutputLocation()).delete();
    }
}
