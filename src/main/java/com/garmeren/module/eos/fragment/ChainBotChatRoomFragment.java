/*
 * Shows a chat room with one bot on a chain. It lists the room's messages, lets the user send
 * text, voice, video, image and file messages, plays the room's live video when one is set, and
 * turns bus events into calls or system notifications. Control runs from onCreateView through
 * init, which calls initView, initData and initListener in that order. Loading shows the locally
 * stored messages first and then replaces them with the remote list. Every send path builds an
 * EosHotNewsBean, serializes it to JSON inside a Chat, appends that Chat to the shared datas list
 * before the chain call, and re-appends it with its returned title on success. The fragment
 * registers on the EventBus in onCreate and unregisters in onDestroy, so whenChatRoomChanged only
 * receives events between those two callbacks.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.RoomEditActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.adapter.ChainChatListAdapter;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.eos.utils.ChainRoomChatBarHelper;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Each send, delete and load callback changes the one datas list and rebinds it to listAdapter, so
 * that list must keep the same identity for the life of the view.
 */
public class ChainBotChatRoomFragment extends Fragment {

    /**
     * Request code for the relay picker opened by the add button; onActivityResult sends its "url"
     * extra to goRelyVideo, while the other request codes it handles (2, 31, 10) are written as
     * literals.
     */
    private static final int RELAYREQUEST_CODE = 101;
    /**
     * Set in onAttach and set again from getActivity() in onCreateView; the toasts, uploads and
     * runOnUiThread calls all go through this reference.
     */
    private Activity activity;
    private View contentView;
    private RecyclerView listView;
    /**
     * Created lazily in loadRoom and never replaced after that; remote loads clear and refill it
     * rather than assigning a new list.
     */
    private List<Chat> datas;
    private ChainChatListAdapter listAdapter;
    /**
     * Made visible on every initView call, whatever the room's host or live state.
     */
    private RelativeLayout RelaLayoutWeb;
    private ItemVideoView mVideoView;
    /**
     * Reused holder whose only set field is PageUrl, handed to mVideoView in configVideo.
     */
    private Chat videoChat = new Chat();
    /**
     * Stays empty until the bot item loads; a numeric value is an event id whose cover image is
     * shown, any other non-empty value is a stream URL to play.
     */
    private String mVideoUrl = "";
    private LinearLayoutManager mLayoutManager;
    /**
     * Drives the bottom input bar; its MessageCallback, set in initListener, is how text, voice
     * and video messages reach the post methods.
     */
    private ChainRoomChatBarHelper chatBarHelper;

    private String onChain;//chainDb对应链
    private String hostAccountId;//chainDb对应AccountID
    private String title;//chainDb对应title
    /**
     * Bot identifier sent with every chain call and stored as tag_Action on every message this
     * fragment creates.
     */
    private String botID;
    /**
     * Signing key read lazily from PersistStorage; initView, initData and the delete handler each
     * reload it only while it is still empty.
     */
    private String pvk;
    private String message;
    /**
     * Shown only when live_url is numeric and the matching event has a cover URL; hidden when a
     * stream URL is played instead.
     */
    private ImageView coverImage;
    /**
     * Shown only to the room host (see initView); clicking it opens the relay picker.
     */
    private ImageView addImage;

    /**
     * Android recreates fragments through a public no-argument constructor, so room parameters
     * must come from the arguments Bundle rather than constructor parameters.
     */
    public ChainBotChatRoomFragment() {
    }

    /**
     * The arguments Bundle is empty, so onCreate leaves onChain, botID, hostAccountId and title
     * null.
     */
    public static ChainBotChatRoomFragment newInstance() {
        ChainBotChatRoomFragment fragment = new ChainBotChatRoomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The room parameters are kept in fields and in the arguments Bundle.
     * hostAccountId must be non-null, because initView compares it against the current account.
     * botID and onChain are passed to every chain call.
     */
    public static Fragment newInstance(String onChain, String botId, String hostAccountId, String botTitle) {
        ChainBotChatRoomFragment fragment = new ChainBotChatRoomFragment();
        fragment.onChain = onChain;
        fragment.hostAccountId = hostAccountId;
        fragment.title = botTitle;
        fragment.botID = botId;
        // The Bundle copy matters more than the fields: onCreate reads the four values back from
        // it, and it is what a recreated fragment still has.
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("hostAccountId", hostAccountId);
        args.putString("title", botTitle);
        args.putString("botID", botId);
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
        // Reloads the room keys from the arguments. This restores them after recreation, when the
        // fields set in newInstance are gone.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            botID = args.getString("botID");
            hostAccountId = args.getString("hostAccountId");
            title = args.getString("title");
        }
        // Registration lets the @Subscribe method whenChatRoomChanged receive EosHotNewsBean
        // posts; onDestroy's unregister must stay paired with it.
        EventBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only for a real stream URL: empty means no live stream, and a numeric
        // value is an event id shown as a cover image, not something to play.
        if (null != mVideoView && !TextUtils.isEmpty(mVideoUrl) && !Util.isLong(mVideoUrl)) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a player that is currently playing, so a paused or unconfigured view is left
        // alone.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching; returning contentView lets the framework add
        // it to the container.
        contentView = inflater.inflate(R.layout.fragment_chain_chat_room, container, false);
        // Without this call onCreateOptionsMenu is never invoked for this fragment and the edit
        // option does not appear.
        setHasOptionsMenu(true);
        // activity must be set before init(), because initView builds the chat bar helper and
        // initData builds the adapter from it.
        activity = getActivity();
        init();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the single action_option item that onOptionsItemSelected reacts to.
        inflater.inflate(R.menu.menu_action_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the room editor with the same four room keys this fragment was created with; the
        // super result is returned for every item.
        if (item.getItemId() == R.id.action_option) {
            RoomEditActivity.goBotEditChatRoom(activity, onChain, botID, hostAccountId, title);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters: initView creates listView, chatBarHelper and addImage; initData needs
     * listView to attach the adapter; initListener needs listAdapter from initData and the views
     * from initView.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initView() {
        RelaLayoutWeb = (RelativeLayout) contentView.findViewById(R.id.rela_web);
        RelaLayoutWeb.setVisibility(View.VISIBLE);
        mVideoView = (ItemVideoView) contentView.findViewById(R.id.video_view);
        coverImage = (ImageView) contentView.findViewById(R.id.image_event);
        addImage = (ImageView) contentView.findViewById(R.id.img_add_action);
        // Host check by string comparison, e.g. hostAccountId "42" with ACCOUNT_ID 42 makes this
        // user the host, who gets the add button and no video view; any other user gets the video
        // view. A null hostAccountId throws here.
        if (hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
            mVideoView.setVisibility(View.GONE);
            addImage.setVisibility(View.VISIBLE);
        } else {
            addImage.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
        }
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        // Built on the bottom bar view inside contentView; the constructor's numeric argument is
        // passed as given.
        chatBarHelper = new ChainRoomChatBarHelper(activity, 3).
                initView(contentView.findViewById(R.id.action_bottom_bar));
        // Key lookup: the storage name is the md5 of "eos_keys_" plus APP, and the key is
        // "_user_pvk" plus ACCOUNT_ID, falling back to "" when nothing is stored.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // Gives the chat bar the same chain, host and bot ids that this fragment uses for sending.
        chatBarHelper.setBot(onChain, hostAccountId, botID);
        // Asks for this bot's item on behalf of the current account; the reply drives the
        // subscribe state and the live area.
        ChainUtil.getBotItemApi(AppConfiguration.get().profileBotId, AppConfiguration.get().chainDbDomain,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, pvk, new ChainListCallback() {
                    @Override
                    public void callback(boolean boo, List<Chat> list) {
                        // Only the first returned item is used; its Message field holds the bot
                        // result as JSON and is parsed with Gson into Bot.ResultBean.
                        if (boo && list.size() > 0) {
                            Chat chat = list.get(0);
                            Bot.ResultBean resultBean = new Gson().fromJson(chat.Message, Bot.ResultBean.class);
                            // Tells the chat bar whether the current account already follows this
                            // bot, so its subscribe control starts in the right state.
                            chatBarHelper.setIsSubscribed(resultBean.isFollowed());
                            if (!TextUtils.isEmpty(resultBean.getLive_url())) {
                                mVideoUrl = resultBean.getLive_url();
                                if (Util.isLong(mVideoUrl)) {
                                    upLoadImage(Long.valueOf(mVideoUrl));
                                } else {
                                    coverImage.setVisibility(View.GONE);
                                    // configVideo makes mVideoView visible, so for the host it
                                    // also undoes the GONE set earlier in initView.
                                    configVideo();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the event by id and shows its cover URL in coverImage, but only when ret is 1 and
     * the event has a non-empty CoverUrl.
     */
    private void upLoadImage(Long eventId) {
        EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {

            @Override
            public void callback(Event event) {
                if (ret == 1 && !TextUtils.isEmpty(event.CoverUrl)) {
                    // The callback may arrive off the main thread, and view changes and Picasso's
                    // into() must run on it, so the work is posted to the UI thread.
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
     * Loads the key again if initView left it empty, then wires the list and starts the two-stage
     * message load.
     */
    private void initData() {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The adapter constructor takes a FragmentActivity, so the host activity must be one or
        // this cast throws ClassCastException.
        listAdapter = new ChainChatListAdapter((FragmentActivity) activity);
        // Vertical and not reversed, so the newest message is the last position and every load
        // ends with scrollToPosition(size - 1).
        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // Runs only after the adapter is attached, because both load callbacks call
        // listAdapter.setData.
        loadRoom();
    }

    private void loadRoom() {
        // The list is created once; reusing it keeps the instance the adapter was given and the
        // one the send and delete callbacks change the same.
        if (null == datas) {
            datas = new ArrayList<>();
        }
        loadLocalData();
    }


    /**
     * The remote fetch is chained from inside this callback and runs whether or not local data
     * existed, so local data is shown first and then replaced.
     */
    private void loadLocalData() {
        ChainUtil.loadLocalFromBotMessage(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean bool, List<Chat> list) {
                if (bool && list.size() > 0) {
                    datas.clear();
                    datas.addAll(list);
                    listAdapter.setData(datas);
                    // With 20 cached messages this scrolls to position 19, the latest one.
                    listView.scrollToPosition(datas.size() - 1);
                }
                // Called on every local outcome, including failure or an empty result, so the
                // remote list is always requested once.
                getChatList();
            }
        });
    }

    /**
     * Fetches the room's messages from the remote chain for the current account and replaces the
     * list when any come back.
     */
    private void getChatList() {
        ChainUtil.getBotChatMessageList(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().chainDbDomain, botID, pvk, 500, true, new ChainListCallback() {
                    @Override
                    public void callback(boolean bool, List<Chat> list) {
                        // A non-empty remote result replaces everything, including local items;
                        // the else branch only rebinds the cached data when the remote call fails
                        // or returns nothing.
                        if (bool && list != null && list.size() > 0) {
                            datas.clear();
                            datas.addAll(list);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                        } else if (datas != null && datas.size() > 0) {
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                        }
                    }
                });
    }

    private void initListener() {
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the relay picker for a result; onActivityResult matches RELAYREQUEST_CODE
                // and passes the returned "url" to goRelyVideo.
                RelayActivity.goRelayUrl(activity, RELAYREQUEST_CODE);
            }
        });
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void forward(boolean boo) {

            }

            @Override
            public void stickerCallback(String path) {

            }

            @Override
            public void textCallback(String text) {
                // Empty text sends nothing and only shows a toast.
                if (!TextUtils.isEmpty(text)) {
                    postTextResource(text);
                } else {
                    Toast.makeText(activity, "message is null", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void voiceCallback(String filePath, String message, long microSeconds) {
                // A recorded file wins; when there is no file but a non-empty message, that
                // message is sent as plain text, and when both are empty nothing is sent.
                if (!TextUtils.isEmpty(filePath)) {
                    String filename = new File(filePath).getName();
                    postShortVoiceResource(filename, microSeconds, filePath, message);
                } else if (!TextUtils.isEmpty(message)) {
                    postTextResource(message);
                }
            }

            @Override
            public void videoCallback(String filePath, long microSeconds) {
                // Only paths ending in "vod" are accepted. replaceAll changes every "vod" in the
                // file name, e.g. "clip_vod1.vod" becomes "clip_mp41.mp4".
                if (!TextUtils.isEmpty(filePath) && filePath.endsWith("vod")) {
                    String filename = new File(filePath).getName().replaceAll("vod", "mp4");
                    postShortVideoResource(filename, microSeconds, filePath);
                }
            }

            @Override
            public void rtcCallback(boolean isVoice) {

            }

            @Override
            public void liveCallback(boolean isLive) {
            }
        });
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemDelect(Chat chat) {
                // A modal, non-cancellable dialog; the callback dismisses it first on both success
                // and failure.
                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                // The chain comes from the chat's own "#onChain=" extra info, and the message is
                // identified by its Title, which the send paths set from the title that
                // sendBotChatComment returns.
                ChainUtil.deleteBotRoomMessage(chat.getExtraInfo("onChain"),
                        String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, chat.Title, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean bool) {
                                progress.dismiss();
                                if (bool) {
                                    // Finds the first list item whose title matches and removes
                                    // it. The list is left unchanged when nothing matches, and a
                                    // second item with the same title stays in place.
                                    int position = -1;
                                    for (Chat chat1 : datas) {
                                        if (chat.getTitle().equals(chat1.getTitle())) {
                                            position = datas.indexOf(chat1);
                                            break;
                                        }
                                    }
                                    if (position != -1) {
                                        datas.remove(datas.get(position));
                                    }
                                    // After the in-memory removal, the trimmed list is handed to
                                    // ChainUtil together with the current account and bot ids; the
                                    // string and number are passed as given.
                                    ChainUtil.removeLocalRoomMessage(datas, "get_ChatBotMessageList", 17, chat.getExtraInfo("onChain"),
                                            String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID);
                                    listAdapter.setData(datas);
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });


            }
        });
        // Any touch on the list closes the chat bar's open bottom panel; returning false leaves
        // the event to the RecyclerView so scrolling still works.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatBarHelper != null) {
                    chatBarHelper.closeBottomUp();
                }
                return false;
            }
        });

    }


    /**
     * Uploads a voice file through the TransferMgr queue; once the upload succeeds it posts a
     * message holding the audio URL, its duration and any transcribed text.
     */
    private void postShortVoiceResource(String postFilename, final long duration, String resourcePath, final String text) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        String remoteName = "flash/" + System.currentTimeMillis() / 1000 + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + postFilename;
        // Millisecond time serves as the queue entry id for this single upload.
        final Long id = System.currentTimeMillis();
        transferMgr.enqueue(id, remoteName, resourcePath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onProgress(int progress, int total) {
            }

            @Override
            public void onSuccess(String localPath, String remoteName, final String uploadid, Long timestamp) {
                // The upload result may arrive off the main thread, and the code below changes
                // datas and the RecyclerView, so it runs on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Turns the upload id into the public download URL that goes into the
                        // message JSON.
                        String downloadURL = transferMgr.getDownloadUrl(uploadid);
                        final EosHotNewsBean chatResinfo = new EosHotNewsBean();
                        chatResinfo.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        chatResinfo.setStyle(1);
                        // Creation time is in whole seconds, e.g. 5000123 ms becomes 5000; the
                        // Chat copies it as CreateTime.
                        chatResinfo.setCreate_time(System.currentTimeMillis() / 1000L);
                        chatResinfo.setDuration(duration);
                        chatResinfo.setAudio_url(downloadURL);
                        // The transcription is attached only when non-empty, so a voice-only
                        // message carries no description.
                        if (!TextUtils.isEmpty(text)) {
                            chatResinfo.setDescription(text);
                        }
                        String chatinfo = new Gson().toJson(chatResinfo);
                        // Local copy shown at once, before the chain call; its Title stays null
                        // until the call succeeds, so the delete handler can't match it yet.
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = chatinfo;
                        // Stored in the "#onChain=" form that the delete handler reads back with
                        // getExtraInfo("onChain").
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = chatResinfo.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        // Recomputed on each send from the same string comparison that initView
                        // uses for host checks.
                        boolean isHost = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                botID, -1, chatinfo, pvk, hostAccountId, isHost, new IDCallback() {
                                    @Override
                                    public void callback(boolean boo, String title, String content) {
                                        // On success the same object is removed and added again
                                        // with the returned title, which moves it to the end of
                                        // the list; on failure it stays in the list without a
                                        // title, and either outcome is announced with a
                                        // PostStateEvent.
                                        if (boo && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = title;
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
                // Upload failure only shows a toast; no message is added to the list.
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postShortVideoResource(String postFilename, final long duration, String resourcePath) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        String remoteName = "flash/" + onChain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() / 1000 + "-" + postFilename;
        final Long id = System.currentTimeMillis();
        transferMgr.enqueue(id, remoteName, resourcePath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onProgress(int progress, int total) {
            }

            @Override
            public void onSuccess(String localPath, String remoteName, final String uploadid, Long timestamp) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String downloadURL = transferMgr.getDownloadUrl(uploadid);
                        final EosHotNewsBean chatResinfo = new EosHotNewsBean();
                        chatResinfo.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        chatResinfo.setStyle(1);
                        chatResinfo.setCreate_time(System.currentTimeMillis() / 1000L);
                        // onActivityResult passes -1 for picked videos, so only recorded clips
                        // with a positive duration set it.
                        if (duration > 0) {
                            chatResinfo.setDuration(duration);
                        }
                        // The URL goes into video_url instead of audio_url; the rest of the
                        // message follows the voice path.
                        chatResinfo.setVideo_url(downloadURL);
                        String chatinfo = new Gson().toJson(chatResinfo);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = chatinfo;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = chatResinfo.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        boolean isHost = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                botID, -1, chatinfo, pvk, hostAccountId, isHost, new IDCallback() {
                                    @Override
                                    public void callback(boolean boo, String title, String content) {
                                        // Same success handling as the other send paths: the
                                        // returned title is stored and the message moves to the
                                        // end of the list.
                                        if (boo && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = title;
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
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends text directly with no upload step; the text is adjusted, wrapped as JSON and sent just
     * like the media messages.
     */
    private void postTextResource(String text) {
        final EosHotNewsBean chatResinfo = new EosHotNewsBean();
        chatResinfo.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        chatResinfo.setStyle(1);
        chatResinfo.setCreate_time(System.currentTimeMillis() / 1000L);
        // Both branches end with every ASCII colon replaced by a full-width colon. For example
        // 'say "hi": now' becomes 'say "hi"： now', and 'time: 5' becomes 'time： 5'.
        if (text.contains("\"")) {
            String str = text.replaceAll("\"", "\\\"");
            if (str.contains(":")) {
                str = text.replaceAll(":", "：");
                chatResinfo.setDescription(str);
            } else {
                chatResinfo.setDescription(str);
            }
        } else {
            if (text.contains(":")) {
                // In a replacement string a backslash escapes the next character, so "\\：" inserts
                // just the full-width colon.
                text = text.replaceAll(":", "\\：");
                chatResinfo.setDescription(text);
            } else {
                chatResinfo.setDescription(text);
            }
        }
        String chatinfo = new Gson().toJson(chatResinfo);
        final Chat chat = new Chat();
        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
        chat.Message = chatinfo;
        chat.ExtraInfo = "#onChain=" + onChain;
        chat.tag_Action = botID;
        chat.CreateTime = chatResinfo.getCreate_time();
        // Added before the chain call so it appears at once; the callback below assigns its Title
        // or reports failure.
        datas.add(chat);
        listAdapter.setData(datas);
        listView.scrollToPosition(datas.size() - 1);
        boolean isHost = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
        ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                botID, -1, chatinfo, pvk, hostAccountId, isHost, new IDCallback() {
                    @Override
                    public void callback(boolean boo, String title, String content) {
                        // The listAdapter null check is the only guard; datas and listView are
                        // used directly when the send succeeds.
                        if (boo && listAdapter != null) {
                            datas.remove(chat);
                            chat.Title = title;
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
     * Handles picker results only for RESULT_OK, so cancelled pickers are ignored; for the handled
     * request codes, data is read without a null check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // Code 2 returns a photo path array; empty entries are skipped and each other path
                // is uploaded as a separate image message.
                String[] strings = data.getStringArrayExtra("photos");
                for (String string : strings) {
                    if (TextUtils.isEmpty(string)) {
                        continue;
                    }
                    addUploadImage(string);
                }
            } else if (requestCode == 31) {
                // Code 31 returns a single path, and its file extension decides how it is sent.
                String filePath = data.getStringExtra("path");
                if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(filePath)) {
                    return;
                }
                // Example: "/x/a.jpg" is sent as an image, "/x/b.mp4" as a video with duration -1,
                // and "/x/doc.pdf" as a file named "doc.pdf".
                if (filePath.endsWith(".jpg")) {
                    addUploadImage(filePath);
                } else if (filePath.endsWith(".mp4")) {
                    String filename = new File(filePath).getName();
                    postShortVideoResource(filename, -1, filePath);
                } else {
                    String filename = new File(filePath).getName();
                    addUploadFile(filePath, filename);
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                // Code 10 can return several videos but only the first is sent.
                if (videos.length > 0) {
                    String filename = new File(videos[0]).getName();
                    postShortVideoResource(filename, -1, videos[0]);
                }
            } else if (requestCode == RELAYREQUEST_CODE) {
                // The url may be empty; goRelyVideo then announces that the live has ended.
                goRelyVideo(data.getStringExtra("url"));
            }
        }
    }

    /**
     * Writes the room's live URL to the chain, along with a notice text picked by whether the URL
     * is empty, and keeps the new URL locally once the write succeeds.
     */
    private void goRelyVideo(String videoUrl) {
        // A non-empty URL gets the "lives" string; an empty one gets the live-ended tip.
        String string = !TextUtils.isEmpty(videoUrl) ? activity.getString(R.string.lives) : activity.getString(R.string.tip_live_end);
        ChainUtil.changebotliveUrlRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                videoUrl, string, botID,
                pvk, new IDCallback() {
                    @Override
                    public void callback(boolean boo, String title, String content) {
                        if (boo) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only mVideoUrl changes here; configVideo is not called, so
                                    // the player keeps whatever it was set up with.
                                    mVideoUrl = videoUrl;
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Points the video view at mVideoUrl, picks a player backend and starts playback from the
     * beginning.
     */
    private void configVideo() {
        videoChat.PageUrl = mVideoUrl;
        mVideoView.setItem(videoChat);
        mVideoView.setVisibility(View.VISIBLE);
        if ((videoChat.PageUrl.startsWith("rtsp") || videoChat.PageUrl.startsWith("rtmp")) && SystemUtil.checkCpuArchInfo())
            mVideoView.setIjkPlayer();
        else
            mVideoView.setAndroidPlayer();
        // setFirstPause is set before start() is called; the completion and prepared listeners set
        // below do nothing.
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
     * Always starts from position 0, then picks a playback path from the URL.
     */
    private void start() {
        mVideoView.setStartPosition(0);
        // Links containing "://youtu.be/" or "youtube.com/watch?v=" go to the YouTube path, and
        // every other URL goes to playNoEndpoint.
        if (mVideoUrl.contains("://youtu.be/") || mVideoUrl.contains("youtube.com/watch?v=")) {
            mVideoView.playYoutube();
        } else {
            mVideoView.playNoEndpoint();
        }
        // Color 0 is fully transparent, which clears any background behind the player.
        mVideoView.setBackgroundColor(0);
    }

    /**
     * Uploads any other file with a single direct upload rather than the queue, then posts a
     * message holding its URL and name.
     */
    private void addUploadFile(String filepath, final String name) {
        File file = new File(filepath);
        // A missing file returns silently, with no toast and no message.
        if (!file.exists()) {
            return;
        }
        // The key depends only on account and name, e.g. account 42 and doc.pdf give
        // flash/42/sc-doc.pdf, so sending a file of the same name again uses the same key.
        String path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc-" + name;
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(path, filepath, new TransferUploadListener() {
            @Override
            public void onSuccess(final Long timestamp, String localPath, final String objectKey) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String downloadURL = transferMgr.getDownloadUrl(objectKey);
                        EosHotNewsBean resultBean = new EosHotNewsBean();
                        resultBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        resultBean.setStyle(1);
                        resultBean.setCreate_time(System.currentTimeMillis() / 1000L);
                        resultBean.setFileUrl(downloadURL);
                        // The original file name is sent as the title in the message JSON; the
                        // chat's own Title is set only later, from the chain's reply.
                        resultBean.setTitle(name);
                        String description = new Gson().toJson(resultBean);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = description;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = resultBean.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        boolean isHost = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                botID, -1, description, pvk, hostAccountId, isHost, new IDCallback() {
                                    @Override
                                    public void callback(boolean boo, String title, String content) {
                                        if (boo && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = title;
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
            public void onFailure(Long timestamp) {
                // Failure shows the localized send_failed string; the image path below uses a
                // fixed English text instead.
                Toast.makeText(activity, activity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads a local image and posts a message holding its URL; a missing file returns silently.
     */
    private void addUploadImage(final String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // Key layout is flash/<account>/sc<chain>-<millis>.jpg with no separator after "sc", e.g.
        // account 42, chain eos and time 5000123 give flash/42/sceos-5000123.jpg.
        final String filename = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + onChain + "-" + System.currentTimeMillis() + ".jpg";
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(filename, path, new TransferUploadListener() {

            @Override
            public void onSuccess(final Long timestamp, String localPath, final String uploadid) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String downloadURL = transferMgr.getDownloadUrl(uploadid);
                        final EosHotNewsBean chatResinfo = new EosHotNewsBean();
                        chatResinfo.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        chatResinfo.setStyle(1);
                        chatResinfo.setCreate_time(System.currentTimeMillis() / 1000L);
                        // Only image_url is set, so an image message has no duration, title or
                        // description.
                        chatResinfo.setImage_url(downloadURL);
                        String description = new Gson().toJson(chatResinfo);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = description;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = botID;
                        chat.CreateTime = chatResinfo.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        boolean isHost = hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                        ChainUtil.sendBotChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                botID, -1, description, pvk, hostAccountId, isHost, new IDCallback() {
                                    @Override
                                    public void callback(boolean boo, String title, String content) {
                                        if (boo && listAdapter != null) {
                                            datas.remove(chat);
                                            chat.Title = title;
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
            public void onFailure(Long timestamp) {
                Toast.makeText(activity, "send failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bus handler for EosHotNewsBean posts. Type 110 handles an incoming call, 111 clears the call
     * notification, 100 and 101 are ignored, and every other type may produce a notification.
     */
    @Subscribe
    public void whenChatRoomChanged(final EosHotNewsBean chain) {
        String groupKey = chain.getGk();
        // Mute state comes from the "group_mute" preferences keyed by the event's group key, with
        // false when the key is absent.
        SharedPreferences settings = activity.getSharedPreferences("group_mute", Context.MODE_PRIVATE);
        final boolean groupMuted = settings.getBoolean(groupKey, false);
        // Type 110: the timeline is refreshed first, and then the description decides whether a
        // call screen opens or a notification is shown.
        if (chain.getType() == 110) {
            EventBus.getBus().post(new RefreshTimeLineEvent());
            if (!TextUtils.isEmpty(chain.getDescription())) {
                // A call opens only when the description names a member list that includes the
                // current account, as ChainUtil.inMemberList decides.
                if (chain.getDescription().contains("mList") && ChainUtil.inMemberList(chain.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                    // Lazy capture up to the next '&' or the end, e.g. "x?mList=1,2&k=v" yields
                    // "1,2".
                    String pattenStr = "mList=(.*?)(&|$)";
                    Pattern pattern = Pattern.compile(pattenStr);
                    Matcher matcher = pattern.matcher(chain.getDescription());
                    if (matcher.find()) {
                        String mlist = matcher.group(1);
                        if (chain.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(activity, chain.getGk(), false, String.valueOf(chain.getAccount_id()), chain.getDescription(), true);
                        } else if (chain.getDescription().startsWith("aliRTC://audio")) {
                            AliWebRtcChatActivity.call(activity, chain.getGk(), false, String.valueOf(chain.getAccount_id()), chain.getDescription(), false);
                        } else {
                            WebRtcRoomActivity.start(activity, chain.getGk(), chain.getAccount_id(), mlist, 10.0, chain.getDescription());
                        }
                    }
                } else if (!chain.getDescription().contains("mList")) {
                    // Without a member list, a two-party list is built as sender then self, e.g.
                    // sender 7 and account 42 give "7,42".
                    String mlist = chain.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                    if (chain.getDescription().startsWith("aliRTC://video?")) {
                        AliWebRtcChatActivity.call(activity, chain.getGk(), false, String.valueOf(chain.getAccount_id()), chain.getDescription(), true);
                    } else if (chain.getDescription().startsWith("aliRTC://audio")) {
                        AliWebRtcChatActivity.call(activity, chain.getGk(), false, String.valueOf(chain.getAccount_id()), chain.getDescription(), false);
                    } else {
                        WebRtcRoomActivity.start(activity, chain.getGk(), chain.getAccount_id(), mlist, 11.0, chain.getDescription());
                    }
                } else if (AppConfiguration.get().ACCOUNT_ID.equals(chain.getAccount_id())) {
                } else if (groupMuted) {

                } else {
                    // Reached only when the description has a member list without the current
                    // account, the sender isn't the current account and the group isn't muted.
                    NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT means each of these notifications
                    // shares one PendingIntent to MainActivity; FLAG_ACTIVITY_CLEAR_TOP clears
                    // activities above an existing MainActivity.
                    PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder mBuilder;
                    // From Android O on, the builder needs a channel id, and the APP configuration
                    // value is used for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(activity);
                    }
                    mBuilder.setAutoCancel(true);
                    if (!TextUtils.isEmpty(chain.getAccountName())) {
                        mBuilder.setContentTitle(chain.getAccountName());
                    }
                    if (!TextUtils.isEmpty(chain.getTitle())) {
                        mBuilder.setContentText(chain.getTitle());
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    if (null != mBuilder) {
                        mBuilder.setWhen(System.currentTimeMillis()).
                                setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).
                                setContentIntent(contentIntent);
                    }
                    if (null != notifyManager) {
                        // The notification id is the sender's account id when positive, so a newer
                        // notification from the same sender replaces the older one; other senders
                        // share id 10. Integer.valueOf throws for ids beyond int range.
                        if(chain.getAccount_id()>0) {
                        notifyManager.notify(Integer.valueOf("" + chain.getAccount_id()),
                                mBuilder.build());
                        }else {
                            notifyManager.notify(10, mBuilder.build());
                        }
                    }
                }
            }
        } else if (chain.getType() == 111) {
            // Type 111 refreshes the timeline and cancels the notification tagged
            // "CALL_NOTIFICATION" with id 110.
            EventBus.getBus().post(new RefreshTimeLineEvent());
            NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifyManager != null) {
                notifyManager.cancel("CALL_NOTIFICATION", 110);
            }
        } else if (chain.getType() == 100 || chain.getType() == 101) {
        } else {
            // Every other type, except 100 and 101, raises a notification unless the group is
            // muted.
            if (groupMuted) {
            } else {
                final NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent mainIntent = new Intent(activity, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                final Notification.Builder mBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new Notification.Builder(activity, AppConfiguration.get().APP);
                } else {
                    mBuilder = new Notification.Builder(activity);
                }
                mBuilder.setAutoCancel(true);
                // Type 51 gets the event's name as title and a fixed invite text, ignoring its
                // title and description.
                if (chain.getType() == 51) {
                    mBuilder.setContentTitle(chain.getName());
                    mBuilder.setContentText(activity.getText(R.string.tip_invite_message));
                } else {
                    if (!TextUtils.isEmpty(chain.getTitle())) {
                        mBuilder.setContentTitle(chain.getTitle());
                    }
                    if (!TextUtils.isEmpty(chain.getDescription())) {
                        String transMessageRTF = chain.getDescription();

                        if (transMessageRTF.contains("\\u003c")) {
                            transMessageRTF = transMessageRTF.replace("\\u003c", "<");
                        }
                        if (transMessageRTF.contains("\\u003e")) {
                            transMessageRTF = transMessageRTF.replace("\\u003e", ">");
                        }
                        mBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(transMessageRTF), activity));
                    }
                }
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                // image_url may list several URLs separated by commas; only the first one is used
                // as the large icon, e.g. "u1,u2" loads "u1".
                if (!TextUtils.isEmpty(chain.getImage_url())) {
                    String url = chain.getImage_url();
                    if (url.contains(",")) {
                        url = url.split(",")[0];
                    }
                    // Picasso keeps only a weak reference to a Target, so the anonymous target is
                    // passed through HeldTarget.hold before loading; nothing is shown until the
                    // load ends.
                    Picasso.with(activity).load(url).into(HeldTarget.hold(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The bitmap branch shows the notification with a large icon; the
                            // failure branch shows it without one, so a notification appears once
                            // the load ends either way.
                            if (null != bitmap) {
                                mBuilder.setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).
                                        setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).
                                        setContentIntent(contentIntent);
                                if (null != notifyManager) {
                                    if(chain.getAccount_id()>0) {
                                        notifyManager.notify(Integer.valueOf("" + chain.getAccount_id()),
                                                mBuilder.build());
                                    }else {
                                        notifyManager.notify(10, mBuilder.build());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            if (null != mBuilder) {
                                mBuilder.setWhen(System.currentTimeMillis()).
                                        setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND).setContentIntent(contentIntent);
                                if (null != notifyManager) {
                                    if(chain.getAccount_id()>0) {
                                        notifyManager.notify(Integer.valueOf("" + chain.getAccount_id()),
                                                mBuilder.build());
                                    }else {
                                        notifyManager.notify(10, mBuilder.build());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    }));
                } else {
                    // With no image URL the notification is shown at once, using the same id rule.
                    if (null != mBuilder) {
                        mBuilder.setWhen(System.currentTimeMillis()).
                                setShowWhen(true).setDefaults(Notification.DEFAULT_SOUND).
                                setContentIntent(contentIntent);
                        if (null != notifyManager) {
                            if(chain.getAccount_id()>0) {
                                notifyManager.notify(Integer.valueOf("" + chain.getAccount_id()),
                                        mBuilder.build());
                            }else {
                                notifyManager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the adapter and the player before unregistering, which pairs with the register in
     * onCreate and stops further bus events from reaching this fragment.
     */
    @Override
    public void onDestroy() {
        if (null != listAdapter) {
            listAdapter.onDestroy();
        }
        if (null != mVideoView) {
            mVideoView.release(true);
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
