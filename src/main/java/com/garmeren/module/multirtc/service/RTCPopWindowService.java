/*
 * Shows a red-tinted video icon in a small overlay window while a video room runs. A bound client
 * drives it through a binder whose popup adds the window and whose dispopup removes it. The icon
 * and its FloatLayoutWindow holder are built on the first popup and reused after that. Tapping the
 * icon removes the overlay and brings TwilioRoomActivity forward.
 */
package com.garmeren.module.multirtc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.makeramen.roundedimageview.RoundedImageView;

public class RTCPopWindowService extends Service {

    private RTCBinder mBinder;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RoundedImageView roundedImageView;
    private FloatLayoutWindow remoteVideoLayout;

    public RTCPopWindowService() {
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
        // The binder is created here because onBind, which returns it, only runs after onCreate.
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
        // Guarded because removeView throws for a view that is not attached to the window manager.
        if (remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    private void handlePopup() {
        if (roundedImageView == null) {
            roundedImageView = new RoundedImageView(this);
            roundedImageView.setImageResource(R.mipmap.mode_video);
            roundedImageView.setColorFilter(Color.RED);
            roundedImageView.setClickable(true);
        }

        if (remoteVideoLayout == null) {
            remoteVideoLayout = new FloatLayoutWindow(this);
            roundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mWindowManager.removeView(remoteVideoLayout);
                    // Frees the icon from its holder; the next popup calls addView on it again,
                    // which throws while it still has a parent.
                    remoteVideoLayout.removeAllViews();
                    Intent intent = new Intent(RTCPopWindowService.this, TwilioRoomActivity.class); //跳转到前台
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

        // The window setup below is rewritten into the shared mWindowParams on each popup;
        // TYPE_PHONE is used on every API level, format 1 is PixelFormat.RGBA_8888, and the flags
        // let outside touches reach the app underneath without the overlay taking focus.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mWindowParams.format = 1;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // Width and height get the same computed value, so the overlay is square, and the icon
        // fills it through its MATCH_PARENT layout params.
        mWindowParams.width = Util.dip2px(this, 40);
        mWindowParams.height = Util.dip2px(this, 40);

        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }
}
