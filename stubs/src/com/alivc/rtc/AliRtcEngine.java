// Stand-in for the RTC SDK's AliRtcEngine: the RTC client's interface, its track/render/quality kinds and video canvas.
package com.alivc.rtc;

import android.content.Context;

import org.webrtc.sdk.SophonSurfaceView;

public abstract class AliRtcEngine {
    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo, AliRtcAudioTrackMic
    }

    public enum AliRtcRenderMode {
        AliRtcRenderModeAuto, AliRtcRenderModeStretch, AliRtcRenderModeFill, AliRtcRenderModeCrop
    }

    public enum AliRtcRenderMirrorMode {
        AliRtcRenderMirrorModeOnlyFront, AliRtcRenderMirrorModeAllEnabled, AliRtcRenderMirrorModeAllDisabled
    }

    public enum AliRtcNetworkQuality {
        AlivcRtcNetworkQualityExcellent, AlivcRtcNetworkQualityGood, AlivcRtcNetworkQualityPoor,
        AlivcRtcNetworkQualityBad, AlivcRtcNetworkQualityVeryBad, AlivcRtcNetworkQualityDisconnect, AlivcRtcNetworkQualityUnknow
    }

    public static class AliVideoCanvas {
        public SophonSurfaceView view;
        public AliRtcRenderMode renderMode = AliRtcRenderMode.AliRtcRenderModeAuto;
        public AliRtcRenderMirrorMode mirrorMode = AliRtcRenderMirrorMode.AliRtcRenderMirrorModeOnlyFront;
    }

    private static AliRtcEngineImpl sInstance;

    public static synchronized AliRtcEngineImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AliRtcEngineImpl(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public abstract void setRtcEngineEventListener(AliRtcEngineEventListener listener);

    public abstract void setRtcEngineNotify(AliRtcEngineNotify notify);

    public abstract void setLocalViewConfig(AliVideoCanvas canvas, AliRtcVideoTrack track);

    public abstract void setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track);

    public abstract int startPreview();

    public abstract int stopPreview();

    public abstract void joinChannel(AliRtcAuthInfo authInfo, String userName);

    public abstract void leaveChannel();

    public abstract void configLocalAudioPublish(boolean enable);

    public abstract void configLocalCameraPublish(boolean enable);

    public abstract void publish();

    public abstract boolean isCameraOn();

    public abstract int enableSpeakerphone(boolean enable);

    public abstract boolean isSpeakerOn();

    public abstract int muteLocalMic(boolean mute);

    public abstract int switchCamera();

    public abstract AliRtcRemoteUserInfo getUserInfo(String uid);
}
