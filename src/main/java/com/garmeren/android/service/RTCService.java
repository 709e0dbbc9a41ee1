/*
 * Runs a one-to-one audio or video call and signals it to the peer over chat messages. A bound
 * client gets RTCBinder, sets a listener, then calls startup. startup joins an IM channel named
 * from the two user ids, and the initiator sends an offer with subtype 1. Subtype 2 (accept)
 * starts the media session in handleConnect and subtype 3 (hang-up) ends it in handleDispose.
 * These subtypes come either from local binder calls, which also send them, or from the peer
 * through whenIMMessage. The remote video can be moved into a floating overlay window, and an
 * ongoing notification is shown while a call is connected.
 */
package com.garmeren.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.security.SecureRandom;
import java.util.List;

public class RTCService extends Service {

    private static final String TAG = "RTCService";

    private Handler mainHandler;

    private RTCCore mRTCCore;
    /**
     * Call type; 22 selects the video-call label for the offer, and whenIMMessage handles 22 and
     * 23.
     */
    private Integer type;
    /**
     * Media room id; set by startup when positive and replaced with a random number after each
     * successful chat send.
     */
    private String rtcRoom;
    private Long channelId;
    private Long callerId;
    private Long receiverId;
    private Long roomId;
    private SurfaceView remoteVideoView;
    private SurfaceView localVideoView;
    private FloatLayoutWindow remoteVideoLayout;
    private RTCListener mListener;
    private String ircRoom;
    private boolean initiator;

    private NotificationManager mNotificationManager;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RTCBinder mBinder;

    public RTCService() {
        mainHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowParams = new WindowManager.LayoutParams();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IMService.keepAlive(this, true);
        mBinder = new RTCBinder();
        // Registration lets whenIMMessage receive events; onDestroy unregisters before disposing.
        EventBus.getBus().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        handleDispose();
        IMService.partChannel(this);
        IMService.keepAlive(this, false);
        super.onDestroy();
    }

    /**
     * Reacts to the peer's signals: subtype 1 is ignored here, 2 connects and reports acceptance,
     * 3 disposes and reports hang-up. Unparsable text or a listener not yet set ends in the catch
     * block, which only prints the stack trace.
     */
    @Subscribe
    public void whenIMMessage(final IMMessageEvent event) {
        try {
            Chat chatMsg = new Gson().fromJson(event.text, Chat.class);
            if (chatMsg.Type == 22 || chatMsg.Type == 23) {
                if (chatMsg.SubType == 1) {
                    //do nothing
                } else if (chatMsg.SubType == 2) {
                    handleConnect();
                    mListener.acceptCallback();
                } else if (chatMsg.SubType == 3) {
                    handleDispose();
                    mListener.hangupCallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class RTCBinder extends Binder {

        /**
         * Stores all call parameters before handleStartup reads them. rtcRoomId, callerId and
         * receiverId are unboxed in comparisons, so they must be non-null; a room id of 0 or less
         * leaves rtcRoom unchanged.
         */
        public void startup(boolean initiator, Long rtcRoomId, Integer type, Long channelId, Long roomId, Long callerId, Long receiverId,
                            SurfaceView remoteVideoView, SurfaceView localVideoView) {
            RTCService.this.initiator = initiator;
            RTCService.this.type = type;
            RTCService.this.channelId = channelId;
            RTCService.this.roomId = roomId;
            RTCService.this.callerId = callerId;
            RTCService.this.receiverId = receiverId;
            RTCService.this.remoteVideoView = remoteVideoView;
            RTCService.this.localVideoView = localVideoView;
            if (rtcRoomId > 0) {
                RTCService.this.rtcRoom = "" + rtcRoomId;
            }
            handleStartup();
            if (RTCService.this.initiator) {
                // The extra info tags caller and recipient ids so the peer can tell who rings
                // whom.
                sendRtcMessage(RTCService.this.type, 1, "#rtcCaller=" + callerId + " #rtcRecipients=" + receiverId,
                        getString(RTCService.this.type == 22 ? R.string.video_call : R.string.audio_call));
            }
        }

        public void hangup() {
            // Local teardown runs first, then subtype 3 tells the peer.
            handleDispose();
            sendRtcMessage(RTCService.this.type, 3, "", getString(R.string.hangup));
        }

        public void accept() {
            // Media starts locally first, then subtype 2 tells the peer.
            handleConnect();
            sendRtcMessage(RTCService.this.type, 2, "", getString(R.string.accept));
        }

        public void mute(boolean isMic) {
            if(mRTCCore != null) {
                mRTCCore.toggleMic(isMic);
            }
        }

        public void switchCamera() {
            if(mRTCCore != null) {
                mRTCCore.switchCamera();

            }
        }

        public void popup() {
            handlePopup();
        }

        public void dispopup() {
            handleDispopup();
        }

        public void setListener(RTCListener listener) {
            mListener = listener;
        }
    }

    /**
     * Orders the two ids so both parties derive the same channel: caller 42 and receiver 7 give
     * "#7v42", and caller 7 and receiver 42 give "#7v42" too.
     */
    public void handleStartup() {
        ircRoom = "#";
        if (callerId > receiverId) {
            ircRoom += receiverId + "v" + callerId;
        } else {
            ircRoom += callerId + "v" + receiverId;
        }
        CLog.e("IRCROOM",ircRoom + "   " + rtcRoom);
        IMService.joinChannel(this, ircRoom);
    }

    /**
     * A new core is created on each call. setVideoSize, setRoom and setSurfaceView all run before
     * init and start. When the core reports the call ended, the callback clears itself first, then
     * disposes and informs the listener.
     */
    public void handleConnect() {
        showNotification();
        mRTCCore = RTCProxy.newInstance(this);
        mRTCCore.setCallback(() -> {
            mRTCCore.setCallback(null);
            handleDispose();
            mListener.hangupCallback();
        });
        mRTCCore.setVideoSize(360, 640);
        mRTCCore.setRoom(Uri.parse("https://appr.tc"), rtcRoom);
        mRTCCore.setSurfaceView(localVideoView, remoteVideoView);
        mRTCCore.init();
        mRTCCore.start();
    }

    /**
     * Can run repeatedly: the core is nulled after destroy, and the overlay is removed only while
     * it is attached.
     */
    public void handleDispose() {
        hideNotification();
        if(mRTCCore != null){
            mRTCCore.destory();
            mRTCCore = null;
        }
        if(remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    /**
     * The overlay is created once and reused; tapping it removes it and brings RTCActivity back to
     * the front. remoteVideoView must currently have a parent, because it is moved from that
     * parent into the overlay.
     */
    public void handlePopup() {
        if (remoteVideoLayout == null) {
            remoteVideoLayout = new FloatLayoutWindow(this);
            remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mWindowManager.removeView(remoteVideoLayout);
                    Intent intent = new Intent(RTCService.this, RTCActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }
        ViewGroup group = (ViewGroup) remoteVideoView.getParent();
        group.removeView(remoteVideoView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        remoteVideoLayout.addView(remoteVideoView, params);
        // Being not focusable and not touch-modal lets touches outside the overlay, and key input,
        // reach the windows behind it.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mWindowParams.format = PixelFormat.RGBA_8888;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mWindowParams.width = Util.dip2px(this, 90);
        // 90 by 160 dp keeps the 9:16 shape of the 360 by 640 video size set in handleConnect.
        mWindowParams.height = Util.dip2px(this, 160);
        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }

    /**
     * Removes the overlay but leaves remoteVideoView inside it.
     */
    private void handleDispopup() {
        if(remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    /**
     * Uses notification id 9, which hideNotification cancels. Distinct request codes 101 and 1024
     * keep the open-call and hang-up PendingIntents apart. The hang-up action is action 0, the one
     * shown in compact view.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Speaking");
        builder.setSmallIcon(R.mipmap.call_accept);

        Intent call = new Intent(this, RTCActivity.class);
        PendingIntent pIntent101 = PendingIntent.getActivity(this, 101, call, 0);
        builder.setContentIntent(pIntent101);

        Intent intent = new Intent(this, RTCActivity.class);
        intent.setAction("EXTRA_RTC_CALL_STOP");
        PendingIntent stop = PendingIntent.getActivity(this, 1024, intent, 0);
        builder.addAction(R.mipmap.call_hangup, getResources().getString(R.string.hangup), stop);

        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setMediaSession(new MediaSessionCompat(this, "MediaSession", new ComponentName(this, "android.intent.action.MEDIA_BUTTON"), null).getSessionToken());
        mediaStyle.setShowActionsInCompactView(0);

        builder.setStyle(mediaStyle);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);

        final Notification notification = builder.build();
        mNotificationManager.notify(9, notification);
    }

    private void hideNotification() {
        mNotificationManager.cancel(9);
    }

    /**
     * Posts the signal to the chat channel. The reply is moved to the main thread through
     * mainHandler because it touches fields and views. On success it picks a new random room in
     * [0, 100000000), joins the IM channel again, and forwards the chat with the room number in
     * PhotoID. On failure a snackbar is anchored to remoteVideoView.
     */
    private void sendRtcMessage(int type, int subType, String extrainfo, String message) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("subtype", subType));
        params.add(new NameValue("message", message));
        params.add(new NameValue("extrainfo", extrainfo));
        params.add(new NameValue("room", roomId));
        params.add(new NameValue("temp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            Integer radInt = new SecureRandom().nextInt(100000000);
                            rtcRoom = "" + radInt;
                            handleStartup();
                            chat.PhotoID = radInt.longValue();
                            String extra = new Gson().toJson(chat);
                            IMService.sendMessage(RTCService.this.getApplicationContext(), extra);
                        } else {
                            Snackbar.make(remoteVideoView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Implemented by the call UI; acceptCallback fires when the peer accepts, and hangupCallback
     * fires when the peer or the media core ends the call.
     */
    public interface RTCListener {
        void acceptCallback();

        void hangupCallback();
    }

}
