/*
 * Runs one chain-backed chat room screen, group or private. It loads the room, shows cached
 * messages and then the chain's list, and sends text, voice, video, image and file messages. Each
 * sent message is added to the list at once and is replaced by the stored copy when the chain
 * returns its id. It also plays the room's live stream, either in a video view or as in-page audio
 * in a WebView, or publishes one from the camera through a child BroadcastFragment whose progress
 * SyncThread reports. Bus events update the list and live state for this room, and raise calls or
 * notifications for other rooms.
 */
package com.garmeren.module.eos.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RelayActivity;
import com.garmeren.android.activities.WebRtcVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.ClearChatMessageEvent;
import com.garmeren.android.events.DeletedFinishEvent;
import com.garmeren.android.events.GroupCallEvent;
import com.garmeren.android.events.GroupRoomChangedEvent;
import com.garmeren.android.events.GroupRoomMessageEditEvent;
import com.garmeren.android.events.LiveUrlEvent;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.events.broadcast.ChangeFilterEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcGroupActivity;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.garmeren.module.eos.activity.RoomEditActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.adapter.ChainChatListAdapter;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.eos.utils.ChainRoomChatBarHelper;
import com.garmeren.module.eos.view.TopLoadingView;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.kickflip.sdk.av.GlUtil;
import io.kickflip.sdk.event.FinishBroadcastEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Most ChainUtil, TransferMgr and bus callbacks touch views through activity.runOnUiThread. Fields
 * such as datas, mLiveUrl, isPlaying, isMaster and broadcastFragment are shared by many of these
 * paths, so changing how one path sets them changes what the others see.
 */
public class ChainGroupChatRoomFragment extends Fragment {


    private static final String TAG = "ChainGroupChatRoomFragment";
    private RecyclerView listView;
    /**
     * Backing list for listAdapter. The same instance is handed to setData after every change, and
     * entries are matched by title, which is the chain id. Locally added messages have no title
     * until the chain answers.
     */
    private List<Chat> datas;
    private Activity activity;
    private ChainChatListAdapter listAdapter;
    /**
     * Room identifiers from newInstance. gk also keys the cached room JSON in the room_item
     * preferences and the per-room flag in group_mute.
     */
    private String onChain;
    private String gk;
    private View contentView;

    private ChainRoomChatBarHelper chatBarHelper;
    private TwinklingRefreshLayout refreshLayout;

    private LinearLayoutManager mLayoutManager;
    /**
     * Filled lazily from PersistStorage under "_user_pvk" plus the account id before chain calls
     * that need it. It is an empty string when nothing is stored.
     */
    private String pvk;
    private String title;
    private WebView rtcmWebView;
    private RelativeLayout RelaLayoutWeb;
    private ItemVideoView mVideoView;
    private ImageView imageColsedWeb;
    private ImageView imageRefresh;
    /**
     * Flips together with image_transform_voice's selected state, so a selected icon means the
     * broadcast is muted.
     */
    private boolean isVoiceOff = false;
    Event host;
    GroupChatItem.ResultBean resultBean;
    private Button openButton;

    private BroadcastFragment.OnBroadcastListener onBroadcastListener;
    private boolean canDownload = false;
    public int recordMode = 0;
    private String mRtmpDomain;

    private int filter;
    private TransferMgr transferMgr;
    private BroadcastFragment broadcastFragment;
    private StartBroadcastEvent startEvent;
    /**
     * Seconds counted by SyncThread.run while broadcasting. Its multiples of 10, 4 and 30 schedule
     * the syncs and storage checks.
     */
    private int totalDuration = 0;
    private FrameLayout frameLayout;
    private SyncThread thread;
    private Event postChannel;
    private ImageView image_transform_camera;
    private ImageView image_transform_voice;
    private ImageView image_switch_videooraudio;
    private Long eventId = AppConfiguration.get().postId;
    private Long referenceId = 0L;
    /**
     * Stays -1 until getGroupInfo answers. The value 11 marks a private room everywhere in this
     * class: it hides the meeting bar, builds two-party mList values and enables the private
     * branch of dealRtcCall.
     */
    private double roomType = -1;
    private Integer style_2 = 1;

    private String mRtmpVhost;
    private SyncHandler startHandler;
    private String rtmpPullPath;
    private boolean hasLiveUrl = false;
    /**
     * The room's current stream address. goWebRtcAudio, goRelyVideo, goLiveVideo and type 108/109
     * messages overwrite it. configVideo, createWebView, start and the refresh button read it.
     */
    private String mLiveUrl = "";
    /**
     * Set when the cached owner equals this account. Together with hasGroup it selects chat bar
     * mode 2 instead of 5.
     */
    private boolean isHost = false;
    /**
     * Becomes true once this user starts a stream here: audio, relay or camera. It shows the close
     * button instead of refresh, and it makes closedTint refuse to leave while the stream overlay
     * is visible.
     */
    private boolean isMaster = false;
    private boolean isLiveAudio = false;
    /**
     * Item passed to mVideoView.setItem. Its PageUrl is the address the player opens, so
     * configVideo and the quick URL switches set it before playing.
     */
    private Chat chat = new Chat();
    private String originalCover;
    /**
     * Chat created by createBroadcastChat for the camera broadcast. Its ID names the stream when
     * broadcasting starts, and every syncToServer update targets it.
     */
    private Chat rtmpChat;
    private String mRtmpReplayDomain;
    private int mStreamType;
    public boolean isPlaying = false;
    public boolean isLiving = false;
    /**
     * True when this account appears in the cached streamer_list. privilegeCheck also uses it for
     * the liveType 1000 case.
     */
    boolean hasGroup = false;
    private Button btn_join;
    private RelativeLayout rel_livemeeting;
    private String liveMeetingUrl;
    private Long chatId;
    private String rtcTargetAccountId;
    /**
     * Lets OnBroadcastListener.onManifest publish only the first usable manifest of each
     * broadcast. onPostCreateR sets it back to true before a new broadcast.
     */
    private boolean isFirstSend = true;
    private static final int CAMERA_REQUEST = 1888;
    private static final int RELAYREQUEST_CODE = 101;
    private static final int REQUESTCODE_LIVE = 102;
    private static final int REQUESTCODE_LIVEAUDIO = 100;
    public static final int REQUESTCODE_LIVEMEETING = 103;
    private String targetAccountId;
    /**
     * Messages picked for forwarding. After each reload or incoming message they are matched by
     * title and their checked mark is set again, so a selection survives list refreshes.
     */
    private List<Chat> forwardDatas;



    /**
     * Builds the fragment with an empty argument bundle. onCreate then finds no onChain, gk or
     * title to restore.
     */
    public static ChainGroupChatRoomFragment newInstance() {
        ChainGroupChatRoomFragment fragment = new ChainGroupChatRoomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores onChain, gk and title both in fields and in the argument bundle. onCreate reads the
     * bundle back, so the values are restored when the system recreates the fragment.
     */
    public static Fragment newInstance(String onChain, String gk,String title,boolean isLiveAudio) {
        ChainGroupChatRoomFragment fragment = new ChainGroupChatRoomFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the context only when it is an Activity. onCreateView later overwrites the field
        // with getActivity() anyway.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            title = args.getString("title");
        }
        // Bus registration is paired with the unregister in onDestroy. From here on, the
        // @Subscribe methods below receive posted events.
        EventBus.getBus().register(this);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_chain_chat_room, container, false);
        activity = getActivity();
        // The handler is created on the main thread. SyncHandler.handleMessage therefore runs
        // there even when SyncThread sends messages from its own thread.
        startHandler = new SyncHandler();
        onBroadcastListener = new OnBroadcastListener();
        // init only looks up views and starts the room request. List data, the chat bar and
        // listeners are created later, when the room answers.
        init();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The option item appears only after initGroupInfo calls setHasOptionsMenu(true) once the
        // room has loaded.
        inflater.inflate(R.menu.group_menu_action_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_option) {
            // The third argument tells the editor whether this room is private, with roomType 11
            // meaning private as in the rest of the class.
            RoomEditActivity.goGroupEditChatRoom(activity, onChain, gk, roomType == 11);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        initView();
        initGroupInfo();
    }

    /**
     * Loads the room from the chain and then builds everything that depends on it: role flags,
     * chat bar, list, listeners and live area. Only roomType comes from the chain answer. Roles
     * and live links come from the room_item JSON cached for gk. If that cache is empty, none of
     * the list or listener setup below runs.
     */
    private void initGroupInfo() {
        host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        if (TextUtils.isEmpty(pvk)) {
            // Reads the stored key once. A later call finds pvk non-empty and skips this lookup.
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> replies) {
                if (chat != null) {
                    roomType = chat.Type;
                    // Enabling the menu waits until roomType is known, because
                    // onOptionsItemSelected passes roomType == 11 to the editor.
                    setHasOptionsMenu(true);
                    // View work is posted to the main thread, whatever thread the chain callback
                    // arrives on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
//                            请求权限 直播
                            SharedPreferences prefs = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String contextResultBean = prefs.getString(gk, "");
                            if (!TextUtils.isEmpty(contextResultBean)) {
                                resultBean = new Gson().fromJson(contextResultBean, GroupChatItem.ResultBean.class);
                                // The owner is stored as text, so the numeric account id is
                                // converted to a string before comparing, e.g. 42 becomes "42".
                                if ((AppConfiguration.get().ACCOUNT_ID + "").equals(resultBean.getOwner())) {
                                    isHost = true;
                                }
                                liveMeetingUrl = resultBean.getLive_meeting();
                                // Stops at the first matching streamer entry and skips null
                                // entries.
                                if (resultBean.getStreamer_list() != null && resultBean.getStreamer_list().size() > 0) {
                                    for (String streamerListBean : resultBean.getStreamer_list()) {
                                        if (streamerListBean != null && streamerListBean.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                            hasGroup = true;
                                            break;
                                        }
                                    }
                                }
                                List<GroupChatItem.ResultBean.MembersBean> members = resultBean.getMembers();
                                // The first member whose account differs from ours is treated as
                                // the other party. dealRtcCall and loadLiveInfo build their
                                // "other,me" member lists from rtcTargetAccountId.
                                if (roomType == 11 && members != null) {//如果是私聊 返回对方账户id
                                    for (GroupChatItem.ResultBean.MembersBean membersBean : members) {
                                        if (!(AppConfiguration.get().ACCOUNT_ID + "").equals(membersBean.getAccount())) {
                                            rtcTargetAccountId = membersBean.getAccount();
                                            break;
                                        }
                                    }
                                }
                                // Owners and listed streamers get chat bar mode 2, everyone else
                                // mode 5. roomType is passed along so the bar can differ for
                                // private rooms.
                                if (isHost || hasGroup) {
                                    chatBarHelper = new ChainRoomChatBarHelper(activity, 2, roomType)
                                            .initView(contentView.findViewById(R.id.action_bottom_bar));
                                } else {
                                    chatBarHelper = new ChainRoomChatBarHelper(activity, 5, roomType)
                                            .initView(contentView.findViewById(R.id.action_bottom_bar));
                                }
                                chatBarHelper.setOnChain(onChain, gk);
                                // initData must run before initListener. initListener attaches
                                // callbacks to listAdapter and chatBarHelper, and both exist only
                                // after these steps.
                                initData();
                                initListener();
                                //如果视频和语音都没有设置 就不展示
                                if (!TextUtils.isEmpty(resultBean.getLive_meeting())) {
                                    if (roomType != 11) {
                                        rel_livemeeting.setVisibility(View.VISIBLE);
                                    }
                                } else if (!TextUtils.isEmpty(resultBean.getLive_url())) {
                                    hasLiveUrl = true;
                                    mLiveUrl = resultBean.getLive_url();
                                    if (resultBean.getLive_url().contains(AppConfiguration.get().rtcDomain)) {
                                        isLiveAudio = true;
                                        checkForAndAskForPermissions();
                                    } else {
                                        configVideo();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only finds views and installs the pull-to-refresh header and footer. Click handlers are
     * attached later in initListener.
     */
    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        rel_livemeeting = (RelativeLayout) contentView.findViewById(R.id.rel_livemeeting);
        btn_join = (Button) contentView.findViewById(R.id.btn_join);
        RelaLayoutWeb = (RelativeLayout) contentView.findViewById(R.id.rela_web);
        refreshLayout = (TwinklingRefreshLayout) contentView.findViewById(R.id.refresh_layout);
        TopLoadingView header = new TopLoadingView(activity);
        refreshLayout.setHeaderView(header);
        LoadingView loadingView = new LoadingView(activity);
        refreshLayout.setBottomView(loadingView);
        rtcmWebView = (WebView) contentView.findViewById(R.id.webview_rtc);
        mVideoView = (ItemVideoView) contentView.findViewById(R.id.video_view);
        frameLayout = (FrameLayout) contentView.findViewById(R.id.fragment_layout);
        openButton = (Button) contentView.findViewById(R.id.button_open);
        image_transform_camera = (ImageView) contentView.findViewById(R.id.image_transform_camera);
        image_transform_voice = (ImageView) contentView.findViewById(R.id.image_transform_voice);
        image_switch_videooraudio = (ImageView) contentView.findViewById(R.id.image_switch_videooraudio);
        imageColsedWeb = (ImageView) contentView.findViewById(R.id.image_colsed_web);
        imageRefresh = (ImageView) contentView.findViewById(R.id.image_refresh);
    }

    /**
     * Creates the adapter and layout manager, then loads messages. It runs only from
     * initGroupInfo's callback, so roomType is already known here.
     */
    private void initData() {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        listAdapter = new ChainChatListAdapter((FragmentActivity) activity);
        listAdapter.setStyle(style_2);

        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        if (datas == null)
            datas = new ArrayList<>();
        // In a private room, a numeric title is taken as the other party's account id. A
        // successful profile lookup then replaces title with that account's FirstName, e.g. "42"
        // becomes account 42's first name.
        if (roomType == 11 && Util.isLong(title)) {
            targetAccountId = title;
            UserProxy.getInstance().getProfile(Long.valueOf(title), new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (ret == 1 && event != null)
                        title = event.FirstName;
                }
            });
        }
        loadLocalData();

    }


    private void saveToTarget(EosHotNewsBean eosHotNewsBean) {
        PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("group_data" + gk));
        persistStorage.putString("id", eosHotNewsBean.getId());
        persistStorage.commit();
    }

    private void loadLocalData() {

        // Shows locally stored messages first, then always asks the chain. Position "-1" with
        // refresh 0 means the chain result replaces the whole list when it arrives.
        ChainUtil.loadLocalFromChatGroupMessage(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , gk, null, new ChainListCallback() {
            @Override
            public void callback(boolean flag, List<Chat> objs) {
                // The local list replaces datas only when it has rows. An empty cache leaves the
                // current list alone.
                if (flag && objs.size() > 0) {
                    datas.clear();
                    datas.addAll(objs);
                    listAdapter.setData(datas);
                    listView.scrollToPosition(datas.size() - 1);
                }
                getChatList(true, 0, "-1");
            }
        });
    }

    /**
     * Fetches one page from the chain. next picks the direction, position is the title to page
     * from ("-1" for the latest), and refresh selects how the result is merged: 0 replaces, -1
     * prepends older rows, 1 appends newer rows.
     */
    private void getChatList(boolean next, final int refresh, String position) {
        // Refreshes the meeting bar from the cached room JSON on every page load. The null account
        // id means no call is joined automatically.
        loadLiveInfo(null, null);
        ChainUtil.getGroupChatMessageList(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().chainDbDomain, next
                , gk, pvk, position, null, new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> objs) {
                        // Both spinners are stopped whatever the outcome, so a failed page never
                        // leaves the header or footer spinning.
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                        if (success && objs != null && objs.size() > 0) {
                            if (refresh == 0) {
                                // Full replace: checked marks are applied again from forwardDatas,
                                // and the view jumps to the newest message.
                                datas.clear();
                                datas.addAll(objs);
                                if (forwardDatas != null && forwardDatas.size() > 0) {
                                    for (Chat forwardData : forwardDatas) {
                                        for (Chat data : datas) {
                                            if (data.getTitle().equals(forwardData.getTitle())) {
                                                data.setChcked(true);
                                            }
                                        }
                                    }
                                }
                                listAdapter.setData(datas);
                                listView.scrollToPosition(datas.size() - 1);
                            } else if (refresh == -1) {
                                // Keeps the reader's place when older rows are prepended. For
                                // example, with the anchor at index 0 and 20 rows inserted,
                                // indexOf finds it at 20 and the list scrolls there.
                                int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                                // When no item is fully visible, the first partly visible one is
                                // used, or 0 when even that is unknown.
                                if (firstPosition < 0) firstPosition = Math.max(mLayoutManager.findFirstVisibleItemPosition(), 0);
                                Chat c = datas.get(firstPosition);
                                datas.addAll(0, objs);
                                int position1 = datas.indexOf(c);
                                if (forwardDatas != null && forwardDatas.size() > 0) {
                                    for (Chat forwardData : forwardDatas) {
                                        for (Chat data : datas) {
                                            if (data.getTitle() != null && data.getTitle().equals(forwardData.getTitle())) {
                                                data.setChcked(true);
                                            }
                                        }
                                    }
                                }
                                listAdapter.setData(datas);
                                listView.scrollToPosition(position1);

                            } else if (refresh == 1) {
                                // Newer rows go to the end, and the list scrolls to the first of
                                // them rather than to the last.
                                datas.addAll(objs);
                                if (forwardDatas != null && forwardDatas.size() > 0) {
                                    for (Chat forwardData : forwardDatas) {
                                        for (Chat data : datas) {
                                            if (data.getTitle() != null && data.getTitle().equals(forwardData.getTitle())) {
                                                data.setChcked(true);
                                            }
                                        }
                                    }
                                }
                                listAdapter.setData(datas);
                                listView.scrollToPosition(datas.indexOf(objs.get(0)));
                            }
                        } else {
                            // On failure or an empty page the list is kept. Marks are applied
                            // again and the adapter refreshed only when rows exist.
                            if (datas != null && datas.size() > 0) {
                                if (forwardDatas != null && forwardDatas.size() > 0) {
                                    for (Chat forwardData : forwardDatas) {
                                        for (Chat data : datas) {
                                            if (data.getTitle() != null && data.getTitle().equals(forwardData.getTitle())) {
                                                data.setChcked(true);
                                            }
                                        }
                                    }
                                }
                                listAdapter.setData(datas);
                            }
                        }
                    }
                });
    }


    /**
     * Attaches every click, refresh, chat bar and list handler. It needs broadcastFragment for the
     * camera, voice and close buttons, and listAdapter and chatBarHelper for the rest.
     */
    private void initListener() {
        image_transform_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the front and back camera of the running broadcast.
                broadcastFragment.changeCameraLens();
            }
        });
        image_transform_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // White marks the selected state and the theme color marks the unselected one.
                // isVoiceOff flips in step, so a selected icon means muted.
                image_transform_voice.setSelected(!image_transform_voice.isSelected());
                if (image_transform_voice.isSelected()) {
                    image_transform_voice.setColorFilter(0xFFFFFFFF);
                } else {
                    image_transform_voice.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
                isVoiceOff = !isVoiceOff;
                broadcastFragment.setMute(isVoiceOff);
            }
        });
        image_switch_videooraudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only changes the icon's look. No media setting follows from this toggle here.
                image_switch_videooraudio.setSelected(!image_switch_videooraudio.isSelected());
                if (image_switch_videooraudio.isSelected()) {
                    image_switch_videooraudio.setColorFilter(0xFFFFFFFF);
                } else {
                    image_switch_videooraudio.setColorFilter(getResources().getColor(R.color.black_black_small));
                }
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts publishing from the camera with the current recordMode.
                createStartBroadCastEvent();
            }
        });
//        动画
        final AnimationSet animationSet = new AnimationSet(true);
        // One full turn around the icon's center per second. A repeat count of 2 gives three turns
        // in total while the stream reloads.
        RotateAnimation rotateAnimation
                = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(2);
        rotateAnimation.setInterpolator
                (activity, android.R.anim.decelerate_interpolator);
        animationSet.addAnimation(rotateAnimation);

        imageRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads mLiveUrl into the video view from the start, as a manual retry.
                imageRefresh.startAnimation(animationSet);
                mVideoView.setVideoPath(mLiveUrl);
                mVideoView.start();
            }
        });

        imageColsedWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running camera broadcast is only stopped. Otherwise the played stream is
                // closed, and the empty uri also clears the room's live link on the chain.
                if (broadcastFragment.isRecording()) {
                    //上行直播
                    broadcastFragment.stopBroadcasting();
                    isLiving = false;
                } else {
                    if (isLiveAudio) {//语音直播
                        rtcmWebView.loadUrl("about:blank");
                        goWebRtcAudio("");
                    } else {//视频直播
                        mVideoView.release(true);
                        goRelyVideo("");
                    }
                }
                // Hides the whole stream overlay and all controls, whichever branch ran.
                isPlaying = false;
                RelaLayoutWeb.setVisibility(View.GONE);
                frameLayout.setVisibility(View.GONE);
                openButton.setVisibility(View.GONE);
                rtcmWebView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                imageColsedWeb.setVisibility(View.GONE);
                image_transform_camera.setVisibility(View.GONE);
                image_transform_voice.setVisibility(View.GONE);
                image_switch_videooraudio.setVisibility(View.GONE);
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Pull-down asks for messages older than the first loaded title and prepends them.
                // On an empty list it falls back to a full reload from "-1".
                getChatList(false, datas.size() > 0 ? -1 : 0, datas.size() > 0 ? datas.get(0).getTitle() : "-1");
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Load-more asks for messages after the last loaded title and appends them. On an
                // empty list it also does a full reload.
                getChatList(true, datas.size() > 0 ? 1 : 0, datas.size() > 0 ? datas.get(datas.size() - 1).getTitle() : "-1");
            }
        });
        btn_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(liveMeetingUrl)) {//进入会议室
                    if (liveMeetingUrl.startsWith("aliRTC://video?")) {
                        AliWebRtcChatActivity.call(activity, gk, false,
                                rtcTargetAccountId, liveMeetingUrl, true);
                    } else if (liveMeetingUrl.startsWith("aliRTC://audio")){
                        AliWebRtcChatActivity.call(activity, gk, false,
                                rtcTargetAccountId, liveMeetingUrl, false);
                    }else if (liveMeetingUrl.startsWith("aliRTC://groupaudio")){
                        AliWebRtcGroupActivity.call(activity, gk, false,
                                liveMeetingUrl, false);
                    }else if (liveMeetingUrl.startsWith("aliRTC://groupvideo")){
                        AliWebRtcGroupActivity.call(activity, gk, false,
                                liveMeetingUrl, true);
                    }else {
                        WebRtcVideoActivity.startLivingAudio(activity, REQUESTCODE_LIVEMEETING,
                                liveMeetingUrl);
                    }
                } else {
                    Toast.makeText(ChainGroupChatRoomFragment.this.activity, "sorry,you can't join.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String text) {
                if (!TextUtils.isEmpty(text)) {
                    // Empty text is refused with a tip, so postTextResource never sees an empty
                    // string.
                    postTextResource(text);
                } else {
                    Toast.makeText(ChainGroupChatRoomFragment.this.activity, R.string.tip_message_null, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void stickerCallback(String sticker) {

            }

            @Override
            public void liveCallback(boolean live) {
                privilegeCheck();
            }

            @Override
            public void voiceCallback(String link, String message, long size) {
                // A recording path is uploaded under its file name, with the message as its
                // description. Without a recording, a non-empty message is sent as plain text
                // instead.
                if (!TextUtils.isEmpty(link)) {
                    File f = new File(link);
                    String fname = f.getName();
                    postShortVoiceResource(fname, size, link, message);
                } else if (!TextUtils.isEmpty(message)) {
                    postTextResource(message);
                }
            }

            @Override
            public void videoCallback(String link, long duration) {
                if (!TextUtils.isEmpty(link)) {
                    // Only recordings whose path ends in "vod" are sent. Every "vod" in the file
                    // name becomes "mp4", e.g. "clip_vod.vod" is uploaded as "clip_mp4.mp4", while
                    // the local link stays unchanged.
                    if (link.endsWith("vod")) {
                        File f = new File(link);
                        String fname = f.getName().replaceAll("vod", "mp4");
                        postShortVideoResource(fname, duration, link);
                    }
                }
            }

            @Override
            public void rtcCallback(boolean isAudio) {
                // The flag from rtcCallback is passed straight on and used by dealRtcCall as its
                // video switch.
                dealRtcCall(isAudio);
            }
            @Override
            public void forward(boolean isForward) {
                // With a selection, the user picks one-by-one (0) or combined (1) forwarding.
                // Either way, or on cancel, selection mode ends and forwardDatas is emptied.
                if (isForward && forwardDatas != null && forwardDatas.size() > 0) {
                    List<NameValue> forwardItems = NameValue.list();
                    forwardItems.add(new NameValue(getString(R.string.tip_one_by_one), 0));
                    forwardItems.add(new NameValue(getString(R.string.tip_combine_forward), 1));
                    OptionListDialog.show((FragmentActivity) activity, forwardItems, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int position) {
                            // Joins the selected titles with commas in selection order, e.g. "a",
                            // "b", "c" become "a,b,c".
                            String forwardTitle = null;
                            for (Chat data : forwardDatas) {
                                if (TextUtils.isEmpty(forwardTitle)) {
                                    forwardTitle = data.getTitle();
                                } else forwardTitle = forwardTitle + "," + data.getTitle();
                            }
                            ContainerActivity.goCombineForward(activity, onChain, gk, forwardTitle, position == 1);
                            listAdapter.setSelect(false);
                            chatBarHelper.initForwardView(true);
                            if (forwardDatas != null) forwardDatas.clear();
                        }
                    });
                } else {
                    listAdapter.setSelect(false);
                    chatBarHelper.initForwardView(true);
                    if (forwardDatas != null) forwardDatas.clear();
                }

            }
        });
        // Any touch on the list closes the chat bar's bottom panel. Returning false lets the list
        // still scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
                return false;
            }
        });
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemDelect(final Chat item) {
                // The dialog blocks and cannot be cancelled until the chain answers. The message's
                // own onChain extra is used, not the room field.
                final ProgressDialog progress = ProgressDialog.show(activity,
                        null, getString(R.string.please_wait), false, false);
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                ChainUtil.deleteGroupRoomMessage(item.getExtraInfo("onChain")
                        , String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                        , gk, item.Title, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean succ) {
                                progress.dismiss();
                                if (succ) {
                                    // Marks the first message with the deleted title as type 102
                                    // when it is our own and 103 otherwise, so the adapter can
                                    // draw it differently.
                                    for (Chat data : datas) {
                                        if (item.getTitle().equals(data.getTitle())) {
                                            if (item.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                                data.Type = 102;
                                            } else {
                                                data.Type = 103;
                                            }
                                            break;
                                        }

                                    }
                                    listAdapter.setData(datas);
                                    // Asks the chain for the latest page again. The callback is
                                    // empty, so the screen keeps the locally marked list.
                                    ChainUtil.getGroupChatMessageList(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().chainDbDomain, true, gk, pvk, "-1", null, new ChainListCallback() {
                                        @Override
                                        public void callback(boolean success, List<Chat> objs) {

                                        }
                                    });
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
            }

            @Override
            public void onItemSelect(boolean isShow, boolean isSelect, Chat chat) {
                // The first pick switches the adapter and the chat bar into selection mode.
                if (isShow) {
                    listAdapter.setSelect(true);
                    chatBarHelper.initForwardView(false);
                }
                if (forwardDatas == null) forwardDatas = new ArrayList<>();
                if (isSelect) {
                    forwardDatas.add(chat);
                } else {
                    // Unpicking removes every entry with the same title, because selections are
                    // matched by title, not by object.
                    for (Iterator<Chat> iterator = forwardDatas.iterator(); iterator.hasNext(); ) {
                        Chat data = iterator.next();
                        if (data.getTitle().equals(chat.getTitle())) {
                            iterator.remove();
                        }
                    }
                }
            }
        });
    }

    private void dealRtcCall(boolean isvideo) {
        if (roomType == 11) {//私聊
            if (isvideo) {
                goLiveMeeting("aliRTC://video?room=" + gk + "&mList=" + rtcTargetAccountId + "," + AppConfiguration.get().ACCOUNT_ID, isvideo);
            } else {
                goLiveMeeting("aliRTC://audio?room=" + gk + "&mList=" + rtcTargetAccountId + "," + AppConfiguration.get().ACCOUNT_ID, isvideo);
            }
        } else {//群聊
            // The premium flag is true when there is no chat bar yet, otherwise it comes from the
            // chat bar.
            ContainerActivity.go(activity, onChain, gk, isvideo ? 3 : 4, 53, chatBarHelper == null || chatBarHelper.isPremium);
        }
    }

    /**
     * Builds the live menu from configuration and the cached room JSON, then acts on the pick.
     * Options: 1 is web audio, 5 is radio, 2 is camera video, 3 is relay, and 4 is choosing
     * streamers, which only the owner gets.
     */
    private void privilegeCheck() {
        SharedPreferences prefs = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        final String contextResultBean = prefs.getString(gk, "");
        final GroupChatItem.ResultBean resultBean = new Gson().fromJson(contextResultBean, GroupChatItem.ResultBean.class);
        List<NameValue> options = NameValue.list();
        // LiveCallIn 1 always offers audio. LiveCallIn 2 offers it only while the host profile
        // exists and is not expired.
        if (AppConfiguration.get().LiveCallIn == 1) {
            options.add(new NameValue(getString(R.string.audio_stream), 1));
        } else if (AppConfiguration.get().LiveCallIn == 2) {
            if (host != null && !host.isExpired()) {
                options.add(new NameValue(getString(R.string.audio_stream), 1));
            }
        }
        if (AppConfiguration.get().radioType == 1) {
            options.add(new NameValue(getString(R.string.radio), 5));
        }
        // Video is offered by liveType 1, by liveType 2 with an unexpired host, to the owner, or
        // to a listed streamer when liveType is 1000. The first matching case wins.
        if (AppConfiguration.get().liveType == 1) {
            options.add(new NameValue(getString(R.string.video_stream), 2));
        } else if (AppConfiguration.get().liveType == 2) {
            if (host != null && !host.isExpired()) {
                options.add(new NameValue(getString(R.string.video_stream), 2));
            }
        } else if (Util.isLong(resultBean.getOwner()) && (AppConfiguration.get().ACCOUNT_ID + "").equals(resultBean.getOwner())) {
            options.add(new NameValue(getString(R.string.video_stream), 2));
        } else if (hasGroup && AppConfiguration.get().liveType == 1000) {
            options.add(new NameValue(getString(R.string.video_stream), 2));
        }
        // Relay is offered to everyone.
        options.add(new NameValue(getString(R.string.relay_stream), 3));
        if (!TextUtils.isEmpty(contextResultBean)) {
            //创建者展示改变主播列表
            if (Util.isLong(resultBean.getOwner()) && resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                options.add(new NameValue(getString(R.string.add_stream), 4));
            }
        }
        OptionListDialog.show((FragmentActivity) activity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int position) {
                // The branches test the same numbers the options were given.
                if (position == 1) {
                    if (!TextUtils.isEmpty(contextResultBean)) {
                        //创建者不需要请求权限直接进入直播
                        if (Util.isLong(resultBean.getOwner()) && resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            // Owners and listed streamers go live without asking. The link is
                            // rtcDomain plus "/?room=" plus gk plus "&mode=1", e.g. room g1 ends
                            // in "/?room=g1&mode=1".
                            goWebRtcAudio(AppConfiguration.get().rtcDomain + "/?room=" + gk + "&mode=1");
                        } else if (resultBean.getStreamer_list() != null && resultBean.getStreamer_list().size() > 0) {
//                            判断当前用户是否在主播列表里进入直播
                            boolean isStream = false;
                            for (String streamerListBean : resultBean.getStreamer_list()) {
                                if (streamerListBean != null && streamerListBean.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                    isStream = true;
                                    break;
                                }
                            }
                            if (isStream) {
                                goWebRtcAudio(AppConfiguration.get().rtcDomain + "/?room=" + gk + "&mode=1");
                            } else {
                                Toast.makeText(ChainGroupChatRoomFragment.this.activity, "您不在主播列表中暂无权限开启该功能.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChainGroupChatRoomFragment.this.activity, "您不在主播列表中暂无权限开启该功能.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (position == 2) {
                    // Video needs a configured postId. After the event loads, the live settings
                    // screen returns REQUESTCODE_LIVE, and onActivityResult then starts the
                    // camera.
                    if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
                        EventProxy.getInstance().getEvent(AppConfiguration.get().postId, new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && event != null) {
                                            goLive();
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else if (position == 3) {
                    // The relay screen returns its URL under RELAYREQUEST_CODE, and
                    // onActivityResult passes it to goRelyVideo.
                    RelayActivity.goRelayUrl(activity, RELAYREQUEST_CODE);
                } else if (position == 4) {//切换主播
                    ContainerActivity.goSelectStreamer(activity, onChain, gk, AppConfiguration.get().vchatid != null ? AppConfiguration.get().vchatid : 2046552L, null);
                }
            }
        });
    }


    /**
     * Writes uri as the room's live link, with the "lives" message when non-empty or the end
     * message when empty. Only after the chain accepts does mLiveUrl change.
     */
    private void goWebRtcAudio(final String uri) {
        ChainUtil.changeGroupLiveUrlRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , uri, !TextUtils.isEmpty(uri) ? activity.getString(R.string.lives) : activity.getString(R.string.tip_live_end),
                gk, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean flag, String id, String referenceId) {
                        if (flag) {
                            mLiveUrl = uri;
                            if (!TextUtils.isEmpty(uri)) {
                                // When the room is already showing this audio stream, nothing more
                                // happens. Otherwise this user becomes master and the WebView
                                // opens after the camera permission check. An empty uri only ends
                                // the live on the chain.
                                if (hasLiveUrl && isLiveAudio) {

                                } else {
                                    isMaster = true;
                                    checkForAndAskForPermissions();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Writes a relay or video link to the room. On success, audio mode or an idle player gets the
     * full configVideo setup, while a playing video only switches its path.
     */
    private void goRelyVideo(final String uri) {
        ChainUtil.changeGroupLiveUrlRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , uri, !TextUtils.isEmpty(uri) ? activity.getString(R.string.lives) : activity.getString(R.string.tip_live_end)
                , gk, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean flag, String id, String referenceId) {
                        if (flag) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLiveUrl = uri;
                                    if (!TextUtils.isEmpty(uri)) {
                                        if (isLiveAudio || !mVideoView.isPlaying()) {
                                            configVideo();
                                        } else {
                                            chat.PageUrl = mLiveUrl;
                                            mVideoView.setVideoPath(mLiveUrl);
                                            mVideoView.start();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Used by the bus path for camera broadcasts. mLiveUrl takes the uri whether or not the chain
     * write succeeds.
     */
    private void goLiveVideo(final String uri) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChainUtil.changeGroupLiveUrlRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                        , uri, !TextUtils.isEmpty(uri) ? activity.getString(R.string.lives) : activity.getString(R.string.tip_live_end)
                        , gk, pvk, new IDCallback() {
                            @Override
                            public void callback(boolean flag, String id, String referenceId) {
                                mLiveUrl = uri;
                            }
                        });
            }
        });
    }

    /**
     * Opens the live settings screen for the configured post and this room. Its result arrives
     * under REQUESTCODE_LIVE.
     */
    private void goLive() {
        RoomEditActivity.goLiveSetting1(activity, AppConfiguration.get().postId, gk, 0, 1, REQUESTCODE_LIVE, AppConfiguration.get().liveType);
    }

    /**
     * Stores a call link as the room's live meeting. On success, this user opens the call screen
     * as the caller, with the isVideo flag.
     */
    private void goLiveMeeting(final String uri,boolean isVideo) {
        ChainUtil.changeGroupliveMeetingRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , uri, !TextUtils.isEmpty(uri) ? "Live call started" : "Live call ended"
                , gk, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean flag, String id, String referenceId) {
                        if (flag) {
                            activity.runOnUiThread(() -> {
                                mLiveUrl = uri;
                                if (!TextUtils.isEmpty(uri)) {
                                    AliWebRtcChatActivity.call(activity, gk, true,
                                            rtcTargetAccountId, uri, isVideo);
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Uploads a voice file through the transfer queue, then posts a message whose JSON carries the
     * download URL, duration and optional text.
     */
    private void postShortVoiceResource(final String fName, final long duration, String link, final String content) {
        TransferMgr transferMgr = new TransferMgr(activity);
        // The remote name is account, seconds and file name, e.g. account 9, 1234567 ms and
        // "a.amr" give "file/9/vc-1234-a.amr".
        final String path = "file/" + AppConfiguration.get().ACCOUNT_ID + "/vc-" + System.currentTimeMillis() / 1000 + "-" + fName;
        transferMgr.enqueue(System.currentTimeMillis(), path, link, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String obj, String remoteName, final String s, final Long size) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String audio_url = transferMgr.getDownloadUrl(s);
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        eosHotNewsBean.setDuration(duration);
                        eosHotNewsBean.setAudio_url(audio_url);
                        if (!TextUtils.isEmpty(content))//如果不为空则增加描述信息
                            eosHotNewsBean.setDescription(content);
                        final Gson gson = new Gson();
                        String text = gson.toJson(eosHotNewsBean);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = text;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = gk;
                        chat.CreateTime = eosHotNewsBean.getCreate_time();
                        // The message is shown at once without a title. When the chain answers,
                        // the same object is moved to the end with its id and type.
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        // -1 is passed here and in every other send in this file.
                        ChainUtil.sendGroupChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, text, pvk, new IDCallback() {
                            @Override
                            public void callback(boolean flag, String id, String referenceId, int type) {
                                if (flag && listAdapter != null) {
                                    datas.remove(chat);
                                    eosHotNewsBean.setId(id);
                                    chat.Title = id;
                                    chat.Type = type;
                                    chat.Message = gson.toJson(eosHotNewsBean);
                                    datas.add(chat);
                                    listAdapter.setData(datas);
                                    listView.scrollToPosition(datas.size() - 1);
                                    // Success and failure are both announced on the bus with the
                                    // message JSON, for listeners outside this fragment.
                                    EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                } else {
                                    EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                }
                            }
                        });

                    }
                });

            }

            @Override
            public void onFailure() {
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        });
    }

    /**
     * Sends a text message as EosHotNewsBean JSON: it shows the message immediately, then updates
     * it with the chain id and type.
     */
    private void postTextResource(String content) {
        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        content = content.replaceAll("\"", "\\\"");
        // Every ASCII colon is replaced by a full-width colon, e.g. "a:b" is sent as "a：b".
        if (content.contains(":")) {
            String s = content.replaceAll(":", "：");
            eosHotNewsBean.setDescription(s);
        } else {
            eosHotNewsBean.setDescription(content);
        }
        final Gson gson = new Gson();
        final String sendMsg = gson.toJson(eosHotNewsBean);
        eosHotNewsBean.toString();
        final Chat chat = new Chat();
        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
        chat.Message = sendMsg;
        chat.ExtraInfo = "#onChain=" + onChain;
        chat.tag_Action = gk;
        chat.CreateTime = eosHotNewsBean.getCreate_time();
        datas.add(chat);
        listAdapter.setData(datas);
        listView.scrollToPosition(datas.size() - 1);

        ChainUtil.sendGroupChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, sendMsg, pvk, new IDCallback() {
            @Override
            public void callback(boolean flag, String id, String referenceId, int type) {
                if (flag && listAdapter != null) {
                    datas.remove(chat);
                    eosHotNewsBean.setId(id);
                    chat.Title = id;
                    chat.Type = type;
                    chat.Message = gson.toJson(eosHotNewsBean);//重新设置数据 设置消息ID
                    boolean listed = false; // the room's list, answered in between, may hold it already
                    // Any entry whose title equals the new id turns listed true. For example, if a
                    // reload already inserted "abc", the local copy, removed above, is not added a
                    // second time.
                    for (Chat data : datas)
                        listed |= id.equals(data.getTitle());
                    if (!listed)
                        datas.add(chat);
                    listAdapter.setData(datas);
                    listView.scrollToPosition(datas.size() - 1);
                    EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                } else {
                    EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                }
            }
        });
    }


    /**
     * Uploads a video file and then posts it the same way as voice messages. Callers pass -1 when
     * the duration is unknown.
     */
    private void postShortVideoResource(final String fName, final long duration, String link) {
        TransferMgr transferMgr = new TransferMgr(activity);
        // No separator between seconds and name, e.g. account 9, 1234 s and "clip.mp4" give
        // "file/9/fl-1234clip.mp4".
        final String path = "file/" + AppConfiguration.get().ACCOUNT_ID + "/fl-" + System.currentTimeMillis() / 1000 + fName;
        transferMgr.enqueue(System.currentTimeMillis(), path, link, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String obj, String remoteName, final String s, final Long size) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String video_url = transferMgr.getDownloadUrl(s);
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        // A duration is stored only when positive, so picked files sent with -1
                        // carry none.
                        if (duration > 0)
                            eosHotNewsBean.setDuration(duration);
                        eosHotNewsBean.setVideo_url(video_url);
                        final Gson gson = new Gson();
                        String text = gson.toJson(eosHotNewsBean);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = text;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = gk;
                        chat.CreateTime = eosHotNewsBean.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        ChainUtil.sendGroupChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, text, pvk, new IDCallback() {
                            @Override
                            public void callback(boolean flag, String id, String referenceId, int type) {
                                if (flag && listAdapter != null) {
                                    datas.remove(chat);
                                    eosHotNewsBean.setId(id);
                                    chat.Title = id;
                                    chat.Message = gson.toJson(eosHotNewsBean);
                                    chat.Type = type;
                                    datas.add(chat);
                                    listAdapter.setData(datas);
                                    listView.scrollToPosition(datas.size() - 1);
                                    EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                } else {
                                    EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                }
                            }
                        });

                    }
                });

            }

            @Override
            public void onFailure() {
                Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        });
    }

    private void notificationToTarget(final Gson gson, final EosHotNewsBean eosHotNewsBean, final int type) {
        EventBus.getBus().post(new RefreshTimeLineEvent());
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event objs) {
                try {
                    SNS.Account account = new SNS.Account(String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, String.valueOf(AppConfiguration.get().ACCOUNT_ID), null);
                    SNS sns = account.getSNS();
                    Apns apns = new Apns();
                    Apns.ApsBean apsBean = new Apns.ApsBean();
                    eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    eosHotNewsBean.setType(type);
                    eosHotNewsBean.setGk(gk);
                    if (roomType == 11 && objs != null)
                        eosHotNewsBean.setTitle(objs.FirstName);
                    else
                        eosHotNewsBean.setTitle(title);
                    if (objs != null) {
                        eosHotNewsBean.setAccountName(objs.FirstName);
                        apsBean.setFrom(objs.FirstName);
                    }

                    String notifyMsg = gson.toJson(eosHotNewsBean);
                    apsBean.setMate(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    apsBean.setCreate_time(String.valueOf(eosHotNewsBean.getCreate_time()));
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        apsBean.setAlert(activity.getString(R.string.tip_pic));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        apsBean.setAlert(activity.getString(R.string.tip_video));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                        apsBean.setAlert(activity.getString(R.string.tip_file));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        apsBean.setAlert(activity.getString(R.string.tip_audio));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                        apsBean.setAlert(activity.getString(R.string.tip_link));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        apsBean.setAlert(eosHotNewsBean.getDescription());
                    } else {
                        apsBean.setAlert(activity.getString(R.string.other));
                    }

                    apsBean.setBadge("1");
                    apsBean.setCategory("myNotificationCategory");

                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        apsBean.setImage_url(eosHotNewsBean.getImage_url());
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        apsBean.setVideo_url(eosHotNewsBean.getVideo_url());
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        apsBean.setAudio_url(eosHotNewsBean.getAudio_url());
                    }

                    apsBean.setMutablecontent(1);
                    apsBean.setNotificationType(2);
                    apsBean.setId(eosHotNewsBean.getId());
                    apsBean.setEOSChatType(102);
                    apsBean.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    apsBean.setGk(gk);
                    if (roomType == 11 && objs != null)
                        apsBean.setName(objs.FirstName);
                    else
                        apsBean.setName(title);
                    apsBean.setSound("default");
                    apns.setAps(apsBean);
                    String s = gson.toJson(apns);
                    sns.create();
                    saveToTarget(eosHotNewsBean);
                    account.pushToChatRoom(notifyMsg, s, gk, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Every non-empty photo path is uploaded as its own image message.
                String[] photos = intent.getStringArrayExtra("photos");
                for (String photo : photos) {
                    if (!TextUtils.isEmpty(photo))
                        addUploadImage(photo);
                }
            } else if (requestCode == 56) {
                String fname = intent.getStringExtra("fname");
                long id = intent.getLongExtra("id", -1);
                // A member picked for mention is added to the chat bar by id and name. A missing
                // id arrives as -1.
                chatBarHelper.setAtMembers(String.valueOf(id), fname);
            } else if (requestCode == 31) {
                String path = intent.getStringExtra("path");
                // The file extension chooses the message kind: ".jpg" is an image, ".mp4" a video,
                // anything else a file.
                if (!TextUtils.isEmpty(path)) {
                    if (path.endsWith(".jpg"))
                        addUploadImage(path);
                    else if (path.endsWith(".mp4")) {
                        File f = new File(path);
                        postShortVideoResource(f.getName(), -1, path);
                    }else {
                        File f = new File(path);
                        addUploadFile(path, f.getName());
                    }
                }
            } else if (requestCode == 10) {
                String[] videos = intent.getStringArrayExtra("videos");
                // Only the first picked video is sent.
                if (videos.length > 0) {
                    String path = videos[0];
                    File f = new File(path);
                    postShortVideoResource(f.getName(), -1, path);
                }
            }else if (requestCode == REQUESTCODE_LIVEAUDIO) { //我直播语音
                // Returning from the audio live screen clears the room's live link.
                goWebRtcAudio("");
            } else if (requestCode == RELAYREQUEST_CODE) {//中继直播
                goRelyVideo(intent.getStringExtra("url"));
                isMaster = true;
            } else if (requestCode == REQUESTCODE_LIVE) {//视频直播
                // Returning from live settings makes this user master. Any playing video is
                // released before the camera broadcast is prepared.
                isMaster = true;
                if (mVideoView.isPlaying() || isPlaying) {
                    mVideoView.release(true);
                    onPostCreateR();
                } else {
                    onPostCreateR();
                }
            }
        }

    }


    /**
     * Uploads an existing file and posts it with its URL and name as the title. A missing file
     * does nothing.
     */
    private void addUploadFile(final String filename, final String fname) {
        File f = new File(filename);
        if (f.exists()) {
            TransferMgr transferMgr = new TransferMgr(activity);
            final String path = "file/" + AppConfiguration.get().ACCOUNT_ID + "/sc-" + System.currentTimeMillis() / 1000 + fname;
            transferMgr.upload(path, filename, new TransferUploadListener() {
                @Override
                public void onSuccess(Long id, String obj, final String key) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url = transferMgr.getDownloadUrl(key);
                            EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                            eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                            eosHotNewsBean.setFileUrl(url);
                            // The title carries the file name, so the message can show it without
                            // parsing the URL.
                            eosHotNewsBean.setTitle(fname);
                            final Gson gson = new Gson();
                            final String text = gson.toJson(eosHotNewsBean);
                            final Chat chat = new Chat();
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            chat.Message = text;
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.tag_Action = gk;
                            chat.CreateTime = eosHotNewsBean.getCreate_time();
                            datas.add(chat);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                            ChainUtil.sendGroupChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, text, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean flag, String id, String referenceId, int type) {
                                    if (flag && listAdapter != null) {
                                        datas.remove(chat);
                                        eosHotNewsBean.setId(id);
                                        chat.Title = id;
                                        chat.Type = type;
                                        chat.Message = gson.toJson(eosHotNewsBean);//重新设置数据 设置消息ID
                                        datas.add(chat);
                                        listAdapter.setData(datas);
                                        listView.scrollToPosition(datas.size() - 1);
                                        EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                    } else {
                                        EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                    }
                                }
                            });
                        }
                    });

                }

                @Override
                public void onFailure(Long id) {
                    Toast.makeText(activity, activity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Subscribe
    public void whenAtMessageChanged(AtMemberEvent event) {
        if (chatBarHelper != null) {
            // A mention event adds the member to the input, but only once the chat bar exists.
            chatBarHelper.setAtMember(String.valueOf(event.accountId), event.fname);
        }
    }

    @Subscribe
    public void whenRoomDeleted(DeletedFinishEvent event) {
        // When the room is deleted, the whole hosting activity is closed.
        if (activity != null) activity.finish();
    }

    @Subscribe
    public void whenLIveUrlChanged(LiveUrlEvent event) {
        // A playing event writes the new link to the room, and a finish event writes an empty one,
        // both through goLiveVideo.
        if (event.live_type == LiveUrlEvent.TYPE_PLAYING) {
            goLiveVideo(event.liveUrl);
        } else if (event.live_type == LiveUrlEvent.TYPE_FINISH) {
            goLiveVideo("");
        }
    }

    /**
     * Uploads an existing image under a randomized name, then posts it as a message with
     * image_url.
     */
    private void addUploadImage(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            Random rand = new Random();
            // A random 0–999 prefix is joined to the seconds, e.g. 42 and 1234 give
            // "file/9/pg-421234.jpg".
            String path = "file/" + AppConfiguration.get().ACCOUNT_ID + "/pg-" + rand.nextInt(1000) + System.currentTimeMillis() / 1000 + ".jpg";
            TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(path, filename, new TransferUploadListener() {

                @Override
                public void onSuccess(Long id, String obj, final String key) {
                    String url = transferMgr.getDownloadUrl(key);
                    final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                    eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                    eosHotNewsBean.setImage_url(url);
                    final Gson gson = new Gson();
                    final String text = gson.toJson(eosHotNewsBean);
                    final Chat chat = new Chat();
                    chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                    chat.Message = text;
                    chat.ExtraInfo = "#onChain=" + onChain;
                    chat.tag_Action = gk;
                    chat.CreateTime = eosHotNewsBean.getCreate_time();
                    datas.add(chat);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                            ChainUtil.sendGroupChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, text, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean flag, String id, String referenceId, int type) {
                                    if (flag && listAdapter != null) {
                                        datas.remove(chat);
                                        eosHotNewsBean.setId(id);
                                        chat.Title = id;
                                        chat.Type = type;
                                        chat.Message = gson.toJson(eosHotNewsBean);//重新设置数据 设置消息ID
                                        datas.add(chat);
                                        listAdapter.setData(datas);
                                        listView.scrollToPosition(datas.size() - 1);
                                        EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                                    } else {
                                        EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                                    }
                                }
                            });

                        }
                    });

                }

                @Override
                public void onFailure(Long id) {
                    Toast.makeText(activity, "send failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Subscribe
    public void whenRoomMessageChanged(GroupRoomChangedEvent event) {
        // Type 2 for this exact room reloads the whole latest page.
        if (event.type == 2 && !TextUtils.isEmpty(gk) && gk.equals(event.roomId)) {
            getChatList(true, 0, "-1");
        }
    }

    @Subscribe
    public void whenRoomMessageEdit(GroupRoomMessageEditEvent event) {
        // Type 0 with text places that text in the chat bar's input.
        if (event.type == 0 && !TextUtils.isEmpty(event.message)) {
            if (chatBarHelper != null) {
                chatBarHelper.setMessage(event.message);
            }
        }
    }

    @Subscribe
    public void whenChatRoomChanged(final EosHotNewsBean eosHotNewsBean) {

        // Read per event room, so muting one room does not silence others.
        boolean isToast = activity.getSharedPreferences("group_mute", Context.MODE_PRIVATE).getBoolean(eosHotNewsBean.getGk(), false);

        if (TextUtils.isEmpty(gk) || TextUtils.isEmpty(eosHotNewsBean.getGk()) || TextUtils.isEmpty(onChain) || !gk.equals(eosHotNewsBean.getGk())) {
            if (eosHotNewsBean.getType() == 110) {//接收m呼叫状态
                EventBus.getBus().post(new RefreshTimeLineEvent());
                if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    // A call link with mList opens a call only when this account is in that list.
                    // The call type comes from the link prefix.
                    if (eosHotNewsBean.getDescription().contains("mList") && ChainUtil.inMemberList(eosHotNewsBean.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        // Takes the text after "mList=" up to the next "&" or the end, e.g.
                        // "room=g1&mList=7,9" yields "7,9".
                        Pattern pattern = Pattern.compile("mList=(.*?)(&|$)");
                        Matcher matcher = pattern.matcher(eosHotNewsBean.getDescription());
                        if (matcher.find()) {
                            String roomId = matcher.group(1);
                            if (eosHotNewsBean.getDescription().startsWith("aliRTC://video?")) {
                                AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                       String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), true);
                            } else if (eosHotNewsBean.getDescription().startsWith("aliRTC://audio")){
                                AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                        String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), false);
                            } else {
                                WebRtcRoomActivity.start(activity, eosHotNewsBean.getGk(),
                                    eosHotNewsBean.getAccount_id(), roomId, 10.0, eosHotNewsBean.getDescription());
                            }
                        }
                    } else if (!eosHotNewsBean.getDescription().contains("mList")) {
                        // A link without mList is treated as two-party: the sender and this
                        // account, e.g. "7,9".
                        String mlist = eosHotNewsBean.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                        if (eosHotNewsBean.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                    String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), true);
                        } else if (eosHotNewsBean.getDescription().startsWith("aliRTC://audio")){
                            AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                    String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), false);
                        }else {
                            WebRtcRoomActivity.start(activity, eosHotNewsBean.getGk(),
                                    eosHotNewsBean.getAccount_id(), mlist, 11.0, eosHotNewsBean.getDescription());
                        }
                    } else if (!AppConfiguration.get().ACCOUNT_ID.equals(eosHotNewsBean.getAccount_id()) && !isToast) {
                        NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification.Builder mBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                        } else {
                            mBuilder = new Notification.Builder(activity);
                        }

                        mBuilder.setAutoCancel(true);
                        if (!TextUtils.isEmpty(eosHotNewsBean.getAccountName()))
                            mBuilder.setContentTitle(eosHotNewsBean.getAccountName());
                        if (!TextUtils.isEmpty(eosHotNewsBean.getTitle()))
                            mBuilder.setContentText(eosHotNewsBean.getTitle());
                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(contentIntent);
                        if (mNM != null) {
                            // Notifications are replaced per sender by using the sender's account
                            // id as the id. Senders without a positive id share id 10.
                            if (eosHotNewsBean.getAccount_id() > 0) {
                                mNM.notify(Integer.valueOf("" + eosHotNewsBean.getAccount_id()), mBuilder.build());
                            } else {
                                mNM.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            } else if (eosHotNewsBean.getType() == 111) {//结束m呼叫状态
                EventBus.getBus().post(new RefreshTimeLineEvent());
                NotificationManager mNM = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNM != null) {
                    // Ending a call removes the notification tagged "CALL_NOTIFICATION" with id
                    // 110.
                    mNM.cancel("CALL_NOTIFICATION", 110);
                }
            } else {
                // Types 100 and 101 never notify. Other types notify unless the room is muted.
                if (eosHotNewsBean.getType() != 100 && eosHotNewsBean.getType() != 101 && !isToast) {
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final PendingIntent intent1 = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification.Builder mBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(activity);
                    }
                    mBuilder.setAutoCancel(true);
                    // Type 51 shows the name with a fixed invite text instead of the message.
                    if (eosHotNewsBean.getType() == 51) {
                        mBuilder.setContentTitle(eosHotNewsBean.getName());
                        mBuilder.setContentText(activity.getText(R.string.tip_invite_message));
                    } else {
                        if (!TextUtils.isEmpty(eosHotNewsBean.getTitle()))
                            mBuilder.setContentTitle(eosHotNewsBean.getTitle());
                        if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                            String d;
                            d = eosHotNewsBean.getDescription();
                            // The literal escape text for angle brackets is turned back into "<"
                            // and ">" before the description is formatted.
                            if (d.contains("\\u003c"))
                                d = d.replace("\\u003c", "<");
                            if (d.contains("\\u003e"))
                                d = d.replace("\\u003e", ">");
                            mBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(d), activity));
                        }
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        String s = eosHotNewsBean.getImage_url();
                        // Only the first of several comma-separated images is used as the large
                        // icon.
                        if (eosHotNewsBean.getImage_url().contains(",")) {
                            s = eosHotNewsBean.getImage_url().split(",")[0];
                        }
                        Picasso.with(activity).load(s).into(HeldTarget.hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // A loaded bitmap adds the icon. A failed load still posts the
                                // notification without one.
                                if (bitmap != null) {
                                    mBuilder.setLargeIcon(bitmap)
                                            .setWhen(System.currentTimeMillis()).setShowWhen(true)
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                            .setContentIntent(intent1);
                                    if (notificationManager != null) {
                                        if (eosHotNewsBean.getAccount_id() > 0) {
                                            notificationManager.notify(Integer.valueOf("" + eosHotNewsBean.getAccount_id()), mBuilder.build());
                                        } else {
                                            notificationManager.notify(10, mBuilder.build());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable drawable) {
                                mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(intent1);
                                if (notificationManager != null) {
                                    if (eosHotNewsBean.getAccount_id() > 0) {
                                        notificationManager.notify(Integer.valueOf("" + eosHotNewsBean.getAccount_id()), mBuilder.build());
                                    } else {
                                        notificationManager.notify(10, mBuilder.build());
                                    }
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable drawable) {

                            }
                        }));
                    } else {
                        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(intent1);
                        if (notificationManager != null) {
                            if (eosHotNewsBean.getAccount_id() > 0) {
                                notificationManager.notify(Integer.valueOf("" + eosHotNewsBean.getAccount_id()), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            }
        } else {
            // Our own messages are skipped here, since sending already added them to the list.
            if (!AppConfiguration.get().ACCOUNT_ID.equals(eosHotNewsBean.getAccount_id())) {
                SharedPreferences prefs = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String contextResultBean = prefs.getString(gk, "");
                GroupChatItem.ResultBean resultBean = null;
                Gson gson = new Gson();
                if (!TextUtils.isEmpty(contextResultBean)) {
                    resultBean = gson.fromJson(contextResultBean, GroupChatItem.ResultBean.class);
                }
                Chat chat = new Chat();
                chat.AccountID = eosHotNewsBean.getAccount_id();
                chat.Message = gson.toJson(eosHotNewsBean);
                chat.ExtraInfo = "#onChain=" + onChain;
                chat.Title = eosHotNewsBean.getId();
                chat.tag_Action = gk;
                chat.Type = eosHotNewsBean.getType();
                chat.CreateTime = eosHotNewsBean.getCreate_time();
                // Incoming messages are appended at the end and checked marks are applied again.
                if (datas == null) datas = new ArrayList<>();
                datas.add(chat);
                if (forwardDatas != null && forwardDatas.size() > 0) {
                    for (Chat forwardData : forwardDatas) {
                        for (Chat data : datas) {
                            if (data.getTitle() != null && data.getTitle().equals(forwardData.getTitle())) {
                                data.setChcked(true);
                            }
                        }
                    }
                }
                listAdapter.setData(datas);
                listView.scrollToPosition(datas.size() - 1);
                if (eosHotNewsBean.getType() != 100 && eosHotNewsBean.getType() != 101) {
                    if (eosHotNewsBean.getType() == 108) {//开启直播
                        Log.i("type=108" + eosHotNewsBean.getAccount_id(), eosHotNewsBean.getDescription());
                        // Type 108 makes the sent description the stream link. It plays in the
                        // video view from scratch, or it switches the path of a video that is
                        // already playing.
                        mLiveUrl = eosHotNewsBean.getDescription();
                        hasLiveUrl = true;
                        if (isLiveAudio || !mVideoView.isPlaying()) {
                            configVideo();
                        } else {
                            chat.PageUrl = mLiveUrl;
                            mVideoView.setVideoPath(mLiveUrl);
                            mVideoView.start();
                        }
                    } else if (eosHotNewsBean.getType() == 109) {//结束直播
                        mLiveUrl = "";
                        // Ending tears down only a playing video. An audio WebView keeps running,
                        // and hasLiveUrl stays set in that case.
                        if (!isLiveAudio && mVideoView.isPlaying()) {
                            mVideoView.release(true);
                            hasLiveUrl = false;
                            isPlaying = false;
                            RelaLayoutWeb.setVisibility(View.GONE);
                        }
                    } else if (eosHotNewsBean.getType() == 110 || eosHotNewsBean.getType() == 111) {//呼叫状态
                        // Call start or end events reload the room so the meeting bar and
                        // auto-join see the current link. End events also go out as
                        // GroupCallEvent.
                        loadLiveInfo(eosHotNewsBean.getAccount_id(), eosHotNewsBean);
                        if (eosHotNewsBean.getType() == 111) {
                            EventBus.getBus().post(new GroupCallEvent(gk));
                        }
                    }
                } else if (!TextUtils.isEmpty(contextResultBean) && resultBean != null) {
                    // Types 100 and 101 only change the cached room: 100 sets secret true and 101
                    // sets it false.
                    resultBean.setSecret(eosHotNewsBean.getType() == 100);
                    String toJsonGroup = new Gson().toJson(resultBean);
                    prefs.edit().putString(gk, toJsonGroup).apply();
                }
            }
        }
    }

    /**
     * Asks the chain for the room, and on an answer reads the cached room JSON to update the
     * meeting bar. With a positive accountId it also joins the meeting when this account is listed
     * in it, or in a private room when the link has no list.
     */
    private void loadLiveInfo(final Long accountId, final EosHotNewsBean eosHotNewsBean) {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> replies) {
                if (chat != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences prefs = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String contextResultBean = prefs.getString(gk, "");
                            if (!TextUtils.isEmpty(contextResultBean)) {
                                resultBean = new Gson().fromJson(contextResultBean, GroupChatItem.ResultBean.class);
                                liveMeetingUrl = resultBean.getLive_meeting();
                                // The bar shows only for a non-empty link outside private rooms.
                                if (TextUtils.isEmpty(liveMeetingUrl)) {
                                    rel_livemeeting.setVisibility(View.GONE);
                                } else if (roomType != 11) {
                                    rel_livemeeting.setVisibility(View.VISIBLE);
                                } else {
                                    rel_livemeeting.setVisibility(View.GONE);
                                }
                                if (accountId != null && accountId > 0) {
                                    if (!TextUtils.isEmpty(liveMeetingUrl)  && liveMeetingUrl.contains("mList=")
                                            && ChainUtil.inMemberList(liveMeetingUrl, String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                        // Same "mList=" capture as in whenChatRoomChanged, used as
                                        // the room id for the web call screen.
                                        Pattern pattern = Pattern.compile("mList=(.*?)(&|$)");
                                        Matcher matcher = pattern.matcher(liveMeetingUrl);
                                        if (matcher.find()) {
                                            String roomId = matcher.group(1);
                                            if (eosHotNewsBean != null && eosHotNewsBean.getDescription().startsWith("aliRTC://video?")) {
                                                AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                                        String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), true);
                                            } else if (eosHotNewsBean != null && eosHotNewsBean.getDescription().startsWith("aliRTC://audio")){
                                                AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                                        String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), false);
                                            }else{
                                                WebRtcRoomActivity.start(activity, gk, accountId, roomId, roomType, liveMeetingUrl);
                                            }
                                        }
                                    } else if (!TextUtils.isEmpty(liveMeetingUrl) && !liveMeetingUrl.contains("mList=") && roomType == 11) {
                                        // Without a list, a private room pairs the other member
                                        // with us, e.g. "7,9".
                                        String mlist = rtcTargetAccountId + "," + AppConfiguration.get().ACCOUNT_ID;
                                        if (eosHotNewsBean != null && eosHotNewsBean.getDescription().startsWith("aliRTC://video?")) {
                                            AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                                    String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), true);
                                        } else if (eosHotNewsBean != null && eosHotNewsBean.getDescription().startsWith("aliRTC://audio")){
                                            AliWebRtcChatActivity.call(activity, eosHotNewsBean.getGk(), false,
                                                    String.valueOf(eosHotNewsBean.getAccount_id()), eosHotNewsBean.getDescription(), false);
                                        }else{
                                            WebRtcRoomActivity.start(activity, gk, accountId, mlist, roomType, liveMeetingUrl);
                                        }
                                    }
                                }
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
        // Restarts only a video stream that was playing with its overlay visible. Audio in the
        // WebView needs no restart.
        if (mVideoView != null && isPlaying && !isLiveAudio && RelaLayoutWeb.getVisibility() == View.VISIBLE) {
            mVideoView.startPlay();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses video and stops a camera broadcast. Filter, download flag and
        // transfer manager are kept, and the child fragment is removed so a later start builds a
        // new one.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
        if (chatBarHelper != null) {
            chatBarHelper.closeBottomUp();
        }
        if (broadcastFragment != null && broadcastFragment.isRecording()) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            canDownload = broadcastFragment.canDownload();
            transferMgr = broadcastFragment.getTransferMgr();
            super.onPause();
            getChildFragmentManager().beginTransaction().remove(broadcastFragment).commit();
            broadcastFragment = null;

        }
    }

    @Override
    public void onDestroy() {
        // Releases the list, WebView and player. The loop flag ends SyncThread's run loop, and the
        // bus registration from onCreate is undone.
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        if (rtcmWebView != null) {
            rtcmWebView.destroy();
            isPlaying = false;
        }
        if (mVideoView != null) {
            mVideoView.release(true);
        }
        if (thread != null) {
            thread.runing = false;
            thread = null;
        }
        rtmpChat = null;
        transferMgr = null;

        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * While this user is publishing and the overlay is visible, only a notice is shown and the
     * screen stays. Otherwise the WebView or the player is torn down and the activity goes back.
     */
    public void closedTint() {
        if (RelaLayoutWeb.getVisibility() == View.VISIBLE && isMaster) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                    .setMessage(R.string.tip_clear_live_streamimg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            isPlaying = false;
            isLiving = false;
            if (isLiveAudio || rtcmWebView.getVisibility() == View.VISIBLE) {
                rtcmWebView.destroy();
            } else {
                mVideoView.release(true);
            }
            activity.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_REQUEST: {
                // The WebView opens only when camera access is granted. A denial leaves the stream
                // closed.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createWebView();
                }
            }
        }
    }


    /**
     * Switches the overlay to in-page audio: it releases any video, prepares the WebView and loads
     * mLiveUrl. Masters get the close button, listeners get the refresh button.
     */
    private void createWebView() {
        if (!isLiveAudio) {
            mVideoView.release(true);
        }
        setUpWebViewDefaults(rtcmWebView);
        isLiveAudio = true;
        RelaLayoutWeb.setVisibility(View.VISIBLE);
        rtcmWebView.setVisibility(View.VISIBLE);
        if (isMaster) {
            isPlaying = true;
            imageColsedWeb.setVisibility(View.VISIBLE);
            imageRefresh.setVisibility(View.GONE);
        } else {
            imageRefresh.setVisibility(View.VISIBLE);
        }

        rtcmWebView.loadUrl(mLiveUrl);
        rtcmWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("getUserMedia, WebView", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Media requests from the page are granted only when its host is the configured
                // rtc host. All others are denied.
                activity.runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (isRtcOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
    }

    /**
     * Compares hosts case-insensitively. rtcDomain with a scheme is reduced to its host, while a
     * bare name such as rtc.host has no parsed host and is compared as typed. A null origin or
     * empty rtcDomain returns false.
     */
    private boolean isRtcOrigin(Uri origin) {
        String rtcDomain = AppConfiguration.get().rtcDomain;
        if (origin == null || origin.getHost() == null || TextUtils.isEmpty(rtcDomain)) {
            return false;
        }
        String rtcHost = Uri.parse(rtcDomain).getHost();
        if (rtcHost == null) {
            rtcHost = rtcDomain;
        }
        return rtcHost.equalsIgnoreCase(origin.getHost());
    }

    private void checkForAndAskForPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);
        // Asks for the camera only when no rationale is due. When a rationale is due, nothing is
        // requested and the WebView does not open.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_REQUEST);
            }
        } else {
            createWebView();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebViewDefaults(WebView myWebView) {
        WebSettings settings = myWebView.getSettings();
        // Script is needed for the rtc page. Caching is off, so each load fetches the room page
        // again.
        settings.setJavaScriptEnabled(true);
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the page start audio without a tap, so a live stream plays as soon as it loads.
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is turned on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((myWebView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        myWebView.clearCache(true);
        myWebView.clearHistory();
        // A plain WebViewClient keeps links inside this WebView instead of handing them to a
        // browser.
        myWebView.setWebViewClient(new WebViewClient());
    }



    /**
     * Switches the overlay to the video view for mLiveUrl, blanking the WebView first if audio was
     * shown. It sets up the player choice and starts playback.
     */
    private void configVideo() {
        if (isLiveAudio) {
            rtcmWebView.loadUrl("about:blank");
        }
        isLiveAudio = false;
        chat.PageUrl = mLiveUrl;
        mVideoView.setItem(chat);
        rtcmWebView.setVisibility(View.GONE);
        if (isMaster) {
            imageColsedWeb.setVisibility(View.VISIBLE);
            imageRefresh.setVisibility(View.GONE);
        } else {
            imageRefresh.setVisibility(View.VISIBLE);
        }
        RelaLayoutWeb.setVisibility(View.VISIBLE);
        isPlaying = true;
        mVideoView.setVisibility(View.VISIBLE);
        // RTSP and RTMP links use the ijk player when the CPU check passes. Everything else uses
        // the platform player.
        if ((chat.PageUrl.startsWith("rtsp") || chat.PageUrl.startsWith("rtmp")) && SystemUtil.checkCpuArchInfo()) {
            mVideoView.setIjkPlayer();
        } else {
            mVideoView.setAndroidPlayer();
        }
        mVideoView.setFirstPause();
        start();
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {

            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {

            }
        });
    }

    /**
     * Always starts from position 0. Links containing youtu.be or youtube.com/watch?v= go to the
     * YouTube path, all others to the plain player.
     */
    private void start() {
        mVideoView.setStartPosition(0);
        if (mLiveUrl.contains("://youtu.be/") || mLiveUrl.contains("youtube.com/watch?v=")) {
            mVideoView.playYoutube();
        } else {
            mVideoView.playNoEndpoint();
        }
        mVideoView.setBackgroundColor(0);
    }

    /**
     * Stops any current broadcast, keeping its filter and transfer manager. With filters 0 it
     * builds a new BroadcastFragment, then waits up to three one-second rounds for it to be ready
     * before starting on the main thread.
     */
    protected void restartRecord(int filters, Intent data) {
        if (broadcastFragment != null) {
            broadcastFragment.setNextStep();
            broadcastFragment.stopBroadcasting();
            filter = broadcastFragment.getFilter();
            broadcastFragment.onPause();
            transferMgr = broadcastFragment.getTransferMgr();
        }
        if (filters == 0) {
            broadcastFragment = BroadcastFragment.newInstance(true, filter, recordMode, canDownload, onBroadcastListener, transferMgr);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
        }
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();

        new Thread() {
            public void run() {
                for (int i = 0; i < 3; i++) {
                    if (!isAlive()) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (!isAlive()) {
                        break;
                    }
                    if (broadcastFragment.isReady()) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                broadcastFragment.setNeedContinue();
                                // Stream type 2 starts with no path prefix. Other types use
                                // "flash/" plus the account id.
                                if (mStreamType == 2) {
                                    broadcastFragment.startBroadcasting(rtmpChat.ID, null, null);
                                } else
                                    broadcastFragment.startBroadcasting(rtmpChat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", null);

                            }
                        });
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Puts the overlay into publishing mode, resets the first shared player if there is one, and
     * starts with a default StartBroadcastEvent.
     */
    private void createStartBroadCastEvent() {
        openButton.setVisibility(View.GONE);
        isLiving = true;
        imageColsedWeb.setVisibility(View.VISIBLE);
        imageRefresh.setVisibility(View.GONE);

        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            GlUtil.resetPlayer(1);
        }
        startEvent = new StartBroadcastEvent("", null, "", 0, recordMode, false, true, false, false, false);
        startBroadcastReal(startEvent);
    }

    private void startBroadcastReal(StartBroadcastEvent event) {
        if (GlUtil.playerList != null && GlUtil.playerList.size() > 0 && GlUtil.playerList.get(0) != null) {
            // When the shared player finishes, it is reset and the filter goes back to 0 over the
            // bus.
            GlUtil.playerList.get(0).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    GlUtil.resetPlayer(2);
                    EventBus.getBus().post(new ChangeFilterEvent(0));
                }
            });
        }
        title = startEvent.title;
        // A new record mode needs a new BroadcastFragment with the old filter. The same mode only
        // changes the media type of the current one.
        if (recordMode != event.recordMode) {
            broadcastFragment.onPause();
            broadcastFragment = BroadcastFragment.newInstance(true, broadcastFragment.getFilter(), event.recordMode, event.canDownload, onBroadcastListener);
            broadcastFragment.setStreamType(mStreamType);
            broadcastFragment.setRtmpDomain(mRtmpDomain);
            broadcastFragment.setRtmpVhost(mRtmpVhost);
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_layout, broadcastFragment, "broadcast").show(broadcastFragment).commit();
        } else
            broadcastFragment.setMediaType(event.filter, event.recordMode, event.canDownload);
        // SyncThread first creates the broadcast chat. Its loop starts later, from SyncHandler.
        startThread();
    }

    private void startThread() {
        thread = new SyncThread(0);
        thread.begin();
    }

    @Subscribe
    public void finishBroadcast(FinishBroadcastEvent event) {
        // Stops the sync loop. Every branch below ends in ChangeChatListData.
        if (thread != null) thread.runing = false;
        if (!TextUtils.isEmpty(mRtmpReplayDomain)) {
            List<NameValue> values = new ArrayList<>();

            if (mStreamType == 2) {
                values.add(new NameValue("pageurl", "http://" + mRtmpReplayDomain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + rtmpChat.getId() + "-vod.m3u8"));
                ChangeChatListData();
            } else {
                ChangeChatListData();
            }
        } else {
            ChangeChatListData();
        }
    }

    @Subscribe
    public void clearLocalData(ClearChatMessageEvent event) {
        // Empties the screen list and the chain-side local copy for this room, then confirms with
        // a toast.
        if (datas != null && listAdapter != null) {
            datas.clear();
            listAdapter.setData(datas);
        }
        ChainUtil.clearGroupChatMessage(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , AppConfiguration.get().chainDbDomain, gk, null);
        Toast.makeText(activity, activity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
    }

    private void upDataChat(List<NameValue> values) {
        ChangeChatListData();
    }

    private void ChangeChatListData() {
        // Only one APP value clears the room's live link when a broadcast finishes.
        if ("trendscape".equals(AppConfiguration.get().APP)) {
            sendGroupLiveVideoUrl("", LiveUrlEvent.TYPE_FINISH);
        }
    }

    private void sendGroupLiveVideoUrl(String url, int state) {
        // Calls the subscriber method directly, so only this fragment reacts and nothing is posted
        // on the bus.
        whenLIveUrlChanged(new LiveUrlEvent(url, state));
    }


    /**
     * Reports a running camera broadcast to the server. begin creates the broadcast chat,
     * SyncHandler starts the thread after broadcasting begins, and the loop runs until runing is
     * set to false.
     */
    public class SyncThread extends Thread {
        boolean runing = true;

        long delay = 0;

        SyncThread(long delay) {
            this.delay = delay;
        }

        void begin() {
            // A positive delay posts the creation through a Handler on the calling thread. Zero
            // creates the chat at once, as startThread does.
            if (delay > 0) {
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        createBroadcastChat();
                    }

                }.sendEmptyMessageDelayed(0, delay);
            } else {
                createBroadcastChat();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void run() {
            while (runing) {
                try {
                    Thread.sleep(1000);
                    totalDuration = totalDuration + 1;
                    //每隔10秒钟 上传一次
                    if (totalDuration % 10 == 0) {
                        syncToServer(false);
                    }
                    if (!IMService.isConnected()) {
                        // 每隔4秒钟用rest接口同步一次
                        if (totalDuration % 4 == 0) {
                            syncToServer(true);
                        }
                    }
                    // Every 30 seconds free storage is checked. Below the lower threshold, message
                    // 2 stops the broadcast. Between the two thresholds, message 1 only warns. A
                    // value exactly at the lower threshold triggers neither.
                    if (totalDuration % 30 == 0 && startHandler != null) {
                        long availableStorage = SystemUtil.getAvailableStorage();
                        if (availableStorage < 52428800L) {
                            startHandler.sendEmptyMessage(2);
                        } else if (availableStorage > 52428800L && availableStorage < 104857600L) {
                            startHandler.sendEmptyMessage(1);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void createBroadcastChat() {
            // Creates a type 14 chat only while chatId is null. subtype "0" allows comments and
            // "1" does not.
            if (chatId == null) {
                List<NameValue> values = new ArrayList<>();
                values.add(new NameValue("title", title));
                values.add(new NameValue("type", 14));
                values.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
                String temp = "";
                if (recordMode == 1) { //音频
                    temp = temp + "#audio";
                }
                if (!TextUtils.isEmpty(startEvent.shopUrl))
                    temp = temp + (!TextUtils.isEmpty(temp) ? " " : "") + "#shopurl=" + startEvent.shopUrl;
                // The call-in tags are always appended, so extrainfo is never empty. For example,
                // audio mode with shop URL x gives "#audio #shopurl=x #allowcallin=0
                // #callaccountid=0".
                temp = temp + (!TextUtils.isEmpty(temp) ? " " : "") + "#allowcallin=" + 0;
                temp = temp + (!TextUtils.isEmpty(temp) ? " " : "") + "#callaccountid=" + 0;
                if (!TextUtils.isEmpty(temp))
                    values.add(new NameValue("extrainfo", temp));
                if (referenceId > 0)
                    values.add(new NameValue("referenceid", referenceId));
                ChatProxy.getInstance().chatApi(eventId, null, values, new ChatCallback() {
                    @Override
                    public void callback(Chat obj, List<Comment> objs) {
                        if (ret == 1 && obj != null) {
                            rtmpChat = obj;
                            // SyncHandler message 0 starts the broadcast. A filter of -1 sends 3
                            // instead.
                            startHandler.sendEmptyMessage(startEvent.filter == -1 ? 3 : 0);
                        }
                    }
                });
            }

        }

        private void downloadM3u8(final String ios, final String vod, final File fIos, final File fVod) {
            new Thread() {
                public void run() {
                    try {
                        if (!fIos.exists()) {
                            FileUtil.download(ios, fIos.getAbsolutePath());
                        }
                        if (!fVod.exists()) {
                            FileUtil.download(vod, fVod.getAbsolutePath());
                        } else {//本地已经存在m3u8文件
                            FileUtil.deleteEndListFromVod(fVod);
                        }

                        totalDuration = FileUtil.statisticDurationTimeInM3u8(fVod).intValue();
                        List<NameValue> values = NameValue.list();
                        String temp = " #contpos=" + totalDuration + " #conttime=" + System.currentTimeMillis();
                        values.add(new NameValue("extrainfo", temp));
                        ChatProxy.getInstance().chatApi(null, rtmpChat.ID, values, new ChatCallback() {
                            @Override
                            public void callback(Chat obj, List<Comment> objs) {
                                if (ret == 1)
                                    rtmpChat = obj;
                            }
                        });
                        startHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.tip_can_not_continue, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            }.start();

        }

        /**
         * The photoid field carries progress. REST syncs send a negative count of 4-second steps,
         * e.g. 12 s gives "-3". Normal syncs send 10-second steps, e.g. 20 s gives 2. Nothing is
         * sent before rtmpChat exists.
         */
        private void syncToServer(boolean asyn) {
            List<NameValue> values = new ArrayList<>();
            if (asyn) {
                values.add(new NameValue("photoid", "-" + totalDuration / 4));
            } else {
                values.add(new NameValue("photoid", totalDuration / 10));
            }
            if (rtmpChat != null)
                ChatProxy.getInstance().chatApi(null, rtmpChat.ID, values, new ChatCallback() {
                    @Override
                    public void callback(Chat obj, List<Comment> objs) {
                        if (ret == 1 && obj != null)
                            rtmpChat = obj;
                    }
                });
        }
    }

    /**
     * Runs on the main thread. Message 0 starts publishing and the sync loop, message 1 warns
     * about low storage, and message 2 stops the broadcast and shows a dialog.
     */
    @SuppressLint("HandlerLeak")
    private class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (chatId != null) {
                    broadcastFragment.setNeedContinue();
                }
                // The stream key is cut from rtmpPullPath between its last "/" and last "-", e.g.
                // "a/b/stream-1" gives "stream". The path must contain a "-" after that "/".
                broadcastFragment.startBroadcasting(rtmpChat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", rtmpPullPath.substring(rtmpPullPath.lastIndexOf("/") + 1, rtmpPullPath.lastIndexOf("-")));
                thread.start();
                // Announces the broadcast chat over the bus once publishing has started.
                EventBus.getBus().post(new CreateAnswerChatEvent(rtmpChat));
            } else if (msg.what == 1) {
                Toast.makeText(activity, R.string.available_not_enough_and_will_finish, Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                broadcastFragment.stopBroadcasting();
                new android.app.AlertDialog.Builder(activity, R.style.GarmerenDialog)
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


    private class OnBroadcastListener implements BroadcastFragment.OnBroadcastListener {

        //缩略图生成
        @Override
        public void onThumbnail(String pathName) {
            CLog.i(TAG, "缩略图生成完成 ： " + pathName);
            // Keeps the thumbnail path as originalCover.
            originalCover = pathName;
            List<NameValue> values = new ArrayList<>();
            values.add(new NameValue("fileurl", pathName));
        }

        @Override
        public void onSegment() {
        }

        @Override
        public void onManifest(String manifest) {
            CLog.i(TAG, "直播文件上传成功 ： " + manifest);
            List<NameValue> values = new ArrayList<>();
            // The first rtmp or http manifest after a reset is published. Util.parseRtmpVhost
            // turns it into the room's play link, which goes through the live-URL path into
            // goLiveVideo. Later manifests are ignored.
            if (manifest != null && (manifest.startsWith("rtmp://") || manifest.startsWith("http://")) && isFirstSend) {
                isFirstSend = false;
                String url = Util.parseRtmpVhost(manifest + "?vhost=" + rtmpPullPath, mRtmpDomain);
                sendGroupLiveVideoUrl(url, LiveUrlEvent.TYPE_PLAYING);
            }
        }

        @Override
        public void exeContinue() {
        }
    }

    /**
     * Prepares a camera broadcast after the live settings screen. It builds a new
     * BroadcastFragment, loads the post, reads the stream paths, shows the camera controls, adds
     * the child fragment and starts publishing after 1.5 seconds.
     */
    protected void onPostCreateR() {
        broadcastFragment = null;
        broadcastFragment = BroadcastFragment.newInstance(true, 0, recordMode, canDownload, onBroadcastListener);
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {

            @Override
            public void callback(Event obj) {
                if (ret == 1 && obj != null) {
                    postChannel = obj;
                    SharedPreferences prefs = activity.getSharedPreferences("live_setting", Context.MODE_PRIVATE);
                    int mode = prefs.getInt(AppConfiguration.get().ACCOUNT_ID + "mode", 0);
                    // Saved mode 1 means stream type 2, using the rtmp push and pull paths. Any
                    // other mode means type 0, where the hls path serves as both.
                    mStreamType = mode == 1 ? 2 : 0;
                    String rtmpPushPath = null;
                    if (mStreamType == 0) {
                        rtmpPushPath = prefs.getString(AppConfiguration.get().ACCOUNT_ID + "hlsPath", null);
                        rtmpPullPath = prefs.getString(AppConfiguration.get().ACCOUNT_ID + "hlsPath", null);
                    } else {
                        rtmpPushPath = prefs.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPushPath", null);
                        rtmpPullPath = prefs.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPullPath", null);
                    }
                    // The push path is used as the broadcast's domain. The replay domain comes
                    // from the loaded post.
                    mRtmpDomain = rtmpPushPath;
                    mRtmpReplayDomain = postChannel.getRtmpReplayDomain();
                    broadcastFragment.setStreamType(mStreamType);
                    broadcastFragment.setRtmpDomain(mRtmpDomain);
                    broadcastFragment.setRtmpVhost(mRtmpVhost);

                    RelaLayoutWeb.setVisibility(View.VISIBLE);
                    frameLayout.setVisibility(View.VISIBLE);
                    openButton.setVisibility(View.GONE);
                    image_transform_camera.setVisibility(View.VISIBLE);
                    image_transform_voice.setVisibility(View.VISIBLE);
                    image_switch_videooraudio.setVisibility(View.VISIBLE);
                    isFirstSend = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The child fragment is added only once. State loss is allowed,
                            // because this runs from an asynchronous callback.
                            if (broadcastFragment != null && !broadcastFragment.isAdded()) {
                                getChildFragmentManager().beginTransaction()
                                        .add(R.id.fragment_layout, broadcastFragment, "broadcast")
                                        .show(broadcastFragment)
                                        .commitAllowingStateLoss();
                            }
                            // The 1.5-second delay gives the added BroadcastFragment time to set
                            // up before createStartBroadCastEvent uses it.
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createStartBroadCastEvent();
                                }

                            }, 1500);

                        }
                    });

                }
            }
        });
    }
}
