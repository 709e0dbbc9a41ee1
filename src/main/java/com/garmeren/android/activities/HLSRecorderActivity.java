/*
 * Runs one live-broadcast session from preview to finish. Launch extras pick the channel event,
 * the record mode (values of 8 and up select a third-party platform), an optional chat to resume,
 * a bot id and a media source. The channel event, loaded in onPostCreate, sets the push target
 * before any fragment is added. A StartBroadcastEvent, or a GoLiveEvent for a resumed chat, leads
 * to SyncThread creating or fetching the chat. SyncHandler message 0 then starts pushing, switches
 * to the live UI and starts the one-second timer loop. A FinishBroadcastEvent updates the replay
 * url and shows the finish fragment. The chat, the push settings, totalDuration and the
 * replaceable broadcastFragment are shared by the UI thread, SyncThread and the network callbacks.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.broadcast.YoutubeBroadcaster;
import com.garmeren.android.common.broadcast.BroadcasterProcessCallback;
import com.garmeren.android.common.broadcast.ThirdPartBroadcaster;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.SwitchGPSEvent;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.ChangeMediaSourceEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.AddYoutubeLiveFragment;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.plugin.facebook.broadcaster.FacebookBroadcaster;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.kickflip.sdk.av.GlUtil;
import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HLSRecorderActivity extends DefaultActivity {

    private static final String TAG = "HLSRecorderActivity";

    /**
     * Channel event id from EVENT_ID; 0 when the extra is absent.
     */
    private Long eventId;
    private Long roomId;
    /**
     * Stays null unless the launch intent carries CHAT_ID or a GoLiveEvent sets it; non-null makes
     * createBroadcastChat resume that chat instead of creating a new one.
     */
    private Long chatId;
    /**
     * Sent as referenceid on a new chat only when greater than 0; goActivityForAnswer fills it
     * with the answered chat's id.
     */
    private Long referenceId;
    /**
     * A non-empty value takes the push and pull paths from the live_setting preferences instead of
     * the channel event, and picks the start fragment variant.
     */
    private String botId;
    /**
     * Last thumbnail url reported by onThumbnail; in audio mode (recordMode 1) onManifest resends
     * it as fileurl.
     */
    private String originalCover;
    /**
     * An extra of 8 or more moves into thirdStreamPlatform and resets this to 0. A value of 1 adds
     * the #audio tag to the chat's extrainfo.
     */
    public int recordMode;
    /**
     * Last StartBroadcastEvent received; supplies title, comment, location, cash point and cover
     * settings when the chat is created and synced.
     */
    private StartBroadcastEvent startEvent;
    /**
     * Current server copy of the broadcast chat; replaced by most successful chatApi responses.
     */
    private Chat chat;
    /**
     * Channel event loaded in onPostCreate; gives push settings, the geoCity check and a possible
     * system message.
     */
    private Event postChannel;

    private MainBroadcastUIFragment uiFragment;
    /**
     * Built on the main thread in onCreate, so messages sent from SyncThread or download threads
     * are handled on the UI thread.
     */
    private SyncHandler startHandler;
    /**
     * Tracks which UI panel is in front: the start fragment, then uiFragment once live, then
     * finishFragment.
     */
    private Fragment currentFragment;
    private Fragment startFragment;
    private BroadcastFinishFragment finishFragment;
    /**
     * At most one loop should run; every replacement first sets the old one's runing flag to
     * false.
     */
    private SyncThread thread;
    private BroadcastFragment broadcastFragment;

    private String title;
    private int filter;
    /**
     * 0 pushes to the app's own server; 8 selects YouTubeBroadcaster and 9 FacebookBroadcaster in
     * startBroadcast.
     */
    private int thirdStreamPlatform = 0;
    /**
     * Created only for platforms 8 and 9. When set, it supplies the push address and the replay
     * url, and its complete() runs at finish.
     */
    private ThirdPartBroadcaster thirdPartBroadcaster;
    /**
     * Returned by thirdPartBroadcaster.init; gets activity results for request codes 9001 and
     * 64206.
     */
    private LoginProxy loginProxy;

    /**
     * MODE extra, default 1. After a new chat is created, 2 sends the bot comment when a bot id
     * and a profile bot id are both set.
     */
    private int mode;
    /**
     * Taken from the outgoing broadcast fragment so a rebuilt fragment continues with the same
     * transfer manager.
     */
    private TransferMgr transferMgr;
    /**
     * Push domain, vhost and replay domain. They come from the channel event, from preferences, or
     * from a third-party createSuccess, and are copied into every new BroadcastFragment.
     */
    private String mRtmpDomain;
    private String mRtmpVhost;
    private String mRtmpReplayDomain;

    /**
     * 2 when pushing over RTMP, 0 otherwise, as derived in onPostCreate; also chooses the replay
     * url format in finishBroadcast.
     */
    private int mStreamType;

    private boolean canDownload = false;

    /**
     * Pre-roll position from GoLiveEvent; added as #prerollpos to the resume extrainfo only in
     * audio mode and only when greater than 0.
     */
    private int preRollPos = 0;

    /**
     * Set to 1 by changeMediaSource. Then onManifest skips chat updates and finishBroadcast opens
     * ScreenRecordActivity instead of the finish screen.
     */
    private int nextStep = 0;

    // 1: the broadcast switches its source to the screen once it is live
    private int mediaSource;

    /**
     * Seconds broadcast, counted up by SyncThread.run; seeded from the vod manifest length when a
     * chat is resumed.
     */
    private int totalDuration = 0;

    // Button to restore normal broadcast after viewer camera expands
    private View fullscreenBtn;

    private OnBroadcastListener onBroadcastListener;
    /**
     * Pull path from preferences in bot mode; onManifest appends it as ?vhost= to RTMP urls.
     */
    private String rtmpPullPath;

    /**
     * CASHPOINTS extra; when greater than 0 it overrides the start event's cashpoint in
     * createBroadcastChat.
     */
    private Integer cashPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil.hideSystemStatusBar(this);
        // Registration is what makes the @Subscribe methods receive bus events; onDestroy undoes
        // it.
        EventBus.getBus().register(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_hlsrecorder);
        // new Handler() binds to the calling thread's Looper, which here is the main thread.
        startHandler = new SyncHandler();

        onBroadcastListener = new OnBroadcastListener();

        Intent intent = getIntent();
        eventId = intent.getLongExtra("EVENT_ID", 0);
        roomId = intent.getLongExtra("ROOM_ID", 0);
        // Only reading CHAT_ID when present keeps chatId null for a fresh broadcast, since
        // getLongExtra would otherwise give 0.
        if (intent.hasExtra("CHAT_ID")) {
            chatId = intent.getLongExtra("CHAT_ID", 0);
        }
        referenceId = intent.getLongExtra("REFERENCE_ID", 0);
        botId = intent.getStringExtra("BOT_ID");
        mode = intent.getIntExtra("MODE", 1);
        cashPoints = intent.getIntExtra("CASHPOINTS", 0);
        mediaSource = intent.getIntExtra("MEDIA_SOURCE", 0);

        // 录制模式，8 及以上表示第三方推流平台
        recordMode = intent.getIntExtra("RECORD_MODE", 0);

        // Example: RECORD_MODE 9 gives thirdStreamPlatform 9 and recordMode 0, so the
        // BroadcastFragment is built with its first argument false.
        if (recordMode >= 8) {
            thirdStreamPlatform = recordMode;
            recordMode = 0;
        }

        // 构建录制UI和预览UI
        broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, 0, recordMode, this.canDownload, onBroadcastListener);

        // The garrifm app starts with AddYoutubeLiveFragment; other apps use
        // BroadcastStartFragment, passing the bot id only when one was given.
        if (AppConfiguration.get().APP.equals("garrifm")) {
            startFragment = AddYoutubeLiveFragment.getInstance(recordMode, true, eventId);
        } else {
            if (TextUtils.isEmpty(botId)) {
                startFragment = BroadcastStartFragment.getInstance(recordMode, true, eventId);
            } else {
                startFragment = BroadcastStartFragment.getInstance(recordMode, true, eventId, botId);
            }
        }

        // 录制中界面 MainBroadcastUIFragment 与录制完成界面 finishFragment
        finishFragment = BroadcastFinishFragment.newInstance();
        // Created now but added to the container only after the channel event loads in
        // onPostCreate.
        uiFragment = new MainBroadcastUIFragment();
        // The start screen counts as current from the beginning, which onDestroy checks to post
        // CreateAnswerChatEvent(null).
        currentFragment = startFragment;

        // 放大屏幕按钮
        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // Reverses needFullscreen(true): hides this button and shows the live UI again.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenBtn.setVisibility(View.GONE);

                // Show UI again
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(uiFragment);
                transaction.commit();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On the finish screen the fullscreen button is forced hidden, since there is no live UI
        // left to restore.
        super.onConfigurationChanged(newConfig);
        CLog.i(TAG, "Change orietion");
        if (currentFragment != null) {
            if (currentFragment instanceof BroadcastFinishFragment) {
                fullscreenBtn.setVisibility(View.GONE);
            }
        }

        // While recording, restartRecord stops and rebuilds the fragment and resumes the same
        // chat. Otherwise the preview is released and a fresh fragment replaces it with the same
        // filter, mode and download flag.
        if (broadcastFragment != null) {
            if (broadcastFragment.isRecording()) {
                restartRecord(0, null);
            } else {
                CLog.i(TAG, "当屏幕旋转   如果未开始录制   直接启动新的预览");
                broadcastFragment.onPause();
                broadcastFragment.releaseBroadcaster();
                // The old fragment's getters run before the field is reassigned, so the new
                // instance copies its filter, mode and download flag.
                broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, broadcastFragment.getFilter(), broadcastFragment.getRecordMode(), broadcastFragment.canDownload(), onBroadcastListener);
                broadcastFragment.setStreamType(mStreamType);
                broadcastFragment.setRtmpDomain(mRtmpDomain);
                broadcastFragment.setRtmpVhost(mRtmpVhost);
                getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
            }
        }
    }

    /**
     * Stops the current fragment and keeps its filter and transfer manager. For source 0 it builds
     * a new fragment, swaps it into recorder_view_layout, and restarts pushing the same chat once
     * the fragment is ready.
     */
    protected void restartRecord(int mediaSource, Intent data) {

        if (broadcastFragment != null) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            broadcastFragment.onPause();
            // Passing this transfer manager to the new fragment lets uploads continue across the
            // rebuild.
            this.transferMgr = broadcastFragment.getTransferMgr();
        }
        // Only source 0 builds a new fragment; any other value re-commits the current one.
        if (mediaSource == 0) {
            broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, filter, recordMode, this.canDownload, onBroadcastListener, transferMgr);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();

        // Polls once a second, up to three times, for the new fragment to be ready. If it is not
        // ready after three tries, pushing is not restarted here.
        Thread waitChange = new Thread() {
            public void run() {
                for (int i = 0; i < 3; i++) {
                    if (this.isAlive()) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        break;
                    }
                    if (this.isAlive() == false) {
                        break;
                    }
                    if (broadcastFragment.isReady()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // setNeedContinue marks this push as continuing the existing chat,
                                // as handler message 0 does for resumed chats.
                                broadcastFragment.setNeedContinue();
                                // RTMP (type 2) passes no path prefix; other streams use the
                                // "flash/<account id>/" prefix, the same as in handler message 0.
                                if (mStreamType == 2) {
                                    broadcastFragment.startBroadcasting(chat.ID, null, null);
                                } else {
                                    broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", null);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        };
        waitChange.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Nothing is added to the fragment containers until this call returns an event with ret ==
        // 1; on failure the screen stays empty.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    postChannel = event;

                    if (TextUtils.isEmpty(botId)) {

                        // With no bot, the push target comes from the channel event, except for
                        // the YouTube and Facebook platforms (8 and 9), which force RTMP with blank
                        // endpoints. With a bot, the push and pull paths and the mode come from
                        // per-account live_setting preferences.
                        if (thirdStreamPlatform == 8 || thirdStreamPlatform == 9) {
                            mStreamType = 2;
                            mRtmpDomain = "";
                            mRtmpVhost = "";
                        } else {
                            mStreamType = postChannel.useRtmp() ? 2 : 0;
                            mRtmpDomain = postChannel.getRtmpDomain();
                            mRtmpVhost = postChannel.getRtmpVhost();
                            mRtmpReplayDomain = postChannel.getRtmpReplayDomain();
                        }
                    } else {
                        SharedPreferences setting = getSharedPreferences("live_setting", MODE_PRIVATE);
                        // Preference keys are the account id followed by the field name, so each
                        // account keeps its own push path, pull path and mode.
                        String rtmpPath = setting.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPushPath", null);
                        rtmpPullPath = setting.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPullPath", null);
                        // This local mode shadows the field; a stored value of 1 means RTMP
                        // (stream type 2).
                        int mode = setting.getInt(AppConfiguration.get().ACCOUNT_ID + "mode", 0);
                        mStreamType = mode == 1 ? 2 : 0;
                        mRtmpDomain = rtmpPath;
                        mRtmpReplayDomain = postChannel.getRtmpReplayDomain();
                    }

                    // The push settings must reach the fragment before it is added and starts its
                    // preview.
                    broadcastFragment.setStreamType(mStreamType);
                    broadcastFragment.setRtmpDomain(mRtmpDomain);
                    broadcastFragment.setRtmpVhost(mRtmpVhost);
                    // Both start-fragment variants need the channel event.
                    if (startFragment instanceof BroadcastStartFragment) {
                        BroadcastStartFragment startFragment = (BroadcastStartFragment) HLSRecorderActivity.this.startFragment;
                        startFragment.setPostChannel(postChannel);
                    } else if (startFragment instanceof AddYoutubeLiveFragment) {
                        AddYoutubeLiveFragment startFragment = (AddYoutubeLiveFragment) HLSRecorderActivity.this.startFragment;
                        startFragment.setPostChannel(postChannel);
                    }
                    uiFragment.setData(event, null);
                    finishFragment.setChannel(event);
                    // Fragment transactions are posted to the UI thread because this callback may
                    // run elsewhere; commitAllowingStateLoss lets them commit even if the activity
                    // state has already been saved.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().commit();
                            // When resuming a chat the start screen is added hidden and SyncThread
                            // fetches the chat after 500 ms. Otherwise the start screen is shown
                            // and waits for a StartBroadcastEvent.
                            if (chatId != null && chatId > 0) {
                                getSupportFragmentManager().beginTransaction().add(R.id.recorder_view_layout, broadcastFragment, "broadcast").add(R.id.recorder_ui_layout, startFragment, "start").add(R.id.recorder_ui_layout, uiFragment, "recording").add(R.id.recorder_ui_layout, finishFragment, "finish").show(broadcastFragment).hide(finishFragment).hide(uiFragment).hide(startFragment).commitAllowingStateLoss();
                                thread = new SyncThread(500);
                                thread.begin();
                            } else {

                                getSupportFragmentManager().beginTransaction().add(R.id.recorder_view_layout, broadcastFragment, "broadcast").add(R.id.recorder_ui_layout, startFragment, "start").add(R.id.recorder_ui_layout, uiFragment, "recording").add(R.id.recorder_ui_layout, finishFragment, "finish").show(broadcastFragment).hide(finishFragment).hide(uiFragment).show(startFragment).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // In this class only onPause nulls the field, and it does so only while recording;
        // restartRecord then rebuilds the fragment and resumes the chat.
        if (broadcastFragment == null) {
            restartRecord(0, null);
        }
    }

    @Override
    public void onPause() {
        // A live broadcast is stopped and its fragment removed on pause. The filter, download flag
        // and transfer manager are saved so onResume can rebuild it.
        if (broadcastFragment != null && broadcastFragment.isRecording()) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            transferMgr = broadcastFragment.getTransferMgr();
            super.onPause();
            getSupportFragmentManager().beginTransaction().remove(broadcastFragment).commit();
            broadcastFragment = null;
        } else {
            super.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the timer loop after its current one-second sleep.
        if (thread != null) {
            thread.runing = false;
            thread = null;
        }
        // Announces the chat with code 2 so other screens can update it.
        if (chat != null) {
            EventBus.getBus().post(new ChatChangedEvent(2, chat));
        }
        // Leaving from the start screen posts a null chat, whereas going live posts the created
        // chat.
        if (currentFragment instanceof BroadcastStartFragment) {
            EventBus.getBus().post(new CreateAnswerChatEvent(null));
        }
        EventBus.getBus().unregister(this);
        // Leaves the IM channel joined in SyncHandler message 0.
        IMService.partChannel(this);
        chat = null;
        transferMgr = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        EventBus.getBus().post(new StopBackgroundMusic());
        // Assumes broadcastFragment is non-null, which holds except between a recording onPause
        // and the next onResume.
        broadcastFragment.stopBroadcasting();
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent event) {
        // Only events carrying this activity's hash code act, so other subscribers on the shared
        // bus ignore close clicks meant for them.
        if (event.hashId == hashCode()) {
            onBackPressed();
        }
    }

    @Subscribe
    public void whenSwitchGpsOnOff(SwitchGPSEvent event) {
        // Ignored before a StartBroadcastEvent arrives; afterwards it changes the geocode sent by
        // createBroadcastChat and syncToServer.
        if (startEvent != null) {
            startEvent.withLocation = event.isOn;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped for every request code.
        if (resultCode == Activity.RESULT_OK) {
            // Codes 9001 and 64206 go to the third-party login proxy; any other code goes to the
            // current UI fragment and then the broadcast fragment.
            if (requestCode == 9001) {
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
            } else if (requestCode == 64206) {
                if (loginProxy != null) {
                    loginProxy.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                if (broadcastFragment != null) {
                    broadcastFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Subscribe
    public void startBroadcast(GoLiveEvent event) {
        // Taking the chat id from the event makes createBroadcastChat fetch and resume that chat
        // instead of creating one.
        this.chatId = event.chatId;
        this.preRollPos = event.prerollpos;
        getSupportFragmentManager().beginTransaction().show(uiFragment).commitAllowingStateLoss();
        // Any running loop is stopped before a new SyncThread is scheduled to fetch the chat after
        // 500 ms.
        if (thread != null)
            thread.runing = false;
        thread = new SyncThread(500);
        thread.begin();
    }

    @Subscribe
    public void startBroadcast(final StartBroadcastEvent event) {
        // Kept so later steps read the same title, flags and cover after the third-party setup
        // finishes.
        startEvent = event;
        if (thirdStreamPlatform == 8) {
            thirdPartBroadcaster = new YoutubeBroadcaster();
        } else if (thirdStreamPlatform == 9) {
            thirdPartBroadcaster = new FacebookBroadcaster();
        }
        // With a third-party broadcaster, pushing waits for its callbacks. shouldCreate starts
        // work with the title; statusMessage shows or clears progress; createSuccess stores the
        // push address, uses sid as vhost, keeps the replay url and then starts on the UI thread.
        if (thirdPartBroadcaster != null) {
            loginProxy = thirdPartBroadcaster.init(this, new BroadcasterProcessCallback() {
                @Override
                public void shouldCreate() {
                    thirdPartBroadcaster.work(event.title);
                }

                @Override
                public void statusMessage(final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(msg)) {
                                dismissProgressMsg();
                            } else {
                                showProgressMsg(msg);
                            }
                        }
                    });
                }

                @Override
                public void createSuccess(String rtmpPushAddr, String sid, String replayUrl) {

                    mRtmpDomain = rtmpPushAddr;
                    mRtmpVhost = sid;
                    mRtmpReplayDomain = replayUrl;

                    broadcastFragment.setRtmpDomain(rtmpPushAddr);
                    broadcastFragment.setRtmpVhost(mRtmpVhost);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startBroadcastReal(event);
                        }
                    });
                }
            });
        } else {
            startBroadcastReal(event);
        }
    }

    private void startBroadcastReal(StartBroadcastEvent event) {

        // When a first background player exists, its completion resets player 2 and posts
        // ChangeFilterEvent(0); changeCameraFilter then applies filter 0.
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            GlUtil.playerList.get(0).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    GlUtil.resetPlayer(2);
                    EventBus.getBus().post(new ChangeFilterEvent(0));
                }
            });
        }
        // startEvent was set to this same event in startBroadcast, so the title matches it.
        title = startEvent.title;
        finishFragment.setLive(event.isLive);
        uiFragment.setParams(startEvent.withLocation, startEvent.canComment, startEvent.filter, startEvent.recordMode);
        // A record mode changed on the start screen needs a new fragment; otherwise setMediaType
        // updates the current one in place.
        if (recordMode != event.recordMode) {
            broadcastFragment.onPause();
            broadcastFragment = BroadcastFragment.newInstance(thirdStreamPlatform == 0, broadcastFragment.getFilter(), event.recordMode, event.canDownload, onBroadcastListener);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
            getSupportFragmentManager().beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
            // Updated only after the rebuild, so the comparison above always uses the mode the
            // current fragment was built with.
            recordMode = event.recordMode;
        } else {
            broadcastFragment.setMediaType(event.filter, event.recordMode, event.canDownload);
        }

        // A quality of 0 or less keeps the fragment's current bitrate.
        if (event.quality > 0) {
            broadcastFragment.resetBitrate(event.quality);
        }

        // The poollive app hides the soft keyboard and forces landscape before going live.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        startThread();
    }

    /**
     * Starts chat creation with no delay; begin runs createBroadcastChat directly on the caller's
     * thread.
     */
    private void startThread() {
        if (thread != null)
            thread.runing = false;
        thread = new SyncThread(0);
        thread.begin();
    }

    @Subscribe
    public void finishBroadcast(FinishBroadcastEvent event) {

        // Stops the timer loop, so sync and storage checks end with the broadcast.
        if (thread != null) {
            thread.runing = false;
        }

        // 切换视频源，跳转到录屏
        if (nextStep == 1) {
            Intent intent = new Intent(this, ScreenRecordActivity.class);
            // The chat is handed to ScreenRecordActivity as Gson JSON so the screen recording
            // continues the same chat.
            intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
            startActivity(intent);
            finish();
            return;
        }

        // Update the replay url when a replay domain is set
        if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
            List<NameValue> pairs = new ArrayList<>();
            // For third-party pushes the page url is the platform's replay url, and complete()
            // runs on its own thread while the chat update goes ahead.
            if (thirdPartBroadcaster != null) {
                pairs.add(new NameValue("pageurl", thirdPartBroadcaster.getReplayUrl()));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        thirdPartBroadcaster.complete();
                    }
                }).start();
                upDataChat(pairs);
                return;
            } else if (mStreamType == 0) {
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    pairs.add(new NameValue("subtype", "22"));
                    pairs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/poollive1000/" + chat.getId() + "-vod.m3u8"));
                } else {
                    pairs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                }
                upDataChat(pairs);
                return;
            } else if (mStreamType == 2) {
                // update replay url.
                pairs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
                upDataChat(pairs);
                return;
            }
        }
        // 切换到录制完成界面
        ChangeChatListData();
    }

    /**
     * The finish screen appears only after the server answers ret == 1; on failure the live UI
     * stays up.
     */
    private void upDataChat(List<NameValue> pairs) {
        ChatProxy.getInstance().chatApi(null, chat.getId(), pairs, new ChatCallback() {
            @Override
            public void callback(Chat chatResult, List<Comment> comments) {
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChangeChatListData();
                        }
                    });
                }
            }
        });
    }

    /**
     * uiFragment is removed rather than hidden, so a later show of uiFragment, such as the
     * fullscreen button, no longer applies to it.
     */
    private void ChangeChatListData() {
        finishFragment.setChat(chat);
        fullscreenBtn.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().remove(uiFragment).show(finishFragment).commit();
        currentFragment = finishFragment;
        // Tells other screens the channel event now has this chat as an entry.
        EventBus.getBus().post(new EntryChangedEvent(eventId, chat));
    }

    @Subscribe
    public void changeCameraLens(ChangeCameraLensEvent event) {
        broadcastFragment.changeCameraLens();
    }

    @Subscribe
    public void changeMediaSource(ChangeMediaSourceEvent event) {
        // A request for the source already in use is ignored.
        if (event.mMediaSource == broadcastFragment.getMediaSource()) {
            return;
        }
        // Source 0 rebuilds camera recording. Source 1 stores the step and stops the push, so
        // finishBroadcast hands the chat over to ScreenRecordActivity.
        if (event.mMediaSource == 0) {
            restartRecord(event.mMediaSource, null);
        } else if (event.mMediaSource == 1) {
            // 第一阶段 录制结束   切换录制源
            nextStep = event.mMediaSource;
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
        }
    }

    @Subscribe
    public void changeCameraFilter(ChangeFilterEvent event) {
        broadcastFragment.applyFilter(event.cameraFilter);
    }

    @Subscribe
    public void switchMuteMode(SwitchMuteEvent event) {
        broadcastFragment.setMute(event.muteFlag);
    }

    @Subscribe
    public void needFullscreen(OpenFullScreenEvent event) {
        // need true hides the live UI and shows fullscreenBtn; false reverses both, matching the
        // button's own click handler.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (event.need) {
            fullscreenBtn.setVisibility(View.VISIBLE);
            transaction.hide(uiFragment);
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
        }
        transaction.commit();
    }

    /**
     * Receives upload results from BroadcastFragment and mirrors them into the server chat.
     */
    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener {

        @Override
        public void onManifest(String url) {

            // During a source switch only a vod url matters: it completes the upload and no chat
            // update is sent.
            if (nextStep == 1) {
                if (url.contains("vod")) {
                    CLog.i(TAG, "不处理vod url，跳转到录屏");
                    broadcastFragment.uploadComplete();
                }
            } else {
                // A url equal to the chat's current PageUrl is skipped, which avoids a repeat
                // update for the same manifest.
                if (url != null && chat != null && url.equals(chat.PageUrl)) {
                    return;
                }
                CLog.i(TAG, "直播文件上传成功 ： " + url);
                List<NameValue> pairs = new ArrayList<>();
                // RTMP urls become the page url in three ways. Third-party pushes use the replay
                // domain. Bot mode with a pull path and no ?vhost= yet appends ?vhost=<pull path>
                // before Util.parseRtmpVhost. Any other RTMP url goes through parseRtmpVhost with
                // the push domain.
                if (url != null && url.startsWith("rtmp://")) {
                    if (thirdPartBroadcaster != null) {
                        pairs.add(new NameValue("pageurl", mRtmpReplayDomain));
                    } else if (!TextUtils.isEmpty(botId) && !TextUtils.isEmpty(rtmpPullPath) && !TextUtils.isEmpty(url) && !url.contains("?vhost=")) {
                        pairs.add(new NameValue("pageurl", Util.parseRtmpVhost(url + "?vhost=" + rtmpPullPath, mRtmpDomain)));
                    } else {
                        pairs.add(new NameValue("pageurl", Util.parseRtmpVhost(url, mRtmpDomain)));
                    }
                } else if (url != null) {
                    pairs.add(new NameValue("pageurl", url));
                }
                // The tmp timestamp differs on every request.
                pairs.add(new NameValue("tmp", "" + System.currentTimeMillis()));

                // Only audio mode sends a cover, and it is the last thumbnail or an empty string
                // if none has arrived.
                final String coverUrl = recordMode == 1 ? (TextUtils.isEmpty(originalCover) ? "" : originalCover) : "";

                if (recordMode == 1) {
                    pairs.add(new NameValue("fileurl", coverUrl));
                }

                // poollive classifies the url: RTMP or a "-.m3u8" live playlist gets subtype 21, a
                // "-vod.m3u8" replay gets 22, and other urls get no subtype.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    if (url.startsWith("rtmp://")) {
                        pairs.add(new NameValue("subtype", "21"));
                    } else if (url.endsWith("-.m3u8")) {
                        pairs.add(new NameValue("subtype", "21"));
                    } else if (url.endsWith("-vod.m3u8")) {
                        pairs.add(new NameValue("subtype", "22"));
                    }
                }

                ChatProxy.getInstance().chatApi(null, chat.ID, pairs, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        // A vod url completes the upload once the server answers, whatever ret it
                        // carries.
                        if (url.contains("vod")) {
                            broadcastFragment.uploadComplete();
                        }
                    }
                });
            }
        }

        @Override
        public void onThumbnail(String coverUrl) {
            CLog.i(TAG, "缩略图生成完成 ： " + coverUrl);
            // Stored even when no chat exists yet, so a later audio-mode manifest update can still
            // send it.
            originalCover = coverUrl;
            List<NameValue> pairs = new ArrayList<>();
            pairs.add(new NameValue("fileurl", coverUrl));
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, pairs, new ChatCallback() {
                    @Override
                    public void callback(Chat chatApi, List<Comment> commentsApi) {
                        if (chatApi != null && ret == 1) {
                            chat = chatApi;
                        }
                    }
                });
            }
        }

        @Override
        public void onSegment() {

        }

        @Override
        public void exeContinue() {

        }
    }

    /**
     * Runs on the main thread. Message 0 means the chat is ready to go live, 1 warns that storage
     * is low, and 2 stops the push for lack of storage.
     */
    private class SyncHandler extends android.os.Handler {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                // Joins the chat's IM channel, named "#CYBLIVE" plus the chat id, so viewer
                // comments arrive; onDestroy leaves it.
                IMService.joinChannel(HLSRecorderActivity.this, "#CYBLIVE" + chat.ID);
                List<Comment> postCmts = new ArrayList<>();
                // Example: a description "System message: hello" becomes the comment " hello", the
                // text after the first colon. With no colon, indexOf gives -1, so the whole
                // description is used.
                if (postChannel.Description != null && postChannel.Description.toLowerCase().startsWith("system message")) {
                    Comment sysMessage = new Comment();
                    sysMessage.Message = postChannel.Description.substring(postChannel.Description.indexOf(":") + 1);
                    postCmts.add(sysMessage);
                }
                uiFragment.refreshData(chat, postCmts);


                // A non-null chatId means a resumed chat, so the push is marked as continuing.
                if (chatId != null) {
                    broadcastFragment.setNeedContinue();
                }
                broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", startEvent != null ? startEvent.coverPath : null);

                // 开始录制   切换到 录制中 ui界面
                getSupportFragmentManager().beginTransaction().hide(startFragment).show(uiFragment).commit();
                uiFragment.setChatId(HLSRecorderActivity.this, chat.ID);
                currentFragment = uiFragment;
                // begin does not start the thread, so the one-second loop starts here, and only
                // once per SyncThread instance.
                if (thread.getState() == Thread.State.NEW)
                    thread.start();

                // Announces the live chat, the counterpart of the null post made when leaving from
                // the start screen.
                EventBus.getBus().post(new CreateAnswerChatEvent(chat));
                // A launch with MEDIA_SOURCE 1 goes live with the camera, then switches straight
                // to screen recording.
                if (mediaSource == 1) {
                    changeMediaSource(new ChangeMediaSourceEvent(mediaSource));
                }
            } else if (msg.what == 1) {
                Toast.makeText(HLSRecorderActivity.this, R.string.available_not_enough_and_will_finish, Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                broadcastFragment.stopBroadcasting();
                new AlertDialog.Builder(HLSRecorderActivity.this, R.style.GarmerenDialog).setTitle(R.string.warning).setMessage(R.string.available_not_enough_and_will_finish).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Builds a style-14 post from the title, the start content, the account, the creation time in
     * seconds and the chat id. It sends the post through ChainUtil with the bot ids and the
     * account's stored key; the result is ignored.
     */
    private void sendBotComment() {
        EosHotNewsBean bean = new EosHotNewsBean();
        bean.setStyle(14);
        if (!TextUtils.isEmpty(title)) {
            bean.setTitle(title);
        }
        if (startEvent != null && !TextUtils.isEmpty(startEvent.content)) {
            bean.setDescription(startEvent.content);
        }
        bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        bean.setCreate_time(System.currentTimeMillis() / 1000);
        bean.setStreamID(chat.getId());
        String postRaw = new Gson().toJson(bean);
        // The storage name is the MD5 of "eos_keys_" plus the app name, and the entry is keyed by
        // "_user_pvk" plus the account id.
        String pvkKey = Util.md5("eos_keys_" + AppConfiguration.get().APP);
        String pvk = PersistStorage.getStorage(pvkKey).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.sendBotLiveComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botId, postRaw, pvk, new IDCallback() {
            @Override
            public void callback(boolean isSuc, String status, String data) {

            }
        });
    }

    /**
     * Creates or resumes the chat, then, once started by handler message 0, counts seconds and
     * syncs with the server. Clearing runing stops the loop.
     */
    public class SyncThread extends Thread {

        boolean runing = true;
        long delay = 0;

        SyncThread(long delay) {
            this.delay = delay;
        }

        /**
         * With a delay the chat step is posted through a new Handler bound to the calling thread's
         * Looper, so begin must then be called on a thread that has one, such as the main thread.
         */
        void begin() {
            if (delay > 0) {
                android.os.Handler handler = new android.os.Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        createBroadcastChat();
                    }
                };
                handler.sendEmptyMessageDelayed(0, delay);
            } else {
                createBroadcastChat();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void run() {

            // Each second adds one to totalDuration and refreshes the timer. Every 10 s it syncs;
            // every 4 s while IM is disconnected it fetches comments; every 30 s it checks
            // storage. Example: at 20 s with IM down, both syncs run.
            while (runing) {
                try {
                    sleep(1000);
                    totalDuration++;
                    refreshRecordTime();
                    if (totalDuration % 10 == 0) {
                        syncToServer(false);
                    }
                    if (!IMService.isConnected()) {
                        if (totalDuration % 4 == 0) {
                            syncToServer(true);
                        }
                    }

                    if (totalDuration % 30 == 0) {
                        if (startHandler != null) {
                            long availabe = SystemUtil.getAvailableStorage();
                            // 50 * 1024 * 1024 is 52,428,800 bytes; a value of exactly that many
                            // bytes matches neither branch.
                            if (availabe < 50 * 1024 * 1024) {
                                startHandler.sendEmptyMessage(2);
                            } else if (availabe > 50 * 1024 * 1024 && availabe < 100 * 1024 * 1024) {
                                startHandler.sendEmptyMessage(1);
                            }
                        }
                    }

                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        void createBroadcastChat() {
            // A null chatId creates a new chat under eventId; otherwise the existing chat is
            // fetched and resumed from its manifests.
            if (chatId == null) {
                List<NameValue> pairs = new ArrayList<>();
                pairs.add(new NameValue("title", title));
                pairs.add(new NameValue("type", 14));
                // Subtype 0 allows comments and 1 disables them.
                pairs.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
                // With location on, a channel that has geoCity transfer info gets the offset
                // geocode; others get raw lat,lng. With location off the geocode is "0,0".
                if (startEvent.withLocation) {
                    if (postChannel.hasTransferInfo("geoCity")) {
                        pairs.add(new NameValue("geocode", AppConfiguration.get().offsetGeo));
                    } else {
                        pairs.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                    }
                } else {
                    pairs.add(new NameValue("geocode", "0,0"));
                }
                if (roomId != null && roomId > 0) {
                    pairs.add(new NameValue("room", roomId));
                }
                // Tags are space-joined. Example: audio mode with a shop url and no passcode gives
                // "#audio #shopurl=<url> #allowcallin=0 #callaccountid=0".
                String extrainfo = "";
                if (recordMode == 1) {
                    extrainfo += "#audio";
                }
                // 电商shopUrl
                if (!TextUtils.isEmpty(startEvent.shopUrl)) {
                    extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
                }
                if (!TextUtils.isEmpty(startEvent.passcode)) {
                    extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#passcode=" + startEvent.passcode;
                }

                // 禁止通过电话参会
                extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#allowcallin=" + 0;

                extrainfo += (TextUtils.isEmpty(extrainfo) ? "" : " ") + "#callaccountid=" + 0;

                if (!TextUtils.isEmpty(extrainfo)) {
                    pairs.add(new NameValue("extrainfo", extrainfo));
                }
                if (!TextUtils.isEmpty(startEvent.content)) {
                    pairs.add(new NameValue("message", startEvent.content));
                }
                if (referenceId > 0) {
                    pairs.add(new NameValue("referenceid", referenceId));
                }
                // The launch extra wins over the start event's cashpoint; with neither, the field
                // is omitted.
                if (cashPoints > 0) {
                    pairs.add(new NameValue("cashpoints", cashPoints));
                } else if (!TextUtils.isEmpty(startEvent.cashpoint)) {
                    pairs.add(new NameValue("cashpoints", startEvent.cashpoint));
                }

                // pf is 11 for a private broadcast and 12 for a public one.
                pairs.add(new NameValue("pf", startEvent.isPrivate ? "11" : "12"));

                pairs.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(eventId, null, pairs, new ChatCallback() {
                    @Override
                    public void callback(Chat chatCreated, List<Comment> comments) {
                        if (ret == 1 && chatCreated != null) {
                            // Stored before any UI work because message 0 and the bot comment both
                            // read it.
                            chat = chatCreated;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mode == 2) {
                                        if (!TextUtils.isEmpty(botId) && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                                            sendBotComment();
                                        }
                                    } else if (mode == 1) {
                                        if (!TextUtils.isEmpty(botId)) {
                                            if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                                            }
                                        }
                                    }
                                }
                            });

                            // A filter of -1 sends message 3 instead of 0; SyncHandler acts only
                            // on 0, 1 and 2.
                            startHandler.sendEmptyMessage(startEvent.filter == -1 ? 3 : 0);
                        }
                    }
                });
            } else {

                // 继续之前的直播
                ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1 && chat != null) {
                            HLSRecorderActivity.this.chat = chat;
                            String url = chat.PageUrl;

                            // Manifests are cached under cache/<chat id>, so a second resume
                            // reuses the files already downloaded.
                            File temp = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                            temp.mkdirs();

                            File manifest = new File(temp, "index.m3u8");
                            File vod_manifest = new File(temp, "vod.m3u8");
                            downloadM3u8(url, url, manifest, vod_manifest);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }

        private void downloadM3u8(final String indexUrl, final String vodIndexUrl, final File manifest, final File vod_manifest) {
            // Runs off the UI thread. Each manifest is downloaded only if not cached, and a cached
            // vod manifest goes through FileUtil.deleteEndListFromVod instead.
            Thread manifestLoad = new Thread() {
                public void run() {
                    try {
                        if (!manifest.exists()) {
                            FileUtil.download(indexUrl, manifest.getAbsolutePath());
                        }
                        if (!vod_manifest.exists()) {
                            FileUtil.download(vodIndexUrl, vod_manifest.getAbsolutePath());
                        } else {
                            FileUtil.deleteEndListFromVod(vod_manifest);
                        }

                        // Seeding totalDuration from the vod manifest makes the timer and the sync
                        // counters continue from the recorded length.
                        totalDuration = FileUtil.statisticDurationTimeInM3u8(vod_manifest).intValue();
                        List<NameValue> pairs = NameValue.list();
                        // Example: audio mode, preRollPos 5 and 120 s recorded give " #audio
                        // #prerollpos=5 #contpos=120 #conttime=<ms>"; outside audio mode only the
                        // #contpos and #conttime tags are sent.
                        String data = (recordMode == 1 ? " #audio" + (preRollPos > 0 ? " #prerollpos=" + preRollPos : "") : "");
                        data = data + " #contpos=" + totalDuration + " #conttime=" + System.currentTimeMillis();
                        pairs.add(new NameValue("extrainfo", data));

                        ChatProxy.getInstance().chatApi(null, chat.ID, pairs, new ChatCallback() {
                            @Override
                            public void callback(Chat chatResult, List<Comment> comments) {
                                if (ret == 1) {
                                    chat = chatResult;
                                }
                            }
                        });

                        // Go-live is signalled right after the update is queued, without waiting
                        // for its answer. Any exception above skips it and shows a toast instead.
                        startHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HLSRecorderActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            manifestLoad.start();
        }

        public void refreshRecordTime() {

            // The second value is totalDuration / 4 + 1; for example 37 s gives 10.
            uiFragment.refreshTime(totalDuration, totalDuration / 4 + 1);
        }

        public void syncToServer(final boolean isFetch) {
            List<NameValue> pairs = new ArrayList<>();

            // A fetch sends photoid "-" plus totalDuration / 4 (48 s gives "-12"); a plain sync
            // sends totalDuration / 10 (50 s gives 5).
            if (isFetch) {
                pairs.add(new NameValue("photoid", "-" + totalDuration / 4));
            } else {
                pairs.add(new NameValue("photoid", totalDuration / 10));
            }

            if (startEvent != null && startEvent.withLocation) {
                pairs.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            } else {
                pairs.add(new NameValue("geocode", "0,0"));
            }
            pairs.add(new NameValue("tmp", System.currentTimeMillis()));

            // Skipped until a chat exists. A fetch also passes the returned comments to the live
            // UI; a plain sync refreshes only the chat.
            if (chat != null) {
                ChatProxy.getInstance().chatApi(null, chat.ID, pairs, new ChatCallback() {
                    @Override
                    public void callback(final Chat chatResponsed, final List<Comment> comments) {
                        if (ret == 1 && chatResponsed != null) {
                            chat = chatResponsed;
                            if (isFetch) {
                                uiFragment.refreshData(chatResponsed, comments);
                            } else {
                                uiFragment.refreshData(chatResponsed, null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Passing a null chat id starts a new chat rather than resuming one.
     */
    public static void goActivity(Context context, Long eventId, Long roomId, int recordMode) {
        goActivity(context, eventId, roomId, recordMode, null);
    }

    public static void goChainLive(Context context, Long eventId, String channelId, int recordMode, int mode) {

        // Devices that fail the CPU check get a toast and no launch.
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. No ROOM_ID is sent,
        // so roomId reads as 0 and no room is attached.
        final Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("BOT_ID", channelId);
        intent.putExtra("MODE", mode);

        intent.putExtra("RECORD_MODE", recordMode);
        context.startActivity(intent);
    }

    public static void goActivity(Context context, Long eventId, Long roomId, int recordMode, Long chatId) {
        goActivity(context, eventId, roomId, recordMode, chatId, 0);
    }

    public static void goActivity(Context context, Long eventId, Long roomId, int recordMode, Long chatId, int mediaSource) {

        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("ROOM_ID", roomId);
        intent.putExtra("RECORD_MODE", recordMode);
        intent.putExtra("MEDIA_SOURCE", mediaSource);
        // CHAT_ID is added only when non-null, because onCreate uses hasExtra to tell a resume
        // from a new broadcast.
        if (chatId != null) {
            intent.putExtra("CHAT_ID", chatId);
        }
        context.startActivity(intent);
    }

    /**
     * Starts a new answer broadcast. The answered chat's id goes in as REFERENCE_ID and the cash
     * points as CASHPOINTS. Unlike the other launchers, it adds no FLAG_ACTIVITY_NEW_TASK.
     */
    public static void goActivityForAnswer(Context context, Long eventId, Long chatId, int cashpoint, int recordMode) {

        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(context, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new Intent(context, HLSRecorderActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("REFERENCE_ID", chatId);
        intent.putExtra("CASHPOINTS", cashpoint);
        intent.putExtra("RECORD_MODE", recordMode);
        context.startActivity(intent);
    }
}
