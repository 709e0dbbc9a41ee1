package com.garmeren.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.service.RTCService;

/**
 * Screen of a one-to-one audio (type 23) or video (type 22) call run by RTCService: the caller
 * waits for the answer, the callee accepts or hangs up. Reopened without a call (from the
 * notification or the floating window) it shows the running call, or hangs it up.
 */
public class RTCActivity extends DefaultActivity implements RTCService.RTCListener {
    private RTCService.RTCBinder binder;
    private SurfaceView remoteVideoView;
    private SurfaceView localVideoView;
    private Button acceptBtn;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (RTCService.RTCBinder) service;
            binder.setListener(RTCActivity.this);
            Intent intent = getIntent();
            if ("EXTRA_RTC_CALL_STOP".equals(intent.getAction())) {
                hangup();
            } else if (intent.hasExtra("type")) {
                binder.startup(intent.getBooleanExtra("initiator", false), intent.getLongExtra("rtcRoomId", 0),
                        intent.getIntExtra("type", 23), intent.getLongExtra("channelId", 0), intent.getLongExtra("roomId", 0),
                        intent.getLongExtra("callerId", 0), intent.getLongExtra("receiverId", 0), remoteVideoView, localVideoView);
            } else {
                binder.dispopup();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        remoteVideoView = new SurfaceView(this);
        root.addView(remoteVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        localVideoView = new SurfaceView(this);
        localVideoView.setZOrderMediaOverlay(true);
        root.addView(localVideoView, new FrameLayout.LayoutParams(360 / 2, 640 / 2));
        LinearLayout buttons = new LinearLayout(this);
        acceptBtn = new Button(this);
        acceptBtn.setText(R.string.accept);
        acceptBtn.setVisibility(getIntent().hasExtra("type") && !getIntent().getBooleanExtra("initiator", false) ? View.VISIBLE : View.GONE);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binder != null) {
                    binder.accept();
                    acceptBtn.setVisibility(View.GONE);
                }
            }
        });
        buttons.addView(acceptBtn);
        Button hangupBtn = new Button(this);
        hangupBtn.setText(R.string.hangup);
        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        });
        buttons.addView(hangupBtn);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        root.addView(buttons, params);
        setContentView(root);
        bindService(new Intent(this, RTCService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void hangup() {
        if (binder != null)
            binder.hangup();
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // a call going on keeps its video in a floating window
        if (binder != null && !isFinishing())
            binder.popup();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void acceptCallback() {
    }

    @Override
    public void hangupCallback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private static void start(Context context, boolean initiator, Long rtcRoomId, Long channelId, int type, Long roomId, Long callerId, Long receiverId) {
        Intent intent = new Intent(context, RTCActivity.class);
        intent.putExtra("initiator", initiator);
        intent.putExtra("rtcRoomId", rtcRoomId == null ? 0L : rtcRoomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("type", type);
        intent.putExtra("roomId", roomId);
        intent.putExtra("callerId", callerId);
        intent.putExtra("receiverId", receiverId);
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Calls peerId from the signed-in user selfId.
     */
    public static void call(Context context, Long rtcRoomId, Long channelId, int type, Long roomId, Long peerId, Long selfId) {
        start(context, true, rtcRoomId, channelId, type, roomId, selfId, peerId);
    }

    /**
     * Shows the call of peerId to the signed-in user selfId.
     */
    public static void receive(Context context, Long rtcRoomId, Long channelId, int type, Long roomId, Long peerId, Long selfId) {
        start(context, false, rtcRoomId, channelId, type, roomId, peerId, selfId);
    }
}
