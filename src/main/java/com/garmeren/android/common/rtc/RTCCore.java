/*
 * Contract for a real-time room engine. It groups setup methods (setContext, setRoom, setToken,
 * setUserInfo and the surface setters), lifecycle methods (init, start, pause, resume, hangUpCall,
 * destory), media switches for mic, camera, video and screen capture, and per-peer queries keyed
 * by peer id. Events come back through the Callback given to setCallback and the
 * RoomListenerCallBack given to getConnectState.
 */
package com.garmeren.android.common.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;

public interface RTCCore {
    SurfaceView newSurface(Context context);
    /**
     * EmptyRTCCore names this flag bState; only its position is shared.
     */
    void LoadSurfaceView(SurfaceView mSurface, boolean temp);
    boolean cameraTrackEnabled(String peerid);
    boolean screenTrackEnabled(String peerid);
    void changVoice(boolean ischeck);
    void changeCamera(SurfaceView mSurface);
    void changeCaptureFormat(int width, int height, int framerate);
    void changeVideo(boolean ischeck);
    void closeScaleView(String peerid);
    /**
     * Spelled destory; every implementation must override it under this exact name.
     */
    void destory();
    void getConnectState(RoomListenerCallBack mRoomListener);
    int getTagType();
    boolean getVoiceEnable();
    void hangUpCall();
    boolean hasScreenCapturer();
    void init();
    boolean isCameraEnable();
    boolean isIceConnected();
    boolean isOnlyVideo();
    boolean isScreencapture();
    void onActivityResult(int requestCode, Intent data);
    void ownerScreenControl(boolean isScaleModeFull);
    void pause();
    void removeAllView(SurfaceView mSurface);
    void resume();
    void sendMessage(String string);
    void setBitRate(String bitRate);
    void setCallback(Callback pluginRoomBtn);
    void setContext(Activity liveRoomActivity);
    void setControlSurfaceView(SurfaceView sSurface, SurfaceView mSurface);
    void setInitialRole(boolean ismGroupOwer);
    void setRoom(Uri uri, String roomname);
    void setScreenCaptureView(String id);
    void setScreenControlView(String id);
    void setSurfaceView(SurfaceView sSurface, SurfaceView mSurface);
    void setToken(String token);
    /**
     * EmptyRTCCore names the second and third parameters join and role; implementations are bound
     * only by position and type.
     */
    void setUserInfo(long uid, boolean mouse, Integer mKeyEvent, boolean camera, boolean screen);
    void setVideoSize(int videowidth, int videoheight);
    void simpleReview(Activity activity, SurfaceView surface, boolean islocal);
    void start();
    void switchCamera();
    /**
     * There are two overloads, one with no argument and one with an explicit state, and each
     * returns a boolean.
     */
    boolean toggleMic();
    boolean toggleMic(boolean ischeck);

}
