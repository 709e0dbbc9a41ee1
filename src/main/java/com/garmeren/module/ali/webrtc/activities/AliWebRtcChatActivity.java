/*
 * Runs one-to-one audio or video calls on the AliRtc engine, for both the caller and the callee.
 * The static call method starts the screen with extras. onCreate reads them, builds the views and
 * loads the other party's profile. The caller then fetches a token over HTTP and joins the channel
 * at once, while the callee joins only after pressing accept. Engine callbacks are moved to the UI
 * thread and end in updateRemoteDisplay, which fills two frames whose view tags record which user
 * each one shows. Every hang-up path ends in goHangup, which finishes only after a chain update
 * returns.
 */
package com.garmeren.module.ali.webrtc.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineImpl;
import com.alivc.rtc.AliRtcEngineNotify;
import com.alivc.rtc.AliRtcRemoteUserInfo;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeOutHelper;
import com.garmeren.android.eos.util.TimeOutListener;
import com.garmeren.android.events.GroupCallEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ali.util.ActivityCollector;
import com.garmeren.module.ali.webrtc.bean.AliWebRtcToken;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.webrtc.alirtcInterface.AliParticipantInfo;
import org.webrtc.alirtcInterface.AliStatusInfo;
import org.webrtc.alirtcInterface.AliSubscriberInfo;
import org.webrtc.sdk.SophonSurfaceView;

/**
 * Also serves as the click listener for every button, so onClick dispatches on the clicked view's
 * ID.
 */
public class AliWebRtcChatActivity extends DefaultActivity implements View.OnClickListener {

    private static final String TAG = "AliWebRtcChatActivity";
    /**
     * Frame for the smaller overlay. Its tag holds the string user ID it shows, either this
     * account's ID or a remote uid. Layout and swap code read this tag to decide where a surface
     * or avatar goes.
     */
    private FrameLayout sfSmallView;
    /**
     * Frame for the full-screen view, tagged the same way as sfSmallView. Code that moves a user
     * into one frame rewrites both tags so that each frame names a different user.
     */
    private FrameLayout sfBigView;
    private ImageView speakerModeBtn;
    private ImageView videoModeBtn;
    /**
     * Engine shared by the preview, room setup and all controls. It is created lazily from the
     * AliRtcEngine.getInstance singleton and reset to null by releaseEngine, so every later use
     * checks for null first.
     */
    private AliRtcEngineImpl mEngine;
    private LinearLayout acceptCallLayout;
    private LinearLayout ringComingLayout;
    private LinearLayout ringCallingLayout;
    private LinearLayout smallReviewLayout;
    private LinearLayout bigReviewLayout;
    private LinearLayout userInfoHeader;
    private LinearLayout llSpeakerControlView;
    private LinearLayout llModeControlView;
    private ImageView switchCameraBtn;
    private ImageView voiceMuteBtn;
    /**
     * True until the first remote track event that reaches the layout code. updateRemoteDisplay
     * uses it to start the call timer and build the initial arrangement once per screen.
     */
    private boolean isFirstTimeConnect = true;
    /**
     * Limits a failed channel join to a single retry, which reuses the token already held in
     * aliWebRtcToken.
     */
    private boolean isJoinRetried = false;
    private FontTextView tipTimeInfo;
    private ImageView headIconView;
    private FontTextView tipCallInfo;
    private TextView centerUserName;
    /**
     * Parsed response from initToken. It is kept so that onJoinChannelResult can rebuild the auth
     * info for its retry without sending another request.
     */
    private AliWebRtcToken aliWebRtcToken;
    private String rtcRoomId;
    /**
     * Account ID in string form. initData passes it to Long.valueOf, so a missing or non-numeric
     * extra throws there during onCreate.
     */
    private String targetAccounntId;
    private String meetingUrl;
    private boolean isCall;
    private boolean isVideo;
    /**
     * Ringtone player. Every stop path sets it to null afterward, so a second stop attempt finds
     * nothing to do.
     */
    private SoundPool mSoundPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering on the bus lets whenRTCCallChanged receive group call events while the
        // screen exists. onDestroy unregisters it.
        EventBus.getBus().register(this);
        // Records this instance so that the static call method's delayed check can tell whether
        // the screen actually came up.
        ActivityCollector.addActivity(this, this.getClass());
        // Lets an incoming call wake the screen and appear over the keyguard, and keeps the
        // display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemUtil.hideSystemNavBar(this);
        SystemUtil.hideSystemStatusBar(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_ali_web_rtc);
        // The extras must be read before initView and initData, which branch on isCall and isVideo
        // and use the room and target IDs.
        isVideo = getIntent().getBooleanExtra(isVideoKey, false);
        isCall = getIntent().getBooleanExtra(isCallKey, false);
        rtcRoomId = getIntent().getStringExtra(rtcRoomIdKey);
        targetAccounntId = getIntent().getStringExtra(targetAccounntIdKey);
        meetingUrl = getIntent().getStringExtra(meetingUrlKey);
        // initView must run first, because initData's profile callback and local preview write
        // into the views that initView looks up.
        initView();
        initData();
        AudioManager mgr = (AudioManager) (this.getSystemService(Context.AUDIO_SERVICE));
        float volumMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The ring volume is the music stream's current level as a fraction of its maximum. For
        // example, a level of 6 out of 15 gives 0.4 on both channels.
        float volum = volumCurrent / volumMax;
        // A pool allowing one stream. Playback is started from the load-complete listener instead
        // of right after load, because the sample is not playable until loading finishes.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        mSoundPool.load(this, R.raw.ring, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A loop value of -1 repeats the ring until it is stopped, played at the normal
                // rate of 1f with priority 1.
                soundPool.play(sampleId, volum, volum, 1, -1, 1f);
            }
        });
    }

    /**
     * Fills the header with the other party's profile. It then joins the room right away for the
     * caller and starts the local camera preview for video calls. The callee's join waits until
     * the accept button is pressed.
     */
    private void initData() {
        UserProxy.getInstance().getProfile(Long.valueOf(targetAccounntId), new EventCallback() {
            @Override
            public void callback(Event profile) {
                // The profile callback is not assumed to arrive on the UI thread, so the view
                // updates are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The avatar and name are filled in only when the lookup reports ret of 1
                        // together with a profile. Otherwise the header keeps its layout defaults.
                        if (ret == 1 && profile != null) {
                            // The avatar is sized to the header icon's layout width. It uses a
                            // short name built from the first and last names and a background
                            // color derived from the account ID.
                            FaceLoader.load(
                                    AliWebRtcChatActivity.this,
                                    profile.getAccountId(),
                                    Util.getShortName(
                                            profile.FirstName,
                                            profile.LastName),
                                    Util.getBackgroundColor(
                                            profile.getAccountId()),
                                    headIconView.getLayoutParams().width,
                                    headIconView);
                            centerUserName.setText(profile.FirstName);
                        }
                    }
                });
            }
        });
        // Both initRoom and initLocalReview create the engine lazily. Whichever runs first creates
        // it, and the other reuses it.
        if (isCall){
            initRoom();
        }
        if (isVideo) {
            initLocalReview();
        }
    }

    /**
     * Shows this device's camera in the full-screen frame before the call connects, with the
     * surface placed on top in Z order. When the remote side appears, updateRemoteDisplay clears
     * both frames and rebuilds the layout.
     */
    private void initLocalReview() {
        AliRtcEngine.AliVideoCanvas videoCanvas = new AliRtcEngine.AliVideoCanvas();
        SophonSurfaceView surface = new SophonSurfaceView(this);
        surface.setZOrderOnTop(true);
        surface.setZOrderMediaOverlay(true);
        sfBigView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoCanvas.view = surface;
        videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
        if (mEngine == null) {
            mEngine = (AliRtcEngineImpl) AliRtcEngine.getInstance(getApplicationContext());
        }
        // The canvas is bound to the camera track before startPreview, so the preview has a
        // surface to render into from its first frame.
        mEngine.setLocalViewConfig(videoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        mEngine.startPreview();
    }

    /**
     * Requests a token and installs the engine listeners. initToken is asynchronous and joins from
     * a UI-thread runnable, while this method also runs on the UI thread. As a result, the
     * listeners are in place before any join result can be reported.
     */
    private void initRoom() {
        if (mEngine == null) {
            mEngine = (AliRtcEngineImpl) AliRtcEngine.getInstance(getApplicationContext());
        }
        initToken();
        // Every callback that touches views posts its work to the UI thread, because engine
        // callbacks are not assumed to arrive there.
        mEngine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
            @Override
            public void onOccurError(int error) {
            }

            @Override
            public void onOccurWarning(int warn) {
            }

            @Override
            public void onJoinChannelResult(int result) {
                AliWebRtcChatActivity.this.runOnUiThread(() -> {
                    // A result of zero means the join succeeded and nothing else happens. Any
                    // other code leads either to the retry or to the hang-up.
                    if (result != 0) {
                        // The retry needs a parsed token and happens once. For example, the first
                        // failure sets isJoinRetried and rejoins with the same credentials, and a
                        // second failure falls through to the else branch.
                        if (aliWebRtcToken != null && !isJoinRetried) {
                            isJoinRetried = true;
                            AliRtcAuthInfo aliRtcAuthInfo = new AliRtcAuthInfo();
                            aliRtcAuthInfo.setConferenceId(rtcRoomId);
                            aliRtcAuthInfo.setAppid(aliWebRtcToken.getData().getAppid());
                            aliRtcAuthInfo.setNonce(aliWebRtcToken.getData().getNonce());
                            aliRtcAuthInfo.setTimestamp(aliWebRtcToken.getData().getTimestamp());
                            aliRtcAuthInfo.setUserId(aliWebRtcToken.getData().getUserid());
                            List<String> gslbAddresList = aliWebRtcToken.getData().getGslb();
                            // The engine takes the server address list as an array, so the list is
                            // copied into an array of the same size.
                            aliRtcAuthInfo.setGslb(gslbAddresList.toArray(new String[gslbAddresList.size()]));
                            aliRtcAuthInfo.setToken(aliWebRtcToken.getData().getToken());
                            // The engine may have been released while this runnable waited on the
                            // UI queue. In that case the retry is skipped.
                            if (mEngine != null) {
                                // The second join argument is this account's numeric ID converted
                                // to a string.
                                mEngine.joinChannel(aliRtcAuthInfo, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                            }
                        } else {
                            // Stops the ring, releases the engine, then leaves through goHangup,
                            // the same order the hang-up buttons use.
                            stopRing();
                            releaseEngine();
                            goHangup();
                        }
                    }
                });
            }

            @Override
            public void onLeaveChannelResult(int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful leave finishes the screen from here. goHangup also
                        // finishes it through its own callback.
                        if (result == 0) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onPublishResult(int result, String streamType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onUnpublishResult(int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onSubscribeResult(final String uid, int result, final AliRtcEngine.AliRtcVideoTrack track, final AliRtcEngine.AliRtcAudioTrack audioTrack) {
                AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only a successful subscribe refreshes the layout, using the video and
                        // audio tracks the engine reports for that user.
                        if (result == 0) {
                            updateRemoteDisplay(uid, audioTrack, track);
                        }
                    }
                });
            }

            @Override
            public void onUnsubscribeResult(int result, String uid) {
                AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Passing no audio and no video track makes updateRemoteDisplay treat the
                        // user as having no video. After the first connection, a video call then
                        // shows that user's avatar in the frame tagged with the uid.
                        updateRemoteDisplay(uid, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo);
                    }
                });
            }

            @Override
            public void onConnectionLost() {
            }

            @Override
            public void onTryToReconnect() {
            }

            @Override
            public void onConnectionRecovery() {
            }

            @Override
            public void onNetworkQualityChanged(AliRtcEngine.AliRtcNetworkQuality localNetworkQuality) {
            }
        });
        mEngine.setRtcEngineNotify(new AliRtcEngineNotify() {
            @Override
            public void onRemoteUserOnLineNotify(String uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onRemoteUserOffLineNotify(String uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any remote user going offline ends the call on this side as well.
                        removeRemoteUser(uid);
                    }
                });
            }

            @Override
            public void onRemoteUserUnPublish(AliRtcEngine aliRtcEngine, String uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An unpublish is handled like an unsubscribe: no tracks, so the layout
                        // falls back to the avatar path.
                        updateRemoteDisplay(uid, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo);
                    }
                });
            }

            @Override
            public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // New or changed remote tracks go through the same layout path as a
                        // successful subscribe.
                        updateRemoteDisplay(uid, aliRtcAudioTrack, aliRtcVideoTrack);
                    }
                });
            }

            @Override
            public void onBye(int code) {
            }

            @Override
            public void onSubscribeChangedNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack videoTrack) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onParticipantStatusNotify(AliStatusInfo[] statusInfo, int arraySize) {
            }

            @Override
            public void onParticipantSubscribeNotify(AliSubscriberInfo[] subscriberInfo, int arraySize) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFirstFramereceived(String uid, String streamType, String mediaType, int firstFrametime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFirstPacketSent(String uid, String streamType, String mediaType, int firstPackettime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onFirstPacketReceived(String uid, String streamType, String mediaType, int firstPackettime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onParticipantUnsubscribeNotify(AliParticipantInfo[] participantInfo, int arraySize) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    /**
     * Ends the call when the remote user leaves. It runs the same sequence as the hang-up buttons:
     * stop the ring, release the engine, then goHangup.
     */
    private void removeRemoteUser(String uid) {
        if (mSoundPool != null){
            mSoundPool.stop(1);
            mSoundPool = null;
        }
        releaseEngine();
        goHangup();
    }

    /**
     * Rebuilds the two frames for a remote user's current tracks. The first call after connecting
     * starts the duration timer and puts the remote party in the big frame and this device in the
     * small one. Later calls update only the frame tagged with the uid. A frame shows a video
     * surface when a camera canvas exists, and otherwise an avatar loaded asynchronously from the
     * user's profile.
     */
    private void updateRemoteDisplay(final String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, AliRtcEngine.AliRtcVideoTrack track) {
        // After releaseEngine there is nothing to render, so late events are ignored.
        if (mEngine == null) {
            return;
        }
        // Any remote track event means the other side is present, so the ring is stopped here too.
        if (mSoundPool != null){
            mSoundPool.stop(1);
            mSoundPool = null;
        }
        // A null lookup result leaves the layout unchanged.
        AliRtcRemoteUserInfo aliRtcRemoteUserInfo = mEngine.getUserInfo(uid);
        if (aliRtcRemoteUserInfo == null) {
            return;
        }
        AliRtcEngine.AliVideoCanvas canvas = aliRtcRemoteUserInfo.getCameraCanvas();

        AliRtcEngine.AliVideoCanvas remoteCanvas = null;

        // No-video and screen-only tracks leave remoteCanvas null, so the code below falls back to
        // the avatar. Camera and both-track cases reuse or create a camera canvas. Any other value
        // returns before the layout is touched.
        if (track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {

        } else if (track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera) {
            // Reuses the canvas the engine already holds for this user when it has a view, so the
            // same surface keeps rendering across repeated updates.
            remoteCanvas = createCanvasIfNull(canvas);
            mEngine.setRemoteViewConfig(remoteCanvas, uid,
                    AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);

        } else if (track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen) {

        } else if (track == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            remoteCanvas = createCanvasIfNull(canvas);
            // With both tracks present, only the camera track is bound and rendered.
            mEngine.setRemoteViewConfig(remoteCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        } else {
            return;
        }
        // Clears the dialing or invite tip once remote media has been seen.
        tipCallInfo.setText(null);
        if (isFirstTimeConnect) {
            isFirstTimeConnect = false;
            // The timer starts once per call. goHangup and onDestroy cancel it through
            // TimeHelper.cancel.
            TimeHelper.setTimer(new TimeHelper.TimeHelperListener() {
                @Override
                public void onNewTicks(final long ticks) {
                    // Ticks are divided by ten before formatting. For example, 650 ticks are
                    // passed to getDurationTime as 65.
                    String realTime = DateUtil.getDurationTime(ticks / 10);
                    tipTimeInfo.setText(realTime);
                }
            });
            // The tags set up the initial arrangement: this account's ID on the small frame and
            // the remote uid on the big one. Clearing both frames also removes the preview that
            // initLocalReview added.
            sfSmallView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
            sfBigView.setTag(uid);
            sfBigView.removeAllViews();
            sfSmallView.removeAllViews();
            //默认情况下外放模式
            if (isVideo) {
                // Video calls default to the speakerphone when the call connects.
                mEngine.enableSpeakerphone(true);
                if (remoteCanvas != null) {
                    // A View can have only one parent, and addView throws if it already has one.
                    // The surface is therefore removed from any frame holding it before being
                    // added here.
                    ViewParent parent = remoteCanvas.view.getParent();
                    if (parent != null && parent instanceof FrameLayout) {
                        ((FrameLayout) parent).removeAllViews();
                    }
                    SophonSurfaceView surface = (SophonSurfaceView)remoteCanvas.view;
                    // The big-frame surface is kept below other surfaces, so the small overlay's
                    // surface can draw over it.
                    surface.setZOrderOnTop(false);
                    surface.setZOrderMediaOverlay(false);
                    sfBigView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }else{
                // Audio calls show the remote user's avatar full screen. The profile request is
                // asynchronous, so the image view is added on the UI thread when the profile
                // returns.
                UserProxy.getInstance().getProfile(Long.valueOf(uid), new EventCallback() {
                    @Override
                    public void callback(Event profile) {
                        AliWebRtcChatActivity.this.runOnUiThread(()->{
                            if (profile != null){
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SystemUtil.getScreenWidth(AliWebRtcChatActivity.this), SystemUtil.getScreenHeight(AliWebRtcChatActivity.this));
                                ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                faceView.setLayoutParams(params);
                                faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                FaceLoader.load(
                                        AliWebRtcChatActivity.this,
                                        Math.abs(profile.getAccountId()),
                                        profile.FirstName,
                                        Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                        SystemUtil.getScreenWidth(AliWebRtcChatActivity.this),
                                        faceView);
                                sfBigView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        });
                    }
                });
            }

            // If the local camera is on, a new preview surface goes into the small frame, on top
            // in Z order. Otherwise this account's avatar fills the small frame once its profile
            // loads.
            if (mEngine.isCameraOn()) {
                videoModeBtn.setSelected(true);
                AliRtcEngine.AliVideoCanvas videoCanvas = new AliRtcEngine.AliVideoCanvas();
                SophonSurfaceView surface = new SophonSurfaceView(this);
                videoCanvas.view = surface;
                videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
                // A fresh canvas is bound for the local camera here, because clearing the frames
                // removed the earlier preview surface from the hierarchy.
                mEngine.setLocalViewConfig(videoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);
                mEngine.startPreview();
                sfSmallView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }else{
                videoModeBtn.setSelected(false);
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event profile) {
                        AliWebRtcChatActivity.this.runOnUiThread(()->{
                            if (profile != null){
                                // The avatar takes the small overlay's layout width and height, so
                                // it matches the overlay box rather than the screen.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(smallReviewLayout.getLayoutParams().width, smallReviewLayout.getLayoutParams().height);
                                ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                faceView.setLayoutParams(params);
                                faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                FaceLoader.load(
                                        AliWebRtcChatActivity.this,
                                        Math.abs(profile.getAccountId()),
                                        profile.FirstName,
                                        Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                        smallReviewLayout.getLayoutParams().width,
                                        faceView);
                                sfSmallView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        });
                    }
                });
            }
            // Hides the incoming-call row and shows the in-call controls row.
            ringComingLayout.setVisibility(View.GONE);
            ringCallingLayout.setVisibility(View.VISIBLE);
        } else {
            // Later updates replace the content of the frame showing the uid. The big frame is
            // cleared if its tag matches; in every other case the small frame is cleared.
            if (isVideo) {
                if (sfBigView.getTag() != null && sfBigView.getTag().toString().equals(uid)) {
                    sfBigView.removeAllViews();
                } else {
                    sfSmallView.removeAllViews();
                }
                // A non-null remoteCanvas means camera video is available. Its surface is detached
                // from any previous parent and placed back into the frame the uid occupied.
                if (remoteCanvas != null) {
                    ViewParent parent = remoteCanvas.view.getParent();
                    if (parent != null && parent instanceof FrameLayout) {
                        ((FrameLayout) parent).removeAllViews();
                    }
                    SophonSurfaceView surface = (SophonSurfaceView)remoteCanvas.view;
                    // Z order follows the frame: below for the big frame and on top for the small
                    // one, so the overlay always draws over the full-screen view. Both tags are
                    // rewritten so they name different users.
                    if (sfBigView.getTag() != null && sfBigView.getTag().toString().equals(uid)) {
                        surface.setZOrderOnTop(false);
                        surface.setZOrderMediaOverlay(false);
                        sfBigView.setTag(uid);
                        sfSmallView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        sfBigView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        surface.setZOrderOnTop(true);
                        surface.setZOrderMediaOverlay(true);
                        sfSmallView.setTag(uid);
                        sfBigView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        sfSmallView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }else{
                    // Without a video canvas, the user's avatar is shown. Which frame receives it
                    // is decided from the small frame's tag when the profile arrives, not when the
                    // event came in.
                    UserProxy.getInstance().getProfile(Long.valueOf(uid), new EventCallback() {
                        @Override
                        public void callback(Event profile) {
                            AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (profile != null){
                                        boolean isSmallView = false;
                                        if (sfSmallView.getTag() != null && sfSmallView.getTag().toString().equals(uid)) {
                                            isSmallView = true;
                                        }
                                        int screenWidth;
                                        int screenHeight;
                                        if (isSmallView) {
                                            // Avatar dimensions are the overlay box size for the
                                            // small frame and the full screen size for the big
                                            // frame. The width also sets the loaded image size.
                                            screenWidth = smallReviewLayout.getLayoutParams().width;
                                            screenHeight = smallReviewLayout.getLayoutParams().height;
                                        }else{
                                            screenWidth = SystemUtil.getScreenWidth(AliWebRtcChatActivity.this);
                                            screenHeight = SystemUtil.getScreenHeight(AliWebRtcChatActivity.this);
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                screenWidth,
                                                faceView);
                                        if (isSmallView) {
                                            sfSmallView.setTag(uid);
                                            sfBigView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                            sfSmallView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        } else {
                                            sfBigView.setTag(uid);
                                            sfSmallView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                            sfBigView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                // Video calls show the small overlay, the camera switch and the mode controls.
                // Audio calls show the user header and speaker controls instead.
                smallReviewLayout.setVisibility(View.VISIBLE);
                userInfoHeader.setVisibility(View.GONE);
                switchCameraBtn.setVisibility(View.VISIBLE);
                llModeControlView.setVisibility(View.VISIBLE);
                llSpeakerControlView.setVisibility(View.GONE);
            } else {
                smallReviewLayout.setVisibility(View.GONE);
                userInfoHeader.setVisibility(View.VISIBLE);
                switchCameraBtn.setVisibility(View.GONE);
                llModeControlView.setVisibility(View.GONE);
                llSpeakerControlView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the given canvas when it already carries a view. Otherwise it builds a new
     * auto-render canvas whose surface is on top in Z order. Callers that place the surface in the
     * big frame reset the Z order themselves.
     */
    private AliRtcEngine.AliVideoCanvas createCanvasIfNull(AliRtcEngine.AliVideoCanvas remoteCanvas){
        if (remoteCanvas == null || remoteCanvas.view == null){
            remoteCanvas = new AliRtcEngine.AliVideoCanvas();
            SophonSurfaceView slaveView = new SophonSurfaceView(this);
            slaveView.setZOrderOnTop(true);
            slaveView.setZOrderMediaOverlay(true);
            remoteCanvas.view = slaveView;
            remoteCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
        }
        return remoteCanvas;
    }

    /**
     * Requests join credentials for rtcRoomId over HTTP and joins the channel from the response. A
     * network failure or a response that fails to parse ends the call. An empty body neither joins
     * nor hangs up.
     */
    private void initToken() {
        Request request;
        Request.Builder request_builder = new Request.Builder();
        StringBuilder url = new StringBuilder()
                .append("https://api.service.example/prg/webservice?")
                .append("action=")
                .append("rtc");
        url.append("&room=")
                .append(rtcRoomId);
        url.append("&udid=")
                .append(AppConfiguration.get().UDID);
        url.append("&gid=")
                .append(AppConfiguration.get().GID);
        // The sig parameter is the MD5 digest of the GID string, as produced by
        // CodeUtil.getEncodedMD5.
        url.append("&sig=")
                .append(CodeUtil.getEncodedMD5(String.valueOf(AppConfiguration.get().GID)));

        request_builder.url(url.toString());
        request = request_builder.build();
        // Replaces the process-wide java.net default cookie handler with one that accepts all
        // cookies. This affects every later user of that default, not just this screen.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        // Connect, read and write each time out after 15 * 1000 ms, which is 15 seconds. A new
        // client is built on every call to this method.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure, the ring stops and the call hangs up. The engine is released when
                // onDestroy runs after finish.
                AliWebRtcChatActivity.this.runOnUiThread(() -> {
                    stopRing();
                    goHangup();
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read on OkHttp's callback thread before switching to the UI thread.
                // Reading may block on the network, and a response body can be consumed only once.
                final String bodyString = body.string();
                AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(bodyString)) {
                                Gson gson = new Gson();
                                // Stored in the field so that onJoinChannelResult can use it for
                                // the single join retry.
                                aliWebRtcToken = gson.fromJson(bodyString, AliWebRtcToken.class);
                                AliRtcAuthInfo aliRtcAuthInfo = new AliRtcAuthInfo();
                                aliRtcAuthInfo.setConferenceId(rtcRoomId);
                                aliRtcAuthInfo.setAppid(aliWebRtcToken.getData().getAppid());
                                aliRtcAuthInfo.setNonce(aliWebRtcToken.getData().getNonce());
                                aliRtcAuthInfo.setTimestamp(aliWebRtcToken.getData().getTimestamp());
                                aliRtcAuthInfo.setUserId(aliWebRtcToken.getData().getUserid());
                                List<String> gslbAddresList = aliWebRtcToken.getData().getGslb();
                                aliRtcAuthInfo.setGslb(gslbAddresList.toArray(new String[gslbAddresList.size()]));
                                aliRtcAuthInfo.setToken(aliWebRtcToken.getData().getToken());
                                // The engine may have been released while the request was in
                                // flight, for example if the user hung up. In that case the join
                                // is skipped.
                                if (mEngine != null) {
                                    mEngine.joinChannel(aliRtcAuthInfo, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                }
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            stopRing();
                            goHangup();
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the views, wires the clicks and sets the starting state. The caller sees a dialing
     * tip with the accept row hidden. The callee sees an invite tip chosen by video or audio, plus
     * the accept row. The big preview area is visible only for video, and the small overlay stays
     * hidden until later layout code shows it.
     */
    private void initView() {
        headIconView = findViewById(R.id.head_icon_view);
        tipCallInfo = findViewById(R.id.tip_call_info);
        centerUserName = findViewById(R.id.center_user_name);
        acceptCallLayout = findViewById(R.id.accept_call_layout);
        bigReviewLayout = findViewById(R.id.big_review_layout);
        smallReviewLayout = findViewById(R.id.small_review_layout);
        smallReviewLayout.setOnClickListener(this);
        llModeControlView = findViewById(R.id.ll_mode_control_view);
        userInfoHeader = findViewById(R.id.user_info_header);
        ringCallingLayout = findViewById(R.id.ring_calling_layout);
        ringComingLayout = findViewById(R.id.ring_coming_layout);
        llSpeakerControlView = findViewById(R.id.ll_speaker_control_view);
        tipTimeInfo = findViewById(R.id.tip_time_info);
        switchCameraBtn = findViewById(R.id.switch_camera_btn);
        voiceMuteBtn = findViewById(R.id.voice_mute_btn);
        ImageView hangupBtn = findViewById(R.id.hangup_btn);
        videoModeBtn = findViewById(R.id.video_mode_btn);
        speakerModeBtn = findViewById(R.id.speaker_mode_btn);
        speakerModeBtn.setOnClickListener(this);
        videoModeBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        voiceMuteBtn.setOnClickListener(this);
        switchCameraBtn.setOnClickListener(this);
        sfSmallView = findViewById(R.id.sf_small_view);
        sfBigView = findViewById(R.id.sf_big_view);
        if (isCall) {
            tipCallInfo.setText("\u62e8\u53f7\u4e2d...");
            acceptCallLayout.setVisibility(View.GONE);
        } else {
            if (isVideo) {
                tipCallInfo.setText("\u9080\u8bf7\u4f60\u89c6\u9891\u901a\u8bdd");
            } else {
                tipCallInfo.setText("\u9080\u8bf7\u4f60\u8bed\u97f3\u901a\u8bdd");
            }
            acceptCallLayout.setVisibility(View.VISIBLE);
        }
        if (isVideo) {
            bigReviewLayout.setVisibility(View.VISIBLE);
        } else {
            bigReviewLayout.setVisibility(View.GONE);
        }
        smallReviewLayout.setVisibility(View.GONE);
        // The incoming-call buttons live outside the fields above and are wired by ID only.
        findViewById(R.id.call_hangup_btn).setOnClickListener(this);
        findViewById(R.id.call_accept_btn).setOnClickListener(this);
    }

    /**
     * Single dispatcher for every button. Buttons that depend on the engine do nothing while it is
     * null, which is before a callee accepts and after any release.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // Accept stops the ring and joins from here, because the callee's initData did not call
        // initRoom. The header stays visible only for audio calls.
        if (v.getId() == R.id.call_accept_btn) {
            stopRing();
            initRoom();
            tipCallInfo.setText("\u6b63\u5728\u8fde\u63a5\u4e2d..");
            if (isVideo){
                userInfoHeader.setVisibility(View.GONE);
            }else{
                userInfoHeader.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.call_hangup_btn) {
            stopRing();
            releaseEngine();
            goHangup();
        } else if (v.getId() == R.id.hangup_btn) {
            stopRing();
            releaseEngine();
            goHangup();
        } else if (v.getId() == R.id.video_mode_btn) {
            if (mEngine != null) {
                // The button's new state and the publish setting are both the inverse of the
                // camera state read before the change. publish then sends the new configuration.
                videoModeBtn.setSelected(!mEngine.isCameraOn());
                mEngine.configLocalCameraPublish(!mEngine.isCameraOn());
                mEngine.publish();
                // Turning video on builds a fresh preview surface. It goes into whichever frame is
                // tagged with this account's ID, and is on top in Z order only when that frame is
                // the small one.
                if (videoModeBtn.isSelected()) {
                    switchCameraBtn.setVisibility(View.VISIBLE);
                    AliRtcEngine.AliVideoCanvas videoCanvas = new AliRtcEngine.AliVideoCanvas();
                    SophonSurfaceView surface = new SophonSurfaceView(this);
                    if (sfSmallView.getTag() != null && sfSmallView.getTag().toString().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        surface.setZOrderOnTop(true);
                        surface.setZOrderMediaOverlay(true);
                    }
                    videoCanvas.view = surface;
                    videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
                    if (mEngine == null) {
                        mEngine = (AliRtcEngineImpl) AliRtcEngine.getInstance(getApplicationContext());
                    }
                    mEngine.setLocalViewConfig(videoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    mEngine.startPreview();
                    if (sfSmallView.getTag() != null && sfSmallView.getTag().toString().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        sfSmallView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        sfBigView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                } else {
                    // Turning video off stops the local preview, hides the camera switch and shows
                    // this account's avatar. The avatar is sized for whichever frame holds this
                    // account's ID when the profile returns.
                    if (mEngine != null) {
                        mEngine.stopPreview();
                    }
                    switchCameraBtn.setVisibility(View.GONE);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(Event profile) {
                            AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (profile != null){
                                        int screenWidth;
                                        int screenHeight;
                                        boolean isSmallView = false;
                                        if (sfSmallView.getTag() != null && sfSmallView.getTag().toString().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                            isSmallView = true;
                                        }
                                        if (isSmallView) {
                                            screenWidth = smallReviewLayout.getLayoutParams().width;
                                            screenHeight = smallReviewLayout.getLayoutParams().height;
                                        }else{
                                            screenWidth = SystemUtil.getScreenWidth(AliWebRtcChatActivity.this);
                                            screenHeight = SystemUtil.getScreenHeight(AliWebRtcChatActivity.this);
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                screenWidth,
                                                faceView);
                                        if (isSmallView) {
                                            sfSmallView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                            sfSmallView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        } else {
                                            sfBigView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                            sfBigView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else if (v.getId() == R.id.speaker_mode_btn) {
            if (mEngine != null) {
                // The button is set to the inverse of the current speaker state, then the engine
                // is switched to match.
                speakerModeBtn.setSelected(!mEngine.isSpeakerOn());
                mEngine.enableSpeakerphone(!mEngine.isSpeakerOn());
            }
        } else if (v.getId() == R.id.voice_mute_btn) {
            if (mEngine != null) {
                // The selection toggles first, so the mic is muted exactly when the button shows
                // as selected.
                voiceMuteBtn.setSelected(!voiceMuteBtn.isSelected());
                mEngine.muteLocalMic(voiceMuteBtn.isSelected());
            }
        } else if (v.getId() == R.id.switch_camera_btn) {
            if (mEngine != null) {
                mEngine.switchCamera();
            }
        } else if (v.getId() == R.id.small_review_layout) {
            //小视窗的点击事件
            if (mEngine != null && sfSmallView.getTag() != null && sfBigView.getTag() != null) {
                AliRtcRemoteUserInfo smallViewUserInfo = mEngine.getUserInfo(sfSmallView.getTag().toString());
                AliRtcRemoteUserInfo bigViewUserInfo = mEngine.getUserInfo(sfBigView.getTag().toString());
                sfBigView.removeAllViews();
                sfSmallView.removeAllViews();
                // Small-to-big case. The remote surface is detached, put below in Z order and
                // added to the big frame, and the big tag updates at once.
                if (smallViewUserInfo != null && !TextUtils.isEmpty(smallViewUserInfo.getUserID())) {
                    if (smallViewUserInfo.getCameraCanvas() != null && smallViewUserInfo.getCameraCanvas().view != null) {
                        SophonSurfaceView remoteSurface = (SophonSurfaceView)smallViewUserInfo.getCameraCanvas().view;
                        ViewParent parent = remoteSurface.getParent();
                        if (parent != null && parent instanceof FrameLayout) {
                            ((FrameLayout) parent).removeAllViews();
                        }
                        remoteSurface.setZOrderOnTop(false);
                        remoteSurface.setZOrderMediaOverlay(false);
                        sfBigView.addView(remoteSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        sfBigView.setTag(smallViewUserInfo.getUserID());
                    }else{
                        // No remote video canvas, so the remote avatar is shown full screen. The
                        // big tag changes only when the profile returns.
                        UserProxy.getInstance().getProfile(Long.valueOf(smallViewUserInfo.getUserID()), new EventCallback() {
                            @Override
                            public void callback(Event profile) {
                                AliWebRtcChatActivity.this.runOnUiThread(()->{
                                    if (profile != null) {
                                        sfBigView.setTag(smallViewUserInfo.getUserID());
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SystemUtil.getScreenWidth(AliWebRtcChatActivity.this), SystemUtil.getScreenHeight(AliWebRtcChatActivity.this));
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                SystemUtil.getScreenWidth(AliWebRtcChatActivity.this),
                                                faceView);
                                        sfBigView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                            }
                        });
                    }
                    // This device takes the small frame: a new preview surface on top in Z order
                    // when the camera is on, or this account's avatar otherwise.
                    if (mEngine.isCameraOn()) {
                        AliRtcEngine.AliVideoCanvas videoCanvas = new AliRtcEngine.AliVideoCanvas();
                        SophonSurfaceView surface = new SophonSurfaceView(this);
                        videoCanvas.view = surface;
                        videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
                        mEngine.setLocalViewConfig(videoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                        surface.setZOrderOnTop(true);
                        surface.setZOrderMediaOverlay(true);
                        mEngine.startPreview();
                        sfSmallView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        sfSmallView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                            @Override
                            public void callback(Event profile) {
                                AliWebRtcChatActivity.this.runOnUiThread(()->{
                                    if (profile != null) {
                                        // In this path the tag comes from the returned profile's
                                        // account ID rather than from AppConfiguration.
                                        sfSmallView.setTag(String.valueOf(profile.getAccountId()));
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(smallReviewLayout.getLayoutParams().width, smallReviewLayout.getLayoutParams().height);
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                smallReviewLayout.getLayoutParams().width,
                                                faceView);
                                        sfSmallView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                            }
                        });
                    }
                } else if (bigViewUserInfo != null && !TextUtils.isEmpty(bigViewUserInfo.getUserID())) {
                    if (bigViewUserInfo.getCameraCanvas() != null && bigViewUserInfo.getCameraCanvas().view != null) {
                        SophonSurfaceView remoteSurface = (SophonSurfaceView)bigViewUserInfo.getCameraCanvas().view;
                        ViewParent parent = remoteSurface.getParent();
                        if (parent != null && parent instanceof FrameLayout) {
                            ((FrameLayout) parent).removeAllViews();
                        }
                        remoteSurface.setZOrderOnTop(true);
                        remoteSurface.setZOrderMediaOverlay(true);
                        sfSmallView.addView(remoteSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        sfSmallView.setTag(bigViewUserInfo.getUserID());
                    }else{
                        UserProxy.getInstance().getProfile(Long.valueOf(bigViewUserInfo.getUserID()), new EventCallback() {
                            @Override
                            public void callback(Event profile) {
                                AliWebRtcChatActivity.this.runOnUiThread(()->{
                                    if (profile != null) {
                                        sfSmallView.setTag(bigViewUserInfo.getUserID());
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(smallReviewLayout.getLayoutParams().width, smallReviewLayout.getLayoutParams().height);
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                smallReviewLayout.getLayoutParams().width,
                                                faceView);
                                        sfSmallView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                            }
                        });
                    }
                    // The local preview placed in the big frame is kept below in Z order, so the
                    // remote overlay in the small frame stays visible.
                    if (mEngine.isCameraOn()) {
                        AliRtcEngine.AliVideoCanvas videoCanvas = new AliRtcEngine.AliVideoCanvas();
                        SophonSurfaceView surface = new SophonSurfaceView(this);
                        surface.setZOrderOnTop(false);
                        surface.setZOrderMediaOverlay(false);
                        videoCanvas.view = surface;
                        videoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
                        mEngine.setLocalViewConfig(videoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                        mEngine.startPreview();
                        sfBigView.setTag(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        sfBigView.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }else{
                        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                            @Override
                            public void callback(Event profile) {
                                AliWebRtcChatActivity.this.runOnUiThread(()->{
                                    if (profile != null) {
                                        // As in the small-frame avatar path, the tag is taken from
                                        // the returned profile's account ID.
                                        sfBigView.setTag(String.valueOf(profile.getAccountId()));
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SystemUtil.getScreenWidth(AliWebRtcChatActivity.this), SystemUtil.getScreenHeight(AliWebRtcChatActivity.this));
                                        ImageView faceView = new ImageView(AliWebRtcChatActivity.this);
                                        faceView.setLayoutParams(params);
                                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        FaceLoader.load(
                                                AliWebRtcChatActivity.this,
                                                Math.abs(profile.getAccountId()),
                                                profile.FirstName,
                                                Util.getBackgroundColor(Math.abs(profile.getAccountId())),
                                                SystemUtil.getScreenWidth(AliWebRtcChatActivity.this),
                                                faceView);
                                        sfBigView.addView(faceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Cancels the call timer and reports the end of the call for rtcRoomId through ChainUtil. The
     * activity finishes only inside that callback, whatever isSuccess holds, so the screen stays
     * open until the callback arrives.
     */
    private void goHangup() {
        TimeHelper.cancel();
        // Reads a per-account value from storage whose name is derived from APP through Util.md5.
        // The value is passed unchanged to the chain call below.
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" +
                AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.changeGroupliveMeetingRoom(AppConfiguration.get().profileGroupChatId, String.valueOf(
                AppConfiguration.get().ACCOUNT_ID), "", "Live call ended", rtcRoomId, pvk, new IDCallback() {
            @Override
            public void callback(boolean isSuccess, String id, String result) {
                AliWebRtcChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Stops SoundPool stream ID 1 and drops the pool reference. A repeat call finds the field null
     * and does nothing.
     */
    private void stopRing(){
        if (mSoundPool != null){
            mSoundPool.stop(1);
            mSoundPool = null;
        }
    }

    /**
     * Detaches both listeners before leaving the channel, so later engine callbacks no longer
     * reach this activity. The field is then nulled, which makes repeated calls do nothing and
     * turns every other engine use into a no-op.
     */
    private void releaseEngine() {
        if (mEngine != null) {
            mEngine.setRtcEngineNotify(null);
            mEngine.setRtcEngineEventListener(null);
            mEngine.stopPreview();
            mEngine.leaveChannel();
            mEngine = null;
        }
    }

    /**
     * Final cleanup for every exit path, including finish from goHangup. Each step checks for, or
     * tolerates, an earlier release.
     */
    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        ActivityCollector.removeActivity(this);
        if (mSoundPool != null){
            mSoundPool.stop(1);
            mSoundPool = null;
        }
        TimeHelper.cancel();
        releaseEngine();
        super.onDestroy();
    }

    /**
     * 当前房间的通话变化时挂断
     *@param groupCallEvent 群组通话事件
     */
    @Subscribe
    public void whenRTCCallChanged(GroupCallEvent groupCallEvent){
        // Only events whose gk equals this room's ID end the call. Events for other rooms are
        // ignored.
        if (groupCallEvent.gk.equals(rtcRoomId)){
            if (mSoundPool != null){
                mSoundPool.stop(1);
                mSoundPool = null;
            }
            releaseEngine();
            goHangup();
        }
    }
    /**
     * Extra keys written by call and read by onCreate. Both sides must use these same constants.
     */
    private final static String isVideoKey = "isVideo";
    private final static String isCallKey = "isCall";
    private final static String rtcRoomIdKey = "rtcRoomId";
    private final static String targetAccounntIdKey = "targetAccounntId";
    private final static String meetingUrlKey = "meetingUrl";

    /**
     * 进入呼叫界面
     *
     * @param context         context
     * @param roomId          房间id
     * @param call            呼叫
     * @param targetAccountId 呼叫人id
     * @param meetingUrl      会议链接
     * @param isVideo         是否是视频
     */
    public static void call(final Context context, final String roomId, final boolean call, String targetAccountId, String meetingUrl, boolean isVideo) {
        // The screen is started in a new task. This flag is required when the context passed in is
        // not an Activity.
        Intent intent = new Intent(context, AliWebRtcChatActivity.class);
        intent.putExtra(isVideoKey, isVideo);
        intent.putExtra(rtcRoomIdKey, roomId);
        intent.putExtra(targetAccounntIdKey, targetAccountId);
        intent.putExtra(isCallKey, call);
        intent.putExtra(meetingUrlKey, meetingUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // After a timeout of 1, in TimeOutHelper's units, checks whether an instance registered
        // itself through ActivityCollector. If none did, posts a notification that relaunches the
        // screen with the same extras.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        timeOutHelper.setTimeOut(1, new TimeOutListener() {
            @Override
            public void TimeOutCallBack() {
                boolean alive = ActivityCollector.isActivityExist(AliWebRtcChatActivity.class);
                // The helper is cancelled inside its own callback, so the check runs only once.
                timeOutHelper.cancel();
                if (!alive) {
                    String CHANNEL_ID = AppConfiguration.get().APP;
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent(context, AliWebRtcChatActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra(isVideoKey, isVideo);
                    notificationIntent.putExtra(rtcRoomIdKey, roomId);
                    notificationIntent.putExtra(targetAccounntIdKey, targetAccountId);
                    notificationIntent.putExtra(isCallKey, call);
                    notificationIntent.putExtra(meetingUrlKey, meetingUrl);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras, so the most recent call's data wins.
                    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder mBuilder = null;
                    // From Android O a notification needs a channel ID, and the APP configuration
                    // value serves as that ID here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(context, CHANNEL_ID);
                    } else {
                        mBuilder = new Notification.Builder(context);
                    }
                    mBuilder.setAutoCancel(true);
                    mBuilder.setContentTitle(context.getString(R.string.app_name));
                    if (isVideo) {
                        mBuilder.setContentText(context.getString(R.string.tip_video_call));
                    } else {
                        mBuilder.setContentText(context.getString(R.string.tip_audio_call));
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    // The ongoing flag keeps the notification from being swiped away. Auto-cancel
                    // removes it once it is tapped.
                    mBuilder.setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setOngoing(true)
                            .setContentIntent(intent);
                    if (mNotificationManager != null) {
                        // A fixed tag and ID mean a new call notification replaces the previous
                        // one instead of stacking beside it.
                        mNotificationManager.notify("CALL_NOTIFICATION", 110, mBuilder.build());
                    }
                }
            }
        });
    }
}
