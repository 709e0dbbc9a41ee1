/*
 * Builds a call screen in code and configures an RTCCore from RTCProxy with the activity, a close
 * callback, the room and the two surfaces, all before init and start. The call ends through the
 * hang-up button, through onClose from the core, or when the activity is destroyed, which calls
 * destory.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.common.rtc.Callback;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;

/**
 * Joins the live meeting at the given url (its last path segment names the room) until hung up.
 */
public class WebRtcVideoActivity extends DefaultActivity {
    private RTCCore rtcCore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView remoteView = new SurfaceView(this);
        root.addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SurfaceView localView = new SurfaceView(this);
        // The local preview is a second SurfaceView on top of the remote one. Media-overlay
        // z-order keeps it from being hidden behind the remote surface.
        localView.setZOrderMediaOverlay(true);
        // The preview is 180 by 320 pixels at the top-left, since these params carry no gravity.
        root.addView(localView, new FrameLayout.LayoutParams(180, 320));
        Button hangupBtn = new Button(this);
        hangupBtn.setText(R.string.hangup);
        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtcCore.hangUpCall();
                finish();
            }
        });
        root.addView(hangupBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        Uri meeting = Uri.parse(getIntent().getStringExtra("url"));
        rtcCore = RTCProxy.newInstance(this);
        rtcCore.setContext(this);
        rtcCore.setCallback(new Callback() {
            @Override
            public void onClose() {
                // onClose may run off the UI thread, so finish is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        rtcCore.setRoom(Uri.parse(meeting.getScheme() + "://" + meeting.getAuthority()), meeting.getLastPathSegment());
        rtcCore.setSurfaceView(localView, remoteView);
        rtcCore.init();
        rtcCore.start();
    }

    @Override
    protected void onDestroy() {
        rtcCore.destory();
        super.onDestroy();
    }

    public static void startLivingAudio(Activity activity, int requestCode, String url) {
        Intent intent = new Intent(activity, WebRtcVideoActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, requestCode);
    }
}
