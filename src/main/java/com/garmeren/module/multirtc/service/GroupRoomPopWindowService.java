/*
 * Puts a small clickable call icon in its own overlay window above other apps, and takes it away
 * again when a bound client calls the binder's popup or dispopup. An application-wide activity
 * callback records which call screen last went into the background. A tap on the icon closes the
 * overlay and reopens that screen. The icon view, its FloatLayoutWindow holder and one
 * LayoutParams object live in fields and are reused on every popup.
 */
package com.garmeren.module.multirtc.service;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.module.eos.activity.RtcGroupRoomActivity;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Bound service that shows a small draggable-style floating icon over other apps while a group
 * room runs; tapping the icon removes it and brings back the call screen that went behind it.
 */
public class GroupRoomPopWindowService extends Service {

    private RTCBinder mBinder;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RoundedImageView roundedImageView;
    private FloatLayoutWindow remoteVideoLayout;
    /** The call screen that went back behind the icon: the group call or its two-user subclass. */
    private Class<? extends Activity> callScreen = RtcGroupRoomActivity.class;
    /**
     * Registered on the whole application, so it sees pauses of every activity in the process;
     * only instances of RtcGroupRoomActivity or its subclasses change callScreen.
     */
    private final Application.ActivityLifecycleCallbacks callScreenTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof RtcGroupRoomActivity)
                callScreen = activity.getClass();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public GroupRoomPopWindowService() {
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
        mBinder = new RTCBinder();
        // Registered here and dropped in onDestroy so the application stops calling into this
        // service once it is gone.
        getApplication().registerActivityLifecycleCallbacks(callScreenTracker);
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(callScreenTracker);
        super.onDestroy();
    }

    /**
     * Handed to clients from onBind; mBinder exists from onCreate on, which the platform runs
     * before onBind.
     */
    public class RTCBinder extends Binder {

        public void popup() {
            handlePopup();
        }

        public void dispopup() {
            hidePopup();
        }
    }

    private void hidePopup() {
        // WindowManager.removeView throws for a view that is not attached, so the parent check
        // makes a second dispopup, or one before any popup, do nothing.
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
                    // Detaching the icon from its holder matters: the next popup adds it again,
                    // and addView throws if the icon still has a parent.
                    remoteVideoLayout.removeAllViews();
                    // callScreen holds whichever class the tracker saw pause last, and stays
                    // RtcGroupRoomActivity if none has paused yet.
                    Intent intent = new Intent(GroupRoomPopWindowService.this, callScreen); //跳转到前台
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

        // From Android 8.0 apps may no longer use TYPE_PHONE for overlays, so
        // TYPE_APPLICATION_OVERLAY is chosen there; both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 1 is PixelFormat.RGBA_8888, which gives the overlay window an alpha channel.
        mWindowParams.format = 1;
        // Touches outside the small window go through to the app below, and the overlay never
        // takes key or keyboard focus.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mWindowParams.width = Util.dip2px(this, 50);
        mWindowParams.height = Util.dip2px(this, 50);

        // The same params object goes to the FloatLayoutWindow right after the window is added, so
        // both hold one shared set of window values.
        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }
}
