/*
 * Shows one bot's story room: a header that either plays the bot's live URL or shows a post cover,
 * a list of room messages, and a chat bar for posting. onCreateView calls init, which builds the
 * views, then the adapter and list, then the listeners; the list is filled first from a local
 * cache and then from a chain query of the bot's messages. Each post path (text, voice, video,
 * image, file) turns an EosHotNewsBean into JSON inside a Chat, puts that Chat at the top of the
 * shared datas list at once, and sets its Title to the returned code when
 * ChainUtil.sendBotChatComment succeeds. Activity results from pickers and the relay screen feed
 * the same post paths or change the live URL, and an event-bus subscriber turns incoming room
 * events into call screens or system notifications.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RelayActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Bot;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.RoomEditActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.adapter.BotStoryListAdapter;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.eos.utils.ChainRoomChatBarHelper;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Holds the view state of one bot room; onCreate registers it on the app's event bus so
 * whenChatRoomChanged receives EosHotNewsBean posts until onDestroy unregisters it.
 */
public class ChainBotStoryRoomFragment extends Fragment{

    /**
     * Host activity, set in onAttach and again in onCreateView; it is the context for dialogs,
     * toasts, uploads and the runOnUiThread calls made from network callbacks below.
     */
    private Activity activity;
    private View contentView;
    /**
     * Adapter over datas; every change to datas in this class is pushed with a full setData call.
     */
    private BotStoryListAdapter listAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshPullDownView;
    /**
     * Bottom chat bar; its MessageCallback is the entry point for text, voice, video and live
     * actions, and initView gives it the room identity and the follow state.
     */
    private ChainRoomChatBarHelper chatBarHelper;
    /**
     * Header container that initView always makes visible; only the video view and the add button
     * inside the header change per role.
     */
    private RelativeLayout RelaLayoutWeb;
    /**
     * hostAccountId, onChain and botID are only set by the four-argument newInstance. They are
     * kept in the arguments as well, so they are restored if the system recreates the fragment,
     * but are null after the no-argument factory. initView dereferences hostAccountId.
     */
    private String hostAccountId,onChain,botID,title,pvk,message;
    /**
     * Shared message list, newest first. loadRoom creates it, the loaders replace its contents,
     * every post path inserts at index 0, and delete removes by Title. It stays null until
     * initData reaches loadRoom, so nothing may touch it before init has run.
     */
    private List<Chat> datas;
    /**
     * Request code shared by the relay URL screen and the video list screen; onActivityResult
     * reads a "url" extra for it and hands it to goRelyVideo.
     */
    private static final int RELAYREQUEST_CODE = 101;

    /**
     * The favorite, love and scale buttons get click listeners with empty bodies in initListener;
     * only the add and list buttons start other screens.
     */
    private ImageView addImage,favoAction,loveAction,fullAction,listAction,coverImage;
    private ItemVideoView mVideoView;
    /**
     * One Chat reused as the video view's item; configVideo sets only its PageUrl, copied from
     * mVideoUrl.
     */
    private Chat videoChat = new Chat();
    /**
     * Bot live URL. An empty value means nothing to play, a value Util.isLong accepts is read as a
     * post id whose cover is shown instead, and any other value is played. onResume and start both
     * read it.
     */
    private String mVideoUrl="";
    /**
     * The bundle is non-null but empty, so onCreate's args branch runs and each getString returns
     * null.
     */
    public static ChainBotStoryRoomFragment newInstance() {
        ChainBotStoryRoomFragment fragment = new ChainBotStoryRoomFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Preferred factory. The four values are also kept in the arguments, so they survive
     * fragment recreation.
     */
    public static Fragment newInstance(String onChain,String botID,String hostAccountId,String title) {
        ChainBotStoryRoomFragment fragment = new ChainBotStoryRoomFragment();
        // The fields are set directly as well as stored in the bundle, so they hold values even
        // before onCreate; onCreate then reads the same values back from the arguments.
        fragment.onChain = onChain;
        fragment.hostAccountId = hostAccountId;
        fragment.title=title;
        fragment.botID = botID;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("hostAccountId", hostAccountId);
        args.putString("title", title);
        args.putString("botID", botID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            botID = args.getString("botID");
            hostAccountId = args.getString("hostAccountId");
            title = args.getString("title");
        }
        EventBus.getBus().register(this);
    }


    public void onResume() {
        super.onResume();
        if (mVideoView != null && !TextUtils.isEmpty(mVideoUrl) && !Util.isLong(mVideoUrl)) {
            mVideoView.startPlay();
        }
    }

    /**
     * Pauses only a player that is actually playing, so a fragment whose video never started makes
     * no player call.
     */
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bot_chat_room, container, false);
        setHasOptionsMenu(true);
        activity = getActivity();
        init();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_option) {
            RoomEditActivity.goBotEditChatRoom(activity, onChain, botID,hostAccountId,title);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The order matters: initView creates listView, chatBarHelper and the buttons; initData needs
     * listView to attach the adapter; initListener needs both the adapter and chatBarHelper.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initView() {
        RelaLayoutWeb = contentView.findViewById(R.id.rela_web);
        RelaLayoutWeb.setVisibility(View.VISIBLE);
        mVideoView = contentView.findViewById(R.id.video_view);
        coverImage = contentView.findViewById(R.id.image_event);
        addImage = contentView.findViewById(R.id.img_add_action);
        fullAction = contentView.findViewById(R.id.img_scale);
        listAction = contentView.findViewById(R.id.img_list);
        favoAction = contentView.findViewById(R.id.img_favorite);
        loveAction = contentView.findViewById(R.id.img_love);

        // The room host gets the add button, which opens the relay screen to set a live URL, and
        // other viewers get the video view. If the bot record later yields a playable URL,
        // configVideo makes the video view visible for the host as well.
        if (hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
            mVideoView.setVisibility(View.GONE);
            addImage.setVisibility(View.VISIBLE);
        }else {
            addImage.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
        }
        listView = contentView.findViewById(R.id.list_view);
        refreshPullDownView = contentView.findViewById(R.id.refresh_pull_down_view);
        chatBarHelper = new ChainRoomChatBarHelper(activity, 4).initView(contentView.findViewById(R.id.action_bottom_bar));
        // pvk is read lazily from storage named by the md5 of "eos_keys_" plus the app name, under
        // "_user_pvk" plus the account id, defaulting to empty. Once it is non-empty it is kept,
        // so the same lookups in initData and delete are skipped.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" +AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The chat bar gets the same onChain, host and bot values that the list queries use.
        chatBarHelper.setBot(onChain,hostAccountId,botID);
        // Fetches the bot record. The first result's Message is JSON for Bot.ResultBean, which
        // gives the follow state and the live URL; a failed or empty result leaves the follow
        // state and header unchanged.
        ChainUtil.getBotItemApi(AppConfiguration.get().profileBotId, AppConfiguration.get().chainDbDomain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, pvk, new ChainListCallback() {
            @Override
            public void callback(final boolean success, List<Chat> listobjects) {
                if (success && listobjects.size() > 0) {
                    Chat chat = listobjects.get(0);
                    Bot.ResultBean resultBean = new Gson().fromJson(chat.Message, Bot.ResultBean.class);
                    chatBarHelper.setIsSubscribed(resultBean.isFollowed());
                    // A numeric live URL such as "12345" is treated as a post id: its cover is
                    // loaded and no player is configured. Any other non-empty value hides the
                    // cover and configures the player.
                    if (!TextUtils.isEmpty(resultBean.getLive_url())) {
                        mVideoUrl = resultBean.getLive_url();
                        if (Util.isLong(mVideoUrl)){
                            upLoadImage(Long.valueOf(mVideoUrl));
                        }else {
                            coverImage.setVisibility(View.GONE);
                            configVideo();
                        }
                    }

                }
            }
        });

    }

    private void initData() {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" +AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The cast requires the host to be a FragmentActivity; the adapter is built here so that
        // initListener, which runs next, can attach its item listener.
        listAdapter = new BotStoryListAdapter((FragmentActivity) activity);
        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // Starts the two-step load, cache first and then chain.
        loadRoom();
    }

    /**
     * Reads the post with the given id and, when ret is 1 and the post has a cover URL, shows that
     * cover through Picasso on the UI thread, because the callback's thread is not assumed to be
     * the UI thread. Nothing is uploaded here.
     */
    private void upLoadImage(Long postId) {
        EventProxy.getInstance().getEvent(postId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && !TextUtils.isEmpty(event.CoverUrl)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coverImage.setVisibility(View.VISIBLE);
                            Picasso.with(activity).load(event.CoverUrl).into(coverImage);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates datas on first use only, so a later call keeps the current messages until a loader
     * replaces them.
     */
    private void loadRoom() {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        loadLocalData();
    }

    /**
     * Shows cached messages first, then calls getChatList from inside the cache callback. The two
     * loads therefore run one after the other, and the network copy always has the last word.
     */
    private void loadLocalData() {
        ChainUtil.loadLocalFromBotMessage(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, pvk,  new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> listobjects) {
                // An empty or failed cache read leaves datas as it was instead of clearing the
                // list.
                if (success && listobjects.size() > 0) {
                    datas.clear();
                    datas.addAll(listobjects);
                    // The adapter receives datas itself, so any later change to datas must be
                    // followed by another setData call to be shown.
                    listAdapter.setData(datas);
                }
                getChatList();
            }
        });
    }

    private void getChatList() {
        // Serves both the load after the cache and pull-to-refresh. The refresh spinner is ended
        // before the result is checked, so a failed query does not leave it spinning.
        ChainUtil.getBotChatMessageList(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().chainDbDomain, botID, pvk, 500, false, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> listobjects) {
                if (refreshPullDownView.isRefreshing()) {
                    refreshPullDownView.setRefreshing(false);
                }
                // A non-empty result replaces datas completely. On failure or an empty result the
                // current list is pushed again, and an empty datas is left alone, so an empty
                // remote answer never clears messages already shown.
                if (success && listobjects != null && listobjects.size() > 0) {
                    datas.clear();
                    datas.addAll(listobjects);
                    listAdapter.setData(datas);
                } else {
                    if (datas != null && datas.size() > 0) {
                        listAdapter.setData(datas);
                    }
                }
            }
        });

    }

    /**
     * Wires the header buttons, the chat bar, refresh, delete and list touches; every target here
     * was created by initView or initData.
     */
    private void initListener() {
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The relay screen's result comes back through onActivityResult under
                // RELAYREQUEST_CODE and sets the live URL.
                RelayActivity.goRelayUrl(activity,RELAYREQUEST_CODE);
            }
        });
        fullAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        listAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // hostAccountId is parsed with Long.valueOf, so it must be a decimal number here.
               // This screen also returns under RELAYREQUEST_CODE, so a "url" extra it sets
               // reaches goRelyVideo.
               ContainerActivity.goVideoListPlay(activity,Long.valueOf(hostAccountId),RELAYREQUEST_CODE);
            }
        });
        favoAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        loveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void stickerCallback(String path) {
            }


            @Override
            public void voiceCallback(String path, String text, long duration) {
                if (!TextUtils.isEmpty(path)) {
                    String videoName = new File(path).getName();
                    postShortVoiceResource(videoName, duration, path, text);
                } else if (!TextUtils.isEmpty(text)) {
                    postTextResource(text);
                }
            }

            @Override
            public void videoCallback(String path, long duration) {
                if (!TextUtils.isEmpty(path) && path.endsWith("vod")) {
                    String videoName = new File(path).getName();
                    videoName = videoName.replaceAll("vod","mp4");
                    postShortVideoResource(videoName, duration, path);
                }
            }

            @Override
            public void textCallback(String text) {
                if (!TextUtils.isEmpty(text)) {
                    postTextResource( text);
                }
            }

            @Override
            public void liveCallback(boolean isStartLive) {
                privilegeCheck();
            }

            @Override
            public void forward(boolean bSelfOnly) {

            }

            @Override
            public void rtcCallback(boolean isStart) {

            }
        });
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh skips the cache and reloads from the chain; getChatList turns the
            // spinner off when the answer arrives.
            @Override
            public void onRefresh() {
                refreshPullDownView.setRefreshing(true);
                getChatList();
            }
        });
        listAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemDelect(final Chat chat) {
                final ProgressDialog pd = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                ChainUtil.deleteBotRoomMessage(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, chat.Title, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        pd.dismiss();
                        if (success) {
                            // Finds the first message with an equal Title and removes it from
                            // datas; with no match, datas is left as is.
                            int n = -1;
                            Iterator iterator = datas.iterator();
                            while (iterator.hasNext()){
                                Chat  item = (Chat) iterator.next();
                                if (chat.getTitle().equals(item.getTitle())){
                                    n = datas.indexOf(item);
                                    break;
                                }
                            }
                            if (n != -1){
                                Chat data = datas.get(n);
                                datas.remove(data);
                            }
                            // The trimmed list is written back to the local cache under the same
                            // query name, with 17 passed as given, so the next loadLocalData does
                            // not bring the deleted message back.
                            ChainUtil.removeLocalRoomMessage(datas, "get_ChatBotMessageList", 17, chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID);
                            listAdapter.setData(datas);
                        } else {
                            // On failure the list is not changed and only a toast is shown.
                            Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the list folds the chat bar's bottom panel; returning false lets
                // the list still scroll and receive clicks.
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
                return false;
            }
        });
    }

    /**
     * 发布视频
     */
    private void goRelyVideo(final String VideoUrl) {
        // Writes the new live URL to the bot's room, with an end-of-live text when the URL is
        // empty or null and a live text otherwise, so an empty URL ends the live. On success the
        // field is updated on the UI thread, which affects later reads in onResume and start but
        // does not reconfigure the player now.
        ChainUtil.changebotliveUrlRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                VideoUrl,
                TextUtils.isEmpty(VideoUrl) ? activity.getString(R.string.tip_live_end) : activity.getString(R.string.lives),
                botID,
                pvk,
                new IDCallback() {
                    @Override
                    public void callback(boolean success, String code, String pageUrl) {
                        if (success) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoUrl = VideoUrl;
                                }
                            });

                        }
                    }
                });

    }

    private void configVideo() {
        videoChat.PageUrl = mVideoUrl;
        mVideoView.setItem(videoChat);
        mVideoView.setVisibility(View.VISIBLE);
        if (videoChat.PageUrl.startsWith("rtsp")
                || videoChat.PageUrl.startsWith("rtmp")){
            if (SystemUtil.checkCpuArchInfo()) {
                mVideoView.setIjkPlayer();
            }else {
                mVideoView.setAndroidPlayer();
            }
        }else {
            mVideoView.setAndroidPlayer();
        }
        // The view is put into its first-pause state before start begins playback from the
        // beginning.
        mVideoView.setFirstPause();
        start();
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });
    }
    private void start() {
        // Playback starts from position 0. Links that contain "://youtu.be/" or
        // "youtube.com/watch?v=" go through playYoutube; everything else goes through
        // playNoEndpoint.
        mVideoView.setStartPosition(0);
        if (mVideoUrl.contains("://youtu.be/")
                || mVideoUrl.contains("youtube.com/watch?v=")){
            mVideoView.playYoutube();
        }else {
            mVideoView.playNoEndpoint();
        }
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * privilege check
     */
    private void privilegeCheck() {
        // Runs only when a positive post id is configured; with none, the live button has no
        // visible effect.
        if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
            EventProxy.getInstance().getEvent(AppConfiguration.get().postId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fetched post (ret 1 and non-null) permits live. If it carries
                            // "iPremium" transfer info, the locally stored profile decides instead
                            // and blocks only when it exists and has expired. A failed fetch shows
                            // the unavailable toast.
                            boolean bPermit = false;
                            if (ret == 1) {
                                if (event != null) {
                                    if(event.hasTransferInfo("iPremium")){
                                        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                                        if (profile != null && profile.isExpired()) {
                                            Toast.makeText(activity,
                                                    "您暂无权限开启该功能.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            goLive();
                                        }
                                        return;
                                    }
                                    bPermit = true;
                                }
                            }

                            if (bPermit)
                                goLive();
                            else {
                                Toast.makeText(activity,
                                        "功能暂时无法使用", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    private void goLive() {
        // Offers RTMP with value 1 and HLS with value 2; the dialog's selection goes to the live
        // settings screen together with the configured post id and the bot id.
        List<NameValue> options = NameValue.list();
        options.add(new NameValue("RTMP", 1));
        options.add(new NameValue("HLS", 2));
        OptionListDialog.show((FragmentActivity) activity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int which) {
                RoomEditActivity.goLiveSetting(activity, AppConfiguration.get().postId, botID, which, 2);
            }
        });
    }
    /**
     * Uploads a voice file through the transfer queue and then posts it as a chat message. The
     * remote key is built from the upload second and the account id, so account 42 at second 1000
     * uploading "rec.m4a" gives "flash/1000/42-rec.m4a".
     */
    private void postShortVoiceResource(final String videoName, final long duration, final String path, final String description) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String remoteKey = "flash/" + System.currentTimeMillis() / 1000 + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + videoName;
        // Each call makes its own TransferMgr and listener, so two posts in flight do not share
        // callbacks; the queue entry is keyed by the current millisecond.
        transferMgr.enqueue(System.currentTimeMillis(), remoteKey, path, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;
            @Override
            public void onProgress(int detal, int progress) {

            }

            @Override
            public void onSuccess(String localName, String localPath, final String remoteName, Long id) {
                // The posting work runs on the UI thread because it changes datas, the adapter and
                // the list.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download URL of the uploaded key becomes audio_url; the description
                        // is set only when text came with the recording.
                        String result = transferMgr.getDownloadUrl(remoteName);
                        final EosHotNewsBean eos3Comment = new EosHotNewsBean();
                        eos3Comment.setStyle(0);
                        eos3Comment.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eos3Comment.setCreate_time(System.currentTimeMillis() / 1000);
                        eos3Comment.setDuration(duration);
                        eos3Comment.setAudio_url(result);
                        if (!TextUtils.isEmpty(description))
                            eos3Comment.setDescription(description);
                        String message = new Gson().toJson(eos3Comment);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = message;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = eos3Comment.getCreate_time();
                        // The message appears at the top before the chain confirms it. It has no
                        // Title yet, so delete cannot match it until the success callback runs.
                        datas.add(0, chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(0);
                        // master tells the chain call whether the sender is the room host.
                        boolean master = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID,-1, chat.Message, pvk,hostAccountId, master,
                                new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String code, String url) {
                                        // On success the same Chat object is moved back to the top
                                        // with Title set to the returned code, which delete later
                                        // uses. Both outcomes post a PostStateEvent; on failure
                                        // the unsent message stays in the list.
                                        if (success && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = code;
                                            datas.add(0, chat);
                                            listAdapter.setData(datas);
                                            listView.scrollToPosition(0);
                                            EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                        } else
                                            EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                    }
                                });

                    }
                });
            }

            @Override
            public void onFailure() {
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Same flow as the voice post, but the key is grouped by onChain and account before the
     * second, so chain "c1", account 42 and second 1000 give "flash/c1/42/1000-clip.mp4", and the
     * bean carries video_url instead of audio_url.
     */
    private void postShortVideoResource(final String videoName, final long duration, final String path) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String remoteKey = "flash/" + onChain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() / 1000 + "-" + videoName;
        transferMgr.enqueue(System.currentTimeMillis(), remoteKey, path, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onProgress(int detal, int progress) {

            }

            @Override
            public void onSuccess(String localName, String localPath, final String remoteName, Long id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String result = transferMgr.getDownloadUrl(remoteName);
                        final EosHotNewsBean eos3Comment = new EosHotNewsBean();
                        eos3Comment.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eos3Comment.setStyle(0);
                        eos3Comment.setCreate_time(System.currentTimeMillis() / 1000);
                        // The callers in onActivityResult pass -1, so a picked video gets no
                        // duration field; the chat bar passes its recorded length.
                        if (duration > 0)
                            eos3Comment.setDuration(duration);
                        eos3Comment.setVideo_url(result);
                        String message = new Gson().toJson(eos3Comment);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = message;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = eos3Comment.getCreate_time();
                        datas.add(0, chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(0);
                        boolean master = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID,-1, chat.Message, pvk,hostAccountId, master,
                                new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String code, String url) {
                                        if (success && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = code;
                                            datas.add(0, chat);
                                            listAdapter.setData(datas);
                                            listView.scrollToPosition(0);
                                            EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                        } else
                                            EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                    }
                                });

                    }
                });
            }

            @Override
            public void onFailure() {
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Empty entries are skipped, and each remaining photo is uploaded and posted as
                // its own message.
                String[] photos = data.getStringArrayExtra("photos");
                for (String photo : photos) {
                    if (!TextUtils.isEmpty(photo)) {
                        addUploadImage(photo);
                    }
                }
            } else if (requestCode == 31) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(path)) {
                    //图片使用
                    if (path.endsWith(".jpg")) {
                        addUploadImage(path);
                    } else if (path.endsWith(".mp4")) {
                        postShortVideoResource(new File(path).getName(), -1,  path);
                    } else {
                        String fileUrl = new File(path).getName();
                        addUploadFile(path, fileUrl);
                    }
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                // Only the first video is posted; an empty array posts nothing.
                if (videos.length > 0) {
                    String video = videos[0];
                    postShortVideoResource(new File(video).getName(),  -1, video);
                }

            } else if (requestCode == RELAYREQUEST_CODE) {
                // An absent or empty url still reaches goRelyVideo, which then marks the live as
                // ended.
                String Url = data.getStringExtra("url");
                goRelyVideo(Url);
            }
        }
    }
    /**
     * Uploads any file with a direct upload call and posts it with fileUrl and the file name as
     * its title. A path that does not exist is ignored without any message. Account 42 and "a.pdf"
     * give the key "flash/42/sc-a.pdf", so uploading the same name again reuses that key.
     */
    private  void addUploadFile(final String path, final String name) {
        File file = new File(path);
        if (file.exists()) {
            final String remoteKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc-" + name;
            final TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(remoteKey, path, new TransferUploadListener() {
                @Override
                public void onSuccess(Long postId, String nodeEosUrl, final String remoteName) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = transferMgr.getDownloadUrl(remoteName);
                            final EosHotNewsBean eos3Comment = new EosHotNewsBean();
                            eos3Comment.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eos3Comment.setStyle(0);
                            eos3Comment.setCreate_time(System.currentTimeMillis() / 1000);
                            eos3Comment.setFileUrl(result);
                            eos3Comment.setTitle(name);
                            String message = new Gson().toJson(eos3Comment);
                            final Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = message;
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.tag_Action = botID;
                            chat.CreateTime =eos3Comment.getCreate_time();
                            datas.add(0,chat);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(0);
                            boolean master = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                            ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, -1, chat.Message, pvk,hostAccountId, master,
                                    new IDCallback() {
                                        @Override
                                        public void callback(boolean success, String code, String url) {
                                            if (success && listAdapter != null) {
                                                datas.remove(chat);
                                                chat.Title = code;
                                                datas.add(0, chat);
                                                listAdapter.setData(datas);
                                                listView.scrollToPosition(0);
                                                EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                            } else
                                                EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                        }
                                    });

                        }
                    });
                }

                @Override
                public void onFailure(Long postId) {
                    Toast.makeText(activity, activity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Uploads one image under a key built from the account, onChain and the current millisecond,
     * so account 42, chain "c1" and millisecond 1000 give "flash/42/scc1-1000.jpg"; the message
     * then carries image_url. A missing file is skipped without any message.
     */
    private void addUploadImage(final String file) {
        if (new File(file).exists()) {
            final String remoteKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + onChain + "-" + System.currentTimeMillis() + ".jpg";
            final TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(remoteKey, file, new TransferUploadListener() {
                @Override
                public void onSuccess(Long postId, String nodeEosUrl, final String remoteName) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = transferMgr.getDownloadUrl(remoteName);
                            final EosHotNewsBean eos3Comment = new EosHotNewsBean();
                            eos3Comment.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eos3Comment.setStyle(0);
                            eos3Comment.setCreate_time(System.currentTimeMillis() / 1000);
                            eos3Comment.setImage_url(result);
                            String message = new Gson().toJson(eos3Comment);
                            final Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = message;
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.tag_Action = botID;
                            chat.CreateTime = eos3Comment.getCreate_time();
                            datas.add(0, chat);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(0);
                            boolean master = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                            ChainUtil.sendBotChatComment(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID,-1, chat.Message, pvk,hostAccountId, master,
                                    new IDCallback() {
                                @Override
                                public void callback(boolean success, String code, String url) {
                                    if(success&& listAdapter!=null){
                                        datas.remove(chat);
                                        chat.Title = code;
                                        datas.add(0,chat);
                                        listAdapter.setData(datas);
                                        listView.scrollToPosition(0);
                                        EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                                    }else
                                        EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                                }
                            });

                        }
                    });
                }

                @Override
                public void onFailure(Long postId) {
                    Toast.makeText(activity, activity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Posts text at once, with no upload step. When the text contains ":", the description becomes
     * the original text with each ":" replaced by the full-width "：", so "a:b" is stored as "a：b".
     */
    private void postTextResource(final String message) {
        final EosHotNewsBean eos3Comment = new EosHotNewsBean();
        eos3Comment.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        eos3Comment.setStyle(0);
        eos3Comment.setCreate_time(System.currentTimeMillis() / 1000);
        String messages = message.replaceAll("\"", "\\\"");
        if (messages.contains(":")) {
            messages = message.replaceAll(":", "：");
            eos3Comment.setDescription(messages);
        } else {
            eos3Comment.setDescription(messages);
        }
        String msg = new Gson().toJson(eos3Comment);
        final Chat chat = new Chat();
        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
        chat.Message = msg;
        chat.ExtraInfo = "#onChain=" + onChain;
        chat.tag_Action = botID;
        chat.CreateTime = eos3Comment.getCreate_time();
        // As in the upload paths, the message is shown at once and moved back to the top with its
        // Title when the chain call succeeds.
        datas.add(0,chat);
        listAdapter.setData(datas);
        listView.scrollToPosition(0);
        boolean master = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
        ChainUtil.sendBotChatComment(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID,-1, chat.Message, pvk,hostAccountId, master,
                new IDCallback() {
            @Override
            public void callback(boolean success, String code, String url) {
                if(success&& listAdapter!=null){
                    datas.remove(chat);
                    chat.Title = code;
                    datas.add(0,chat);
                    listAdapter.setData(datas);
                    listView.scrollToPosition(0);
                    EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                }else
                    EventBus.getBus().post(new PostStateEvent(false,chat.Message));
            }
        });

    }

    @Subscribe
    public void whenChatRoomChanged(final EosHotNewsBean data) {
        // The mute flag is read per gk from the "group_mute" preferences and defaults to false, so
        // rooms with no entry are not muted.
        boolean mGroupShield = activity.getSharedPreferences("group_mute", activity.MODE_PRIVATE).getBoolean(data.getGk(), false);
        //接到通话
        if (data.getType() == 110) {
            // Timeline listeners are told to refresh before any call handling starts.
            EventBus.getBus().post(new RefreshTimeLineEvent());
            if (!TextUtils.isEmpty(data.getDescription())) {
                // A member list that contains the current account id joins a group call with the
                // captured list. The id must equal one entry of the captured list.
                if (data.getDescription().contains("mList") && ChainUtil.inMemberList(data.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                    String regex = "mList=(.*?)(&|$)";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(data.getDescription());
                    if (m.find()) {
                        String result = m.group(1);
                        if (data.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf
                                    (data.getAccount_id()), data.getDescription(), true);
                        } else if (data.getDescription().startsWith("aliRTC://audio")) {
                            AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf
                                    (data.getAccount_id()), data.getDescription(), false);
                        } else {
                            WebRtcRoomActivity.start(activity, data.getGk(), data.getAccount_id(), result, 10, data.getDescription());
                        }
                    }
                } else if (!data.getDescription().contains("mList")) {
                    // Without mList the member list is built from the sender id and then the own
                    // id, so sender 7 and account 42 give "7,42", and the room is opened with the
                    // value 11.
                    String result = data.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                    if (data.getDescription().startsWith("aliRTC://video?")) {
                        AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf
                                (data.getAccount_id()), data.getDescription(), true);
                    } else if (data.getDescription().startsWith("aliRTC://audio")) {
                        AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf
                                (data.getAccount_id()), data.getDescription(), false);
                    } else {
                        WebRtcRoomActivity.start(activity, data.getGk(), data.getAccount_id(), result, 11, data.getDescription());
                    }
                } else {
                    // Reached only when mList is present but this account is not in the list;
                    // others' events then notify unless the room is muted.
                    if (!AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id())) { // Not self message
                        if (!mGroupShield) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent to = new Intent(activity, MainActivity.class);
                            to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent intent = PendingIntent.getActivity(activity, 0, to, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder mBuilder = null;
                            // Android O and later require a channel id, and the app name from
                            // configuration is used as that id.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                            else
                                mBuilder = new Notification.Builder(activity);
                            mBuilder.setAutoCancel(true);
                            if (!TextUtils.isEmpty(data.getAccountName()))
                                mBuilder.setContentTitle(data.getAccountName());
                            if (!TextUtils.isEmpty(data.getTitle()))
                                mBuilder.setContentText(data.getTitle());
                            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                            mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(intent);
                            if (mNotificationManager != null) {
                                Notification notification = mBuilder.build();
                                // The notification id is the sender's account id parsed as an int,
                                // so a newer event from the same sender replaces the older
                                // notification; ids of zero or below all share id 10.
                                if (data.getAccount_id() > 0)
                                    mNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), notification);
                                else
                                    mNotificationManager.notify(10, notification);
                            }
                        }
                    }
                }
            }
            //释放掉电话
        } else if (data.getType() == 111) {
            EventBus.getBus().post(new RefreshTimeLineEvent());
            // Cancels only a notification posted with tag "CALL_NOTIFICATION" and id 110; the
            // untagged notifications this method posts stay visible.
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel("CALL_NOTIFICATION", 110);
            }
        } else if ((data.getType() == 100 || data.getType() == 101)) {
        } else {
            if (!mGroupShield) {
                final NotificationManager mNotificationManager =
                        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent to = new Intent(activity, MainActivity.class);
                to.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
                // PendingIntent, which reopens MainActivity and clears the activities above it.
                final PendingIntent intent = PendingIntent.getActivity(activity, 0, to, PendingIntent.FLAG_UPDATE_CURRENT);
                final Notification.Builder mBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                else
                    mBuilder = new Notification.Builder(activity);
                mBuilder.setAutoCancel(true);
                // Type 51 uses the sender name and a fixed invite text instead of the event's
                // title and description.
                if (data.getType() == 51) {
                    mBuilder.setContentTitle(data.getName());
                    mBuilder.setContentText(activity.getText(R.string.tip_invite_message));
                } else {
                    if (!TextUtils.isEmpty(data.getTitle()))
                        mBuilder.setContentTitle(data.getTitle());
                    if (!TextUtils.isEmpty(data.getDescription())) {
                        String description = data.getDescription();
                        if (description.contains("\\u003c")) {
                            description = description.replace("\\u003c", "<");
                        }
                        if (description.contains("\\u003e")) {
                            description = description.replace("\\u003e", ">");
                        }
                        SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                        spannableString = ChainCommonUtil.analyseData(spannableString, activity);
                        mBuilder.setContentText(spannableString);
                    }
                }
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                if (!TextUtils.isEmpty(data.getImage_url())) {
                    String url = data.getImage_url();
                    // Only the first URL of a comma-separated list is loaded, so "u1,u2" loads
                    // "u1".
                    if (data.getImage_url().contains(",")) {
                        String[] imageUrl = data.getImage_url().split(",");
                        url = imageUrl[0];
                    }
                    // The notification is built only inside the Target callbacks, after the image
                    // loads or fails. onBitmapLoaded with a null bitmap posts nothing.
                    Picasso.with(activity).load(url).into(HeldTarget.hold(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (bitmap != null) {
                                mBuilder.setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(intent);
                                if (mNotificationManager != null) {
                                    Notification notification = mBuilder.build();
                                    if (data.getAccount_id() > 0)
                                        mNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), notification);
                                    else
                                        mNotificationManager.notify(10, notification);
                                }
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // A failed image load still posts the notification, only without a
                            // large icon.
                            mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(intent);
                            if (mNotificationManager != null) {
                                Notification notification = mBuilder.build();
                                if (data.getAccount_id() > 0)
                                    mNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), notification);
                                else
                                    mNotificationManager.notify(10, notification);
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    }));
                } else {
                    // Without an image URL the notification is built and posted at once.
                    mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(intent);
                    if (mNotificationManager != null) {
                        Notification notification = mBuilder.build();
                        if (data.getAccount_id() > 0)
                            mNotificationManager.notify(Integer.valueOf("" + data.getAccount_id()), notification);
                        else
                            mNotificationManager.notify(10, notification);
                    }
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        if (mVideoView != null) {
            mVideoView.release(true);
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
