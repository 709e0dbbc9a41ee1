/*
 * Uses the same overlay mechanism as the other pop-window services, here with the phone-call icon
 * and CallRtcActivity as the screen a tap returns to. A bound client calls popup to add a
 * top-right overlay holding the icon and dispopup to remove it. The icon and its FloatLayoutWindow
 * are created once and reused. The window type follows the Android version.
 */
package com.garmeren.module.multirtc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.module.eos.activity.CallRtcActivity;
import com.makeramen.roundedimageview.RoundedImageView;

public class RoomPopWindowService extends Service {

    private RTCBinder mBinder;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RoundedImageView roundedImageView;
    private FloatLayoutWindow remoteVideoLayout;

    public RoomPopWindowService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowParams = new WindowManager.LayoutParams();
        // Must exist before any client binds, as onBind simply hands this object out.
        mBinder = new RTCBinder();
    }

    public class RTCBinder extends Binder {

        public void popup() {
            handlePopup();
        }

        public void dispopup() {
            hidePopup();
        }
    }

    private void hidePopup() {
        // removeView throws on a view that is not attached, so this check makes dispopup harmless
        // when nothing is showing.
        if (remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    private void handlePopup() {
        if (roundedImageView == null) {
            roundedImageView = new RoundedImageView(this);
            roundedImageView.setImageResource(R.mipmap.phonecall);
            roundedImageView.setClickable(true);
        }

        if (remoteVideoLayout == null) {
            remoteVideoLayout = new FloatLayoutWindow(this);
            roundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mWindowManager.removeView(remoteVideoLayout);
                    // The icon must be detached here, or the addView in the next popup would throw
                    // because it already has a parent.
                    remoteVideoLayout.removeAllViews();
                    Intent intent = new Intent(RoomPopWindowService.this, CallRtcActivity.class); //跳转到前台
                    // From a service: a new-task start that brings the running call screen back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        remoteVideoLayout.addView(roundedImageView, params);

        // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE for app overlays from Android 8.0 on; older
        // levels still use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 1 equals PixelFormat.RGBA_8888; with the flags below, touches outside the overlay reach
        // the screen beneath and the overlay never takes input focus.
        mWindowParams.format = 1;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mWindowParams.width = Util.dip2px(this, 50);
        mWindowParams.height = Util.dip2px(this, 50);

        // setWindow gets the window manager and the same params object right after the window is
        // added.
        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }
}
