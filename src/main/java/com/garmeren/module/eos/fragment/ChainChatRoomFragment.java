/*
 * Shows a one-to-one chat room backed by ChainUtil: it lists messages, sends text, voice, video
 * and image messages, deletes messages, and reacts to room events that arrive on the app EventBus.
 * onCreateView registers on the bus and runs init, which builds the views, reads pvk from
 * PersistStorage, asks ChainUtil to create the room, loads cached messages and then fetches the
 * remote list, each time refilling the shared datas list and handing it to the adapter. Every send
 * builds an EosHotNewsBean, serialises it with Gson into a Chat, appends that Chat to datas at
 * once, and after a successful ChainUtil.sendChatComment re-adds it with its server id, pushes a
 * notification to the target and posts a PostStateEvent. Media messages are first uploaded through
 * TransferMgr and are only built and sent, on the UI thread, once the upload succeeds. Incoming
 * beans from the target are appended to the list, while other beans start calls or raise system
 * notifications.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;
import com.garmeren.module.eos.activity.WebRtcRoomActivity;
import com.garmeren.module.eos.adapter.ChainChatListAdapter;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.eos.utils.ChainRoomChatBarHelper;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one room's state: onChain and targetId identify the room and are passed to every ChainUtil
 * call, and datas is the single list that every load, send, receive and delete edits before
 * passing it again to the adapter.
 */
public class ChainChatRoomFragment extends Fragment {
    private String onChain, targetId;
    private Activity activity;
    private ChainRoomChatBarHelper chatBarHelper;
    private View contentView;
    private RecyclerView listView;
    private ChainChatListAdapter listAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created in initData if still null. Loads refill it with clear and addAll, sends and received
     * messages append to it, and deletes remove from it; after each change the whole list goes to
     * listAdapter.setData.
     */
    private List<Chat> datas;
    /**
     * Starts true and is set to false only when the remote fetch in getChatList fails or returns
     * no messages.
     */
    private boolean isLoadMore = true;
    /**
     * Read in initData from PersistStorage and passed to each ChainUtil call. It is an empty
     * string when nothing is stored, and the delete handler reads storage again if it is still
     * empty then.
     */
    private String pvk;

    public ChainChatRoomFragment() {

    }

    /**
     * Gives an empty arguments bundle, so onCreate reads null for both onChain and targetId and
     * the room has no identity.
     */
    public static ChainChatRoomFragment newInstance() {
        ChainChatRoomFragment fragment = new ChainChatRoomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This factory also keeps onChain and targetId in the arguments bundle, so they are restored
     * if the system recreates the fragment.
     */
    public static Fragment newInstance(String onChain, String targetId) {
        ChainChatRoomFragment fragment = new ChainChatRoomFragment();
        // The fields are also set directly so they hold values before onCreate reads them back
        // from the bundle.
        fragment.onChain = onChain;
        fragment.targetId = targetId;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("targetId", targetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here only when the context is an Activity; onCreateView overwrites it with
        // getActivity() before any view work uses it.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values from the bundle overwrite whatever newInstance set on the fields, so after
        // recreation the room identity comes back from the arguments alone.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            targetId = args.getString("targetId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_chain_chat_room, container, false);
        this.contentView = fragmentView;
        // Registered here and unregistered in onDestroy, so whenChatRoomChanged receives bus
        // events for the whole span between the two calls.
        EventBus.getBus().register(this);
        activity = getActivity();
        // contentView and activity must be set before init, because initView looks up children of
        // contentView and builds the chat bar with activity.
        init();
        return contentView;
    }

    private void init() {
        // Order matters: initData attaches the adapter to the listView found in initView, and
        // initListener sets listeners on the chatBarHelper and listAdapter created by the two
        // earlier steps.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        listView = contentView.findViewById(R.id.list_view);
        View chatBar = contentView.findViewById(R.id.action_bottom_bar);
        chatBarHelper = new ChainRoomChatBarHelper(activity, 1).initView(chatBar);
    }

    private void initData() {
        // The storage name is the md5 of "eos_keys_" plus the app id, and the key is "_user_pvk"
        // followed by the account id; the delete handler repeats exactly this lookup.
        String PersistName = Util.md5("eos_keys_" + AppConfiguration.get().APP);
        pvk = PersistStorage.getStorage(PersistName).getString("_user_pvk" +
                AppConfiguration.get().ACCOUNT_ID, "");
        listAdapter = new ChainChatListAdapter((FragmentActivity) activity);
        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        if (null == datas) {
            datas = new ArrayList<>();
        }
        //创建聊天室
        ChainUtil.createChatRoom(AppConfiguration.get().profileChatId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), targetId, pvk, new IDCallback() {
                    // Loading below starts without waiting for this callback, and its result is
                    // not used.
                    @Override
                    public void callback(boolean success, String id, String message) {

                    }
                });
        //load localData
        loadLocalData();
    }

    /**
     * Shows cached messages first and then always asks for the remote list, so the screen fills
     * from the cache before the network answers.
     */
    private void loadLocalData() {
        ChainUtil.loadLocalFromChatMessage(onChain,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), targetId, pvk,
                new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> list) {
                        // Cached messages replace the list only when at least one exists; an empty
                        // or failed cache read leaves the list as it is.
                        if (success && list.size() > 0) {
                            datas.clear();
                            datas.addAll(list);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                        }
                        // The remote fetch is chained inside this callback so it starts only after
                        // the cache read has finished, whatever its result.
                        getChatList(true, "-1");
                    }
                });
    }

    /**
     * Turns an incoming bean into a Chat and appends it unless an entry with an equal CreateTime
     * and Message is already listed. Message is the Gson JSON of the whole bean, so a bean counts
     * as a duplicate only when every serialised field matches, e.g. the same bean delivered twice
     * on the bus.
     */
    private void loadData(EosHotNewsBean newsBean) {
        Chat newChat = new Chat();
        // Title carries the server id that deletes match on; it stays unset when the bean has no
        // id.
        if (newsBean.getId() != null) {
            newChat.Title = newsBean.getId();
        }
        newChat.m_LastName = newsBean.getAccountName();
        newChat.Message = new Gson().toJson(newsBean);
        newChat.CreateTime = newsBean.getCreate_time();
        boolean hasStored = false;
        for (Chat chat : datas) {
            if (chat.CreateTime.equals(newChat.CreateTime)
                    && chat.Message.equals(newChat.Message)) {
                hasStored = true;
                break;
            }
        }
        if (!hasStored) {
            // The id of each newly shown incoming message is saved for this target before the
            // message joins the list.
            saveToTarget(newsBean);
            datas.add(newChat);
            listAdapter.setData(datas);
            listView.scrollToPosition(datas.size() - 1);
        }
    }

    /**
     * Stores the bean's id under key "id" in the storage named "chat_data" plus targetId, e.g.
     * target 42 uses "chat_data42". Each call overwrites the previous value, so only the latest id
     * is kept.
     */
    private void saveToTarget(EosHotNewsBean bean) {
        String target = "chat_data" +
                targetId;
        PersistStorage storage = PersistStorage.getStorage(target);
        storage.putString("id", bean.getId());
        storage.commit();
    }

    /**
     * Fetches up to 1000 messages from startId. Any non-empty result replaces the list wholesale,
     * so local entries added since the last load are dropped unless the server returns them.
     */
    private void getChatList(boolean useCache, String startId) {
        ChainUtil.getChatMessageList(onChain,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), useCache,
                AppConfiguration.get().chainDbDomain,
                targetId, pvk, startId, 1000,
                new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> list) {
                        if (success && null != list && list.size() > 0) {
                            datas.clear();
                            datas.addAll(list);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                        } else {
                            // A failed or empty fetch keeps what is already shown and, when that
                            // is non-empty, redisplays it and scrolls to the newest entry.
                            isLoadMore = false;
                            if (null != datas
                                    && datas.size() > 0) {
                                listAdapter.setData(datas);
                                listView.scrollToPosition(datas.size() - 1);
                            }
                        }

                    }
                });
    }

    /**
     * Wires the chat bar, the list touch and the item delete action; it relies on initView and
     * initData having created the helper and the adapter.
     */
    private void initListener() {
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String message) {
                // Empty text shows a toast instead of sending anything.
                if (!TextUtils.isEmpty(message)) {
                    postTextResource(message);
                } else {
                    Toast.makeText(activity, R.string.tip_message_null,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void voiceCallback(String voiceUrl, String voiceWordResult, long
                    duration) {
                // A recorded clip is uploaded under its file name. With no clip but recognised
                // speech text, that text is sent as a plain message; with neither, nothing
                // happens.
                if (!TextUtils.isEmpty(voiceUrl)) {
                    String urlName = new File(voiceUrl).getName();
                    postShortVoiceResource(urlName, duration, voiceUrl, voiceWordResult);
                } else {
                    if (!TextUtils.isEmpty(voiceWordResult)) {
                        postTextResource(voiceWordResult);
                    }
                }
            }

            @Override
            public void videoCallback(String url, long duration) {
                // Only urls ending in "vod" are sent. The upload name replaces every "vod" in the
                // file name with "mp4", e.g. "/x/clip.vod" gives "clip.mp4".
                if (!TextUtils.isEmpty(url) && url.endsWith("vod")) {
                    String shotUrl = new File(url).getName().replaceAll("vod", "mp4");
                    postShortVideoResource(shotUrl, duration, url);
                }
            }

            @Override
            public void rtcCallback(boolean video) {
                dealWithCall(video);
            }

            @Override
            public void liveCallback(boolean video) {

            }

            @Override
            public void forward(boolean video) {

            }

            @Override
            public void stickerCallback(String stickerId) {

            }
        });
        // Touching the list collapses the chat bar's bottom panel; returning false leaves
        // scrolling and item taps to the list itself.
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
            public void onItemDelect(final Chat chat) {
                // The dialog cannot be cancelled by the user, so it stays until the delete
                // callback dismisses it.
                final ProgressDialog progress = ProgressDialog.show(activity, null,
                        getString(R.string.please_wait), false, false);
                // pvk can still be empty if nothing was stored when initData ran, so storage is
                // read again before the delete.
                if (TextUtils.isEmpty(pvk)) {
                    String PersistName = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                    PersistStorage storage =
                            PersistStorage.getStorage(PersistName);
                    pvk = storage.getString("_user_pvk" +
                            AppConfiguration.get().ACCOUNT_ID, "");
                }
                // The message is deleted by its Title, which is the server id set once the send
                // succeeded, on the chain taken from its extra info.
                ChainUtil.deleteRoomMessage(chat.getExtraInfo("onChain"),
                        String.valueOf(AppConfiguration.get().ACCOUNT_ID), targetId, chat.Title, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                progress.dismiss();
                                if (success) {
                                    // Matching is by title rather than by object identity, so the
                                    // entry is found even after the list was refilled with new
                                    // Chat objects; only the first match is removed.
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
                                    // Called with the list after removal, even when no listed
                                    // entry matched the title.
                                    ChainUtil.removeLocalRoomMessage(datas, "get_ChatMessageList"
                                            , 15,
                                            chat.getExtraInfo("onChain"),
                                            String.valueOf(AppConfiguration.get().ACCOUNT_ID), targetId);
                                    listAdapter.setData(datas);
                                } else {
                                    // On failure the list is left unchanged and only a toast is
                                    // shown.
                                    Toast.makeText(activity, activity.getString(R.string.tip_failed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

            }
        });
    }

    /**
     * Starts a call only when an invite contract id is configured; otherwise nothing happens. The
     * mode argument is 3 for video and 4 for voice, and the room name is the app id followed by
     * the account id, e.g. app "abc" and account 7 give "abc7".
     */
    private void dealWithCall(final boolean video) {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            InviteCallRtcActivity.start(activity, AppConfiguration.get().APP + AppConfiguration.get().ACCOUNT_ID, false
                    , 1, AppConfiguration.get().ACCOUNT_ID, video ? 3 : 4, targetId);
        }
    }

    /**
     * Uploads a voice clip, then sends a message with its download url, duration and optional
     * recognised text. The key is "flash/", the time in seconds, "/", the account, "-" and the
     * file name, e.g. 1234567 ms, account 7 and "a.amr" give "flash/1234/7-a.amr".
     */
    private void postShortVoiceResource(String file, final long duration, String voiceUrl,
                                        final String text) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        long timeStamp = System.currentTimeMillis();
        String key = "flash/" + timeStamp / 1000 + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + file;
        transferMgr.enqueue(timeStamp, key, voiceUrl, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String filePath, String fileId, final String key, Long size) {
                // The send runs on the UI thread because it edits datas and scrolls listView.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The url is derived from the key reported by the upload, not from the
                        // local file path.
                        final String url = transferMgr.getDownloadUrl(key);
                        final EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        // Create time is in seconds, and the same value becomes the Chat's
                        // CreateTime that loadData compares when spotting duplicates.
                        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        hotNewsBean.setDuration(duration);
                        hotNewsBean.setAudio_url(url);
                        if (!TextUtils.isEmpty(text)) {
                            hotNewsBean.setDescription(text);
                        }
                        final Gson gson = new Gson();
                        final String data = gson.toJson(hotNewsBean);
                        final Chat chat = new Chat();
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        chat.Message = data;
                        // ExtraInfo holds the chain as "#onChain=" plus its value; the delete
                        // handler passes chat.getExtraInfo("onChain") when removing a message.
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = targetId;
                        // OriginalID is set only when targetId parses as a long; otherwise it
                        // keeps its default.
                        if (Util.isLong(targetId)) {
                            chat.OriginalID = Long.valueOf(targetId);
                        }
                        chat.CreateTime = hotNewsBean.getCreate_time();
                        // The message is shown at once, before the chain call returns.
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        ChainUtil.sendChatComment(onChain, String.valueOf(AppConfiguration.get
                                ().ACCOUNT_ID), targetId, data, pvk, new IDCallback() {
                            @Override
                            public void callback(boolean success, String id, String text) {
                                // On success the entry is removed and re-added with its server id
                                // as Title, which moves it to the end of the list. On failure it
                                // stays listed without a Title, and a failed PostStateEvent is
                                // posted.
                                if (success && listAdapter != null && !TextUtils.isEmpty(id)) {
                                    datas.remove(chat);
                                    chat.Title = id;
                                    datas.add(chat);
                                    listAdapter.setData(datas);
                                    listView.scrollToPosition(datas.size() - 1);
                                    hotNewsBean.setId(id);
                                    //发推送通知
                                    notificationToTarget(gson, hotNewsBean);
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
            public void onProgress(int bytesDone, int bytesTotal) {

            }

            @Override
            public void onFailure() {
                // The message was never added to the list, since building it happens only in
                // onSuccess.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Sends a text message; nothing is uploaded, so the entry appears as soon as the user sends.
     */
    private void postTextResource(final String text) {
        final EosHotNewsBean hotNewsBean = new EosHotNewsBean();
        hotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        String msg = text.replaceAll("\"", "\\\"");
        // When the text contains an ASCII colon, the description is the original text with every
        // colon replaced by a full-width one, e.g. "a:b" becomes "a：b"; otherwise msg is used.
        if (msg.contains(":")) {
            String mText = text.replaceAll(":", "：");
            hotNewsBean.setDescription(mText);
        } else {
            hotNewsBean.setDescription(msg);
        }
        final Gson gson = new Gson();
        final String data = gson.toJson(hotNewsBean);
        final Chat chat = new Chat();
        chat.Message = data;
        chat.ExtraInfo = "#onChain=" + onChain;
        chat.tag_Action = targetId;
        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
        if (Util.isLong(targetId)) {
            chat.OriginalID = Long.valueOf(targetId);
        }
        chat.CreateTime = hotNewsBean.getCreate_time();
        datas.add(chat);
        listAdapter.setData(datas);
        listView.scrollToPosition(datas.size() - 1);
        ChainUtil.sendChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                targetId, data, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String text) {
                        // Same success and failure handling as the media sends: re-add with the
                        // server id, notify the target, then post the state event.
                        if (success && listAdapter != null && !TextUtils.isEmpty(id)) {
                            datas.remove(chat);
                            chat.Title = id;
                            datas.add(chat);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                            hotNewsBean.setId(id);
                            //发推送通知
                            notificationToTarget(gson, hotNewsBean);
                            EventBus.getBus().post(new PostStateEvent(true, chat.Message));
                        } else {
                            EventBus.getBus().post(new PostStateEvent(false, chat.Message));
                        }
                    }
                });
    }

    /**
     * Uploads a video, then sends a message with its url and duration; onActivityResult passes -1
     * as duration. Key example: chain "c", account 7, 1234567 ms and file "v.mp4" give
     * "flash/c/7/1234-v.mp4".
     */
    private void postShortVideoResource(final String file, final long duration, final String url) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        long mTimeStamp = System.currentTimeMillis();
        String key = "flash/" + onChain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" +
                mTimeStamp / 1000 + "-" + file;
        transferMgr.enqueue(mTimeStamp, key, url, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onProgress(int bytesCurrent, int total) {
            }

            @Override
            public void onSuccess(String mFilePath, String mFileId, final String key, Long size) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String url = transferMgr.getDownloadUrl(key);
                        final EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        hotNewsBean.setDuration(duration);
                        // Only the video url and duration are set; no description is added.
                        hotNewsBean.setVideo_url(url);
                        final Gson gson = new Gson();
                        final String data = gson.toJson(hotNewsBean);
                        final Chat chat = new Chat();
                        chat.Message = data;
                        chat.ExtraInfo = "#onChain=" + onChain;
                        chat.tag_Action = targetId;
                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                        if (Util.isLong(targetId)) {
                            chat.OriginalID = Long.valueOf(targetId);
                        }
                        chat.CreateTime = hotNewsBean.getCreate_time();
                        datas.add(chat);
                        listAdapter.setData(datas);
                        listView.scrollToPosition(datas.size() - 1);
                        ChainUtil.sendChatComment(onChain, String.valueOf(AppConfiguration.get()
                                        .ACCOUNT_ID),
                                targetId, data, pvk, new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String id, String text) {
                                        if (success && listAdapter != null && !TextUtils.isEmpty(id)) {
                                            datas.remove(chat);
                                            chat.Title = id;
                                            datas.add(chat);
                                            listAdapter.setData(datas);
                                            listView.scrollToPosition(datas.size() - 1);
                                            hotNewsBean.setId(id);
                                            //发推送通知
                                            notificationToTarget(gson, hotNewsBean);
                                            EventBus.getBus().post(new PostStateEvent(true, chat
                                                    .Message));
                                        } else {
                                            EventBus.getBus().post(new PostStateEvent(false, chat
                                                    .Message));
                                        }
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure() {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * 向目标推送消息
     */
    private void notificationToTarget(final Gson gson, final EosHotNewsBean bean) {
        // The sender's own profile is fetched first so the push can carry display names. The push
        // is built in the callback even when the event is null, in which case the names are left
        // unset.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event e) {
                SNS.Account account = new SNS.Account(String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().endpoint,
                        AppConfiguration.get().awstopic, String.valueOf(AppConfiguration.get().ACCOUNT_ID), null);
                Apns apns = new Apns();
                Apns.ApsBean aps = new Apns.ApsBean();
                // bean is the caller's object, so its type and names are changed in place before
                // it is serialised as the chat payload.
                bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                bean.setType(1);
                if (e != null) {
                    bean.setTitle(e.FirstName);
                    bean.setAccountName(e.LastName);
                    aps.setFrom(e.FirstName);
                }
                // data is taken after the profile names were applied; data1, built below, is the
                // APNs wrapper around aps.
                String data = gson.toJson(bean);
                aps.setMate(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                aps.setCreate_time(String.valueOf(bean.getCreate_time()));
                // The alert text follows a fixed priority: image, video, file, audio, link,
                // description, then a generic text. For example, a bean with both a video and an
                // audio url gets the video tip.
                if (!TextUtils.isEmpty(bean.getImage_url())) {
                    aps.setAlert(activity.getString(R.string.tip_pic));
                } else if (!TextUtils.isEmpty(bean.getVideo_url())) {
                    aps.setAlert(activity.getString(R.string.tip_video));
                } else if (!TextUtils.isEmpty(bean.getFileUrl())) {
                    aps.setAlert(activity.getString(R.string.tip_file));
                } else if (!TextUtils.isEmpty(bean.getAudio_url())) {
                    aps.setAlert(activity.getString(R.string.tip_audio));
                } else if (!TextUtils.isEmpty(bean.getLink_url())) {
                    aps.setAlert(activity.getString(R.string.tip_link));
                } else if (!TextUtils.isEmpty(bean.getDescription())) {
                    aps.setAlert(bean.getDescription());
                } else {
                    aps.setAlert(activity.getString(R.string.other));
                }
                aps.setId(bean.getId());
                aps.setBadge("1");
                aps.setCategory("myNotificationCategory");
                // Media urls are copied into aps only when present, so absent fields stay unset in
                // the APNs JSON.
                if (!TextUtils.isEmpty(bean.getImage_url())) {
                    aps.setImage_url(bean.getImage_url());
                }
                if (!TextUtils.isEmpty(bean.getVideo_url())) {
                    aps.setVideo_url(bean.getVideo_url());
                }
                if (!TextUtils.isEmpty(bean.getAudio_url())) {
                    aps.setAudio_url(bean.getAudio_url());
                }
                aps.setMutablecontent(1);
                aps.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                aps.setNotificationType(1);
                aps.setEOSChatType(101);
                aps.setSound("default");
                apns.setAps(aps);
                // After serialising, the bean's id is saved for this target and both payloads are
                // pushed to the target's chat room.
                String data1 = gson.toJson(apns);
                //存储
                saveToTarget(bean);
                account.pushToChatRoom(data, data1, targetId, false);
            }
        });
    }

    /**
     * Request 2 returns photo paths under "photos", and each non-empty one is uploaded and sent
     * separately. Request 10 returns video paths under "videos", of which only the first is sent,
     * with duration -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] mPhotoUrl = data.getStringArrayExtra("photos");
                for (String url : mPhotoUrl) {
                    if (!TextUtils.isEmpty(url)) {
                        addUploadImage(url);
                    }
                }
            } else if (requestCode == 10) {
                String[] urls = data.getStringArrayExtra("videos");
                if (urls.length > 0) {
                    String fileUrl = urls[0];
                    postShortVideoResource(new File(fileUrl).getName(), -1, fileUrl);
                }
            }
        }
    }

    /**
     * Uploads an existing local image and then sends a message with its url; a missing file sends
     * nothing and shows no message. Key example: account 7, chain "c" and 1234567 ms give
     * "flash/7/scc-1234567.jpg".
     */
    private void addUploadImage(String fileStr) {
        File file = new File(fileStr);
        if (file.exists()) {
            String path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc"
                    + onChain + "-" + System.currentTimeMillis() + ".jpg";
            final TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(path, fileStr, new TransferUploadListener() {
                @Override
                public void onSuccess(Long aLong, String filePath, final String key) {
                    // The send runs on the UI thread because it edits datas and scrolls listView.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String url = transferMgr.getDownloadUrl(key);
                            final EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                            hotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                            hotNewsBean.setImage_url(url);
                            final Gson gson = new Gson();
                            final String data = gson.toJson(hotNewsBean);
                            final Chat chat = new Chat();
                            chat.Message = data;
                            chat.ExtraInfo = "#onChain=" + onChain;
                            chat.tag_Action = targetId;
                            chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                            if (Util.isLong(targetId)) {
                                chat.OriginalID = Long.valueOf(targetId);
                            }
                            chat.CreateTime = hotNewsBean.getCreate_time();
                            datas.add(chat);
                            listAdapter.setData(datas);
                            listView.scrollToPosition(datas.size() - 1);
                            ChainUtil.sendChatComment(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                    targetId, data, pvk, new IDCallback() {
                                        @Override
                                        public void callback(boolean success, String id, String text) {
                                            if (success && listAdapter != null && !TextUtils.isEmpty(id)) {
                                                datas.remove(chat);
                                                chat.Title = id;
                                                datas.add(chat);
                                                listAdapter.setData(datas);
                                                listView.scrollToPosition(datas.size() - 1);
                                                hotNewsBean.setId(id);
                                                //发推送通知
                                                notificationToTarget(gson, hotNewsBean);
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
                public void onFailure(Long aLong) {
                    Toast.makeText(activity, "send failed", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    /**
     * 接收聊天室消息
     */
    @Subscribe
    public void whenChatRoomChanged(EosHotNewsBean bean) {
        // && binds tighter than ||, so this branch takes a bean that has a gk and a type other
        // than 1, or any bean when the room identity is missing, when it comes from this account,
        // or when its sender is not targetId. Only a bean from the target with no gk, or with type
        // 1, reaches loadData and is shown in the list.
        if (!TextUtils.isEmpty(bean.getGk()) && bean.getType() != 1
                || TextUtils.isEmpty(targetId) || TextUtils.isEmpty(onChain) ||
                AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id())
                || !targetId.equals(String.valueOf(bean.getAccount_id()))) {
            // Mute is looked up per gk in the "group_mute" preferences and defaults to not muted.
            boolean isMute = activity.getSharedPreferences("group_mute",
                    Context.MODE_PRIVATE).getBoolean(bean.getGk(), false);
            // Type 110 refreshes the timeline and, when a description is present, either opens a
            // call room or raises a notification.
            if (bean.getType() == 110) {
                EventBus.getBus().post(new RefreshTimeLineEvent());
                if (!TextUtils.isEmpty(bean.getDescription())) {
                    if (bean.getDescription().contains("mList")
                            && ChainUtil.inMemberList(bean.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        // Takes the text after "mList=" up to the next "&" or the end, e.g.
                        // "a=1&mList=5,7&b=2" yields "5,7".
                        Pattern p = Pattern.compile("mList=(.*?)(&|$)");
                        Matcher m = p.matcher(bean.getDescription());
                        if (m.find()) {
                            int type = 10;
                            String mlists = m.group(1);
                            WebRtcRoomActivity.start(activity, bean.getGk(), bean.getAccount_id(),
                                    mlists, type, bean.getDescription());
                        }
                    } else if (!bean.getDescription().contains("mList")) {
                        // Without a member list the call has two members, the sender and this
                        // account, e.g. sender 5 and account 7 give "5,7".
                        int type = 11;
                        String mlists = bean.getAccount_id() + "," +
                                AppConfiguration.get().ACCOUNT_ID;
                        WebRtcRoomActivity.start(activity, bean.getGk(), bean.getAccount_id(), mlists, type, bean.getDescription());
                    } else {
                        // Reached when a member list exists but this account is not in it; a
                        // notification is raised unless muted or sent by this account.
                        if (!AppConfiguration.get().ACCOUNT_ID.equals(bean.getAccount_id())) {
                            if (!isMute) {
                                NotificationManager manager = (NotificationManager)
                                        activity.getSystemService(
                                                Context.NOTIFICATION_SERVICE);
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent pi = PendingIntent.getActivity(activity, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification.Builder mBuilder;
                                // From Android O a channel id is required, and the app id is used
                                // as that channel.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mBuilder = new Notification.Builder(activity,
                                            AppConfiguration.get().APP);
                                } else {
                                    mBuilder = new Notification.Builder(activity);
                                }
                                mBuilder.setAutoCancel(true);
                                if (!TextUtils.isEmpty(bean.getAccountName())) {
                                    mBuilder.setContentTitle(bean.getAccountName());
                                }
                                if (!TextUtils.isEmpty(bean.getTitle())) {
                                    mBuilder.setContentText(bean.getTitle());
                                }
                                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                mBuilder.setWhen(System.currentTimeMillis())
                                        .setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(pi);
                                if (null != manager) {
                                    // The notification id is the sender's account id parsed as an
                                    // int, so a newer notification from the same sender replaces
                                    // the older one; a non-positive id falls back to 10.
                                    if (bean.getAccount_id() > 0) {
                                        manager.notify(Integer.valueOf(bean.getAccount_id() + ""),
                                                mBuilder.build());
                                    } else {
                                        manager.notify(10, mBuilder.build());
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (bean.getType() == 111) {
                // Type 111 refreshes the timeline and cancels the notification tagged
                // "CALL_NOTIFICATION" with id 110. Notifications posted in this method carry no
                // tag, so this cancel does not remove them.
                EventBus.getBus().post(new RefreshTimeLineEvent());
                //取消通知
                NotificationManager manager = (NotificationManager)
                        activity.getSystemService(
                                Context.NOTIFICATION_SERVICE);
                if (null != manager) {
                    manager.cancel("CALL_NOTIFICATION", 110);
                }
            } else if (bean.getType() != 100 && bean.getType() != 101) {
                if (!isMute) {
                    final NotificationManager manager = (NotificationManager)
                            activity.getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final PendingIntent pi = PendingIntent.getActivity(activity, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification.Builder mBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(activity,
                                AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(activity);
                    }
                    mBuilder.setAutoCancel(true);
                    // Type 51 shows the bean's name with a fixed invite text instead of its title
                    // and description.
                    if (bean.getType() == 51) {
                        mBuilder.setContentTitle(bean.getName());
                        mBuilder.setContentText(activity.getText(R.string.tip_invite_message));
                    } else {
                        String title = bean.getTitle();
                        if (!TextUtils.isEmpty(title)) {
                            mBuilder.setContentTitle(title);
                        }
                        if (!TextUtils.isEmpty(bean.getDescription())) {
                            String data = bean.getDescription();
                            // The description can carry the literal backslash-u escape text for
                            // "<" and ">", which is turned back into the characters before
                            // ChainCommonUtil formats it.
                            if (data.contains("\\u003c")) {
                                data = data.replace("\\u003c", "<");
                            }
                            if (data.contains("\\u003e")) {
                                data = data.replace("\\u003e", ">");
                            }
                            mBuilder.setContentText(ChainCommonUtil.analyseData(new SpannableStringBuilder(data), activity));
                        }
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    if (!TextUtils.isEmpty(bean.getImage_url())) {
                        String real_img_url;
                        // Only the first of a comma-separated list of image urls is loaded, e.g.
                        // "a.jpg,b.jpg" loads "a.jpg".
                        if (bean.getImage_url().contains(",")) {
                            String[] imgs = bean.getImage_url().split(",");
                            real_img_url = imgs[0];
                        } else {
                            real_img_url = bean.getImage_url();
                        }
                        // The notification is posted whether or not the image loads, with a large
                        // icon only on success. A null bitmap in onBitmapLoaded posts nothing.
                        Picasso.with(activity).load(real_img_url).into(HeldTarget.hold(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                if (null != bitmap) {
                                    mBuilder.setLargeIcon(bitmap)
                                            .setWhen(System.currentTimeMillis())
                                            .setShowWhen(true)
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                            .setContentIntent(pi);
                                    if (null != manager) {
                                        if (bean.getAccount_id() > 0) {
                                            manager.notify(Integer.valueOf(bean.getAccount_id() + ""),
                                                    mBuilder.build());
                                        } else {
                                            manager.notify(10, mBuilder.build());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                mBuilder.setWhen(System.currentTimeMillis())
                                        .setShowWhen(true)
                                        .setDefaults(Notification.DEFAULT_SOUND)
                                        .setContentIntent(pi);
                                if (null != manager) {
                                    if (bean.getAccount_id() > 0) {
                                        manager.notify(Integer.valueOf(bean.getAccount_id() + ""),
                                                mBuilder.build());
                                    } else {
                                        manager.notify(10, mBuilder.build());
                                    }
                                }

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        }));
                    } else {
                        // Without an image the notification is posted at once, with the same id
                        // rule as the image path.
                        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(pi);
                        if (null != manager) {
                            if (bean.getAccount_id() > 0) {
                                manager.notify(Integer.valueOf(bean.getAccount_id() + ""),
                                        mBuilder.build());
                            } else {
                                manager.notify(10, mBuilder.build());
                            }
                        }
                    }
                }
            }
        } else {
            loadData(bean);
        }
    }

    /**
     * Releases the adapter and unregisters from the bus, after which no room events reach
     * whenChatRoomChanged.
     */
    @Override
    public void onDestroy() {
        if (null != listAdapter) {
            listAdapter.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

}
