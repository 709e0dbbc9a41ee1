/*
 * Runs one group audio or video call screen from ringing to hang-up. It reads the call's extras,
 * shows either the ringing layout or the in-call tile grid depending on subtype, and sends
 * call-state push notifications to the other members. It joins the RTC room once the call is
 * accepted locally or by a remote event. The fields subtype, isLoadRoom, roomMembers, chats and
 * members are shared by the click handler, the event subscriber and the room listener, and each of
 * them can end the call. Order matters: initView creates rtcCore before initData gives it to the
 * tile adapter, and a token must be cached and camera and microphone permission granted before
 * createAudioAndVideoTracks runs.
 */
package com.garmeren.module.eos.activity;

import android.Manifest.permission;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.rtc.ChatRoomRTCProxy;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RoomListenerCallBack;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeStateListener;
import com.garmeren.android.events.CallBackEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.NotificationBean;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.GroupRtcItemListAdapter;
import com.garmeren.module.eos.adapter.MembersChooseItemListAdapter;
import com.garmeren.module.eos.utils.RtcUtil;
import com.garmeren.module.eos.utils.TokenCallBack;
import com.garmeren.module.multirtc.service.GroupRoomPopWindowService;
import com.garmeren.module.multirtc.util.DataChangedCallBack;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened through start(), which packs every extra that onCreate reads; the accept, hang-up, mode,
 * mute and camera-switch buttons all route through the single onClick below.
 */
public class RtcGroupRoomActivity extends DefaultActivity implements View.OnClickListener {

    private static final String TAG = "RtcGroupRoomActivity";
    /**
     * True when the screen was opened for an incoming call; it decides whether the accept button
     * shows and whether a notification is pushed on open.
     */
    private boolean isReceiver;
    /////////////data//////////////
    private long hostId;
    /**
     * One Chat per member id, feeding the tile grid; it is rebuilt from event Titles and shrunk
     * when users leave, and a size of one or less ends the call.
     */
    private List<Chat> chats;
    private View ringComingLayout;//来电布局
    private ImageView headIconView;//头像
    private TextView centerUserName;//呼叫或通话中显示的主叫用户名
    private View llReceiveView;//用户接听视图
    private TextView tipInviteCall;//提示语
    private TextView tvTimer;//通话计时
    private ImageView ivClose;//关闭
    private RecyclerView listMemberView;//邀请呼叫的所有成员列表
    private ImageView switchCameraBtn;//切换摄像头
    private RecyclerView listView;

    private View llMuteControlView;//静音视图布局
    private View llModeControlView;//模式视图布局
    private View speakingLayout;//通话布局
    private View callHangupBtn;//呼叫时的取消按钮
    private View callAcceptBtn;//呼叫时的接受按钮
    private View hangupBtn;//通话时的取消按钮
    private View moteBtn;//通话时的模式切换按钮（语音/视频）
    private View muteBtn;//通话时的静音按钮（开启/关闭）

    private SoundPool mSoundPool;
    /**
     * Defaults to 3 when the extra is missing; 3 selects the video invite text, the video initial
     * role and a selected mode button.
     */
    private Integer type;//通话模式
    /**
     * Defaults to 1; values 1 and 4 show the ringing layout and 2 the in-call layout, and it is
     * set to 3 on either hang-up button.
     */
    private Integer subtype;//通话状态
    private String targetName;//群组名称

    /**
     * Each element goes through Long.valueOf, so a non-numeric or empty element throws
     * NumberFormatException; it is rewritten on a pre-join hang-up and by cancel events.
     */
    private String roomMembers;//房间成员所构成的id串（由逗号隔开）
    ////////////////////////////////////

    ///////////twilio///////////////
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    private String rtcRoomId;
    /**
     * Filled asynchronously by initToken; loadRtcView checks whether it is empty to decide whether
     * a fetch is still needed before connecting.
     */
    private String accessToken;
    /**
     * Created in initView, which runs before initData, so the tile adapter receives a non-null
     * instance.
     */
    private RTCCore rtcCore;
    /**
     * Set to true once the call is accepted here or by a remote SubType 2 event; it switches
     * whenRTCCallChanged from pre-join handling to in-call handling.
     */
    private boolean isLoadRoom = false;//房间是否已加载
    /**
     * Long ids behind the invitee grid; only the pre-join cancel branch rebuilds it.
     */
    private List<Long> members;
    /**
     * Stays null until onServiceConnected runs, and goBackAndPopup calls popup on it.
     */
    private GroupRoomPopWindowService.RTCBinder mServiceBinder;
    private ServiceConnection mServiceConn;
    private MembersChooseItemListAdapter listMemberAdapter;
    private GroupRtcItemListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets whenRTCCallChanged receive call events; onDestroy undoes it.
        EventBus.getBus().register(this);
        /*
         * Keep the screen on and show the call over the lock screen
         */
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        SystemUtil.hideSystemNavBar(this);
        SystemUtil.hideSystemStatusBar(this);
        // Binding is asynchronous, so mServiceBinder is only assigned later, in
        // onServiceConnected.
        startupService();
        setContentView(R.layout.activity_group_rtc);

        isReceiver = getIntent().getBooleanExtra("isReceiver", false);
        type = getIntent().getIntExtra("type", 3);
        subtype = getIntent().getIntExtra("subtype", 1);
        rtcRoomId = getIntent().getStringExtra("rtcRoomId");
        targetName = getIntent().getStringExtra("targetName");
        roomMembers = getIntent().getStringExtra("roomMembers");
        // Without a hostId extra, the current account is treated as the host.
        hostId = getIntent().getLongExtra("hostId", AppConfiguration.get().ACCOUNT_ID);

        // initView must run first because it finds the views and creates rtcCore used by initData
        // and configView; initToken(true) only caches a token so that accepting later can connect
        // without waiting for it.
        initView();
        initToken(true);
        initData();
        configView();

        //获取AudioManager引用
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //最大音量
        float audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 当前音量
        float volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 音量比例
        final float volumeRatio = volumeCurrent / audioMaxVolume;

        // Plays one stream at a time on the system stream; the ring starts in onLoadComplete and
        // loops, because of the -1 argument, until stopRing.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        //声音文件　ring为铃声
        mSoundPool.load(this, R.raw.ring, 1);
        //声音加载完成后回调，播放音乐
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // 第一个参数id，所有特效id
                // 第2,3个参数是左右声道
                // 第4个参数优先级
                // 第5个是否循环播放 0不循环，-1循环
                // 第6个是回放速度，0.5一半速率，2.0 2倍速率
                soundPool.play(sampleId, volumeRatio, volumeRatio, 1, -1, 1);
            }
        });

        // Only an outgoing caller that is still ringing announces the call on open; receivers and
        // calls opened in another state push nothing here.
        if (!isReceiver && subtype == 1) {
            pushCallNotification(System.currentTimeMillis(), type, subtype);
        }

    }

    /**
     * Builds the tile grid, whose column count follows the tile count, seeds chats and members
     * from the same roomMembers split, and loads the host's profile into the ringing header.
     */
    private void initData() {
        final GridLayoutManager manager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        if (listAdapter == null) {
            listAdapter = new GroupRtcItemListAdapter(this, rtcCore, new DataChangedCallBack() {
                @Override
                public void changed(int itemCount) {
                    // With 1 tile the grid uses one full-width column, with 2 to 4 tiles two
                    // columns, and with 5 to 9 tiles three; above 9 the previous span and width
                    // stay. For example, 3 tiles on a 1080-pixel screen give 2 columns of 540.
                    if (itemCount == 1) {
                        manager.setSpanCount(1);
                        listAdapter.setTileWidth(SystemUtil.getScreenWidth(RtcGroupRoomActivity.this));

                    } else if (itemCount <= 4) {
                        manager.setSpanCount(2);
                        listAdapter.setTileWidth(SystemUtil.getScreenWidth(RtcGroupRoomActivity.this) / 2);
                    } else if (itemCount <= 9) {
                        manager.setSpanCount(3);
                        listAdapter.setTileWidth(SystemUtil.getScreenWidth(RtcGroupRoomActivity.this) / 3);
                    }
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
        listView.setLayoutManager(manager);
        listView.setAdapter(listAdapter);

        // For example, "101,102,103" yields three Chat entries here and three member ids below; a
        // null roomMembers throws on this split.
        String[] ms = roomMembers.split(",");
        chats = new ArrayList<>();
        Chat chat;
        for (String m : ms) {
            chat = new Chat();
            chat.AccountID = Long.valueOf(m);
            chats.add(chat);
        }
        listAdapter.setData(chats);

        //请求服务器获取用户信息
        UserProxy.getInstance().getProfile(hostId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // runOnUiThread posts the view updates to the main thread, whichever thread the
                // profile callback arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null) {
                            FaceLoader.load(RtcGroupRoomActivity.this, event.getAccountId(),
                                    Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()),
                                    headIconView.getLayoutParams().width, headIconView);
                            centerUserName.setText(event.FirstName);
                        }
                    }
                });
            }
        });

        if (type == 3) {
            tipInviteCall.setText(R.string.invite_video_call);
        } else {
            tipInviteCall.setText(R.string.invite_voice_call);
        }

        if (listMemberAdapter == null) {
            listMemberAdapter = new MembersChooseItemListAdapter(this);
        }
        // Invitee avatars are laid out five per row.
        GridLayoutManager loader = new GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false);
        listMemberView.setLayoutManager(loader);
        listMemberView.setAdapter(listMemberAdapter);

        members = new ArrayList<>();
        long id;
        for (String accountId : ms) {
            id = Long.valueOf(accountId);
            members.add(id);
        }
        listMemberAdapter.setData(members);

    }

    /**
     * Builds two payloads, an EosHotNewsBean and an Apns object, serializes both into
     * NotificationBean fields, and sends the result through snsPushApi. The targets depend on
     * whether profileRegion lies in 21..40 and on whether this is an outgoing first ring. The
     * subtype parameter shadows the field, while isReceiver, hostId, roomMembers and targetName
     * are read from fields.
     */
    private void pushCallNotification(long time, int type, int subtype) {
        EosHotNewsBean bean = new EosHotNewsBean();
        bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        bean.setHostId(String.valueOf(hostId));
        bean.setAccountName(AppConfiguration.get().EOS_ACCOUNT_NAME);
        bean.setTitle("call");
        bean.setCreate_time(time);
        bean.setType(type);
        bean.setSubtype(subtype);
        // The description carries the comma-separated member ids, so the current roomMembers
        // value, possibly already trimmed by a hang-up, is what recipients receive.
        bean.setDescription(roomMembers);
        bean.setCall(true);
        bean.setRoomId(rtcRoomId);

        Apns.ApsBean apsBean = new Apns.ApsBean();
        apsBean.setFrom(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
        apsBean.setRoomName(rtcRoomId);
        apsBean.setHostId(String.valueOf(hostId));
        apsBean.setEOSChatType(102);
        apsBean.setGroupMembers(roomMembers);

        // For regions 21..40 the first outgoing ring is a mutable alert showing the host user's
        // first name, or the app name if it has none, and every other state becomes a
        // content-available push. All other regions get a plain app-name alert.
        if (AppConfiguration.get().profileRegion != 0 && AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
            apsBean.setNotificationType(6);
            apsBean.setCall(true);
            if (!isReceiver && subtype == 1) {
                apsBean.setMutablecontent(1);
                User user = UserProxy.getInstance().getHostUser();
                if (user != null && !TextUtils.isEmpty(user.FirstName)) {
                    apsBean.setAlert(user.FirstName);
                } else {
                    apsBean.setAlert(AppConfiguration.get().APP);
                }
            } else {
                apsBean.setContentAvailable(1);
            }

        } else {
            apsBean.setAlert(AppConfiguration.get().APP);
        }
        apsBean.setCallType(2);
        // An outgoing hang-up reports call status 4; every other case passes subtype through, so a
        // receiver hanging up sends 3.
        if (!isReceiver && subtype == 3) {
            apsBean.setCallStatus(4);
        } else {
            apsBean.setCallStatus(subtype);
        }
        apsBean.setBadge("1");
        Apns apns = new Apns();
        apns.setAps(apsBean);

        String baiduInfo = new Gson().toJson(bean);
        String voipNotificationJsonString = new Gson().toJson(apns);
        NotificationBean notificationBean = new NotificationBean();
        notificationBean.setBAIDU(baiduInfo);
        notificationBean.setAPNS_VOIP_SANDBOX(voipNotificationJsonString);
        // The same JSON always goes into the sandbox VoIP field, and additionally into APNS for
        // regions 21..40 or into APNS_VOIP for all other regions.
        if (AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40) {
            notificationBean.setAPNS(voipNotificationJsonString);
        } else {
            notificationBean.setAPNS_VOIP(voipNotificationJsonString);
        }

        String notificationJsonString = new Gson().toJson(notificationBean);

        // An outgoing first ring in regions 21..40 targets each other member individually, so
        // "7,8,9" sent from account 8 gives "receiver-7,receiver-9". A single id gets
        // "receiver-<id>" with no self check. Every other case goes to the "group-" topic.
        if (AppConfiguration.get().profileRegion > 20 && AppConfiguration.get().profileRegion <= 40 && !isReceiver && subtype == 1) {
            String accountIds = null;
            if (roomMembers.contains(",")) {
                for (String accountId : roomMembers.split(",")) {
                    //除自己以外进行推送
                    if (!accountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        if (TextUtils.isEmpty(accountIds)) {
                            accountIds = "receiver-" + accountId;
                        } else {
                            accountIds = accountIds + "," + "receiver-" + accountId;
                        }
                    }
                }
            } else {
                accountIds = "receiver-" + roomMembers;
            }

            EventProxy.getInstance().snsPushApi("push", AppConfiguration.get().endpoint, accountIds, notificationJsonString, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                }
            });
        } else {
            EventProxy.getInstance().snsPushApi("push", AppConfiguration.get().endpoint, "group-" + targetName, notificationJsonString, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                }

            });
        }

        // Regions outside 21..40 also get a second push to the "voip-" topic with the same
        // payload.
        if (AppConfiguration.get().profileRegion <= 20 || AppConfiguration.get().profileRegion > 40) {
            EventProxy.getInstance().snsPushApi("push", AppConfiguration.get().endpoint, "voip-" + targetName, notificationJsonString, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                }
            });
        }
    }

    /**
     * Finds every view, wires the click listeners, and creates and configures rtcCore, which
     * initData needs.
     */
    private void initView() {
        //////////////地区A///////////////
        ringComingLayout = findViewById(R.id.ring_coming_layout);
        headIconView = findViewById(R.id.head_icon_view);
        centerUserName = findViewById(R.id.center_user_name);
        llReceiveView = findViewById(R.id.ll_receive_layout);
        tipInviteCall = findViewById(R.id.tip_invite_call);
        tvTimer = findViewById(R.id.tv_timer);
        ivClose = findViewById(R.id.iv_close);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 6 and later, shrinking to a floating window needs overlay permission.
                // Without it, the system settings screen opens and the outcome returns to
                // onActivityResult with request code 35.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(RtcGroupRoomActivity.this)) {  //Android 6.0 以上动态获取权限
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            startActivityForResult(intent, 35);  //自定义的 code
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        goBackAndPopup();
                    }
                } else {
                    goBackAndPopup();
                }
            }
        });

        listMemberView = findViewById(R.id.list_member_view);

        switchCameraBtn = findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(this);

        //////////////地区B///////////////

        listView = findViewById(R.id.list_view);

        ////////////////////////////////////////////地区C//////////////////////////////////////
        llMuteControlView = findViewById(R.id.ll_mute_control_view);
        llModeControlView = findViewById(R.id.ll_mode_control_view);
        speakingLayout = findViewById(R.id.speaking_layout);

        callHangupBtn = findViewById(R.id.call_hangup_btn);
        callHangupBtn.setOnClickListener(this);
        callAcceptBtn = findViewById(R.id.call_accept_btn);
        callAcceptBtn.setOnClickListener(this);

        hangupBtn = findViewById(R.id.hangup_btn);
        hangupBtn.setOnClickListener(this);
        moteBtn = findViewById(R.id.mode_btn);
        moteBtn.setSelected(false);
        moteBtn.setOnClickListener(this);
        muteBtn = findViewById(R.id.mute_btn);
        muteBtn.setOnClickListener(this);
        // This replaces the false set above, so the mode button shows as selected exactly when the
        // call starts in video mode, that is, type 3.
        moteBtn.setSelected(type == 3 ? true : false);

        // rtcCore is created only once; the bit rate is passed as the string "20000000".
        if (rtcCore == null) {
            rtcCore = ChatRoomRTCProxy.newInstance(this, true);
        }
        rtcCore.setBitRate(String.valueOf(20 * 1000 * 1000));
        rtcCore.setContext(this);
        rtcCore.setUserInfo(AppConfiguration.get().ACCOUNT_ID, false, 1, false, false);

    }

    /**
     * Asks the bound service to show its floating window, then sends the whole task to the back,
     * so the activity and its call keep running. Nothing happens when SystemUtil reports no
     * float-window permission.
     */
    private void goBackAndPopup() {
        if (SystemUtil.requestFloatWindowPermission(RtcGroupRoomActivity.this)) {
            mServiceBinder.popup();
            moveTaskToBack(false);
        }
    }

    private void startupService() {
        mServiceConn = new ServiceConnection() {
            //All bindable component activity (activities, receivers) can
            //maintain connection with the service and get its reference
            //through the ServiceConnection class

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes the bound service returns its RTCBinder.
                mServiceBinder = (GroupRoomPopWindowService.RTCBinder) binder;
            }
        };

        Intent intent = new Intent(this, GroupRoomPopWindowService.class);
        bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * With subtype 1 or 4, receivers see the accept controls and callers see the tile grid; with
     * subtype 2, the in-call layout and close button show. Any other subtype leaves visibility
     * unchanged.
     */
    private void configView() {
        if (subtype == 1 || subtype == 4) {
            ringComingLayout.setVisibility(View.VISIBLE);
            speakingLayout.setVisibility(View.GONE);
            ((View) callAcceptBtn.getParent()).setVisibility(isReceiver ? View.VISIBLE : View.GONE);
            llReceiveView.setVisibility(isReceiver ? View.VISIBLE : View.GONE);
            listView.setVisibility(isReceiver ? View.GONE : View.VISIBLE);
            ivClose.setVisibility(View.GONE);
        } else if (subtype == 2) {
            ringComingLayout.setVisibility(View.GONE);
            speakingLayout.setVisibility(View.VISIBLE);
            llReceiveView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ivClose.setVisibility(View.VISIBLE);//小窗口切换按钮
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // subtype and isLoadRoom are set before the push, so the notification carries the accepted
        // state and later events take the in-call branch.
        if (v.getId() == R.id.call_accept_btn) {
            subtype = 2;
            isLoadRoom = true;
            pushCallNotification(System.currentTimeMillis(), type, subtype);
            stopRing();
            configView();
            loadRtcView();

        } else if (v.getId() == R.id.call_hangup_btn) {
            stopRing();
            subtype = 3;

            // A pre-join hang-up removes the user's own id so the notification lists who remains:
            // "7,8,9" from account 8 becomes "7,9". If the string holds only the user's own id, it
            // becomes null.
            if (!TextUtils.isEmpty(roomMembers) && roomMembers.contains(",")) {
                String accountIdStr = null;
                for (String accountId : roomMembers.split(",")) {
                    if (!AppConfiguration.get().ACCOUNT_ID.equals(Long.valueOf(accountId))) {
                        if (TextUtils.isEmpty(accountIdStr)) {
                            accountIdStr = accountId;
                        } else {
                            accountIdStr = accountIdStr + "," + accountId;
                        }
                    }
                }
                roomMembers = accountIdStr;
            } else if (!TextUtils.isEmpty(roomMembers) && roomMembers.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                roomMembers = null;
            }

            pushCallNotification(System.currentTimeMillis(), type, subtype);
            if (rtcCore != null) {
                rtcCore.destory();
            }
            finish();
        } else if (v.getId() == R.id.hangup_btn) {
            subtype = 3;
            if (rtcCore != null) {
                rtcCore.destory();
            }
            finish();
        } else if (v.getId() == R.id.mode_btn) {
            if (rtcCore != null) {
                moteBtn.setSelected(!moteBtn.isSelected());
                rtcCore.setInitialRole(moteBtn.isSelected());
                rtcCore.changeVideo(moteBtn.isSelected());
                listAdapter.setData(chats);
            }
        } else if (v.getId() == R.id.mute_btn) {
            if (rtcCore != null) {
                // A selected mute button means muted, so changVoice receives true only when audio
                // should stay on.
                muteBtn.setSelected(!muteBtn.isSelected());
                rtcCore.changVoice(!muteBtn.isSelected());
            }
        } else if (v.getId() == R.id.switch_camera_btn) {
            if (rtcCore != null) {
                rtcCore.switchCamera();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 35 is handled; permission is re-checked because the
        // settings screen does not report it directly.
        if (resultCode == RESULT_OK && requestCode == 35) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                //Android 6.0 申请悬浮窗权限
                if (!Settings.canDrawOverlays(RtcGroupRoomActivity.this)) {
                    Toast.makeText(RtcGroupRoomActivity.this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RtcGroupRoomActivity.this, "权限授予成功！", Toast.LENGTH_SHORT).show();
                    goBackAndPopup();
                }
            }
        }
    }


    /**
     * Back presses do nothing, so the call can be left only through the hang-up buttons or the
     * floating-window close button.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Setting the pool to null after stopping makes any later call do nothing, since several paths
     * call this method.
     */
    private void stopRing() {
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the RTC layer resume when the activity returns to the foreground.
        if (rtcCore != null) {
            rtcCore.resume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Undoes the bus registration and service binding from onCreate, and cancels the
        // call-duration timer started on connect.
        EventBus.getBus().unregister(this);
        unbindService(mServiceConn);
        TimeHelper.cancel();
        super.onDestroy();
    }

    /**
     * Before the room loads, SubType 2 means the call was accepted elsewhere, so this client
     * joins, and SubType 3 means someone left, so both lists are rebuilt from the ids in Title.
     * After loading, only SubType 3 is handled, and the invitee grid is no longer rebuilt.
     */
    @Subscribe
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void whenRTCCallChanged(final CallBackEvent event) {
        if (!isLoadRoom) {
            //房间未加载，处理接受与取消
            if (event.data.SubType == 2) {
                isLoadRoom = true;
                subtype = 2;
                stopRing();
                configView();
                loadRtcView();
            } else if (event.data.SubType == 3) {

                if (chats == null) {
                    chats = new ArrayList<>();
                }
                chats.clear();
                if (members == null) {
                    members = new ArrayList<>();
                }
                members.clear();

                // An empty Title leaves roomMembers unchanged but leaves both lists empty, so the
                // size check below ends the call.
                if (!TextUtils.isEmpty(event.data.Title)) {
                    roomMembers = event.data.Title;
                }

                if (!TextUtils.isEmpty(event.data.Title) && event.data.Title.contains(",")) {
                    String[] ms = event.data.Title.split(",");
                    Chat chat;
                    for (String m : ms) {
                        chat = new Chat();
                        chat.AccountID = Long.valueOf(m);
                        chats.add(chat);
                        members.add(Long.valueOf(m));
                    }
                } else if (!TextUtils.isEmpty(event.data.Title)) {
                    Chat chat;
                    chat = new Chat();
                    chat.AccountID = Long.valueOf(event.data.Title);
                    chats.add(chat);
                    members.add(Long.valueOf(event.data.Title));
                }
                listAdapter.setData(chats);
                listMemberAdapter.setData(members);

                // For example, Title "7,9" gives 2 chats and keeps the call open unless the
                // event's AccountID equals hostId.
                if (chats.size() <= 1 || hostId == event.data.AccountID) {
                    stopRing();
                    if (rtcCore != null) {
                        rtcCore.destory();
                    }
                    finish();
                }
            }

        } else {
            //房间已加载，仅需处理取消
            if (event.data.SubType == 3) {

                if (chats == null) {
                    chats = new ArrayList<>();
                }
                chats.clear();

                if (!TextUtils.isEmpty(event.data.Title)) {
                    roomMembers = event.data.Title;
                }

                if (!TextUtils.isEmpty(event.data.Title) && event.data.Title.contains(",")) {
                    String[] ms = event.data.Title.split(",");
                    Chat chat;
                    for (String m : ms) {
                        chat = new Chat();
                        chat.AccountID = Long.valueOf(m);
                        chats.add(chat);
                    }
                } else if (!TextUtils.isEmpty(event.data.Title)) {
                    Chat chat;
                    chat = new Chat();
                    chat.AccountID = Long.valueOf(event.data.Title);
                    chats.add(chat);
                }
                listAdapter.setData(chats);

                if (chats.size() <= 1 || hostId == event.data.AccountID) {
                    if (rtcCore != null) {
                        rtcCore.destory();
                    }
                    finish();
                }
            }
        }
    }

    ////////////////////////////////////twilio////////////////////////////////////


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void loadRtcView() {
        // The token is usually cached by initToken(true) in onCreate; if not, it is fetched now
        // and the callback connects.
        if (TextUtils.isEmpty(accessToken)) {
            initToken(false);
        } else {
            connectTwilioRoom();
        }
    }

    /**
     * With init true the token is only cached; with false the callback also connects on the UI
     * thread. A failure or empty token leaves accessToken unchanged and does nothing else.
     */
    private void initToken(boolean init) {
        final RtcUtil rtcUtil = RtcUtil.newInstance();
        rtcUtil.initToken(rtcRoomId, AppConfiguration.get().ACCOUNT_ID, new TokenCallBack() {
            @Override
            public void callBack(boolean success, final String token) {
                if (success && !TextUtils.isEmpty(token)) {
                    accessToken = token;
                    rtcUtil.accessToken = null;

                    if (!init) {
                        runOnUiThread(new Runnable() {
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
        /*
         * Check camera and microphone permissions. Needed in Android M.
         */
        if (!checkPermissionForCameraAndMicrophone()) {
            // When permissions are missing, joining continues only from
            // onRequestPermissionsResult.
            requestPermissionForCameraAndMicrophone();
        } else {
            createAudioAndVideoTracks();
        }
    }

    /**
     * Requires accessToken to be set. Token and role go in before init, and the room before start;
     * the connect-state listener is attached last.
     */
    private void createAudioAndVideoTracks() {
        rtcCore.setToken(accessToken);
        rtcCore.setInitialRole(type == 3);
        rtcCore.init();
        rtcCore.setRoom(null, rtcRoomId);
        rtcCore.start();

        rtcCore.getConnectState(new RoomListenerCallBack() {
            @Override
            public void onConnected(String s) {
                listAdapter.setData(chats);
                //开始计算通话时长
                TimeHelper.setTimer(new TimeStateListener() {
                    @Override
                    public void TimeStateCallBack(int duration) {
                        // The callback value is divided by 10 before formatting, so 600 reaches
                        // getDurationTime as 60.
                        String durationStr = DateUtil.getDurationTime(duration / 10);
                        tvTimer.setText(durationStr);
                    }
                });
            }

            @Override
            public void onConnectFailure(String s) {
            }

            @Override
            public void onReceiveMessage(String s, String s1) {
            }

            @Override
            public void onReceiveUserJoinStateMessage(String s, boolean b) {
            }

            @Override
            public void onDisconnected(String s) {
            }

            @Override
            public void noRemoteParticipants() {
            }

            @Override
            public void videoTrackStateChanged(String userId) {
                listAdapter.setData(chats);
            }

            @Override
            public void roomUserNumberChanged(String userId, boolean isAdd) {
                // A join only refreshes the tiles. A leave removes the Chat whose account id
                // matches, the last match if there are duplicates, and finishes when one or fewer
                // remain.
                if (isAdd) {
                    listAdapter.setData(chats);
                } else {
                    int pos = -1;
                    for (Chat ch : chats) {
                        if (ch.getAccountId().equals(Long.valueOf(userId))) {
                            pos = chats.indexOf(ch);
                        }
                    }
                    if (pos != -1) {
                        chats.remove(pos);
                    }
                    if (chats.size() <= 1) {
                        //对方挂断
                        if (rtcCore != null) {
                            rtcCore.destory();
                            finish();
                        }
                    } else {
                        listAdapter.setData(chats);
                    }
                }
            }
        });
    }

    /*
     * Check permissions for camera and microphone
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        // Both camera and microphone must be granted before createAudioAndVideoTracks can run.
        int resultCamera = ContextCompat.checkSelfPermission(this, permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission.RECORD_AUDIO)) {
            Toast.makeText(this,
                    "permissions_needed",
                    Toast.LENGTH_LONG).show();
        }
        // The answer arrives in onRequestPermissionsResult under
        // CAMERA_MIC_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA, permission.RECORD_AUDIO},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = true;
            for (int grantResult : grantResults) {
                // Each result is ANDed into the flag, so one denial blocks joining.
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
            } else {
                Toast.makeText(this, "permissions_needed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows callers that are not activities to launch the call screen.
     */
    public static void start(Context context, String roomId, String roomMembers, long hostId, Boolean isReceiver, int subtype, Integer type, String targetName) {
        Intent intent = new Intent(context, RtcGroupRoomActivity.class);
        intent.putExtra("isReceiver", isReceiver);
        intent.putExtra("type", type);
        intent.putExtra("rtcRoomId", roomId);
        intent.putExtra("subtype", subtype);
        intent.putExtra("targetName", targetName);
        intent.putExtra("roomMembers", roomMembers);
        intent.putExtra("hostId", hostId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
