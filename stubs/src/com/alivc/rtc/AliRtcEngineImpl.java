// Stand-in for the RTC SDK's engine: shows the local camera on the local canvas (android.hardware.Camera) and drives speaker and mic through AudioManager; no RTC media server is reachable, so joining times out with an error.
package com.alivc.rtc;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

public class AliRtcEngineImpl extends AliRtcEngine {
    /** Error given when the channel's servers cannot be reached. */
    public static final int ERR_JOIN_TIMEOUT = 0x01020204;
    /** Error given when publishing outside a channel. */
    public static final int ERR_NOT_IN_CHANNEL = 0x01030204;
    private static final long JOIN_TIMEOUT_MS = 3000;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, AliRtcRemoteUserInfo> mRemoteUsers = new HashMap<>();
    private AliRtcEngineEventListener mListener;
    private AliRtcEngineNotify mNotify;
    private AliVideoCanvas mLocalCanvas;
    private Camera mCamera;
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean mPreviewing;
    private boolean mCameraPublish = true;
    private boolean mAudioPublish = true;
    private boolean mMicMuted;
    private boolean mInChannel;
    private Runnable mPendingJoin;

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mPreviewing) {
                openCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };

    AliRtcEngineImpl(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        mNotify = notify;
    }

    @Override
    public void setLocalViewConfig(AliVideoCanvas canvas, AliRtcVideoTrack track) {
        if (mLocalCanvas != null && mLocalCanvas.view != null) {
            mLocalCanvas.view.getHolder().removeCallback(mSurfaceCallback);
        }
        closeCamera();
        mLocalCanvas = canvas;
        if (canvas != null && canvas.view != null) {
            canvas.view.getHolder().addCallback(mSurfaceCallback);
        }
    }

    @Override
    public void setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        AliRtcRemoteUserInfo user = mRemoteUsers.get(uid);
        // Nothing in this stub adds remote users, so the canvas is always dropped here.
        if (user == null) {
            return;
        }
        if (track == AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            user.screenCanvas = canvas;
        } else {
            user.cameraCanvas = canvas;
        }
    }

    @Override
    public int startPreview() {
        mPreviewing = true;
        openCamera();
        return 0;
    }

    @Override
    public int stopPreview() {
        mPreviewing = false;
        closeCamera();
        return 0;
    }

    @Override
    public void joinChannel(AliRtcAuthInfo authInfo, String userName) {
        if (mPendingJoin != null) {
            mHandler.removeCallbacks(mPendingJoin);
        }
        // Only a timer is posted: nothing connects and nothing sets mInChannel, so each join ends
        // three seconds later in onJoinChannelResult(ERR_JOIN_TIMEOUT), where the real engine
        // contacts the channel's servers.
        mPendingJoin = new Runnable() {
            @Override
            public void run() {
                mPendingJoin = null;
                if (mListener != null) {
                    mListener.onJoinChannelResult(ERR_JOIN_TIMEOUT);
                }
            }
        };
        mHandler.postDelayed(mPendingJoin, JOIN_TIMEOUT_MS);
    }

    @Override
    public void leaveChannel() {
        if (mPendingJoin != null) {
            mHandler.removeCallbacks(mPendingJoin);
            mPendingJoin = null;
        }
        if (mInChannel) {
            mInChannel = false;
            mRemoteUsers.clear();
            if (mListener != null) {
                mListener.onLeaveChannelResult(0);
            }
        }
    }

    @Override
    public void configLocalAudioPublish(boolean enable) {
        mAudioPublish = enable;
    }

    @Override
    public void configLocalCameraPublish(boolean enable) {
        mCameraPublish = enable;
    }

    @Override
    public void publish() {
        // Inside a channel this does nothing, where the real engine sends the local streams; as
        // joining never succeeds here, a set listener always gets ERR_NOT_IN_CHANNEL.
        if (!mInChannel && mListener != null) {
            mListener.onPublishResult(ERR_NOT_IN_CHANNEL, null);
        }
    }

    @Override
    public boolean isCameraOn() {
        return mCameraPublish;
    }

    @Override
    public int enableSpeakerphone(boolean enable) {
        mAudioManager.setSpeakerphoneOn(enable);
        return 0;
    }

    @Override
    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    @Override
    public int muteLocalMic(boolean mute) {
        // Only the flag is kept; unlike the real engine, no audio is silenced.
        mMicMuted = mute;
        return 0;
    }

    @Override
    public int switchCamera() {
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (mCamera != null) {
            closeCamera();
            openCamera();
        }
        return 0;
    }

    @Override
    public AliRtcRemoteUserInfo getUserInfo(String uid) {
        return mRemoteUsers.get(uid);
    }

    private void openCamera() {
        if (mCamera != null || mLocalCanvas == null || mLocalCanvas.view == null
                || mLocalCanvas.view.getHolder().getSurface() == null || !mLocalCanvas.view.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewDisplay(mLocalCanvas.view.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
