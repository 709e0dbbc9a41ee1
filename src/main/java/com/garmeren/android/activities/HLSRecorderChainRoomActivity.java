/*
 * Runs a live broadcast screen. It reads launch extras, attaches a BroadcastFragment once the
 * event and the saved push settings have loaded, and, when the open button is tapped, creates or
 * resumes a chat record on the server before streaming starts. A SyncThread counts elapsed
 * seconds, reports progress and checks free storage, while SyncHandler brings results back to the
 * main thread to start streaming or warn the user. OnBroadcastListener writes thumbnail and
 * manifest URLs back onto the chat, and finishBroadcast either hands off to screen recording or
 * publishes a replay URL and posts change events. The chat field is shared by callbacks, the
 * handler and the sync thread, so most steps need createBroadcastChat to have set it first.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.LiveUrlEvent;
import com.garmeren.android.events.StopBackgroundMusic;
import com.garmeren.android.events.broadcast.ChangeCameraLensEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.ChangeMediaSourceEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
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

public class HLSRecorderChainRoomActivity extends DefaultActivity {
    private static final String TAG = "HLSRecorderChainRoomActivity";

    /**
     * One listener instance is passed to every BroadcastFragment this activity builds, so
     * callbacks keep reaching the same activity after the fragment is rebuilt.
     */
    private BroadcastFragment.OnBroadcastListener onBroadcastListener;

    private TransferMgr transferMgr;
    private StartBroadcastEvent startEvent;
    private String title;
    private int filter;
    private boolean canDownload = false;
    /**
     * Non-zero only when the RECORD_MODE extra was 8 or more, and in that case each fragment is
     * created with its first argument false.
     */
    private int thirdStreamPlatform = 0;
    /**
     * Either 0 or 2. It is set from the saved "mode" preference (1 gives 2, anything else gives 0)
     * and picks the streaming directory and the replay URL path.
     */
    private int mStreamType;
    private Long eventId;
    private Long roomId;
    /**
     * Stays null unless the CHAT_ID extra or a GoLiveEvent supplies it, and null makes
     * createBroadcastChat create a new chat instead of resuming one.
     */
    private Long chatId;
    private SyncThread thread;
    /**
     * Roughly the number of seconds streamed. The sync loop increments it, and resuming overwrites
     * it with the duration computed from the cached VOD playlist.
     */
    private int totalDuration = 0;
    private SyncHandler startHandler;
    private String originalCover;
    private Chat chat;
    private int preRollPos = 0;
    /**
     * Set to 1 when the media source changes to 1. After that, finishBroadcast opens
     * ScreenRecordActivity and onManifest only completes VOD uploads.
     */
    private int nextStep = 0;
    private BroadcastFragment broadcastFragment;
    private Fragment currentFragment;
    private int mode;
    private Long referenceId;
    private String botId;
    private Integer cashPoints;
    private Event postChannel;
    /**
     * 全屏按钮
     */
    private View fullscreenBtn;

    private ImageView openView;

    /**
     * Push domain read from preferences in onPostCreate and copied into each new fragment.
     */
    private String mRtmpDomain;
    private String mRtmpReplayDomain;
    private String mRtmpVhost;
    /**
     * Forced to 0 when the extra was 8 or more. A value of 1 is treated as audio (the "#audio" tag
     * and the cover fileurl), and a start event with a different value makes startBroadcastReal
     * rebuild the fragment.
     */
    public int recordMode;
    /**
     * Appended as the "?vhost=" query when an rtmp manifest URL is turned into the chat's page
     * URL.
     */
    private String rtmpPullPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(HLSRecorderChainRoomActivity.this);
        EventBus.getBus().register(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_hlsrecorder);
        startHandler = new SyncHandler();
        onBroadcastListener = new OnBroadcastListener();
        Intent intent = getIntent();
        // getLongExtra returns 0 when the extra is missing, so eventId, roomId and referenceId are
        // never null, unlike chatId.
        eventId = intent.getLongExtra("EVENT_ID", 0);
        roomId = intent.getLongExtra("ROOM_ID", 0);
        if (intent.hasExtra("CHAT_ID")) {
            chatId = intent.getLongExtra("CHAT_ID", 0);
        }
        referenceId = intent.getLongExtra("REFERENCE_ID", 0);
        botId = intent.getStringExtra("BOT_ID");
        mode = intent.getIntExtra("MODE", 1);
        cashPoints = intent.getIntExtra("CASHPOINTS", 0);

        this.recordMode = intent.getIntExtra("RECORD_MODE", 0);
        // Example: RECORD_MODE 9 gives thirdStreamPlatform 9 and recordMode 0, so the fragment
        // below is created with false as its first argument.
        if (recordMode >= 8) {
            thirdStreamPlatform = recordMode;
            recordMode = 0;
        }

        boolean noDevice = thirdStreamPlatform != 0;
        // The fragment is only created here. onPostCreate adds it to the layout after the event
        // has loaded.
        broadcastFragment = BroadcastFragment.newInstance(!noDevice, 0, recordMode, canDownload, onBroadcastListener);
        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreenBtn.setVisibility(View.GONE);
            }
        });
        openView = (ImageView) findViewById(R.id.action_open);
		openView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Builds a default start event, which leads to chat creation and then to streaming
                // through SyncHandler message 0.
                createStartBroadCastEvent();
			}
		});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the current fragment and keeps its filter and TransferMgr. For source 0 it builds a
     * fresh fragment that carries these over, then swaps the fragment into the layout and polls
     * until it is ready to resume. For any other source, the stopped fragment is put back.
     */
    protected void restartRecord(int mediaSource, Intent intent) {
        if (broadcastFragment != null) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            broadcastFragment.onPause();
            transferMgr = broadcastFragment.getTransferMgr();
        }

        if (mediaSource == 0) {
            boolean noDevice = thirdStreamPlatform != 0;
            broadcastFragment = BroadcastFragment.newInstance(!noDevice, filter, recordMode, canDownload, onBroadcastListener, transferMgr);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
        }
        FragmentManager sFragmentManager = getSupportFragmentManager();
        sFragmentManager.beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();

        // Polls for up to three one-second waits. On the first check where the fragment reports
        // ready, it resumes streaming on the UI thread and returns. If the fragment is still not
        // ready after the third check, streaming is not restarted.
        new Thread() {
            public void run() {
                for (int i = 0; i < 3 && this.isAlive(); i++) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (!this.isAlive()) {
                        break;
                    }
                    if (broadcastFragment.isReady()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                broadcastFragment.setNeedContinue();
								// Stream type 2 streams with no directory, and any other type
								// streams into "flash/<account>/". Both branches need chat to be
								// already set.
								if (HLSRecorderChainRoomActivity.this.mStreamType == 2) {
									broadcastFragment.startBroadcasting(chat.ID, null, null);
								} else {
									broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", null);
								}
			
                            }
                        });
                        return;
                    }
                }
            }

        }.start();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The event is fetched asynchronously. Settings are loaded and the fragment is attached
        // only when ret is 1 and an event came back, so on failure no fragment is shown.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {

            @Override
            public void callback(Event event) {
                if (ret==1&&event!=null){
                    postChannel=event;
                    // Preference keys are prefixed with the account id. For example, a stored mode
                    // of 1 gives mStreamType 2, and 0 or a missing value gives 0.
                    SharedPreferences preferences = getSharedPreferences("live_setting", Context.MODE_PRIVATE);
                    String string = preferences.getString(AppConfiguration.get().ACCOUNT_ID+"rtmpPushPath", null);
                    rtmpPullPath = preferences.getString(AppConfiguration.get().ACCOUNT_ID+"rtmpPullPath",null);
                    int anInt = preferences.getInt(AppConfiguration.get().ACCOUNT_ID + "mode", 0);
                    mStreamType=anInt==1? 2:0;
                    mRtmpDomain=string;
                    mRtmpReplayDomain=postChannel.getRtmpReplayDomain();
                    broadcastFragment.setStreamType(mStreamType);
                    broadcastFragment.setRtmpDomain(mRtmpDomain);
					broadcastFragment.setRtmpVhost(mRtmpVhost);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses commitAllowingStateLoss because the callback can arrive after
                            // the activity has saved its state, when a plain commit would throw.
                            getSupportFragmentManager().
                                    beginTransaction().
                                    add(R.id.recorder_view_layout,broadcastFragment,"broadcast")
                                    .show(broadcastFragment)
                                    .commitAllowingStateLoss();
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // broadcastFragment is null here only after onPause tore it down while recording, so
        // resuming rebuilds it and restarts streaming through restartRecord.
        if (broadcastFragment == null) {
            restartRecord(0, null);
        }

    }

    @Override
    public void onPause() {
        // While recording, stops the broadcast, keeps its filter, canDownload flag and
        // TransferMgr, and removes and clears the fragment so that onResume rebuilds it. When not
        // recording, the fragment stays attached.
        if (broadcastFragment != null && broadcastFragment.isRecording()) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            transferMgr = broadcastFragment.getTransferMgr();
            super.onPause();
            FragmentManager sFragmentManager = getSupportFragmentManager();
            sFragmentManager.beginTransaction().remove(broadcastFragment).commit();
            broadcastFragment = null;
        } else {
            super.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing runing ends the sync loop within about one second.
        if (thread != null) {
            thread.runing = false;
            thread = null;
        }
        // Tells bus listeners with code 2 that this chat changed before the reference is dropped.
        if (chat != null)
            EventBus.getBus().post(new ChatChangedEvent(2, chat));
        if (currentFragment instanceof BroadcastStartFragment)
            EventBus.getBus().post(new CreateAnswerChatEvent(null));

        EventBus.getBus().unregister(this);
        IMService.partChannel(HLSRecorderChainRoomActivity.this);
        chat = null;
        transferMgr = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        EventBus.getBus().post(new StopBackgroundMusic());
        broadcastFragment.stopBroadcasting();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are forwarded, to both the current fragment and the broadcast
        // fragment.
        if (resultCode == RESULT_OK) {
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (broadcastFragment != null) {
                broadcastFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Subscribe
    public void startBroadcast(GoLiveEvent event) {
        this.chatId = event.chatId;
        preRollPos = event.prerollpos;
        if (thread != null)
            thread.runing = false;
        thread = new SyncThread(500);
        thread.begin();
    }

    private void createStartBroadCastEvent() {
        // Resets the first GL player with code 1 when one exists, before a new start event is
        // built.
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            GlUtil.resetPlayer(1);
        }
        // The event carries the current recordMode, so startBroadcastReal takes the setMediaType
        // branch rather than rebuilding the fragment.
        startEvent = new StartBroadcastEvent("", null, "", 0, this.recordMode, false, true, false, false, false);
        startBroadcastReal(startEvent);
    }

    private void startBroadcastReal(StartBroadcastEvent event) {
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            // When the first player finishes, it is reset with code 2 and the filter changes back
            // to 0 through the bus.
            GlUtil.playerList.get(0).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    GlUtil.resetPlayer(2);
                    EventBus.getBus().post(new ChangeFilterEvent(0));
                }
            });
        }
        // The title comes from the startEvent field, which is the same object as event when called
        // from createStartBroadCastEvent.
        title = startEvent.title;
        if (recordMode != event.recordMode) {
            broadcastFragment.onPause();
            boolean noDevice = thirdStreamPlatform != 0;
            // getFilter is read from the old fragment while the arguments are evaluated, before
            // the field is reassigned, so the new fragment keeps the old filter.
            broadcastFragment = BroadcastFragment.newInstance(!noDevice, broadcastFragment.getFilter(), event.recordMode, event.canDownload, onBroadcastListener);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
            FragmentManager sFragmentManager = getSupportFragmentManager();
            sFragmentManager.beginTransaction().replace(R.id.recorder_view_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
            recordMode = event.recordMode;
        } else {
            broadcastFragment.setMediaType(event.filter, event.recordMode, event.canDownload);
        }
        // Delay 0, so createBroadcastChat runs right away on this thread and only sends the
        // network request.
        startThread();
    }

    private void startThread() {
        // The old thread's loop is stopped first so that only one counter keeps advancing
        // totalDuration. begin does not start the Thread itself; SyncHandler message 0 does.
        if (thread != null)
            thread.runing = false;
        thread = new SyncThread(0);
        thread.begin();

    }


    @Subscribe
    public void finishBroadcast(FinishBroadcastEvent event) {
        if (thread != null)
            thread.runing = false;

        // After a switch to media source 1, the chat is passed to ScreenRecordActivity as JSON and
        // this activity finishes.
        if (nextStep == 1) {
            Intent intent = new Intent(this, ScreenRecordActivity.class);
            intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
            startActivity(intent);
            finish();
        } else {
            if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
                final List<NameValue> attrs = new ArrayList<NameValue>();
                if (mStreamType == 0) {
					// For one configured app name, the VOD page gets its own path segment and
					// subtype 22.
					if ("poollive".equals(AppConfiguration.get().APP)) {
						attrs.add(new NameValue("subtype", "22"));
						attrs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/poollive1000/" + chat.getId()+ "-vod.m3u8"));
					} else {
						attrs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
					}
					upDataChat(attrs);
                } else if (mStreamType == 2) {
					attrs.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/garmeren1000/" + chat.getId() + "-vod.m3u8"));
					upDataChat(attrs);
                } else {
					ChangeChatListData();
                }
            } else {
				ChangeChatListData();
            }

        }
    }

    private void upDataChat(List<NameValue> attrs) {
        ChatProxy.getInstance().chatApi(null, chat.getId(), attrs, new ChatCallback() {
            @Override
            public void callback(Chat rchat, List<Comment> rcomments) {
                // On failure nothing is posted, so listeners never receive the entry change for
                // this chat.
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

    private void ChangeChatListData() {
        EventBus.getBus().post(new EntryChangedEvent(eventId, chat));
        // For one configured app name, group listeners are also told the live URL has finished,
        // with an empty URL.
        if ("trendscape".equals(AppConfiguration.get().APP)) {
            sendGroupLiveVideoUrl("", LiveUrlEvent.TYPE_FINISH);
        }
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
        if (event.mMediaSource == 0 || event.mMediaSource == 1) {
            if (event.mMediaSource == 0) {
                // Source 0 rebuilds the fragment and resumes streaming. Source 1 stops it and
                // marks nextStep so that finishing goes to screen recording. Any other value is
                // ignored.
                restartRecord(event.mMediaSource, null);
            } else if (event.mMediaSource == 1) {
                nextStep = event.mMediaSource;
                broadcastFragment.setNextStep();
                broadcastFragment.stopBroadcasting();
            }
        }

    }

    @Subscribe
    public void switchMuteMode(SwitchMuteEvent event) {
        broadcastFragment.setMute(event.muteFlag);
    }

    private void sendGroupLiveVideoUrl(String liveVideoUrl, int state) {
        EventBus.getBus().post(new LiveUrlEvent(liveVideoUrl, state));
    }

    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener {

        public void onSegment() {

        }

        @Override
        public void onThumbnail(String url) {
            CLog.i("HLSRecorderChainRoomActivity", "缩略图生成完成 ： " + url);
            // Kept so that onManifest can attach the cover as fileurl in audio mode. The URL is
            // written to the chat only when one exists, and the server's copy replaces the local
            // chat on success.
            originalCover = url;
            final List<NameValue> attrs = new ArrayList<NameValue>();
            attrs.add(new NameValue("fileurl", url));
            if (chat != null)
                ChatProxy.getInstance().chatApi(null, chat.ID, attrs, new ChatCallback() {
                    @Override
                    public void callback(Chat rchat, List<Comment> rcomments) {
                        if (rchat != null && ret == 1) {
                            chat = rchat;
                        }
                    }
                });
        }

        @Override
        public void onManifest(String url) {

            // During the switch to screen recording nothing is sent to the server; a VOD manifest
            // only marks the upload as complete.
            if (nextStep == 1) {
                if (url.contains("vod")) {
                    CLog.i("HLSRecorderChainRoomActivity", "不处理vod url，跳转到录屏");
                    broadcastFragment.uploadComplete();
                }
            } else {
                // A manifest equal to the chat's current page URL is skipped, so repeats do not
                // trigger another update.
                if (url != null && chat != null && url.equals(chat.PageUrl)) {
                    return;
                }
                CLog.i("HLSRecorderChainRoomActivity", "直播文件上传成功 ： " + url);

				final List<NameValue> attrs = new ArrayList<NameValue>();
				// An rtmp URL is rewritten by Util.parseRtmpVhost using the pull vhost and push
				// domain. The first time the chat has no page URL, the playing URL is also
				// announced to group listeners.
				if (url != null && url.startsWith("rtmp://")) {
					attrs.add(new NameValue("pageurl", Util.parseRtmpVhost(url + "?vhost=" + rtmpPullPath, mRtmpDomain)));
					if (TextUtils.isEmpty(chat.PageUrl)) {
						sendGroupLiveVideoUrl(Util.parseRtmpVhost(url + "?vhost=" + rtmpPullPath, mRtmpDomain), LiveUrlEvent.TYPE_PLAYING);
					}
				} else if (url != null) {
					attrs.add(new NameValue("pageurl", url));
				}

                attrs.add(new NameValue("tmp", System.currentTimeMillis() + ""));
                // In audio mode the cover is sent as fileurl, or an empty string before any
                // thumbnail has arrived.
                if (recordMode == 1) {
                    attrs.add(new NameValue("fileurl", TextUtils.isEmpty(originalCover) ? "" : originalCover));
                }
				
				// For one configured app name, rtmp and "-.m3u8" live playlists get subtype 21,
				// and "-vod.m3u8" playlists get subtype 22.
				if ("poollive".equals(AppConfiguration.get().APP)) {
					if (url.startsWith("rtmp://")) {
						attrs.add(new NameValue("subtype", "21"));
					} else {
						if (url.endsWith("-.m3u8")) {
							attrs.add(new NameValue("subtype", "21"));
						} else if (url.endsWith("-vod.m3u8")) {
							attrs.add(new NameValue("subtype", "22"));
						}
					}
				}
				
                ChatProxy.getInstance().chatApi(null, chat.ID, attrs, new ChatCallback() {
                    @Override
                    public void callback(Chat rchat, List<Comment> rcomments) {
                        if (rchat != null) {
                            chat = rchat;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
								}
							});
							
                        }
                        // Runs whatever ret is, on the callback's thread, whenever the URL
                        // contains "vod".
                        if (url.contains("vod")) {
                            broadcastFragment.uploadComplete();
                        }
                    }
                });
            }
        }

        @Override
        public void exeContinue() {
        }

    }

    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread. Message 3,
     * sent when the start event's filter is -1, matches no branch, so the chat exists but
     * streaming is not started.
     */
    private class SyncHandler extends Handler {

        public void handleMessage(Message message) {

            // Message 0 arrives once the chat exists, either created or resumed. It starts
            // streaming into the "flash/<account>/" directory and then starts the sync thread. A
            // second message 0 for the same SyncThread does not start it again, because a Thread
            // can be started only once.
            if (message.what == 0) {
                // A resumed chat tells the fragment to continue the existing stream instead of
                // starting a new one.
                if (chatId != null) {
                    broadcastFragment.setNeedContinue();
                }
                //参数1  这条chat的id	，参数2  目录的路径
                broadcastFragment.startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", startEvent != null ? startEvent.coverPath : null);
                if (thread.getState() == Thread.State.NEW)
                    thread.start();
                // Announces the live chat on the bus once streaming has been requested.
                EventBus.getBus().post(new CreateAnswerChatEvent(chat));

            } else if (message.what == 1)
                Toast.makeText(HLSRecorderChainRoomActivity.this, R.string.available_not_enough_and_will_finish, Toast.LENGTH_LONG).show();
            else if (message.what == 2) {
                // Storage below 50 MiB stops the broadcast before the warning dialog is shown.
                broadcastFragment.stopBroadcasting();
                new AlertDialog.Builder(HLSRecorderChainRoomActivity.this, R.style.GarmerenDialog)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.available_not_enough_and_will_finish)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }

    }

    /**
     * Its run loop is the elapsed-time counter and server sync. begin only schedules
     * createBroadcastChat, and the Thread is started later by SyncHandler message 0.
     */
    public class SyncThread extends Thread {

        /**
         * Cleared from outside to end the run loop.
         */
        boolean runing = true;
        long delay = 0;


        SyncThread(long delay) {
            this.delay = delay;

        }

        void begin() {
            if (delay > 0) {
                // The Handler binds to the Looper of the thread calling begin, so begin must run
                // on a thread that has one.
                new Handler() {

                    public void handleMessage(Message message) {
                        createBroadcastChat();
                    }
                }.sendEmptyMessageDelayed(0, delay);
            } else {
                createBroadcastChat();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            // Each pass sleeps about one second and bumps totalDuration, so the counter is roughly
            // elapsed seconds. The loop ends only when runing is cleared, by finishBroadcast,
            // onDestroy or a newer SyncThread replacing it. An interrupt is caught and the loop
            // goes on.
            while (runing) {
                try {
                    SyncThread.sleep(1000);
                    totalDuration++;

                    // Every 10th second sends photoid as totalDuration / 10, so second 30 sends 3.
                    if ((totalDuration % 10) == 0)
                        syncToServer(false);

                    // While IMService is disconnected, every 4th second sends an offline marker:
                    // second 8 sends "-2". At second 20 both syncs fire.
                    if (!IMService.isConnected()) {
                        if ((totalDuration % 4) == 0)
                            syncToServer(true);
                    }

                    // Every 30 seconds, under 50 MiB free sends message 2, which stops the
                    // broadcast, and between 50 and 100 MiB sends message 1, a toast. Exactly 50
                    // MiB or 100 MiB matches neither branch.
                    if (totalDuration % 30 == 0 && startHandler != null) {
                        long storage = SystemUtil.getAvailableStorage();

                        if (storage < 1024 * 1024 * 50)
                            startHandler.sendEmptyMessage(2);
                        else if (storage > 50 * 1024 * 1024 && storage < 100 * 1024 * 1024)
                            startHandler.sendEmptyMessage(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        void createBroadcastChat() {
            // New chat: type 14, subtype 0 when comments are allowed and 1 otherwise, and a room
            // only when roomId is positive.
            if (chatId == null) {
                final List<NameValue> attrs = new ArrayList<NameValue>();
                attrs.add(new NameValue("title", title));
                attrs.add(new NameValue("type", 14));
                attrs.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));

                if (roomId != null && roomId > 0)
                    attrs.add(new NameValue("room", roomId));

                String extrainfo = "";
                // Example: audio mode with shopUrl "s" builds "#audio #shopurl=s #allowcallin=0
                // #callaccountid=0". The two call-in tags are always appended, so extrainfo is
                // never empty at the check below.
                if (recordMode == 1)
                    extrainfo = !TextUtils.isEmpty(extrainfo) ? extrainfo + " #audio" : "#audio";
                if (!TextUtils.isEmpty(startEvent.shopUrl))
                    extrainfo = extrainfo + (!TextUtils.isEmpty(extrainfo) ? " " : "") + "#shopurl=" + startEvent.shopUrl;

                extrainfo = extrainfo + (!TextUtils.isEmpty(extrainfo) ? " " : "") + "#allowcallin=" + 0;
                extrainfo = extrainfo + (!TextUtils.isEmpty(extrainfo) ? " " : "") + "#callaccountid=" + 0;

                if (!TextUtils.isEmpty(extrainfo))
                    attrs.add(new NameValue("extrainfo", extrainfo));

                if (referenceId > 0)
                    attrs.add(new NameValue("referenceid", referenceId));

                // Passing the event id and a null chat id creates the chat. On success, message 0
                // starts streaming, or message 3 is sent when the start filter is -1.
                ChatProxy.getInstance().chatApi(eventId, null, attrs, new ChatCallback() {
                    @Override
                    public void callback(Chat newChat, List<Comment> rcomments) {
                        if (ret == 1 && newChat != null) {
                            chat = newChat;
                            startHandler.sendEmptyMessage(startEvent.filter == -1 ? 3 : 0);
                        }
                    }
                });

            } else {
                // Resume path: the index URL is the page URL with every "vod" removed, for example
                // "…/42-vod.m3u8" becomes "…/42-.m3u8". Both playlists are cached under
                // cache/<chatId>/.
                ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
                    @Override
                    public void callback(Chat oChat, List<Comment> rcomments) {

                        if (ret == 1 && oChat != null) {
                            chat = oChat;
                            String indexUrl = chat.PageUrl.replaceAll("vod", "");
                            String vodUrl = chat.PageUrl;

                            File cacheFolder = FileUtil.getDirectory("cache");
                            File tmpFolder = new File(cacheFolder, chat.getId().toString());
                            tmpFolder.mkdirs();

                            File tmpIndex = new File(tmpFolder, "index.m3u8");
                            File tmpVod = new File(tmpFolder, "vod.m3u8");

                            downloadM3u8(indexUrl, vodUrl, tmpIndex, tmpVod);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HLSRecorderChainRoomActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
            }
        }

        private void downloadM3u8(final String indexUrl, final String vodUrl, final File indexFile, final File vodFile) {
            // Downloads run on a new thread so the network and file work stays off the callback's
            // thread.
            new Thread() {
                @Override
                public void run() {

                    try {

                        // The index is downloaded only if it is not cached. A cached VOD file is
                        // not downloaded again but is passed through
                        // FileUtil.deleteEndListFromVod.
                        if (!indexFile.exists()) {
                            FileUtil.download(indexUrl, indexFile.getAbsolutePath());
                        }
                        if (!vodFile.exists()) {
                            FileUtil.download(vodUrl, vodFile.getAbsolutePath());
                        } else {
                            FileUtil.deleteEndListFromVod(vodFile);
                        }
                        // The counter continues from the playlist's computed duration and is
                        // reported as #contpos.
                        totalDuration = FileUtil.statisticDurationTimeInM3u8(vodFile).intValue();

                        final List<NameValue> attrs = NameValue.list();
                        String xInfo = "";
                        // Example: audio mode, prerollpos 5, duration 120 gives " #audio
                        // #prerollpos=5 #contpos=120 #conttime=<millis>", with a leading space.
                        if (recordMode == 1) {
                            xInfo = xInfo + " #audio";
                            if (preRollPos > 0)
                                xInfo = xInfo + " #prerollpos=" + preRollPos;
                        }

                        xInfo = xInfo + " #contpos=" + totalDuration;
                        xInfo = xInfo + " #conttime=" + System.currentTimeMillis();
                        attrs.add(new NameValue("extrainfo", xInfo));
                        ChatProxy.getInstance().chatApi(null, chat.ID, attrs, new ChatCallback() {
                            @Override
                            public void callback(Chat oChat, List<Comment> rcomments) {
                                if (ret == 1)
                                    chat = oChat;
                            }
                        });

                        // Streaming is requested right away, without waiting for the extrainfo
                        // update to return. Any exception above shows the cannot-continue toast
                        // instead.
                        startHandler.sendEmptyMessage(0);

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HLSRecorderChainRoomActivity.this, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }


                }
            }.start();

        }

        public void syncToServer(boolean offlineFlag) {
            // The progress counter is sent in the photoid field. An offline report is negative and
            // counts 4-second steps, an online report is positive and counts 10-second steps.
            // Nothing is sent before a chat exists.
            List<NameValue> attirs = new ArrayList<NameValue>();
            if (offlineFlag) {
				attirs.add(new NameValue("photoid", "-" + (totalDuration / 4)));
            } else {
				attirs.add(new NameValue("photoid", (totalDuration / 10)));
            }

            if (chat != null)
                ChatProxy.getInstance().chatApi(null, chat.ID, attirs, new ChatCallback() {
                    @Override
                    public void callback(Chat newChat, List<Comment> rcomments) {
                        if (ret == 1 && newChat != null)
                            chat = newChat;
                    }
                });
        }
    }

    /**
     * 跳转到聊天链路
     */
    public static void goChainLive(Context mActivity, Long eventId, String botId, int recordMode, int mode) {
        // Opens only on devices that pass the CPU check. FLAG_ACTIVITY_NEW_TASK lets a
        // non-activity context start it. No CHAT_ID or ROOM_ID is passed, so a new chat is created
        // without a room.
        if (SystemUtil.checkCpuArchInfo()) {
            Intent intent = new Intent(mActivity, HLSRecorderChainRoomActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EVENT_ID", eventId);
            intent.putExtra("BOT_ID", botId);
            intent.putExtra("MODE", mode);
            intent.putExtra("RECORD_MODE", recordMode);
            mActivity.startActivity(intent);
        } else {
            Toast.makeText(mActivity, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
        }
    }


}
