/*
 * Runs a group audio or video call on the AliRtc engine. onCreate reads the launch extras, builds
 * the participant grid, seeds it from the meeting URL's member list, starts the local preview, and
 * asynchronously fetches a join token; when the token arrives the engine joins the room and
 * publishes. Engine callbacks are posted to the UI thread, where they add, refresh or remove grid
 * tiles. Whenever only the local tile is left, the code stops the ring, releases the engine and
 * sends a hang-up notice through ChainUtil before finishing. mEngine, mUserListAdapter,
 * aliWebRtcToken and mSoundPool are shared by all these paths.
 */
package com.garmeren.module.ali.webrtc.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.garmeren.android.events.GroupCallEvent;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ali.webrtc.adapter.ChartUserAdapter;
import com.garmeren.module.ali.webrtc.bean.AliWebRtcToken;
import com.garmeren.module.ali.webrtc.bean.ChartUserBean;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.webrtc.alirtcInterface.AliParticipantInfo;
import org.webrtc.alirtcInterface.AliStatusInfo;
import org.webrtc.alirtcInterface.AliSubscriberInfo;
import org.webrtc.sdk.SophonSurfaceView;

/**
 * Implements View.OnClickListener itself, so all four control buttons and the hang-up button share
 * the single onClick dispatcher below.
 */
public class AliWebRtcGroupActivity extends DefaultActivity implements View.OnClickListener {
    private static final String TAG = "AliWebRtcChatActivity";
    /**
     * Fetched lazily with AliRtcEngine.getInstance and set back to null by releaseEngine. Every
     * later use checks for null, so callbacks or clicks that arrive after release do nothing.
     */
    private AliRtcEngineImpl mEngine;
    private RecyclerView listView;
    private String rtcRoomId;
    private ChartUserAdapter mUserListAdapter;
    private ImageView videoModeBtn;
    private ImageView voiceModeBtn;
    private ImageView switchCameraBtn;
    private ImageView speakerMuteBtn;
    private LinearLayout llCallControlView;
    private boolean isVideo;
    /**
     * Cleared on the first remote display update of a video call, so the speakerphone is forced on
     * only once and a later manual speaker toggle is not overridden.
     */
    private boolean isFirstTimeConnection = true;
    /**
     * Filled from the token response and kept so that a failed join can be retried with the same
     * credentials without another HTTP request.
     */
    private AliWebRtcToken aliWebRtcToken;
    /**
     * True when this side places the call; only then is the ringtone loaded and played.
     */
    private boolean isCall;
    /**
     * Non-null only while the ringtone may be playing; stopRing and onDestroy set it to null, so
     * repeated stop calls from the many end paths do nothing.
     */
    private SoundPool mSoundPool;
    /**
     * Its mList query parameter supplies the member IDs that are shown as tiles before anyone
     * actually joins.
     */
    private String meetingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets whenRTCCallChanged receive GroupCallEvent posts; onDestroy unregisters
        // it.
        EventBus.getBus().register(this);
        // These flags let the call screen wake the device and show over the lock screen, as an
        // incoming call would.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        SystemUtil.hideSystemNavBar(this);
        SystemUtil.hideSystemStatusBar(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_ali_group_web_rtc);
        // The extras come from the static call launcher; missing booleans default to false, so the
        // default is an audio-only call that is not the caller.
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        isCall = getIntent().getBooleanExtra("isCall", false);
        rtcRoomId = getIntent().getStringExtra("rtcRoomId");
        meetingUrl = getIntent().getStringExtra("meetingUrl");
        // initView has to run before initData, because initLocalReview pushes tiles into
        // mUserListAdapter, which initView creates.
        initView();
        initData();
        if (isCall) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            float actVolume;
            float maxVolume;
            //Get music stream volume.
            long maxV = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            long currentV = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            actVolume = (float) currentV;
            maxVolume = (float) maxV;
            // Scales the ring to the current media volume; for example, a current volume of 6 with
            // a maximum of 15 gives 0.4 for both the left and right channels.
            float volumnRatio = actVolume / maxVolume; //calculate volume ratio.
            // Allows one stream on the system audio stream type, so only the single ringtone can
            // play.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            mSoundPool.load(this, R.raw.ring, 1);
            // Playback must wait for the asynchronous load; loop -1 repeats the sample until it is
            // stopped, and rate 1 plays it at normal speed.
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volumnRatio, volumnRatio, 1, -1, 1);
                }
            });
        }
    }

    private void initData() {
        initLocalReview();
        initRoom();
    }

    /**
     * Creates the local camera preview only for video calls, then builds the initial tile list
     * with the local user always in first position.
     */
    private void initLocalReview() {
        SophonSurfaceView mSurfaceView = null;
        if (isVideo) {
            AliRtcEngine.AliVideoCanvas localViewConfig = new AliRtcEngine.AliVideoCanvas();
            mSurfaceView = new SophonSurfaceView(this);
            // Z-ordering the surface on top keeps the local preview drawn above other surface
            // views in the grid.
            mSurfaceView.setZOrderOnTop(true);
            mSurfaceView.setZOrderMediaOverlay(true);
            localViewConfig.view = mSurfaceView;
            localViewConfig.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
            if (mEngine == null) {
                mEngine = AliRtcEngine.getInstance(getApplicationContext());
            }
            mEngine.setLocalViewConfig(localViewConfig, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            mEngine.startPreview();
        }
        if (!TextUtils.isEmpty(meetingUrl)) {
            // Captures the text after "mList=" up to the next '&' or the end; for example
            // "...?mList=11,22,33&x=1" yields "11,22,33", which is then split on commas.
            Pattern pattern = Pattern.compile("mList=(.*?)(&|$)");

            Matcher matcher = pattern.matcher(meetingUrl);
            List<ChartUserBean> list = new ArrayList<>();
            if (matcher.find()) {
                String membersString = matcher.group(1);
                String[] memberIds = membersString.split(",");
                ChartUserBean chartUserBean = new ChartUserBean();
                chartUserBean.mUserId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
                if (isVideo && mSurfaceView != null) {
                    chartUserBean.mCameraSurface = mSurfaceView;
                    chartUserBean.mIsCameraFlip = true;
                }
                list.add(chartUserBean);
                for (String memberId : memberIds) {
                    // Empty entries and the local account's own ID are skipped, so the local user,
                    // already added above, never gets a duplicate tile.
                    if (!TextUtils.isEmpty(memberId) && !memberId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        ChartUserBean memberBean = new ChartUserBean();
                        memberBean.mUserId = memberId;
                        list.add(memberBean);
                    }
                }
            }
            // The list is empty only when the URL has no mList parameter; in that case the adapter
            // keeps whatever data it had.
            if (list.size() > 0) {
                mUserListAdapter.setData(list, true);
            }
        }
    }

    /**
     * The token request is asynchronous, and its response work is posted back to the UI thread.
     * Because this method already runs there, both listeners below are always set before
     * joinChannel can be called.
     */
    private void initRoom() {
        if (mEngine == null) {
            mEngine = AliRtcEngine.getInstance(getApplicationContext());
        }
        initToken();
        mEngine.setRtcEngineEventListener(new AliRtcEngineEventListener() {
            @Override
            public void onJoinChannelResult(int result) {
                // Result 0 means the join succeeded. Any other result rebuilds the same auth info
                // as the token response and joins again, and this happens on every failure for as
                // long as a token is held.
                runOnUiThread(() -> {
                    switch (result) {
                        case 0:
                            break;
                        default:
                            // Joining failed: retry with the token already fetched
                            if (aliWebRtcToken != null) {
                                AliRtcAuthInfo aliRtcAuthInfo = new AliRtcAuthInfo();
                                aliRtcAuthInfo.setConferenceId(rtcRoomId);
                                aliRtcAuthInfo.setAppid(aliWebRtcToken.getData().getAppid());
                                aliRtcAuthInfo.setNonce(aliWebRtcToken.getData().getNonce());
                                aliRtcAuthInfo.setTimestamp(aliWebRtcToken.getData().getTimestamp());
                                aliRtcAuthInfo.setUserId(aliWebRtcToken.getData().getUserid());
                                List<String> gslb = aliWebRtcToken.getData().getGslb();
                                // The engine takes the GSLB server list as an array, so the
                                // token's list is copied into one of matching size.
                                String[] gslbArray = new String[gslb.size()];
                                gslb.toArray(gslbArray);
                                aliRtcAuthInfo.setGslb(gslbArray);
                                aliRtcAuthInfo.setToken(aliWebRtcToken.getData().getToken());
                                if (mEngine != null) {
                                    mEngine.joinChannel(aliRtcAuthInfo, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                }
                            }
                            break;
                    }
                });
            }

            @Override
            public void onLeaveChannelResult(int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful leave closes the activity; any other result leaves the
                        // screen open.
                        switch (result) {
                            case 0:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onPublishResult(int result, String s) {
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
            public void onSubscribeResult(String s, int result, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a successful subscribe, the subscribed tracks are bound to surfaces
                        // in the user's tile.
                        switch (result) {
                            case 0:
                                updateRemoteDisplay(s, aliRtcAudioTrack, aliRtcVideoTrack);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onUnsubscribeResult(int i, String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing "No" tracks makes updateRemoteDisplay leave both canvases null,
                        // which clears the surfaces from the user's tile.
                        updateRemoteDisplay(s, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo);
                    }
                });
            }

            @Override
            public void onNetworkQualityChanged(AliRtcEngine.AliRtcNetworkQuality aliRtcNetworkQuality) {

            }

            @Override
            public void onOccurWarning(int i) {

            }

            @Override
            public void onOccurError(int error) {
                // No runOnUiThread is needed here, because noSessionExit posts its own dialog to
                // the UI thread.
                processOccurError(error);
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

        });
        mEngine.setRtcEngineNotify(new AliRtcEngineNotify() {

            @Override
            public void onBye(int i) {
            }

            @Override
            public void onRemoteUserOnLineNotify(String uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A user who comes online gets a tile without video; surfaces are attached
                        // later, when track notifications arrive.
                        addRemoteUser(uid);
                    }
                });
            }

            @Override
            public void onRemoteUserOffLineNotify(String uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the user may leave only the local tile, and removeRemoteUser
                        // then ends the call.
                        removeRemoteUser(uid);
                    }
                });
            }

            @Override
            public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binds whichever of the camera and screen tracks are now available into
                        // the user's tile.
                        updateRemoteDisplay(uid, aliRtcAudioTrack, aliRtcVideoTrack);
                    }
                });
            }

            @Override
            public void onSubscribeChangedNotify(String s, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onParticipantSubscribeNotify(AliSubscriberInfo[] aliSubscriberInfos, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onParticipantStatusNotify(AliStatusInfo[] aliStatusInfos, int i) {

            }

            @Override
            public void onFirstFramereceived(String s, String s1, String s2, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onFirstPacketSent(String s, String s1, String s2, int i) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onFirstPacketReceived(String s, String s1, String s2, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onParticipantUnsubscribeNotify(AliParticipantInfo[] aliParticipantInfos, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onRemoteUserUnPublish(AliRtcEngine aliRtcEngine, String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Handled like an unsubscribe: the user's tile keeps its place but loses
                        // its video surfaces.
                        updateRemoteDisplay(s, AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo);
                    }
                });
            }
        });
    }

    /**
     * Every code other than the two listed is ignored, and the call continues.
     */
    private void processOccurError(int error) {
        // These error codes end the session
        switch (error) {
            case 16908812:
            case 33620229:
                noSessionExit(error);
                break;
            default:
                break;
        }
    }

    private void noSessionExit(int error) {
        // The dialog's title shows the raw error code. Confirming dismisses it and goes through
        // onBackPressed, so teardown happens in onDestroy.
        runOnUiThread(() -> new AlertDialog.Builder(AliWebRtcGroupActivity.this).setTitle("ErrorCode : " + error)
                .setMessage("网络超时，请退出房间")
                .setPositiveButton("确定", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    onBackPressed();
                }).create().show());
    }

    /**
     * A user the engine does not yet know, meaning getUserInfo returns null, gets no tile.
     */
    private void addRemoteUser(String uid) {
        if (mEngine == null) {
            return;
        }
        AliRtcRemoteUserInfo remoteUserInfo = mEngine.getUserInfo(uid);
        if (remoteUserInfo != null) {
            ChartUserBean userBean = convertRemoteUserToUserData(remoteUserInfo);
            mUserListAdapter.updateData(userBean, true);
        }
    }

    private ChartUserBean convertRemoteUserToUserData(AliRtcRemoteUserInfo remoteUserInfo) {
        String uid = remoteUserInfo.getUserID();
        // createDataIfNull returns the adapter's existing bean for this uid when there is one.
        // Since the surfaces are not touched here, an already attached video view survives this
        // update.
        ChartUserBean userBean = mUserListAdapter.createDataIfNull(uid);
        userBean.mUserId = uid;
        userBean.mUserName = remoteUserInfo.getDisplayName();
        userBean.mIsCameraFlip = false;
        userBean.mIsScreenFlip = false;
        return userBean;
    }

    /**
     * A count of 1 after removal means only the local tile is left, so the ring is stopped, the
     * engine released and the hang-up sent.
     */
    private void removeRemoteUser(String uid) {
        mUserListAdapter.removeData(uid, true);
        if (mUserListAdapter != null && mUserListAdapter.getItemCount() == 1) {
            stopRing();
            releaseEngine();
            goHangup();
        }
    }

    private void updateRemoteDisplay(String uid, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {
        if (mEngine == null) {
            return;
        }
        // Any display update for someone other than the local account means another member has
        // joined, so the ring stops.
        if (!uid.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
            stopRing();
        }
        AliRtcRemoteUserInfo remoteUserInfo = mEngine.getUserInfo(uid);
        if (null == remoteUserInfo) {
            Log.e(TAG, "updateRemoteDisplay remoteUserInfo = null, uid = " + uid);
            return;
        }
        AliRtcEngine.AliVideoCanvas cameraCanvas = remoteUserInfo.getCameraCanvas();
        AliRtcEngine.AliVideoCanvas screenCanvas = remoteUserInfo.getScreenCanvas();
        AliRtcEngine.AliVideoCanvas canvasTmpCamera = null;
        AliRtcEngine.AliVideoCanvas canvasTmpScreen = null;
        // Selects which canvases to bind. For example, a Camera track creates or reuses only the
        // camera canvas, while Both binds camera and screen. With No, both temporaries stay null
        // so the tile is cleared, and any other value returns without touching the grid.
        if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {
            //取消订阅
        } else if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera) {
            canvasTmpCamera = createCanvasIfNull(cameraCanvas);
            mEngine.setRemoteViewConfig(canvasTmpCamera, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        } else if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            canvasTmpScreen = createCanvasIfNull(screenCanvas);
            mEngine.setRemoteViewConfig(canvasTmpScreen, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        } else if (aliRtcVideoTrack == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            canvasTmpCamera = createCanvasIfNull(cameraCanvas);
            mEngine.setRemoteViewConfig(canvasTmpCamera, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            canvasTmpScreen = createCanvasIfNull(screenCanvas);
            mEngine.setRemoteViewConfig(canvasTmpScreen, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        } else {
            return;
        }
        // Speakerphone is switched on once per session, and only for video calls, when the first
        // remote display update arrives.
        if (isFirstTimeConnection && mEngine != null && isVideo) {
            isFirstTimeConnection = false;
            mEngine.enableSpeakerphone(true);
        }
        // The tile is replaced with the canvases chosen above. The count check that follows ends
        // the call if the grid holds only the local tile.
        ChartUserBean userBean = convertRemoteUserInfo(remoteUserInfo, canvasTmpCamera, canvasTmpScreen);
        mUserListAdapter.updateData(userBean, true);
        if (mUserListAdapter != null && mUserListAdapter.getItemCount() == 1) {
            stopRing();
            releaseEngine();
            goHangup();
        }
    }


    /**
     * Copies the user's identity and the given canvases into the adapter's bean. A side is marked
     * as flipped only when its canvas exists and its mirror mode is AllEnabled.
     */
    private ChartUserBean convertRemoteUserInfo(AliRtcRemoteUserInfo remoteUserInfo, AliRtcEngine.AliVideoCanvas cameraCanvas, AliRtcEngine.AliVideoCanvas screenCanvas) {
        String uid = remoteUserInfo.getUserID();
        ChartUserBean userBean = mUserListAdapter.createDataIfNull(uid);
        userBean.mUserId = remoteUserInfo.getUserID();
        userBean.mUserName = remoteUserInfo.getDisplayName();
        userBean.mCameraSurface = cameraCanvas != null ? cameraCanvas.view : null;
        userBean.mIsCameraFlip = (cameraCanvas != null)
                && (cameraCanvas.mirrorMode
                == AliRtcEngine.AliRtcRenderMirrorMode.AliRtcRenderMirrorModeAllEnabled);

        userBean.mScreenSurface = screenCanvas != null ? screenCanvas.view : null;
        userBean.mIsScreenFlip = (screenCanvas != null)
                && (screenCanvas.mirrorMode
                == AliRtcEngine.AliRtcRenderMirrorMode.AliRtcRenderMirrorModeAllEnabled);
        return userBean;
    }

    /**
     * Reuses the engine's existing canvas when it already has a view, so repeated track
     * notifications keep the same surface instead of creating a new one each time.
     */
    private AliRtcEngine.AliVideoCanvas createCanvasIfNull(AliRtcEngine.AliVideoCanvas canvas) {
        if (null == canvas || null == canvas.view) {
            canvas = new AliRtcEngine.AliVideoCanvas();
            SophonSurfaceView mSurfaceView = new SophonSurfaceView(this);
            mSurfaceView.setZOrderOnTop(true);
            mSurfaceView.setZOrderMediaOverlay(true);
            canvas.view = mSurfaceView;
            canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
        }
        return canvas;
    }

    private void initToken() {
        Request.Builder builder = new Request.Builder();
        // The query carries the room, the device UDID, the GID and a sig produced by passing the
        // GID through CodeUtil.getEncodedMD5.
        builder.url("https://rtcapi.example/prg/webservice?action=rtc&room=" + rtcRoomId + "&udid=" + AppConfiguration.get().UDID + "&gid=" + AppConfiguration.get().GID + "&sig=" + CodeUtil.getEncodedMD5(String.valueOf(AppConfiguration.get().GID)));
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Replaces the process-wide default cookie handler, which accepts all cookies, each time a
        // token is requested.
        CookieHandler.setDefault(cookieManager);
        // Connect, read and write each time out after 15 seconds; a timeout ends up in onFailure.
        OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS).build();

        Call call = client.newCall(builder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRing();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read here on OkHttp's background thread, because string() blocks on
                // I/O; only the parsing and engine calls are posted to the UI thread.
                final String json = body.string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty body is ignored, which leaves the screen open without joining
                        // the room.
                        if (!TextUtils.isEmpty(json)) {
                            Gson gson = new Gson();
                            aliWebRtcToken = gson.fromJson(json, AliWebRtcToken.class);
                            AliRtcAuthInfo aliRtcAuthInfo = new AliRtcAuthInfo();
                            aliRtcAuthInfo.setConferenceId(rtcRoomId);
                            aliRtcAuthInfo.setAppid(aliWebRtcToken.getData().getAppid());
                            aliRtcAuthInfo.setNonce(aliWebRtcToken.getData().getNonce());
                            aliRtcAuthInfo.setTimestamp(aliWebRtcToken.getData().getTimestamp());
                            aliRtcAuthInfo.setUserId(aliWebRtcToken.getData().getUserid());
                            List<String> gslb = aliWebRtcToken.getData().getGslb();
                            String[] gslbArray = new String[gslb.size()];
                            gslb.toArray(gslbArray);
                            aliRtcAuthInfo.setGslb(gslbArray);
                            aliRtcAuthInfo.setToken(aliWebRtcToken.getData().getToken());
                            // The join is followed by publishing: audio is always published, and
                            // the camera only for video calls.
                            if (mEngine != null) {
                                mEngine.joinChannel(aliRtcAuthInfo, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                mEngine.configLocalAudioPublish(true);
                                mEngine.configLocalCameraPublish(isVideo);
                                mEngine.publish();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the controls and builds the three-column participant grid. isVideo decides whether the
     * mode row with the camera switch or the speaker row is shown.
     */
    private void initView() {
        listView = findViewById(R.id.list_view);
        videoModeBtn = findViewById(R.id.video_mode_btn);
        voiceModeBtn = findViewById(R.id.voice_mute_btn);
        switchCameraBtn = findViewById(R.id.switch_camera_btn);
        speakerMuteBtn = findViewById(R.id.speaker_mute_btn);
        llCallControlView = findViewById(R.id.ll_call_control_view);
        LinearLayout llModeControlView = findViewById(R.id.ll_mode_control_view);
        LinearLayout llSpeakerControlView = findViewById(R.id.ll_speaker_control_view);
        videoModeBtn.setOnClickListener(this);
        voiceModeBtn.setOnClickListener(this);
        switchCameraBtn.setOnClickListener(this);
        speakerMuteBtn.setOnClickListener(this);
        // The initial button states reflect the call type: the camera button is selected only for
        // video, while the mic and speaker buttons start unselected.
        videoModeBtn.setSelected(isVideo);
        voiceModeBtn.setSelected(false);
        speakerMuteBtn.setSelected(false);
        if (isVideo) {
            llModeControlView.setVisibility(View.VISIBLE);
            switchCameraBtn.setVisibility(View.VISIBLE);
            llSpeakerControlView.setVisibility(View.GONE);
        } else {
            llSpeakerControlView.setVisibility(View.VISIBLE);
            llModeControlView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the camera-switch button's space in the layout.
            switchCameraBtn.setVisibility(View.INVISIBLE);
        }

        mUserListAdapter = new ChartUserAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        listView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turning off change animations stops the tile from running a change animation each time
        // updateData refreshes it in place.
        itemAnimator.setSupportsChangeAnimations(false);
        listView.setItemAnimator(itemAnimator);
        listView.setAdapter(mUserListAdapter);
        mUserListAdapter.setLayoutManager(listView, layoutManager);
        findViewById(R.id.call_hangup_btn).setOnClickListener(this);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // The engine is released before any other step. With exactly two tiles, the local user and
        // one other, the call ends through goHangup, which finishes only after the chain callback
        // succeeds; otherwise the screen closes at once.
        if (view.getId() == R.id.call_hangup_btn) {
            releaseEngine();
            stopRing();
            if (mUserListAdapter != null) {
                if (mUserListAdapter.getItemCount() == 2) {
                    goHangup();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else if (view.getId() == R.id.video_mode_btn) {//Toggle local camera
            if (mEngine != null) {
                // Both the button state and the publish flag are taken from the camera state
                // before publish. For example, with the camera off the button becomes selected and
                // camera publishing is turned on.
                videoModeBtn.setSelected(!mEngine.isCameraOn());
                mEngine.configLocalCameraPublish(!mEngine.isCameraOn());
                mEngine.publish();
                // Turning the camera on builds a fresh local surface, restarts the preview and
                // swaps it into the local tile. Turning it off stops the preview and replaces the
                // tile with one that has no surface.
                if (videoModeBtn.isSelected()) {
                    switchCameraBtn.setVisibility(View.VISIBLE);
                    AliRtcEngine.AliVideoCanvas localViewConfig = new AliRtcEngine.AliVideoCanvas();
                    SophonSurfaceView mSurfaceView = new SophonSurfaceView(this);
                    mSurfaceView.setZOrderOnTop(true);
                    mSurfaceView.setZOrderMediaOverlay(true);
                    localViewConfig.view = mSurfaceView;
                    localViewConfig.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
                    if (mEngine == null) {
                        mEngine = AliRtcEngine.getInstance(getApplicationContext());
                    }
                    mEngine.setLocalViewConfig(localViewConfig, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                    mEngine.startPreview();
                    ChartUserBean chartUserBean = new ChartUserBean();
                    chartUserBean.mUserId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
                    chartUserBean.mCameraSurface = mSurfaceView;
                    chartUserBean.mIsCameraFlip = true;
                    mUserListAdapter.updateData(chartUserBean, true);
                } else {
                    if (mEngine != null) {
                        mEngine.stopPreview();
                    }
                    switchCameraBtn.setVisibility(View.INVISIBLE);
                    ChartUserBean chartUserBean = new ChartUserBean();
                    chartUserBean.mUserId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
                    mUserListAdapter.updateData(chartUserBean, true);
                }
            }
        } else if (view.getId() == R.id.voice_mute_btn) {//Mute local mic
            if (mEngine != null) {
                // The button's selected state is the source of truth here: selected means the mic
                // is muted.
                voiceModeBtn.setSelected(!voiceModeBtn.isSelected());
                mEngine.muteLocalMic(voiceModeBtn.isSelected());
            }
        } else if (view.getId() == R.id.switch_camera_btn) {//Switch front and back camera
            // Switching is allowed only while the button is visible, that is, while the local
            // camera is on.
            if (switchCameraBtn.getVisibility() == View.VISIBLE) {
                if (mEngine != null) {
                    mEngine.switchCamera();
                }
            }
        } else if (view.getId() == R.id.speaker_mute_btn) {//Toggle speakerphone
            if (mEngine != null) {
                // Works like the camera toggle: the new state is the negation of the engine's
                // current speaker state, read before the change.
                speakerMuteBtn.setSelected(!mEngine.isSpeakerOn());
                mEngine.enableSpeakerphone(!mEngine.isSpeakerOn());
            }
        }
    }

    private void goHangup() {
        // Reads the stored private key from PersistStorage, under a store name built with Util.md5
        // from the app ID and a key built from the account ID, falling back to "" when none is
        // stored.
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Sends a "Live call ended" change for this room in the current group chat. The screen
        // closes only when the callback reports success; otherwise it stays open.
        ChainUtil.changeGroupliveMeetingRoom(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", "Live call ended", rtcRoomId, pvk, new IDCallback() {
            @Override
            public void callback(boolean b, String s1, String s2) {
                if (b) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void stopRing() {
        if (mSoundPool != null) {
            // Setting the field to null afterwards makes this a no-op on every later call.
            mSoundPool.stop(1);
            mSoundPool = null;
        }
    }

    private void releaseEngine() {
        if (mEngine != null) {
            // The listeners are detached before leaving, so no further engine callbacks reach this
            // activity during teardown. Nulling the field makes repeated calls harmless and makes
            // every other engine guard skip.
            mEngine.setRtcEngineNotify(null);
            mEngine.setRtcEngineEventListener(null);
            mEngine.stopPreview();
            mEngine.leaveChannel();
            mEngine = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs here as well, because back presses and the error dialog leave through this
        // path without an explicit release.
        EventBus.getBus().unregister(this);
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool = null;
        }
        releaseEngine();
        super.onDestroy();
    }

    @Subscribe
    public void whenRTCCallChanged(GroupCallEvent event) {
        // Only events for this room matter. The call is ended here only when the grid is down to
        // the local tile, or when no adapter exists yet.
        if (event.gk.equals(rtcRoomId)) {
            if (mUserListAdapter != null) {
                if (mUserListAdapter.getItemCount() == 1) {
                    stopRing();
                    releaseEngine();
                    goHangup();
                }
            } else {
                stopRing();
                releaseEngine();
                goHangup();
            }
        }
    }

    /**
     * Static launcher that packs the extras read in onCreate. FLAG_ACTIVITY_NEW_TASK allows it to
     * be started from a non-activity context.
     */
    public static void call(Context context, String rtcRoomId, boolean isCall, String meetingUrl, boolean isVideo) {
        Intent intent = new Intent(context, AliWebRtcGroupActivity.class);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("rtcRoomId", rtcRoomId);
        intent.putExtra("isCall", isCall);
        intent.putExtra("meetingUrl", meetingUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
