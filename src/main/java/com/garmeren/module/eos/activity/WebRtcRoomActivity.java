/*
 * Shows an incoming-call screen that wakes and unlocks the display, plays a looping ring, and
 * lists the host's profile and the other invited members. start() supplies the room id, the
 * comma-separated member ids, the host id and the meeting URL as intent extras. The URL prefix
 * decides which call screen opens on accept, and whether the URL contains "group" decides whether
 * hangup posts a call-ended message through ChainUtil or simply closes. A GroupCallEvent for the
 * same room closes the screen. start() also schedules a check through TimeOutHelper: if
 * ActivityCollector does not report an instance, it posts an ongoing notification that reopens the
 * screen with the same extras, which is why onCreate and onDestroy add and remove this activity
 * there.
 */
package com.garmeren.module.eos.activity;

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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.WebRtcVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.eos.util.TimeOutHelper;
import com.garmeren.android.events.GroupCallEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ali.util.ActivityCollector;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcGroupActivity;
import com.garmeren.module.eos.adapter.MembersChooseItemListAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class WebRtcRoomActivity extends DefaultActivity implements View.OnClickListener {
    private static final String TAG = "WebRtcRoomActivity";
    private ImageView headIconView;
    private FontTextView tipInviteCall;
    private TextView centerUserName;
    private RecyclerView listMemberView;
    private MembersChooseItemListAdapter listMemberAdapter;
    private SoundPool mSoundPool;
    private double type;
    private String rtcRoomId;
    private String roomMembers;
    private long hostId;
    private String meetingUrl;
    private boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus().register(this);
        ActivityCollector.addActivity(this, getClass());
        Window window = getWindow();
        // These flags let the ringing screen turn the display on and appear over the lock screen,
        // and they keep it lit while it is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemUtil.hideSystemNavBar(this);
        SystemUtil.hideSystemStatusBar(this);
        setContentView(R.layout.activity_web_rtc);

        Intent intent = getIntent();
        type = intent.getDoubleExtra("type", 11);
        rtcRoomId = intent.getStringExtra("rtcRoomId");
        roomMembers = intent.getStringExtra("roomMembers");
        hostId = intent.getLongExtra("hostId", -1);
        meetingUrl = intent.getStringExtra("meetingUrl");
        isGroup = meetingUrl.contains("group");
        initView();
        initData();
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The ring volume is the music stream's level as a fraction of its maximum, e.g. level 6
        // of 15 gives 0.4 on both channels.
        final float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        mSoundPool.load(this, R.raw.ring, 1);
        // Playback can only start once the sample has loaded; a loop value of -1 repeats the ring
        // until the pool is stopped.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, volume, volume, 1, -1, 1);
            }
        });

    }

    private void initData() {
        String[] ids = roomMembers.split(",");
        // With no positive host id passed, the first member id becomes the host, e.g. "12,34"
        // gives hostId 12.
        if (hostId <= 0 && Util.isLong(ids[0])) {
            hostId = Long.valueOf(ids[0].trim());
        }
        // The profile is fetched only for a positive host id; its callback switches to the UI
        // thread before touching any view.
        if (hostId > 0) {
            UserProxy.getInstance().getProfile(hostId, new EventCallback() {
                @Override
                public void callback(Event event) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The avatar, name and invite tip are filled only when ret is 1 and an
                            // event came back; otherwise the layout's defaults stay.
                            if (ret==1 && event!=null){
                                FaceLoader.load(WebRtcRoomActivity.this, event.getAccountId(),
                                    Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId()), headIconView.getLayoutParams().width, headIconView);
                                centerUserName.setText(event.FirstName);
                                tipInviteCall.setText(event.FirstName + getString(R.string.invite_voice_call));
                            }
                        }
                    });

                }
            });
        }
        // The adapter is created once and reused if initData runs again.
        if (listMemberAdapter == null) {
            listMemberAdapter = new MembersChooseItemListAdapter(this);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, LinearLayoutManager.VERTICAL, false);
        listMemberView.setLayoutManager(gridLayoutManager);
        listMemberView.setAdapter(listMemberAdapter);

        List<Long> list = new ArrayList<Long>();
        // Entries that are not numbers are skipped and the host is left out, e.g. "12,34,x,56"
        // with host 12 lists 34 and 56; duplicate ids are kept.
        for (String s: ids) {
            if (!Util.isLong(s)) continue;
            long id = Long.valueOf(s.trim());
            if (hostId!=id) {
                list.add(id);
            }
        }
        listMemberAdapter.setData(list);

    }

    private void initView() {
        headIconView = findViewById(R.id.head_icon_view);
        tipInviteCall = findViewById(R.id.tip_invite_call);
        centerUserName = findViewById(R.id.center_user_name);
        listMemberView = findViewById(R.id.list_member_view);
        findViewById(R.id.call_hangup_btn).setOnClickListener(this);
        findViewById(R.id.call_accept_btn).setOnClickListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // On accept, the ring stops, and the URL prefix picks the group screen in audio mode
        // (false) or video mode (true); any other URL opens the audio call screen. This screen
        // then closes.
        if (v.getId() == R.id.call_accept_btn) {
            stopRing();
            if (meetingUrl.startsWith("aliRTC://groupaudio")){
                AliWebRtcGroupActivity.call(this,rtcRoomId,false,meetingUrl,false);
            } else if (meetingUrl.startsWith("aliRTC://groupvideo")) {
                AliWebRtcGroupActivity.call(this,rtcRoomId,false,meetingUrl,true);
            } else {
                WebRtcVideoActivity.startLivingAudio(WebRtcRoomActivity.this, 103, meetingUrl);
            }
            finish();
        } else if (v.getId() == R.id.call_hangup_btn) {
            stopRing();
            // Only one-to-one calls post a call-ended message; group calls just close locally.
            if (!isGroup) {
                goHangup();
            } else {
                finish();
            }
        }
    }

    private void goHangup() {
        // The signing key is read from storage that is keyed per app and per account.
        String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP))
            .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        final String msg = "Live call ended";
        // The screen closes only when the call returns success; on failure it stays open with the
        // ring already stopped.
        ChainUtil.changeGroupliveMeetingRoom(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", msg, rtcRoomId, privateKey, new IDCallback() {
            @Override
            public void callback(boolean success, String info, String contact) {
                if (success) {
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

    /**
     * Setting the pool to null makes onDestroy and the event handler skip a second stop.
     */
    private void stopRing() {
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool = null;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        ActivityCollector.removeActivity(this);
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool = null;
        }
        super.onDestroy();
    }

    @Subscribe
    public void whenRTCCallChanged(GroupCallEvent event) {
        // Only an event whose gk equals this room id closes the screen; events for other rooms are
        // ignored.
        if (event.gk.equals(rtcRoomId)) {
            if (mSoundPool != null) {
                mSoundPool.stop(1);
                mSoundPool = null;
            }
            finish();
        }
    }

    public static void start(final Context context, final String rtcRoomId, Long hostId, final String roomMembers, final double type, final String meetingUrl) {

        Intent intent = new Intent(context, WebRtcRoomActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("rtcRoomId", rtcRoomId);
        intent.putExtra("roomMembers", roomMembers);
        intent.putExtra("hostId", hostId);
        intent.putExtra("meetingUrl", meetingUrl);
        // NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // If the activity did not come up, post a notification that reopens it
        TimeOutHelper helper = new TimeOutHelper();
        // When the timer fires, the helper is cancelled first, and the notification is posted only
        // if no instance of this screen has registered with ActivityCollector.
        helper.setTimeOut(1, () -> {
            boolean isAppRunning = ActivityCollector.isActivityExist(WebRtcRoomActivity.class);
            helper.cancel();
            if (!isAppRunning) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(context, WebRtcRoomActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("type", type);
                notificationIntent.putExtra("rtcRoomId", rtcRoomId);
                notificationIntent.putExtra("roomMembers", roomMembers);
                notificationIntent.putExtra("hostId", hostId);
                notificationIntent.putExtra("meetingUrl", meetingUrl);
                // The request code is fixed at 0 with FLAG_UPDATE_CURRENT, so a later call's
                // extras replace those held by an earlier pending intent.
                PendingIntent intent1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder;
                // On API 26 and later, a notification needs a channel id, and the app's APP value
                // is used as that id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, AppConfiguration.get().APP);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setAutoCancel(true);
                builder.setContentTitle(context.getString(R.string.app_name));
                // Non-group URLs fall back to the audio-call text, as in the accept branch.
                if (meetingUrl.startsWith("aliRTC://groupaudio")){
                    builder.setContentText(context.getString(R.string.tip_audio_call));
                } else if (meetingUrl.startsWith("aliRTC://groupvideo")) {
                    builder.setContentText(context.getString(R.string.tip_video_call));
                } else {
                    builder.setContentText(context.getString(R.string.tip_audio_call));
                }

                builder.setSmallIcon(R.mipmap.ic_launcher);
                // An ongoing notification cannot be swiped away, but auto-cancel removes it once
                // the user taps through to the call.
                builder.setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setOngoing(true)
                    .setContentIntent(intent1);
                if (notificationManager != null) {
                    // The fixed tag and id mean a newer call replaces the previous call
                    // notification instead of adding another.
                    notificationManager.notify("CALL_NOTIFICATION", 110, builder.build());
                }
            }
        });
    }


}
