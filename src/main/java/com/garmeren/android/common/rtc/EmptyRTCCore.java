/*
 * Implements RTCCore with no behaviour. Every void method returns at once, every boolean query
 * returns false and getTagType returns 0. newSurface is the one method that builds something: a
 * plain SurfaceView. Listeners given to setCallback or getConnectState are neither stored nor
 * called, so no close or room event ever comes from this class.
 */
package com.garmeren.android.common.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;

public class EmptyRTCCore implements RTCCore {
    @Override
    public SurfaceView newSurface(Context context) {
        // Returns a real view rather than null, so callers can add it to a layout or pass it to
        // the other surface methods.
        return new SurfaceView(context);
    }

    @Override
    public void LoadSurfaceView(SurfaceView mSurface, boolean bState) {

    }

    @Override
    public boolean cameraTrackEnabled(String peerid) {
        return false;
    }

    @Override
    public boolean screenTrackEnabled(String peerid) {
        return false;
    }

    @Override
    public void changVoice(boolean ischeck) {

    }

    @Override
    public void changeCamera(SurfaceView mSurface) {

    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void changeVideo(boolean ischeck) {

    }

    @Override
    public void closeScaleView(String peerid) {

    }

    /**
     * Holds nothing to release, so calling it repeatedly or before init has no effect.
     */
    @Override
    public void destory() {

    }

    /**
     * The listener is ignored, so no connect, disconnect or failure callback arrives.
     */
    @Override
    public void getConnectState(RoomListenerCallBack mRoomListener) {

    }

    /**
     * 0 is the only tag type this class reports.
     */
    @Override
    public int getTagType() {
        return 0;
    }

    @Override
    public boolean getVoiceEnable() {
        return false;
    }

    @Override
    public void hangUpCall() {

    }

    @Override
    public boolean hasScreenCapturer() {
        return false;
    }

    @Override
    public void init() {

    }

    @Override
    public boolean isCameraEnable() {
        return false;
    }

    /**
     * Always false, so code that waits for an ICE connection sees it as never connected.
     */
    @Override
    public boolean isIceConnected() {
        return false;
    }

    @Override
    public boolean isOnlyVideo() {
        return false;
    }

    @Override
    public boolean isScreencapture() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {

    }

    @Override
    public void ownerScreenControl(boolean isScaleModeFull) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void removeAllView(SurfaceView mSurface) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void sendMessage(String string) {

    }

    @Override
    public void setBitRate(String bitRate) {

    }

    /**
     * The callback is dropped, so onClose is never invoked from here.
     */
    @Override
    public void setCallback(Callback pluginRoomBtn) {

    }

    @Override
    public void setContext(Activity liveRoomActivity) {

    }

    @Override
    public void setControlSurfaceView(SurfaceView sSurface, SurfaceView mSurface) {

    }

    @Override
    public void setInitialRole(boolean ismGroupOwer) {

    }

    @Override
    public void setRoom(Uri uri, String roomname) {

    }

    @Override
    public void setScreenCaptureView(String id) {

    }

    @Override
    public void setScreenControlView(String id) {

    }

    @Override
    public void setSurfaceView(SurfaceView sSurface, SurfaceView mSurface) {

    }

    @Override
    public void setToken(String token) {

    }

    @Override
    public void setUserInfo(long uid, boolean join, Integer role, boolean camera, boolean screen) {

    }

    @Override
    public void setVideoSize(int videowidth, int videoheight) {

    }

    @Override
    public void simpleReview(Activity activity, SurfaceView surface, boolean islocal) {

    }

    @Override
    public void start() {

    }

    @Override
    public void switchCamera() {

    }

    /**
     * Both toggleMic overloads return false whatever state is requested.
     */
    @Override
    public boolean toggleMic() {
        return false;
    }

    @Override
    public boolean toggleMic(boolean ischeck) {
        return false;
    }
}
