/*
 * Plays a broadcast chat stream. The static launchers pack ids into an Intent and onCreate reads
 * them. onPostCreate fetches the chat, then its event, and initUiFragment picks a player fragment
 * by URL and an overlay UI fragment by event settings and launch flags. Access then passes through
 * group, passcode and payment gates (checkAdmin, controlProcess, checkPaid, payForView), each
 * ending in startPlayThead or finish. A StatusThread polls the chat every few seconds, starts
 * playback on its first reply and keeps the overlay refreshed. chat, playerFragment and uiFragment
 * are shared by network callbacks, the poll thread and the UI thread, and finish() turns the
 * stream into a finish screen.
 */
package com.garmeren.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.ExoplayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.events.broadcast.PausePlayEvent;
import com.garmeren.android.events.broadcast.ResumePlayEvent;
import com.garmeren.android.events.broadcast.SwitchLiveReplayEvent;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.DanmuBroadcastUIFragment;
import com.garmeren.android.fragments.EmptyBroadcastUIFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.fragments.OrientBroadcastUIFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * chat and mEvent stay null until both fetches in onPostCreate succeed, so the bus handlers and
 * lifecycle methods below run in an order that depends on those requests.
 */
public class HLSPlayerActivity extends DefaultActivity {
    private static final String TAG = HLSPlayerActivity.class.getSimpleName();
    /**
     * Null unless the launch Intent carried it; onPostCreate then derives it from the chat.
     */
    private Long eventId;
    /**
     * 0 when absent from the Intent; it is only passed on to the finish and Orient UI fragments.
     */
    private long linkId;
    private Event mEvent;
    /**
     * Points at whichever of uiFragment or finishFragment fills the UI container; finish(),
     * onConfigurationChanged and onTouchEvent branch on it.
     */
    private Fragment currentFragment;
    private AbstractBroadcastUIFragment uiFragment;
    /**
     * When positive, finish() opens RoomActivity for this id instead of showing the finish screen.
     */
    private Long fromId;
    /**
     * Starts as the Intent value, or 0 if missing, and each successful poll overwrites it with
     * c.ID.
     */
    private Long chatId;
    private Chat chat;
    private PlayerFragment playerFragment;
    private BroadcastFinishFragment finishFragment;
    /**
     * Set only by onBackPressed; onStop releases the player only when it is true.
     */
    private boolean mBackPressed;

    /**
     * Seconds parsed from the chat's "contpos" extra; getPhotoId multiplies it by 1000, and 0
     * means no continuation offset.
     */
    private int totalDuration = 0;
    /**
     * Epoch milliseconds parsed from the chat's "conttime" extra, paired with totalDuration in
     * getPhotoId.
     */
    private long continueTime = 0;
    /**
     * Position from the "seekTo" extra, applied once the player view reports onViewed.
     */
    private int startPosition = 0;

    /**
     * play event with player on the chat
     *
     * @param eventId
     * @param chatId
     * @param seekTo
     */
    public static void goPlayWithEmpty(Context context, Long eventId, Long chatId, Long fromId, Integer seekTo, Long linkId) {
        // Forces the "empty" UI flag, which initUiFragment maps to EmptyBroadcastUIFragment unless
        // an event setting or the poollive rule takes precedence.
        play(context, "empty", eventId, chatId, fromId, seekTo, linkId);
    }

    /**
     * Launches without a UI flag, so initUiFragment picks the overlay from event settings and app
     * configuration alone.
     */
    public static void play(Context context, Long eventId, Long chatId, Long fromId, Integer seekTo, Long linkId) {
        play(context, null, eventId, chatId, fromId, seekTo, linkId);
    }

    private static void play(Context context, String uiType, Long eventId, Long chatId, Long fromId, Integer seekTo, Long linkId) {
        Intent intent = new Intent(context, HLSPlayerActivity.class);
        // The flag is left out when empty, so hasExtra("UIFlag") in initUiFragment is false rather
        // than matching an empty value.
        if (!TextUtils.isEmpty(uiType))
            intent.putExtra("UIFlag", uiType);
        // A null Long is stored as a null Serializable, so onCreate sees hasExtra as true and
        // reads the default 0. onPostCreate treats that 0 like a missing event id.
        intent.putExtra("eventId", eventId);
        intent.putExtra("chatId", chatId);
        intent.putExtra("fromId", fromId);
        intent.putExtra("seekTo", seekTo);
        intent.putExtra("linkId", linkId);
        context.startActivity(intent);
    }

    /**
     * status 0 is the first sync, which also starts playback, and 1 is a periodic refresh. Any
     * other value asks the server to end the session with pf 3 and stops the loop after a
     * successful reply. mode 1 is replay, which plays the "-event.m3u8" playlist instead of the
     * live one.
     */
    public class StatusThread extends Thread {
        /**
         * The starter sets it to true before start(); a successful status-2 reply clears it, and
         * the wait loop checks it every second.
         */
        public boolean running = false;
        public int mode = 0;
        /**
         * Turned off once a live source is served while the IM service is connected; after that,
         * syncBroadcastPlay only refreshes the time display for non-empty overlays.
         */
        private boolean polling = true;
        /**
         * finish() and onSwitchLiveReplayMode write 2 here from outside to request shutdown; the
         * callbacks themselves advance it from 0 to 1.
         */
        public int status = 0;

        public StatusThread(int i) {
            mode = i;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // prevent infinitive loop
                    if (playerFragment == null) return;
                    // pf is 1 for the first sync, 2 for refreshes and 3 for the closing call. The
                    // closing call sends no photo id because the player may already be gone.
                    if (status == 0) {
                        syncBroadcastPlay(getPhotoId(), 1);
                    } else if (status == 1) {
                        // if the HLSPlayerActivity is shut down by this, playerFragment will be nil
                        if (playerFragment != null) {
                            syncBroadcastPlay(getPhotoId(), 2);
                        }
                    } else {
                        syncBroadcastPlay(null, 3);
                    }
                    // Waits in four one-second steps, so clearing running ends the thread within
                    // about a second instead of after a full interval.
                    int i = 0;
                    while (i < 4) {
                        if (!running) return;
                        this.sleep(1000);
                        ++i;
                    }
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; the outer loop goes on while running is
                    // true.
                    e.printStackTrace();
                }
            }
        }

        /**
         * photoId is a four-second segment index from getPhotoId, and the UI receives it plus one.
         * For example, a playback position of 10000 ms gives photoId 2, and refreshTime gets 3.
         */
        private void syncBroadcastPlay(Integer photoId, Integer pf) {
            if (photoId != null) uiFragment.refreshTime(totalDuration, photoId + 1);
            // During periodic syncs the empty overlay refreshes from the cached chat without a
            // network call. This branch still runs after polling is turned off.
            if (uiFragment instanceof EmptyBroadcastUIFragment && pf == 2) {
                uiFragment.refreshData(chat, null);
            } else {
                if (!polling) return;
                List<NameValue> list = new ArrayList<>();
                // The segment index is sent with a leading minus sign, and tmp carries the current
                // time so that every request differs.
                list.add(new NameValue("photoid", "-" + photoId));
                list.add(new NameValue("pf", pf));
                list.add(new NameValue("tmp", System.currentTimeMillis()));
                ChatProxy.getInstance().chatApi(null, chatId, list, new ChatCallback() {
                    @Override
                    public void callback(final Chat c, List<Comment> comments) {
                        // ret == 1 is treated as success; on failure the else branch falls back to
                        // the chat already held.
                        if (ret == 1 && c != null) {
                            chat = c;
                            if (c.FollowingID < 0) {//finished
                                // onBackPressed must run on the UI thread; it leads through
                                // finish() to the finish screen or RoomActivity.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBackPressed();
                                    }
                                });
                            }
                            // A live playlist whose chat was last modified more than
                            // Constant.FIVE_MINUTES ago is switched to its "-event.m3u8" form.
                            // replaceAll takes a regular expression, so the dot in "-.m3u8"
                            // matches any character.
                            if (c.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - c.ModifyTime > Constant.FIVE_MINUTES)) {
                                c.PageUrl = c.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                            }
                            // With the IM service connected, live HLS, RTMP and RTSP sources stop
                            // any further chatApi polling.
                            if (IMService.isConnected() && (c.PageUrl.endsWith("-.m3u8") || c.PageUrl.startsWith("rtmp") || c.PageUrl.startsWith("rtsp"))) {
                                polling = false;
                            }
                            // The server's id replaces chatId for later polls; getchatid() still
                            // returns the id from the launch Intent.
                            chatId = c.ID;
                            // Only the first successful reply hands the URL to the player. status
                            // moves to 1 right after the Runnable is posted, so later replies only
                            // refresh the overlay.
                            if (status == 0) {
                                uiFragment.refreshData(c, comments);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String s = c.PageUrl;
                                        // Replay mode forces the event playlist even if the server
                                        // still reports the live one.
                                        if (mode == 1) {
                                            s = s.replaceAll("-.m3u8", "-event.m3u8");
                                        }
                                        // Rechecked on the UI thread because finish() nulls
                                        // playerFragment, and it may do so before this Runnable
                                        // runs.
                                        if (playerFragment != null) {
                                            // The picture player takes FileUrl rather than
                                            // PageUrl.
                                            if (playerFragment instanceof PicturePlayerFragment) {
                                                playerFragment.setVideoPath(c.FileUrl);
                                            } else if (playerFragment instanceof DefaultPlayerFragment){
                                                // A "vod.m3u8" URL gets a time-based photoid query,
                                                // so each start requests a distinct URL; the
                                                // non-default player branch below does the same.
                                                if (s.endsWith("vod.m3u8"))
                                                    playerFragment.setVideoPath(s + "?photoid=" + System.currentTimeMillis());
                                                else {
                                                    playerFragment.setVideoPath(s);
                                                }
                                            }else {
                                                if (s.endsWith("vod.m3u8"))
                                                    playerFragment.setVideoPath(s + "?photoid=" + System.currentTimeMillis());
                                                else {
                                                    playerFragment.setVideoPath(s);
                                                }
                                            }
                                            playerFragment.start();
                                        }
                                    }
                                });
                                status = 1;
                            } else if (status == 1) {
                                uiFragment.refreshData(c, comments);
                            } else {
                                // With status 2, a successful closing reply ends the loop. A
                                // failed one leaves running set, so the pf 3 call repeats on the
                                // next pass.
                                running = false;
                            }
                        } else {
                            // On failure the overlay still refreshes from the previous chat, and a
                            // first sync starts playback from the chat fetched in onPostCreate, so
                            // a failing poll does not block playback.
                            uiFragment.refreshData(chat, comments);
                            // Failures after the first sync stop here without touching the player.
                            if (status != 0) return;
                            status = 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String s = chat.PageUrl;
                                    if (mode == 1) {
                                        s = s.replaceAll("-.m3u8", "-event.m3u8");
                                    }
                                    if (playerFragment != null) {
                                        if (playerFragment instanceof PicturePlayerFragment) {
                                            playerFragment.setVideoPath(chat.FileUrl);
                                        } else if (playerFragment instanceof DefaultPlayerFragment){
                                            if (s.endsWith("vod.m3u8"))
                                                playerFragment.setVideoPath(s + "?photoid=" + System.currentTimeMillis());
                                            else {
                                                playerFragment.setVideoPath(s);
                                            }
                                        }else {
                                            if (s.endsWith("vod.m3u8"))
                                                playerFragment.setVideoPath(s + "?photoid=" + System.currentTimeMillis());
                                            else {
                                                playerFragment.setVideoPath(s);
                                            }
                                        }
                                        playerFragment.start();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Returns the current four-second segment index. Empty-URL, YouTube, RTSP and on-demand
         * sources, as well as replay, use the player position. Otherwise it counts wall-clock time
         * since continueTime plus totalDuration, or time since the chat's CreateTime.
         */
        public int getPhotoId() {
            if (TextUtils.isEmpty(chat.PageUrl)
                    || chat.PageUrl.contains("://youtu.be/")
                    || chat.PageUrl.contains("rtsp")
                    || chat.PageUrl.contains("youtube.com/watch?v=")
                    || chat.PageUrl.contains("vod")) {
                // For example, a position of 9000 ms gives 9000 / 4000 = 2 under integer division.
                return playerFragment.getCurrentPosition() / 4000;
            }
            if (mode == 1 || chat.PageUrl.endsWith("-event.m3u8")) {
                return playerFragment.getCurrentPosition() / 4000;
            }
            // For example, totalDuration 60 with continueTime 8000 ms ago gives (8000 + 60000) /
            // 4000 = 17.
            if (totalDuration > 0) {
                return new Long((System.currentTimeMillis() - continueTime + totalDuration * 1000) / 4000).intValue();
            }
            // With no continuation offset, the index counts from chat creation, and CreateTime is
            // used as epoch milliseconds.
            return new Long((System.currentTimeMillis() - chat.CreateTime) / 4000).intValue();
        }
    }

    /**
     * Shown only while the overlay is hidden for fullscreen; tapping it restores the overlay.
     */
    private View fullscreenBtn;
    /**
     * The active poller; mode switches replace it, and it is told to stop through status 2.
     */
    private StatusThread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fullscreen and keep on
        SystemUtil.hideSystemStatusBar(this);
        // The screen stays on for the activity's whole lifetime, since this flag is never cleared
        // here.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_hlsplayer);

        // Each id keeps its field default when absent; see play for how a null extra reads as 0.
        if (getIntent().hasExtra("eventId")) {
            eventId = getIntent().getLongExtra("eventId", 0);
        }
        if (getIntent().hasExtra("linkId")) {
            linkId = getIntent().getLongExtra("linkId", 0);
        }
        if (getIntent().hasExtra("fromId")) {
            fromId = getIntent().getLongExtra("fromId", 0);
        }
        if (getIntent().hasExtra("seekTo")) {
            startPosition = getIntent().getIntExtra("seekTo", 0);
        }

        // Read without a hasExtra check, so a missing chatId becomes 0, and both the IM channel
        // name and the first getChat use 0.
        chatId = getIntent().getLongExtra("chatId", 0);
        // Paired with unregister in onDestroy. The @Subscribe methods can fire from now on, even
        // before the fragments exist.
        EventBus.getBus().register(this);

        fullscreenBtn = findViewById(R.id.switch_fullscreen_btn);
        // Undoes needFullscreen(true): it hides the button, shows the overlay again and disables
        // the player controller.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playerFragment == null){
                    return;
                }
                fullscreenBtn.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(uiFragment);
                playerFragment.disableController();
                transaction.commit();
            }
        });
        // The channel name embeds the launch chat id; onDestroy leaves the channel.
        IMService.joinChannel(this, "#CYBLIVE" + chatId);
    }

    /**
     * Always returns the id from the launch Intent, unlike the chatId field, which polling may
     * overwrite.
     */
    public  Long getchatid() {
        return getIntent().getLongExtra("chatId", 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the event loads there are no fragments to swap.
        if ( mEvent == null) {
            return;
        }
        // Only the poollive app rebuilds the overlay on rotation, and only while the overlay, not
        // the finish screen, is showing.
        if (currentFragment == uiFragment) {
            if ("poollive".equals(AppConfiguration.get().APP)) {
                if (SystemUtil.isLandscape(this)) {
                    SystemUtil.hideSystemStatusBar(this);
                    SystemUtil.hideSystemNavBar(this);
                } else {
                    SystemUtil.showSystemNavBar(this, getWindow().getDecorView().getSystemUiVisibility());
                    SystemUtil.hideSystemStatusBar(this);
                }
                // The shown comments are taken before the old fragment is removed and then
                // replayed into the new one, so rotation keeps the visible chat history.
                List<Comment> tempList = uiFragment.getShownCommentList();
                AbstractBroadcastUIFragment tempFragment = OrientBroadcastUIFragment.newInstance(getchatid(), linkId);
                tempFragment.setData(mEvent, chat);
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(uiFragment)
                        .add(R.id.play_ui_container, tempFragment)
                        .show(tempFragment)
                        .commit();
                // The field is reassigned right after commit(), and commit runs later on the main
                // thread, so setChatId and refreshData reach the new fragment before its
                // transaction executes.
                uiFragment = tempFragment;
                uiFragment.setChatId(this, chat.ID);
                currentFragment = uiFragment;
                uiFragment.refreshData(chat, tempList);
            }
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // The chat is fetched first because the event id may come from it, and initUiFragment
        // needs both chat and mEvent. If either request fails, nothing is shown and no poller
        // starts.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(Chat chatResult, List<Comment> comments) {
                if (ret == 1 && chatResult != null) {
                    chat = chatResult;
                    // Applies the same five-minute playlist rewrite as the poller, so the first
                    // URL matches what later polls report.
                    if (chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES)) {
                        chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                    }
                    if (eventId == null || eventId <= 0) {
                        // The absolute value is taken because a negative FollowingID marks a
                        // finished broadcast.
                        eventId = Math.abs(chat.FollowingID);
                    }
                    EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (ret == 1 && event != null) {
                                mEvent = event;
                                initUiFragment();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from a network callback, so all work is posted to the UI thread. It builds the player
     * and overlay fragments, commits them together, reads the continuation extras and starts the
     * access checks.
     */
    private void initUiFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finished broadcast gets only the finish screen: no player is created, no
                // access check runs and no poller starts.
                if (chat.FollowingID < 0 && fullscreenBtn != null) {
                    finishFragment = BroadcastFinishFragment.newInstance(null, chat, linkId);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.play_ui_container, finishFragment)
                            .commit();
                    currentFragment = finishFragment;
                    fullscreenBtn.setVisibility(View.GONE);
                    return;
                }
                // The player is chosen by URL. An empty URL means pictures, YouTube links use the
                // default player, the listed Facebook path or a DASH ".mpd" uses ExoPlayer, and
                // everything else uses ijkplayer.
                if(TextUtils.isEmpty(chat.PageUrl)){
                    playerFragment = PicturePlayerFragment.newInstance();
                }else{
                    if (chat.PageUrl.contains("://youtu.be/")||chat.PageUrl.contains("youtube.com/watch?v=")) {
                        playerFragment = DefaultPlayerFragment.newInstance();

                    } else if(chat.PageUrl.contains("://mbasic.facebook.com/garmeren/videos/") || chat.PageUrl.contains(".mpd")){
                         playerFragment = ExoplayerFragment.newInstance();
                    } else{
                        // ijkplayer requires the CPU check to pass. Otherwise a non-cancelable
                        // dialog appears whose only button closes the activity.
                        if(!SystemUtil.checkCpuArchInfo()) {
                            new AlertDialog.Builder(HLSPlayerActivity.this, R.style.GarmerenDialog)
                                    .setTitle(R.string.error)
                                    .setMessage("Your device not support this feature.")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return ;
                        }

                        // The native libraries load before the ijk fragment is created. The
                        // profiling started here is ended in onStop for RTSP and RTMP sources.
                        IjkMediaPlayer.loadLibrariesOnce(null);
                        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                        playerFragment = IjkPlayerFragment.newInstance();
                    }
                }
                playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
                    @Override
                    public void onViewed() {
                        // The seek happens once the player view is ready and after the entry is
                        // set; startPosition is not reset, so every onViewed seeks to the same
                        // place.
                        playerFragment.setEntry(chat.getClone());
                        // start from user wanted
                        playerFragment.seekTo(startPosition);
                    }

                    @Override
                    public void onCompletion(){
                        if (chat != null) {
                            // When playback completes, a "shopurl" extra opens the shop page
                            // before the activity finishes.
                            String url = chat.getExtraInfo("shopurl");
                            if (!TextUtils.isEmpty(url)) {
                                BrowserActivity.goActivity(HLSPlayerActivity.this, getResources().getString(R.string.shop_now), url);
                            }
                        }
                        // This goes through the overridden finish(), which first shows the finish
                        // screen while the overlay is current.
                        finish();
                    }

                    @Override
                    public void onInitial(){

                    }
                });

                // The overlay is chosen in this order: event istyle "1", then event fullscreen,
                // then poollive with a URL, then the launch UIFlag, then popPlay from the event or
                // app config, and otherwise the main overlay.
                String istyle = mEvent.getTransferInfo("istyle");
                if (istyle != null && istyle.equals("1")) {
                    uiFragment = EmptyBroadcastUIFragment.newInstance();
                } else if (mEvent.hasTransferInfo("fullscreen")) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(false);
                } else if ("poollive".equals(AppConfiguration.get().APP) && !TextUtils.isEmpty(chat.PageUrl)) {
                    uiFragment = OrientBroadcastUIFragment.newInstance(getchatid(), linkId);
                } else if (getIntent().hasExtra("UIFlag") && "danmu".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(true);
                } else if (getIntent().hasExtra("UIFlag")  && "empty".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = EmptyBroadcastUIFragment.newInstance();
                } else if (getIntent().hasExtra("UIFlag") && "normal".equals(getIntent().getStringExtra("UIFlag"))) {
                    uiFragment = MainBroadcastUIFragment.newInstance();
                } else if ("1".equals(mEvent.getTransferInfo("popPlay")) || AppConfiguration.get().popPlay == 1) {
                    uiFragment = DanmuBroadcastUIFragment.newInstance(true);
                } else {
                    uiFragment = MainBroadcastUIFragment.newInstance();
                }



                uiFragment.setData(mEvent, chat);


                // Both fragments go into their containers in one transaction, and uiFragment gets
                // the tag "uiFragment".
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.play_ui_container, uiFragment, "uiFragment")
                        .replace(R.id.player_view_layout, playerFragment)
                        .show(playerFragment)
                        .show(uiFragment)
                        .commit();
                uiFragment.setChatId(HLSPlayerActivity.this, chat.ID);
                currentFragment = uiFragment;
                // "contpos" and "conttime" feed the continuation math in getPhotoId; non-numeric
                // values are skipped and leave both at 0.
                String duration = chat.getExtraInfo("contpos");
                String start = chat.getExtraInfo("conttime");
                if (duration != null && Util.isInteger(duration)) {
                    totalDuration = Integer.parseInt(duration);
                }
                if (start != null && Util.isLong(start)) {
                    continueTime = Long.parseLong(start);
                }

                // FollowingID is not negative here, since finished chats returned above, so it
                // serves as the event id.
                checkAdmin(chat.FollowingID);
            }
        });
    }

    /**
     * If the event has a "group" setting, members start playing at once and everyone else goes
     * through the passcode and payment checks. A failed event fetch leaves playback unstarted.
     */
    public void checkAdmin(Long eventId){
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret == 1 && event != null){
                    if(event.hasTransferInfo("group")){
                        Long id = Long.parseLong(event.getTransferInfo("group"));
                        ActivityHelper.isInGroup(HLSPlayerActivity.this, id, new BaseCallback() {
                            @Override
                            public void callback() {
                                // The decision is posted to the UI thread because controlProcess
                                // may show dialogs or start an activity.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ret == 1) {
                                            startPlayThead();
                                        }else{
                                            controlProcess();
                                        }
                                    }
                                });
                            }
                        });
                    }else {
                        controlProcess();
                    }
                }
            }
        });

    }

    /**
     * Viewers who are not the chat owner face the passcode gate, with AccountID compared by
     * absolute value. A cached passcode skips straight to the payment check.
     */
    public void controlProcess(){
        if (chat.hasExtraInfo("passcode") && Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
            // The PIN screen's result comes back through onActivityResult, which treats request
            // code 0 as the PIN reply.
            if(!CacheMap.hasPasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID))
                ValidatePinActivity.startValidate(this, chat.getExtraInfo("passcode"), null, getString(R.string.passcode_tip), false);
            else
                checkPaid();
        } else {
            checkPaid();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Covers back presses that reach onStop with the player still attached: playback stops and
        // the player is released.
        if(mBackPressed) {
            if (playerFragment != null) {
                playerFragment.stopPlayback();
                playerFragment.release(true);
            }
        }

        // Ends the native profiling begun in initUiFragment, only for an ijkplayer streaming RTSP
        // or RTMP.
        if(playerFragment != null && playerFragment instanceof IjkPlayerFragment && !TextUtils.isEmpty(chat.PageUrl)&&(chat.PageUrl.startsWith("rtsp")||chat.PageUrl.startsWith("rtmp"))){
            IjkMediaPlayer.native_profileEnd();
        }
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent action) {
        // The event carries the hash of the activity it targets, so other instances registered on
        // the bus ignore it.
        if (action.hashId == hashCode()) {
            onBackPressed();
        }
    }

    @Subscribe
    public void triggerPausePlay(PausePlayEvent action) {
        // Pause requests arriving before the player exists, or after finish() removed it, are
        // ignored.
        if (playerFragment != null) {
            playerFragment.pause();
        }
    }

    @Subscribe
    public void triggerResumePlay(ResumePlayEvent action) {
        if (playerFragment != null) {
            playerFragment.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before the default handling, which ends in finish(); onStop reads it afterwards.
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // While the overlay is current, this does not close the activity. It stops the poller and
        // the player, then opens RoomActivity or swaps in the finish screen. A second call, with
        // the finish screen current, reaches super.finish().
        if (currentFragment != null && currentFragment instanceof AbstractBroadcastUIFragment) {
            // status 2 makes the poller send its closing call and stop after a successful reply.
            if(thread != null)
                thread.status = 2;
            if (playerFragment != null) playerFragment.stopPlayback();
            // playerFragment is nulled right after removal, so any pending poll Runnable skips the
            // player.
            getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
            playerFragment = null;

            if(chat == null) {
                super.finish();
                return;
            }

            // When launched from a room, the user goes back to that room instead of seeing the
            // finish screen.
            if (fromId != null && fromId > 0) {
                RoomActivity.goActivity(this, fromId);
                super.finish();
            } else {
                finishFragment = BroadcastFinishFragment.newInstance(mEvent, chat, linkId);
                fullscreenBtn.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.play_ui_container, finishFragment)
                        .commit();
                currentFragment = finishFragment;
                fullscreenBtn.setVisibility(View.GONE);

            }
        } else {
            super.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the channel joined in onCreate and stops bus delivery before teardown.
        IMService.partChannel(this);
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled PIN screen leaves the activity open with
        // nothing playing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                String pin = data.getStringExtra("pin");
                // A matching PIN is cached per account and chat so later visits skip the prompt; a
                // wrong PIN finishes.
                if (chat.getExtraInfo("passcode").equals(pin)) {
                    CacheMap.savePasscode(this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                    startPlayThead();
                } else {
                    finish();
                }
            } else {
                // Other request codes go to whichever fragment is current.
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(uiFragment != null) {
            uiFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Subscribe
    public void needFullscreen(OpenFullScreenEvent event) {
        // Fullscreen hides the overlay and turns on the player's controller; the poollive app
        // never shows the restore button.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (event.need) {
            if(!"poollive".equals(AppConfiguration.get().APP))
                fullscreenBtn.setVisibility(View.VISIBLE);
            transaction.hide(uiFragment);
            playerFragment.enableController();
        } else {
            fullscreenBtn.setVisibility(View.GONE);
            transaction.show(uiFragment);
            playerFragment.disableController();
        }
        transaction.commit();

    }

    @Subscribe
    public void onSwitchLiveReplayMode(SwitchLiveReplayEvent e) {
        playerFragment.stopPlayback();
        uiFragment.clearForSwitch();
        if (thread != null) {
            thread.status = 2;
            thread = null;
        }
        if (e.mode == 0) {
            thread = new StatusThread(0);
        } else {
            thread = new StatusThread(1);
        }
        thread.running = true;
        thread.start();
    }

    /**
     * The owner and the poollive app play free, and so do chats with no price. A paid chat plays
     * if its purchase is cached; otherwise the user picks between paying and syncing purchase
     * history, and cancelling finishes.
     */
    private void checkPaid() {
        if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID || "poollive".equals(AppConfiguration.get().APP)){
            startPlayThead();
            return;
        }
        // CashPoints is the price; zero or less counts as free.
        if (chat.CashPoints.intValue() > 0) {
            if(chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()){
                startPlayThead();
                return;
            }
            if (CacheMap.hasPaid(this, AppConfiguration.get().ACCOUNT_ID, chat.ID)) {
                startPlayThead();
            } else {
                CharSequence items[] = new CharSequence[]{getString(R.string.tip_no_pay_pay_it_now), getString(R.string.tip_sync_paid_history)};
                new AlertDialog.Builder(HLSPlayerActivity.this, R.style.GarmerenDialog).setTitle(R.string.tip_paid_pay_or_sync)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    payForView();
                                    dialog.dismiss();
                                } else {
                                    final ProgressDialog progress = ProgressDialog.show(HLSPlayerActivity.this, null, getString(R.string.please_wait));
                                    CommonProxy.getInstance().pdids(new IdArrayCallback() {
                                        @Override
                                        public void callback(long[] ids) {
                                            // A successful sync replaces the whole cached paid
                                            // list with the server's ids. A failure keeps the old
                                            // cache and shows a toast.
                                            if (ret == 1) {
                                                CacheMap.clearPaid(HLSPlayerActivity.this);
                                                if (ids.length > 0) {
                                                    for (long id: ids) {
                                                        CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, id);
                                                    }
                                                }
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(HLSPlayerActivity.this, getString(R.string.tip_sync_failed), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // checkPaid runs again either way, so a synced
                                            // purchase starts playback and an unmatched one brings
                                            // the dialog back.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    checkPaid();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
            }
        } else {
            startPlayThead();
        }
    }

    /**
     * Loads the viewer's profile to compare balances, then offers to pay chat.CashPoints diamonds.
     * A confirmed payment is sent as a comment, and on success the purchase is cached and playback
     * starts. A failed profile fetch shows nothing.
     */
    private void payForView() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event user) {
                if (ret == 1 && user != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final StringBuffer message = new StringBuffer(
                                    "").append(
                                    getString(R.string.pay) + " "
                                            + getString(R.string.diamonds));
                            Integer cashPoints = chat.CashPoints;
                            String msg = getString(R.string.tip_pay_to_view, "" + cashPoints, getString(R.string.diamonds));
                            String detail = null;
                            // For example, a price of 50 with a balance of 30 sets detail, so only
                            // the not-enough message appears, and it finishes the activity.
                            if (cashPoints.intValue() > user.CashPoints.intValue()) {
                                detail = getString(R.string.diamonds) + " " + getString(R.string.tip_not_enough);
                            }
                            if (TextUtils.isEmpty(detail)) {
                                new AlertDialog.Builder(HLSPlayerActivity.this, R.style.GarmerenDialog).setMessage(msg)
                                        .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                List<NameValue> list = NameValue.list();
                                                list.add(new NameValue("message", message.toString()));
                                                CommentProxy.getInstance().sendComment(Math.abs(chat.FollowingID), chat.ID,
                                                        6, 20, list, new CommentCallback() {
                                                            @Override
                                                            public void callback(Comment result) {
                                                                // Only success caches and starts playback; a failed
                                                                // send leaves the activity open with nothing
                                                                // playing.
                                                                if (ret == 1) {
                                                                    CacheMap.savePaid(HLSPlayerActivity.this, AppConfiguration.get().ACCOUNT_ID, chat.ID);
                                                                    startPlayThead();
                                                                }
                                                            }
                                                        });
                                            }
                                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                            } else {
                                new AlertDialog.Builder(HLSPlayerActivity.this, R.style.GarmerenDialog).setMessage(detail)
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }).show();

                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Callers include network callbacks, so the start is posted to the UI thread. Each call starts
     * a new StatusThread at status 0 and overwrites the field without stopping a previous one.
     */
    private void startPlayThead() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thread = new StatusThread(0);
                thread.running = true;
                thread.start();
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches are passed on only to the Orient overlay, and only while it is the current
        // fragment.
        if (uiFragment != null && currentFragment == uiFragment) {
            if (uiFragment instanceof OrientBroadcastUIFragment) {
                uiFragment.onActivityTouched();
            }
        }
        return super.onTouchEvent(event);

    }

}
