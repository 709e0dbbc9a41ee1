/*
 * Bare public fields with no logic; ChartUserAdapter shows mCameraSurface when it is set and
 * otherwise mScreenSurface.
 */
package com.garmeren.module.ali.webrtc.bean;

import android.view.SurfaceView;

/**
 * One member of a group call: id, name and the camera and screen views shown for them.
 */
public class ChartUserBean {
    public String mUserId;
    public String mUserName;
    public SurfaceView mCameraSurface;
    public boolean mIsCameraFlip;
    public SurfaceView mScreenSurface;
    public boolean mIsScreenFlip;
}
