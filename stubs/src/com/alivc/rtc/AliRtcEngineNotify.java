// Stand-in for the RTC SDK's AliRtcEngineNotify: what other users of the channel do (come, go, publish, first frames).
package com.alivc.rtc;

import org.webrtc.alirtcInterface.AliParticipantInfo;
import org.webrtc.alirtcInterface.AliStatusInfo;
import org.webrtc.alirtcInterface.AliSubscriberInfo;

public abstract class AliRtcEngineNotify {
    public void onRemoteUserOnLineNotify(String uid) {
    }

    public void onRemoteUserOffLineNotify(String uid) {
    }

    public void onRemoteUserUnPublish(AliRtcEngine engine, String uid) {
    }

    public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    public void onSubscribeChangedNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    public void onParticipantSubscribeNotify(AliSubscriberInfo[] subscriberInfo, int count) {
    }

    public void onParticipantUnsubscribeNotify(AliParticipantInfo[] participantInfo, int count) {
    }

    public void onParticipantStatusNotify(AliStatusInfo[] statusInfo, int count) {
    }

    public void onFirstFramereceived(String uid, String streamType, String mediaType, int time) {
    }

    public void onFirstPacketSent(String uid, String streamType, String mediaType, int time) {
    }

    public void onFirstPacketReceived(String uid, String streamType, String mediaType, int time) {
    }

    public void onBye(int code) {
    }
}
