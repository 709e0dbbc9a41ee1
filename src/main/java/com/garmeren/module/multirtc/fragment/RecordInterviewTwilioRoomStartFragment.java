/*
 * Joins a real-time video room through RTCCore and drives the room screen around it: a participant
 * list, a chat list, an elapsed-time counter, a mute toggle, recording and live-broadcast entry
 * points, and sharing. The flow starts in onCreateView. It builds the views, configures rtcCore
 * and asks a token service for an access token over HTTP. The token response leads, on the UI
 * thread, to connectTwilioRoom, which may detour through the camera/microphone or screen-capture
 * permission flows before createAudioAndVideoTracks starts the room and registers its callbacks.
 * Room callbacks and event-bus subscriptions feed the two adapters and decide when the activity
 * finishes. onDestroy unbinds the pop-window service, unregisters from the bus and destroys
 * rtcCore.
 */
package com.garmeren.module.multirtc.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.common.rtc.RoomListenerCallBack;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.ChangeSystemBarColorEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FinishTwilioVideoRoomEvent;
import com.garmeren.android.events.RtcServicePopWindowStateEvent;
import com.garmeren.android.events.TwilioUserDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.module.multirtc.adapter.RoomCommentAdapter;
import com.garmeren.module.multirtc.adapter.RoomUsersAdapter;
import com.garmeren.module.multirtc.bean.TwilioRoomInfo;
import com.garmeren.module.multirtc.service.RTCPopWindowService;
import com.garmeren.module.multirtc.util.DataChangedCallBack;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Configuration arrives through init as plain field assignments, not through the argument Bundle.
 * The lifecycle methods below assume those fields are set before onCreate runs.
 */
public class RecordInterviewTwilioRoomStartFragment extends Fragment {

    private static final String TAG = "InterviewTwilioStart";

    /**
     * Request code for the camera and microphone request; onRequestPermissionsResult acts only
     * when it sees this value.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the screen-capture intent; onActivityResult returns early for any other
     * code.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 100;

    /**
     * Shows one entry per room participant. userViewClick hides it when a participant is enlarged.
     */
    private RecyclerView rcyUserViewList;
    private RoomUsersAdapter madapter;
    private LinearLayout llScaleAllView;
    private LinearLayoutManager linearLayoutManager;

    private RecyclerView commentList;
    /**
     * Receives both chat lines (Type 1) and join/leave lines (Type 2) through
     * notifyCommentSetChanged.
     */
    private RoomCommentAdapter mCommentAdapter;

    /**
     * Created in onCreateView. onResume, onDestroy and the bus handlers use it, so they rely on
     * onCreateView having run first.
     */
    private RTCCore rtcCore;
    /**
     * Comes from the caller and may be null; userViewClick hides it only when present.
     */
    private ActionBar actionBar;

    private ImageView startRecord;

    /**
     * Room name sent to the token service and to rtcCore.setRoom. When it contains a comma,
     * closeTwilioVideoRoom and shareOrLive parse the part before the first comma as an integer and
     * compare it with the signed-in account id to find the room owner.
     */
    private String mRoomId;
    /**
     * Null until the token response arrives. It is written on the HTTP callback thread before the
     * UI-thread task that reads it is posted.
     */
    private String accessToken;

    private View contentView;

    /**
     * Account the room is opened for. It equals the signed-in account exactly when this user is
     * the host, and it prefixes the exit message sent when the host closes the room.
     */
    private long mAccountId;

    /**
     * Set in onCreateView before initView, which reads it to decide whether the live button is
     * visible.
     */
    private boolean isHost;
    private boolean allowScreenShare;
    /**
     * Handed to rtcCore.setInitialRole just before rtcCore.init.
     */
    private boolean isVideoRole = true;
    boolean isCameraToScreen = true;

    /**
     * Chat id used to fetch, share and delete the room's chat item. closeTwilioVideoRoom compares
     * it with 0 by unboxing, so it must be non-null on that path.
     */
    private Long cId;
    /**
     * Parsed with Long.valueOf whenever a broadcast is started or stopped, so it must hold a
     * decimal long there or a NumberFormatException is thrown.
     */
    private String liveToChannel;
    private boolean shareOff;
    private boolean eventOnlyVideo;
    /**
     * The value -2 shows the record button and lets connectTwilioRoom skip the permission checks.
     * It is compared by unboxing, so it must be non-null.
     */
    private Integer typeTag;
    /**
     * Passed through String.valueOf, so a null value reaches rtcCore as the text "null".
     */
    private Long bitRate;
    /**
     * Null until onServiceConnected fires for the binding made in startupService.
     */
    private RTCPopWindowService.RTCBinder mServiceBinder;
    /**
     * Non-null once onCreate has run; onDestroy uses that to decide whether to unbind and stop the
     * service.
     */
    private ServiceConnection mServiceConn;
    /**
     * Chat item created when the owner of a comma-style room shares it. closeTwilioVideoRoom
     * deletes this item instead of cId when it is set.
     */
    private Chat mVroomItem;
    /**
     * Set right after the first float-window prompt is shown, from any of the record, audio or
     * live buttons. Later taps then go straight to ScreenRecordActivity.goBroadcast, even if the
     * permission was not granted.
     */
    private boolean askedFloatWindow = false;
    /**
     * Assigned in onAttach and again in onCreate from getActivity, and used as the Context
     * throughout the class.
     */
    private FragmentActivity mActivity;

    private EditText editMessage;
    private Button btnSend;
    private AdsBanner adsBanner;
    private ImageView img_change_voice, image_share_recording, image_colsed;
    private TextView tv_audio_live;
    private TextView time_length;
    /**
     * Reference point from SystemClock.elapsedRealtime, taken in initView; the timer task measures
     * the displayed duration from it.
     */
    private long baseTimer;
    private Timer timer;
    private TextView peopleNumValue;

    /**
     * Delegates to init with allowScreenShare set to false, so instances built here never take the
     * screen-share branches of the permission and enlargement logic.
     */
    public static Fragment newInstance(String mRoomId, Long cId, long mAccountId, String liveToChannel, boolean shareOff, Integer typeTag, Long bitRate, boolean showScreen, boolean eventOnlyVideo, boolean isVideoRole, ActionBar actionBar) {
        return init(new RecordInterviewTwilioRoomStartFragment(), mRoomId, cId, mAccountId, liveToChannel, shareOff, typeTag, bitRate, false, eventOnlyVideo, isVideoRole, actionBar);
    }

    /**
     * Copies each argument onto the given fragment's fields and returns that same instance.
     */
    static Fragment init(RecordInterviewTwilioRoomStartFragment rtcRoomFragment, String mRoomId, Long cId, long mAccountId, String liveToChannel, boolean shareOff, Integer typeTag, Long bitRate, boolean allowScreenShare, boolean eventOnlyVideo, boolean isVideoRole, ActionBar actionBar) {
        rtcRoomFragment.mRoomId = mRoomId;
        rtcRoomFragment.cId = cId;
        rtcRoomFragment.mAccountId = mAccountId;
        rtcRoomFragment.actionBar = actionBar;
        rtcRoomFragment.typeTag = typeTag;
        rtcRoomFragment.isVideoRole = isVideoRole;
        rtcRoomFragment.shareOff = shareOff;
        rtcRoomFragment.bitRate = bitRate;
        rtcRoomFragment.allowScreenShare = allowScreenShare;
        rtcRoomFragment.eventOnlyVideo = eventOnlyVideo;
        rtcRoomFragment.liveToChannel = liveToChannel;
        // The Bundle stays empty, so a fragment that the framework rebuilds from its arguments
        // comes back with default field values.
        rtcRoomFragment.setArguments(new Bundle());
        return rtcRoomFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Binds the pop-window service before any view exists, so the binder may be ready by the
        // time bus events arrive.
        startupService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(
                R.layout.twilio_recording_start_fragment,
                container,
                false);
        // Registered here but unregistered in onDestroy, so the subscriptions outlive a destroyed
        // view until the fragment itself is destroyed.
        EventBus.getBus().register(this);

        // ACCOUNT_ID is a boxed number (it has intValue elsewhere), so this comparison unboxes it
        // against the primitive mAccountId.
        isHost = mAccountId == AppConfiguration.get().ACCOUNT_ID;
        initView();
        rtcCore = RTCProxy.newInstance(mActivity);
        rtcCore.setBitRate(String.valueOf(bitRate));
        rtcCore.setContext(mActivity);
        rtcCore.setUserInfo(mAccountId, isHost, typeTag, allowScreenShare, eventOnlyVideo);
        madapter.setRtcCore(rtcCore);
        // Only starts an asynchronous request; joining the room happens later, from the response
        // callback.
        initToken();
        initListener();

        return contentView;
    }

    /**
     * Scans running services for an entry whose uid is this process's uid and whose class name
     * matches exactly. It returns false when no ActivityManager is available or no entry matches.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            int myUid = android.os.Process.myUid();
            for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
                if (runningServiceInfo.uid == myUid && runningServiceInfo.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a query of room name, signed-in identity and roomType=p2p and signs it through
     * CodeUtil.getSigatureUrl. It then sends the request on a new OkHttpClient with 15-second
     * connect, read and write timeouts.
     */
    private void initToken() {
        Request.Builder builder = new Request.Builder();
        String baseUrl="https://token-service.example/prod/token";
        // The identity is the signed-in account, not mAccountId, so a guest's token names the
        // guest while the room name stays the host's.
        String param="roomName="+mRoomId+"&identity="+AppConfiguration.get().ACCOUNT_ID+"&roomType=p2p";
        String url = CodeUtil.getSigatureUrl(baseUrl, param);
        builder.url(url);
        Request request = builder.build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .build();
        Call newCall = okHttpClient.newCall(request);
        // If the token request fails, a toast is shown. If the response is not successful or has
        // no body, nothing happens: no toast, no retry, and the room is never joined.
        newCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks run off the main thread, so the toast has to be posted to the
                // UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Failed to connect", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // ResponseBody.string reads the whole body into memory and closes it.
                        String string = responseBody.string();
                        Gson gson = new Gson();
                        final TwilioRoomInfo twilioRoomInfo = gson.fromJson(string, TwilioRoomInfo.class);
                        // Stored before the UI task is posted, so connectTwilioRoom finds the
                        // token already in place.
                        accessToken = twilioRoomInfo.getToken();
                        mActivity.runOnUiThread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void run() {
                                connectTwilioRoom();
                            }
                        });
                    }
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void connectTwilioRoom() {

        if (this.typeTag != -2) {
            if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone();
            } else if (allowScreenShare) {
                if (rtcCore.hasScreenCapturer()) {
                    requestScreenCapturePermission();
                } else {
                    createAudioAndVideoTracks();
                }
            } else {
                createAudioAndVideoTracks();
            }
        } else {
            createAudioAndVideoTracks();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapturePermission() {
        Log.d(TAG, "Requesting permission to capture screen");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) mActivity.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
    }

    /**
     * Returns true only when both CAMERA and RECORD_AUDIO are granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // If the system says a rationale should be shown for either permission, a toast appears
        // before the request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(getContext(),
                    "permissions_needed",
                    Toast.LENGTH_LONG).show();
        }
        // The request is made on the activity, not the fragment, so the fragment's
        // onRequestPermissionsResult runs only if the hosting activity passes the result on.
        ActivityCompat.requestPermissions(mActivity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    /**
     * Hands the token and initial role to rtcCore before init, binds the room name and starts the
     * connection. It then registers the callback that maps room events onto the adapters, the
     * comment list and activity finish.
     */
    private void createAudioAndVideoTracks() {
        rtcCore.setToken(accessToken);
        rtcCore.setInitialRole(isVideoRole);
        rtcCore.init();
        rtcCore.setRoom(null, mRoomId);
        rtcCore.start();
        rtcCore.getConnectState(new RoomListenerCallBack() {
            @Override
            public void onConnected(String room) {
                // Passes the room, this screen's account id as text and typeTag to the adapter.
                // The adapter reports the member count back, and that number updates the people
                // counter before the list refreshes.
                madapter.notifyUserSetChanged(room, String.valueOf(mAccountId), typeTag, new DataChangedCallBack() {
                    @Override
                    public void changed(int memberSize) {
                        peopleNumValue.setText(String.valueOf(memberSize));
                        madapter.notifyDataSetChanged();
                    }
                });
                Toast.makeText(mActivity, "Connected to " + room, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectFailure(String room) {
                Toast.makeText(mActivity, "Failed to connect", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnected(String room) {
                Toast.makeText(mActivity, "Disconnected from " + room, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceiveMessage(String identity, String message) {
                // Remote chat text becomes a Type 1 comment from the sender's identity.
                loadCommentData(identity, message);

            }

            @Override
            public void roomUserNumberChanged(final String identity, final boolean joined) {
                // The joined flag tells the adapter whether to add or remove that participant.
                madapter.notifyUsersSetChanged(identity, typeTag, joined);
            }

            @Override
            public void videoTrackStateChanged(String identity) {
                // A participant's video track changed; only that identity's entry is refreshed.
                madapter.notifyScreenDataSetChanged(identity);
            }

            @Override
            public void noRemoteParticipants() {
                rtcCore.destory();
                RecordInterviewTwilioRoomStartFragment.this.mActivity.finish();
            }

            @Override
            public void onReceiveUserJoinStateMessage(final String identity, final boolean isJoin) {
                // The identity is parsed as a Long for the profile lookup, so a non-numeric
                // identity throws here. The name comes back on a callback thread, and the UI task
                // adds a Type 2 line such as "<name> joined the room".
                UserProxy.getInstance().getProfile(Long.valueOf(identity), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    Comment comment = new Comment();
                                    comment.Type = 2;
                                    if (isJoin) {
                                        comment.Message = event.getAccountName() + " joined the room";
                                    } else {
                                        comment.Message = event.getAccountName() + " left the room";
                                    }
                                    comment.AccountID = Long.valueOf(identity);
                                    mCommentAdapter.notifyCommentSetChanged(comment);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Identity must parse as a long. The comment is appended and the list scrolls to its last
     * entry.
     */
    private void loadCommentData(String identity, String message) {
        Comment comment = new Comment();
        comment.AccountID = Long.valueOf(identity);
        comment.Message = message;
        comment.Type = 1;
        mCommentAdapter.notifyCommentSetChanged(comment);
        mCommentAdapter.smoothScrollToLastPosition(commentList);

    }

    private void initListener() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored. Otherwise the trimmed text is sent, so "  hi "
                // goes out as "hi".
                if (editMessage.getText() != null && !TextUtils.isEmpty(editMessage.getText().toString().trim())) {
                    rtcCore.sendMessage(editMessage.getText().toString().trim());
                    // The sent text is also added to the local list under the signed-in account
                    // id, alongside the remote messages that arrive through onReceiveMessage.
                    loadCommentData(String.valueOf(AppConfiguration.get().ACCOUNT_ID), editMessage.getText().toString().trim());
                    editMessage.setText("");
                }
            }
        });

        startRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a bottom dialog, inflated on each tap, that offers screen recording,
                // audio recording or cancel.
                View mView = LayoutInflater.from(mActivity).inflate(R.layout.record_dialog, null);
                final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
                TextView screen_record_start = (TextView) mView.findViewById(R.id.screen_record_start);
                TextView audio_record_start = (TextView) mView.findViewById(R.id.audio_record_start);
                TextView cancel = (TextView) mView.findViewById(R.id.cancel);

                dialog.setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Window window = dialog.getWindow();
                window.setWindowAnimations(R.style.dialog_anim_style);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight(); //设置Dialog距离底部的距离
                lp.width = WindowManager.LayoutParams.MATCH_PARENT; //设置宽度
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT; //设置高度
                // Pushes the edited attributes into the window; without this, the full width and
                // bottom placement set above are not applied.
                dialog.onWindowAttributesChanged(lp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                screen_record_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // On the first tap without float-window permission, a prompt appears
                        // instead of recording. Yes then either warns that ScreenRecordService is
                        // already running or opens the overlay settings screen. After that prompt,
                        // askedFloatWindow lets later taps record directly.
                        if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (isServiceExisted(ScreenRecordService.class.getName())) {
                                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_screen_record)
                                                        .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            } else {
                                                Intent mIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                mIntent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                                // Started on the activity, so request code 35 is
                                                // delivered to the activity's result handler, not to
                                                // this fragment's onActivityResult, which accepts
                                                // only REQUEST_MEDIA_PROJECTION.
                                                mActivity.startActivityForResult(mIntent, 35);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            askedFloatWindow = true;
                        } else {
                            // The last argument is true for screen recording here and false for
                            // the audio button below.
                            ScreenRecordActivity.goBroadcast(mActivity, Long.valueOf(liveToChannel), true);
                        }
                    }
                });

                audio_record_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Same float-window prompt and askedFloatWindow handling as the screen
                        // button, but ending in an audio-only broadcast.
                        if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (isServiceExisted(ScreenRecordService.class.getName())) {
                                                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_screen_record)
                                                        .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            } else {
                                                Intent mIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                mIntent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                                mActivity.startActivityForResult(mIntent, 35);
                                            }
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            askedFloatWindow = true;
                        } else {
                            ScreenRecordActivity.goBroadcast(mActivity, Long.valueOf(liveToChannel), false);
                        }
                    }
                });
            }
        });

    }

    private void goBackAndPopup() {
        if (SystemUtil.requestFloatWindowPermission(mActivity)) {
            mServiceBinder.popup();
            mActivity.moveTaskToBack(false);
        }
    }

    private void initView() {
        // Taken before the timer starts, so the counter begins at 00:00:00 when the view is built.
        baseTimer = SystemClock.elapsedRealtime();
        commentList = (RecyclerView) contentView.findViewById(R.id.comment_list);
        time_length = (TextView) contentView.findViewById(R.id.time_length);
        peopleNumValue = (TextView) contentView.findViewById(R.id.tv_num_people);
        // The no-argument Handler binds to the looper of the thread that creates it, which here is
        // the main thread running onCreateView. That is why it may set the TextView.
        Handler startTimehandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String timeLength = (String) msg.obj;
                if (time_length != null) {
                    time_length.setText(timeLength);
                }
            }
        };
        //计时器
        timer = new Timer("开机计时器");
        // The task fires every 1000 ms from time 0 on the Timer's own background thread, so it can
        // only hand the string to the main-thread Handler; it must not touch the TextView
        // directly. The timer is cancelled in onDestroyView.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Converts elapsed milliseconds into zero-padded hours, minutes and seconds. For
                // example, 3,725,000 ms gives 3725 s, so hh = 3725/3600 = 01, mm = 125/60 = 02 and
                // ss = 3725%60 = 05, which shows "01:02:05".
                long interval = SystemClock.elapsedRealtime() - baseTimer;
                int second = (int) (interval / 1000);
                String hh = new DecimalFormat("00").format(second / 3600);
                String mm = new DecimalFormat("00").format(second % 3600 / 60);
                String ss = new DecimalFormat("00").format(second % 60);
                String timeString = new String(hh + ":" + mm + ":" + ss);    //展示给用户看
                Message message = new Message();
                message.obj = timeString;
                startTimehandler.sendMessage(message);
            }
        }, 0, 1000);

        rcyUserViewList = (RecyclerView) contentView.findViewById(R.id.rcy_user_view_list);
        llScaleAllView = (LinearLayout) contentView.findViewById(R.id.ll_scale_all_view);

        btnSend = (Button) contentView.findViewById(R.id.btn_send);
        editMessage = (EditText) contentView.findViewById(R.id.edit_message);

        adsBanner = (AdsBanner) contentView.findViewById(R.id.ads_banner);
        startRecord = (ImageView) contentView.findViewById(R.id.start_record);
        img_change_voice = (ImageView) contentView.findViewById(R.id.img_change_voice);

        tv_audio_live = (TextView) contentView.findViewById(R.id.tv_audio_live);
        // The live-broadcast button appears only for the host.
        if (isHost) {
            tv_audio_live.setVisibility(View.VISIBLE);
        } else {
            tv_audio_live.setVisibility(View.GONE);
        }
        image_share_recording = (ImageView) contentView.findViewById(R.id.image_share_recording);
        image_colsed = (ImageView) contentView.findViewById(R.id.image_colsed);

        img_change_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is picked from the state before the toggle. If voice is currently
                // enabled, the icon becomes mute_on and changVoice(false) turns voice off.
                img_change_voice.setImageResource(!rtcCore.getVoiceEnable() ? R.mipmap.mute_off : R.mipmap.mute_on);
                rtcCore.changVoice(!rtcCore.getVoiceEnable());
            }
        });

        tv_audio_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The live button and the share button both go through shareOrLive, which branches
                // on the view id.
                shareOrLive(view.getId());
            }
        });

        image_share_recording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOrLive(view.getId());
            }
        });

        image_colsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is left to the activity's back handling rather than tearing down the
                // room here.
                mActivity.onBackPressed();
            }
        });

        // typeTag -2 is also the value for which connectTwilioRoom skips the permission checks.
        if (this.typeTag == -2) {
            startRecord.setVisibility(View.VISIBLE);
        } else {
            startRecord.setVisibility(View.GONE);
        }

        adsBanner.loadAds();

        linearLayoutManager = new LinearLayoutManager(mActivity);
        rcyUserViewList.setLayoutManager(linearLayoutManager);

        // Existing adapters are kept when the view is rebuilt for the same fragment instance, so
        // their participant and comment data carry over.
        if (madapter == null) {
            madapter = new RoomUsersAdapter(mActivity, 1);
        }
        rcyUserViewList.setAdapter(madapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        commentList.setLayoutManager(mLayoutManager);
        if (mCommentAdapter == null) {
            mCommentAdapter = new RoomCommentAdapter(mActivity);
        }
        commentList.setAdapter(mCommentAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // rtcCore is created in onCreateView, which runs before the first onResume.
        rtcCore.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled Timer cannot be rescheduled, so initView creates a new one whenever the view
        // is rebuilt.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = true;
            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (cameraAndMicPermissionGranted) {
                if (allowScreenShare) {
                    if (rtcCore.hasScreenCapturer()) {
                        requestScreenCapturePermission();
                    } else {
                        createAudioAndVideoTracks();
                    }
                } else {
                    createAudioAndVideoTracks();
                }
            } else {
                Toast.makeText(mActivity,
                        "permissions_needed",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        rtcCore.onActivityResult(resultCode, data);
        if (allowScreenShare) {
            if (rtcCore.hasScreenCapturer()) {
                requestScreenCapturePermission();
            } else {
                createAudioAndVideoTracks();
            }
        } else {
            createAudioAndVideoTracks();
        }
    }

    @Subscribe
    public void userViewClick(TwilioUserDataEvent obtainPressIdentity) {
        if (actionBar != null) {
            actionBar.hide();
        }
        if (rtcCore.cameraTrackEnabled(obtainPressIdentity.chat.Message)) {
            rtcCore.setScreenControlView(obtainPressIdentity.chat.Message);
        }
        if (allowScreenShare) {
            if (rtcCore.screenTrackEnabled(obtainPressIdentity.chat.Message)) {
                rtcCore.setScreenCaptureView(obtainPressIdentity.chat.Message);
            }
        }
        rcyUserViewList.setVisibility(View.GONE);
        llScaleAllView.setVisibility(View.GONE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adsBanner.loadAds();
        if (mServiceConn != null) {
            mActivity.unbindService(mServiceConn);
            mActivity.stopService(new Intent(mActivity, RTCPopWindowService.class));
        }
        EventBus.getBus().unregister(this);
        rtcCore.destory();
        if (madapter != null) {
            madapter.clear();
        }
    }

    private void startupService() {
        // onServiceConnected casts the binder to RTCBinder, so this only works while
        // RTCPopWindowService runs in this process and returns that binder type.
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mServiceBinder = (RTCPopWindowService.RTCBinder) binder;
            }
        };

        Intent service = new Intent(mActivity, RTCPopWindowService.class);
        // BIND_AUTO_CREATE creates the service if it is not running yet, and it lives at least as
        // long as this binding.
        mActivity.bindService(service, mServiceConn, Activity.BIND_AUTO_CREATE);
    }

    @Subscribe
    public void hidePopWindow(RtcServicePopWindowStateEvent popWindowStateEvent) {
        if (mServiceBinder != null) {
            mServiceBinder.dispopup();
            if (rtcCore.isScreencapture()) {
                rtcCore.ownerScreenControl(false);
            }
        }
    }

    @Subscribe
    public void closeTwilioVideoRoom(FinishTwilioVideoRoomEvent event) {
        if (mRoomId.contains(",")) {
            String[] splits = mRoomId.split(",");
            // Integer.valueOf throws for a non-numeric prefix. With room "12,34" and signed-in
            // account 12, this user is treated as the owner.
            if (Integer.valueOf(splits[0]) == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                if (mVroomItem != null) {
                    EventProxy.getInstance().deleteItem(mVroomItem.getId(), 6, new BaseCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rtcCore.destory();
                                    RecordInterviewTwilioRoomStartFragment.this.mActivity.finish();
                                }
                            });
                        }
                    });
                } else {
                    // With neither a shared item nor a positive cId, there is nothing to delete,
                    // so the room just closes locally.
                    if (cId > 0) {
                        EventProxy.getInstance().deleteItem(cId,
                                6, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rtcCore.destory();
                                                RecordInterviewTwilioRoomStartFragment.this.mActivity.finish();
                                            }
                                        });
                                    }
                                });
                    } else {
                        rtcCore.destory();
                        mActivity.finish();
                    }
                }
            } else {
                rtcCore.destory();
                mActivity.finish();
            }

        } else {
            if (!isHost) {
                rtcCore.destory();
                mActivity.finish();
            } else {
                // The chat is fetched fresh so the decision below uses its current Type. A missing
                // chat or an unsuccessful call just leaves the room.
                ChatProxy.getInstance().getChat(cId, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && chat != null) {
                                    // A chat of Type 83 closes without asking.
                                    if (chat.Type == 83) {
                                        rtcCore.destory();
                                        mActivity.finish();
                                    } else {
                                        long now = System.currentTimeMillis();
                                        long takenTime = chat.TakenTime;
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_destory_room)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Finishing happens only after the delete callback
                                                        // runs; choosing no on the dialog keeps the room
                                                        // open.
                                                        EventProxy.getInstance().deleteItem(cId,
                                                                6, new BaseCallback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (ret == 1) {
                                                                                    // The local cache entry is removed and
                                                                                    // ChatChangedEvent is posted so other screens drop
                                                                                    // the chat.
                                                                                    ChatProxy.getInstance().removeLocalChat(chat.ID);
                                                                                    EventBus.getBus().post(new ChatChangedEvent(1, chat));
                                                                                    // Sent before destory so it still goes out on the
                                                                                    // live connection. With mAccountId 42, the message
                                                                                    // is "42_exit".
                                                                                    rtcCore.sendMessage(mAccountId + "_exit");
                                                                                    rtcCore.destory();
                                                                                    mActivity.finish();
                                                                                }
                                                                            }
                                                                        });

                                                                    }
                                                                });
                                                    }
                                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                } else {
                                    rtcCore.destory();
                                    mActivity.finish();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles two buttons by view id: the live button and the share button.
     */
    private void shareOrLive(final int id) {
        if (id == R.id.tv_audio_live) {
            // While ScreenRecordService is running, the live button acts as a stop. After
            // confirmation it calls goBroadcast with false, and there is no cancel button, so the
            // dialog is only dismissed by backing out of it.
            if (isServiceExisted(ScreenRecordService.class.getName())) {
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.Whether_to_stop_broadcasting_live)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ScreenRecordActivity.goBroadcast(mActivity, Long.valueOf(liveToChannel), false);
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                // With no recording running, the same float-window prompt as the record buttons is
                // shown once, and later taps start the audio broadcast directly.
                if (!askedFloatWindow && !SystemUtil.canFloatWindow(mActivity)) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_allow_popup_float_window)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (isServiceExisted(ScreenRecordService.class.getName())) {
                                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.tip_screen_record)
                                                .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    } else {
                                        Intent mIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        mIntent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        mActivity.startActivityForResult(mIntent, 35);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    askedFloatWindow = true;
                } else {
                    ScreenRecordActivity.goBroadcast(mActivity, Long.valueOf(liveToChannel), false);
                }
            }
        } else if (id == R.id.image_share_recording) {
            // In a comma-style room, only the owner can share. The owner's profile is loaded, a
            // chat item tagged "#trID=<room>" is created and kept in mVroomItem, and a share item
            // is made from it before the share sheet opens. For non-owners, the tap does nothing.
            if (mRoomId.contains(",")) {
                String[] splits = mRoomId.split(",");
                if (Integer.valueOf(splits[0]) == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (ret == 1 && event != null) {
                                List<NameValue> values = NameValue.list();
                                values.add(new NameValue("type", Chat.TYPE_TWILIO));
                                values.add(new NameValue("extrainfo", "#trID=" + mRoomId));
                                values.add(new NameValue("title", event.getAccountName() + "'s Chat Room"));
                                // The current time in milliseconds goes in as the tmp value of
                                // each request.
                                values.add(new NameValue("tmp", System.currentTimeMillis()));
                                ChatProxy.getInstance()
                                        .chatApi(AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552L, null, values, new ChatCallback() {
                                            @Override
                                            public void callback(Chat chat) {
                                                if (ret == 1 && chat != null) {
                                                    mVroomItem = chat;
                                                    final Chat altoItem = chat;
                                                    if (altoItem != null) {
                                                        ChatProxy.getInstance().newShareItem(1470426L, altoItem.ID, altoItem.Title, altoItem.Message, 6, new ChatCallback() {
                                                            @Override
                                                            public void callback(Chat chat, List<Comment> result) {
                                                                if (ret == 1 && chat != null) {
                                                                    // The entry is built on the callback thread, and
                                                                    // only ShareHelper.sendShare is posted to the UI
                                                                    // thread. The description falls back from Title to
                                                                    // Message, and the image URL is signed through
                                                                    // TransferMgr only when FileUrl is present.
                                                                    final ShareEntry entry = new ShareEntry(5
                                                                            , "Conference hosted by " + event.getAccountName() + " From (" + mActivity.getResources().getString(R.string.app_name) + ")"
                                                                            , (!TextUtils.isEmpty(altoItem.Title) ? altoItem.Title : altoItem.Message)
                                                                            , chat.getShareUrl()
                                                                            , (!TextUtils.isEmpty(altoItem.FileUrl) ? TransferMgr.signUrl(altoItem.FileUrl) : null)
                                                                            , altoItem.getAccountName(), ""
                                                                            , altoItem, BitmapFactory.decodeResource(mActivity.getResources(),
                                                                                    R.mipmap.ic_launcher));
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            ShareHelper.sendShare(mActivity, entry);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
            } else {
                // In a plain room, the existing chat for cId is shared instead of creating a new
                // one.
                ChatProxy.getInstance().getChat(cId, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        if (ret == 1 && chat != null) {
                            ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
                                @Override
                                public void callback(Chat shareChat, List<Comment> result) {
                                    if (ret == 1 && shareChat != null) {
                                        // The caption names the share item's account and the app
                                        // name taken from resources.
                                        String name = ("From " + shareChat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")");
                                        final ShareEntry entry = new ShareEntry(5, name
                                                , (!TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message)
                                                , shareChat.getShareUrl()
                                                , (!TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null)
                                                , chat.getAccountName(), ""
                                                , chat, BitmapFactory.decodeResource(mActivity.getResources(),
                                                R.mipmap.ic_launcher));
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShareHelper.sendShare(mActivity, entry);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

            }
        }
    }

    @Subscribe
    public void whenSetStatusBar(ChangeSystemBarColorEvent info) {
        if (info.startRecording) {
            tv_audio_live.setText(mActivity.getString(R.string.stop_live));
        } else {
            tv_audio_live.setText(mActivity.getString(R.string.live));
        }
    }
}
