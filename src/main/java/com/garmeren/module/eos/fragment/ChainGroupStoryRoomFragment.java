/*
 * Shows one group chat room and lets the user read, send and delete its messages. Messages are
 * stored and fetched through ChainUtil, using the chain id onChain, the room key gk and a private
 * key read from local storage. Fragment creation reads the arguments and registers with the Otto
 * bus. The view step builds a temporary chat bar and asks for the group info; once that arrives,
 * the cached room item sets the user's role and the bar mode, cached messages are shown, the
 * remote list is fetched, and the send and delete handlers are wired up. Each send path builds an
 * EosHotNewsBean JSON and puts a local Chat at the top of the shared datas list before the network
 * send. Bus events refresh or clear the list, fill the chat bar, start incoming calls or post
 * system notifications.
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
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.ClearChatMessageEvent;
import com.garmeren.android.events.GroupRoomChangedEvent;
import com.garmeren.android.events.GroupRoomMessageEditEvent;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.HeldTarget;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcChatActivity;
import com.garmeren.module.eos.activity.RoomEditActivity;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChainGroupStoryRoomFragment extends Fragment{
    private RecyclerView listView;
    /**
     * Backing list for listAdapter, shared by every load, send and delete path. Loads from local
     * storage or the chain replace its contents. Local sends insert at index 0 before the network
     * confirms them.
     */
    private List<Chat> datas;
    private View contentView;
    private String onChain;
    private String gk;
    private String title;
    private Activity activity;
    private SwipeRefreshLayout refreshPullDownView;
    private ChainRoomChatBarHelper chatBarHelper;
    private String mLiveUrl;
    private String liveMeetingUrl;
    private LinearLayoutManager mLayoutManager;
    private GroupChatItem.ResultBean resultBean;
    /**
     * Private key handed to every ChainUtil read and write. It is loaded lazily from
     * PersistStorage and stays an empty string when nothing is stored, so each user of it checks
     * for empty and reloads first.
     */
    private String pvk;
    private ChainChatListAdapter listAdapter;
    /**
     * Stays -1 until the group info callback sets it from chat.Type. The value 11 selects the
     * direct RTC call path, the profile-name title lookup, the first-other-member call target and
     * the flag passed to the edit screen.
     */
    private double roomType = -1;
    /**
     * Layout style handed to the adapter each time data is pushed to it; nothing in this class
     * changes it from 0.
     */
    private Integer style = 0;
    /**
     * Set only when the current account id, as a string, equals the cached room's owner. Together
     * with hasGroup it picks chat bar mode 2 instead of 5.
     */
    private boolean isHost=false;//是否是群主
    /**
     * Set only when the current account id appears in the cached room's streamer list.
     */
    private boolean hasGroup=false;//是否是主持人
    /**
     * Filled only for room type 11, with the first member account that is not the current user. It
     * becomes the callee and the first mList entry in dealRtcCall.
     */
    private String rtcTargetAccountId;

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why
     * onCreate restores onChain, gk and title from the arguments instead of relying on fields set
     * in a factory.
     */
    public ChainGroupStoryRoomFragment() {
        // Required empty public constructor
    }

    /**
     * Produces a fragment with an empty argument bundle. onCreate then reads null for onChain, gk
     * and title, so every chain call made by this instance gets null room identifiers.
     */
    public static ChainGroupStoryRoomFragment newInstance() {
        ChainGroupStoryRoomFragment fragment = new ChainGroupStoryRoomFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the fields directly and also writes them into the arguments. The direct assignment only
     * lasts until onCreate, which overwrites the fields with the same values from the bundle;
     * after re-creation only the bundle copy survives.
     */
    public static Fragment newInstance(String onChain, String gk, String title) {
        ChainGroupStoryRoomFragment fragment = new ChainGroupStoryRoomFragment();
        fragment.onChain=onChain;
        fragment.gk=gk;
        fragment.title=title;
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
        if (context instanceof Activity){
            this.activity = (Activity)context;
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
        EventBus.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_bot_chat_room, container, false);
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
    public boolean onOptionsItemSelected(MenuItem menu) {
        if (menu.getItemId() == R.id.action_option) {
            RoomEditActivity.goGroupEditChatRoom(activity,onChain,gk,roomType==11);
        }
        return super.onOptionsItemSelected(menu);
    }

    //初始化
    private void init() {
        initView();
        initGroupInfo();
    }

    //获取群信息
    private void initGroupInfo() {
        //获取用户私钥
        if (TextUtils.isEmpty(pvk)){
            PersistStorage preferences= PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk=preferences.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        // When the chat comes back null the method stops there. The menu stays hidden, initData
        // and initListener never run, and the list keeps no adapter.
        ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (null== chat) {
                    return;
                }
                // roomType is stored before the UI work, so every later branch on type 11 sees the
                // real value.
                roomType=chat.Type.intValue();
                setHasOptionsMenu(true);
                // The rest touches views and the adapter, so it is posted to the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //获取缓存的群信息
                        SharedPreferences preferences = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                        // The room item JSON cached under gk decides everything below. If nothing
                        // is cached for this room, no messages are loaded, no listeners are
                        // attached, and the temporary bar from initView stays in place.
                        String string = preferences.getString(gk, "");
                        if (!TextUtils.isEmpty(string)) {
                            resultBean = new Gson().fromJson(string, GroupChatItem.ResultBean.class);
                            // Owner ids are compared as strings, so the numeric account id is
                            // converted before the equals check.
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(resultBean.getOwner())) {
                                isHost = true;
                            }
                            liveMeetingUrl = resultBean.getLive_meeting();
                            // Stops at the first streamer entry equal to the current account; null
                            // entries are skipped rather than compared.
                            if (resultBean.getStreamer_list() != null && resultBean.getStreamer_list().size() > 0) {
                                List<String> streamer_list = resultBean.getStreamer_list();
                                for (String streamer: streamer_list) {
                                    if (streamer != null && streamer.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                            }
                            List<GroupChatItem.ResultBean.MembersBean> members = resultBean.getMembers();
                            // Picks the call partner for type 11 rooms: members [7, 42] with
                            // current account 7 skips 7 and sets 42. If every member is the
                            // current account, the target stays null.
                            if (roomType == 11 && members != null) {
                                for (GroupChatItem.ResultBean.MembersBean member: members) {
                                    if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(member.getAccount())) continue;
                                    rtcTargetAccountId = member.getAccount();
                                    break;
                                }
                            }
                            //权限判断
                            if (isHost || hasGroup) {
                                chatBarHelper = new ChainRoomChatBarHelper(activity,2,roomType).initView(contentView.findViewById(R.id.action_bottom_bar));
                            } else {
                                chatBarHelper = new ChainRoomChatBarHelper(activity,5,roomType).initView(contentView.findViewById(R.id.action_bottom_bar));
                            }
                            chatBarHelper.setOnChain(onChain,gk);
                            // initData must run before initListener, because initData creates
                            // listAdapter and initListener attaches the item click listener to it.
                            initData();
                            initListener();
                        }
                    }
                });
            }

        });

    }

    //初始化控件
    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        //初始化键盘
        chatBarHelper=new ChainRoomChatBarHelper(activity,2,roomType)
                .initView(contentView.findViewById(R.id.action_bottom_bar));
        chatBarHelper.setOnChain(onChain,gk);

    }

    //初始化聊天记录
    private void initData() {
        if (TextUtils.isEmpty(pvk)){
            PersistStorage preferences= PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk=preferences.getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        listAdapter=new ChainChatListAdapter((FragmentActivity) activity);
        listAdapter.setStyle(style);
        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // An existing datas list is kept, so a second call adds onto the same list the adapter
        // already holds.
        if (null == datas) {
            datas = new ArrayList<Chat>();
        }
        // In type 11 rooms a numeric title is treated as an account id. It is swapped for that
        // profile's first name when the callback's ret value is 1, so later notifications use the
        // name instead of the id.
        if (roomType==11d&&Util.isLong(title)){
            UserProxy.getInstance().getProfile(Long.valueOf(title), new EventCallback() {
                @Override
                public void callback(Event chatMessageData) {
                    if (ret==1&&chatMessageData!=null){
                        title=chatMessageData.FirstName;
                    }
                }
            });
        }
        // Runs last so cached messages show before the network fetch that loadLocalData chains to.
        loadLocalData();
    }


    /**
     * Stores the message id under "id" in storage named by the md5 of "group_data" plus gk. Each
     * call overwrites the previous id for the same room.
     */
    private void saveToTarget(EosHotNewsBean eosHotNewsBean) {
        PersistStorage sharedPreferences=PersistStorage.getStorage(Util.md5("group_data"+gk));
        sharedPreferences.putString("id",eosHotNewsBean.getId());
        sharedPreferences.commit();
    }

    //读取本地缓存 ( 立即响应 )
    private void loadLocalData(){
        ChainUtil.loadLocalFromChatGroupMessage(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID),gk,pvk,new ChainListCallback(){
            @Override
            public void callback(boolean success, List<Chat> list) {
                if (success&&list.size()>0){
                    datas.clear();
                    datas.addAll(list);
                    listAdapter.setStyle(style);
                    listAdapter.setData(datas);
                }
                getChatList(true,"-1");
            }
        });
    }

    //获取最新聊天信息
    private void getChatList(boolean fromblock, String onBlock) {
        ChainUtil.getGroupChatMessageList(onChain,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().chainDbDomain,fromblock,gk,pvk,onBlock,"-1",new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> list) {
                        if (refreshPullDownView.isRefreshing()) {
                            refreshPullDownView.setRefreshing(false);
                        }
                        // Only a successful, non-empty result replaces datas. On failure or an
                        // empty result, the current list, including messages sent locally but not
                        // yet confirmed, is pushed to the adapter again unchanged.
                        if (success&&list!=null&&list.size()>0){
                            datas.clear();
                            datas.addAll(list);
                            listAdapter.setStyle(style);
                            listAdapter.setData(datas);
                        }else {
                            // With nothing loaded yet, the adapter is left untouched rather than
                            // given an empty list.
                            if (null == datas || datas.size() <= 0) {
                                return;
                            }
                            listAdapter.setStyle(style);
                            listAdapter.setData(datas);
                        }
                    }
                });
    }

    //初始化监听
    private void initListener() {
        chatBarHelper.setCallback(new ChainRoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String s) {
                // Empty text never reaches postTextResource; a toast is shown instead.
                if (!TextUtils.isEmpty(s)){
                    postTextResource(s);
                }else {
                    Toast.makeText(activity,R.string.tip_message_null,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void stickerCallback(String s) {

            }

            @Override
            public void liveCallback(boolean b) {
                privilegeCheck();
            }

            @Override
            public void voiceCallback(String localpath, String text, long duration) {
                //语音处理
                if (!TextUtils.isEmpty(localpath)) {
                    File file = new File(localpath);
                    String fileName = file.getName();
                    postShortVoiceResource(fileName,  duration, localpath,text);
                }else {
                    if (!TextUtils.isEmpty(text)){
                        postTextResource(text);
                    }
                }
            }

            @Override
            public void videoCallback(String localpath,long duration) {
                // Only recordings whose path ends in "vod" are uploaded. replaceAll rewrites every
                // "vod" in the file name, so "clip.vod" becomes "clip.mp4" and "vodclip.vod"
                // becomes "mp4clip.mp4".
                if (!TextUtils.isEmpty(localpath)&&localpath.endsWith("vod")) {//上传本地小视频
                    File file = new File(localpath);
                    String fileName = file.getName().replaceAll("vod","mp4");
                    postShortVideoResource(fileName,duration,localpath);
                }
            }

            @Override
            public void forward(boolean b) {
            }

            @Override
            public void rtcCallback(boolean b) {
                dealRtcCall(b);
            }
        });
        //刷新列表
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPullDownView.setRefreshing(true);
                getChatList(true,"-1");
            }
        });
        // Touching the list folds away the bar's bottom panel. Returning false leaves the event to
        // the RecyclerView, so scrolling still works.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != chatBarHelper) {
                    chatBarHelper.closeBottomUp();
                }
                return false;
            }
        });
        listAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemDelect(Chat data) {

                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                if (TextUtils.isEmpty(pvk)){
                    PersistStorage storage= PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk=storage.getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
                }
                ChainUtil.deleteGroupRoomMessage(data.getExtraInfo("onChain"),
                        String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, data.Title, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean success) {
                                progress.dismiss();

                                // On success the matching message, found by title, is not removed.
                                // Its Type becomes 102 when the current account wrote it and 103
                                // otherwise, and the adapter redraws it in that state.
                                if (success){
                                    for (Chat chat:datas){
                                        if (data.getTitle().equals(chat.getTitle())){
                                            if (data.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                                                chat.Type=102;
                                            }else {
                                                chat.Type=103;
                                            }
                                            break;
                                        }
                                    }
                                    listAdapter.setData(datas);
                                    // The room list is fetched again, but this callback discards
                                    // the result, so the screen keeps the locally marked entry.
                                    ChainUtil.getGroupChatMessageList(onChain,
                                            String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                            AppConfiguration.get().chainDbDomain,true,gk,pvk,"-1","-1",new ChainListCallback() {
                                                @Override
                                                public void callback(boolean success, List<Chat> list) {
                                                }
                                            });
                                }else {
                                    Toast.makeText(activity,activity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                                }
                            };
                        });
            }
        });

    }

    //处理rtc连麦
    private void dealRtcCall(boolean isVideo) {
        if (roomType == 11) {
            if (isVideo) {
                goLiveMeeting("aliRTC://video?room=" + gk + "&mList=" + rtcTargetAccountId + "," + AppConfiguration.get().ACCOUNT_ID, isVideo);
            } else {
                goLiveMeeting("aliRTC://audio?room=" + gk + "&mList=" + rtcTargetAccountId + "," + AppConfiguration.get().ACCOUNT_ID, isVideo);
            }
        } else {
            ContainerActivity.go(activity, onChain, gk, isVideo ? 3 : 4, 53,chatBarHelper == null || chatBarHelper.isPremium);
        }
    }

    //进入连麦页面
    private void goLiveMeeting(String liveMeeting,boolean isVideo) {
        ChainUtil.changeGroupliveMeetingRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), liveMeeting, TextUtils.isEmpty(liveMeeting) ? "Live call ended" : "Live call started",
                gk, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean success, String chainId, String block) {
                        if (success){
                            // mLiveUrl is updated on the main thread together with the activity
                            // launch, so it only records meetings the chain accepted.
                            activity.runOnUiThread(()->{
                                mLiveUrl = liveMeeting;
                                if (!TextUtils.isEmpty(liveMeeting))
                                    AliWebRtcChatActivity.call(activity, gk, true, rtcTargetAccountId, liveMeeting, isVideo);
                            });
                        }
                    }
                });
    }

    /**
     * 权限检测（直播功能）
     */
    private void privilegeCheck() {
        if (AppConfiguration.get().postId!=null&&AppConfiguration.get().postId>0){
            EventProxy.getInstance().getEvent(AppConfiguration.get().postId, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret ==1 && event != null){
                                if (event.hasTransferInfo("iPremium")) {
                                    Event myEvent = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                                    if (myEvent != null && myEvent.isExpired()) {
                                        Toast.makeText(activity, "您暂无权限开启该功能.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        goLive();
                                    }
                                } else {
                                    goLive();
                                }
                            }else {
                                // Any failed fetch, ret not 1 or a null event, ends with an
                                // unavailable toast rather than a live screen.
                                Toast.makeText(activity,"功能暂时无法使用",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 进入直播间
     */
    private void goLive() {
        List<NameValue> lives = NameValue.list();
        lives.add(new NameValue("RTMP", 1));
        lives.add(new NameValue("HLS", 2));
        OptionListDialog.show((FragmentActivity) activity, lives, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int option) {
                RoomEditActivity.goLiveSetting(activity, AppConfiguration.get().postId, gk, option,1);
            }
        });
    }


    //发送语音
    private void postShortVoiceResource(final String fileName, long duration, String localpath,String text) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String accountId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
        String currentTime = System.currentTimeMillis() / 1000 + "";
        final String key = "flash/" + currentTime + "/" + (accountId + "-" + fileName);
        transferMgr.enqueue(System.currentTimeMillis(), key, localpath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {

            int retryCount = 0;

            @Override
            public void onSuccess(String accountId,  String eventId, String key,Long id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download URL of the uploaded key becomes the message's audio_url,
                        // with the duration and optional transcript in the same JSON.
                        String url = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean hotNew = new EosHotNewsBean();
                        hotNew.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        hotNew.setCreate_time(System.currentTimeMillis()/1000);
                        hotNew.setDuration(duration);
                        hotNew.setAudio_url(url);
                        if (!TextUtils.isEmpty(text)) {
                            hotNew.setDescription(text);
                        }
                        Gson gson = new Gson();
                        String entityJson = gson.toJson(hotNew);
                        Chat data=new Chat();
                        data.AccountID= AppConfiguration.get().ACCOUNT_ID;
                        data.Message=entityJson;
                        data.ExtraInfo="#onChain="+onChain;
                        data.tag_Action=gk;
                        data.CreateTime=hotNew.getCreate_time();
                        // Inserted at the top before the chain send, so the voice message shows
                        // immediately. If the send fails, it stays until the next successful fetch
                        // replaces datas.
                        datas.add(0,data);
                        listAdapter.setData(datas);
                        ChainUtil.sendGroupChatComment(onChain,
                                String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, entityJson, pvk, new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String ChainId, String block,int commentCount) {
                                        // A successful send reloads the room from the chain. Both
                                        // outcomes post a PostStateEvent carrying the message
                                        // JSON, so other screens can track delivery.
                                        if (success&&listAdapter != null) {
                                            getChatList(true,"-1");
                                            EventBus.getBus().post(new PostStateEvent(true,data.Message));
                                        }else {
                                            EventBus.getBus().post(new PostStateEvent(false,data.Message));
                                        }
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure() {
                // Upload failures only show a toast; no message is added to the list.
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, int max) {
            }
        });
    }


    //处理消息
    private void postTextResource(String s) {
        EosHotNewsBean hotNew = new EosHotNewsBean();
        hotNew.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        hotNew.setCreate_time(System.currentTimeMillis()/1000);
        s=s.replaceAll("\"","\\\"");
        if (s.contains(":")) {
            hotNew.setDescription(s.replaceAll(":", "："));
        } else {
            hotNew.setDescription(s);
        }
        Gson gson = new Gson();
        final String entityJson = gson.toJson(hotNew);
        hotNew.toString();
        final Chat chat=new Chat();
        chat.AccountID= AppConfiguration.get().ACCOUNT_ID;
        chat.Message=entityJson;
        chat.ExtraInfo="#onChain="+onChain;
        chat.tag_Action=gk;
        chat.CreateTime=hotNew.getCreate_time();
        // The message is inserted at the top right away; a failed send leaves it there until the
        // next successful fetch replaces datas.
        datas.add(0, chat);
        listAdapter.setData(datas);
        ChainUtil.sendGroupChatComment(onChain,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, entityJson, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean success, String ChainId, String block,int commentCount) {
                        if (success&&listAdapter != null) {
                            getChatList(true,"-1");
                            EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                        }else {
                            EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                        }
                    }
                });

    }

    //发送短视频
    private void postShortVideoResource(final String fileName, long duration, String localpath) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String picKey = "flash/" + onChain + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + (System.currentTimeMillis()/1000) + "-" + fileName;
        transferMgr.enqueue(System.currentTimeMillis(),
                picKey, localpath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {

            int retryCount = 0;

            @Override
            public void onSuccess(String accountId,  String eventId, String key,Long id) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean hotNew = new EosHotNewsBean();
                        hotNew.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        hotNew.setCreate_time(System.currentTimeMillis()/1000);
                        // A duration is written only when positive. The picker paths in
                        // onActivityResult pass -1, so those videos go out without one.
                        if (duration>0)
                            hotNew.setDuration(duration);
                        hotNew.setVideo_url(url);
                        Gson gson = new Gson();
                        String entityJson = gson.toJson(hotNew);
                        Chat data=new Chat();
                        data.AccountID= AppConfiguration.get().ACCOUNT_ID;
                        data.Message=entityJson;
                        data.ExtraInfo="#onChain="+onChain;
                        data.tag_Action=gk;
                        data.CreateTime=hotNew.getCreate_time();
                        datas.add(0,data);
                        listAdapter.setData(datas);
                        ChainUtil.sendGroupChatComment(onChain,
                                String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, entityJson, pvk, new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String ChainId, String block,int commentCount) {
                                        if (success&&listAdapter != null) {
                                            getChatList(true,"-1");
                                            EventBus.getBus().post(new PostStateEvent(true,data.Message));
                                        }else {
                                            EventBus.getBus().post(new PostStateEvent(false,data.Message));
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
            public void onProgress(int progress, int max) {
            }
        });

    }

    //为特定用户推送消息
    private void notificationToTarget(final Gson gson, final EosHotNewsBean eosHotNewsBean) {
        //获取用户信息
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                SNS.Account account = null;
                try {
                    account = new SNS.Account(String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, String.valueOf(AppConfiguration.get().ACCOUNT_ID), null);
                    SNS sns = account.getSNS();
                    Apns sendApns = new Apns();
                    Apns.ApsBean aps = new Apns.ApsBean();
                    eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    eosHotNewsBean.setType(2);
                    eosHotNewsBean.setGk(gk);
                    if (roomType == 11&&event!=null) {
                        eosHotNewsBean.setTitle(event.FirstName);
                    }else {
                        eosHotNewsBean.setTitle(title);
                    }
                    if (event != null) {
                        eosHotNewsBean.setAccountName(event.FirstName);
                        aps.setFrom(event.FirstName);
                    }
                    final String entityJson = gson.toJson(eosHotNewsBean);
                    aps.setMate(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    aps.setCreate_time(String.valueOf(eosHotNewsBean.getCreate_time()));
                    // The alert text follows a fixed priority: image, video, file, audio, link,
                    // then the description itself, then a generic string. A bean with both an
                    // image and a video is announced as an image.
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        aps.setAlert(activity.getString(R.string.tip_pic));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        aps.setAlert(activity.getString(R.string.tip_video));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                        aps.setAlert(activity.getString(R.string.tip_file));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        aps.setAlert(activity.getString(R.string.tip_audio));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                        aps.setAlert(activity.getString(R.string.tip_link));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        aps.setAlert(eosHotNewsBean.getDescription());
                    } else {
                        aps.setAlert(activity.getString(R.string.other));
                    }
                    aps.setBadge("1");
                    aps.setCategory("myNotificationCategory");
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        aps.setImage_url(eosHotNewsBean.getImage_url());
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        aps.setVideo_url(eosHotNewsBean.getVideo_url());
                    }
                    if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        aps.setAudio_url(eosHotNewsBean.getAudio_url());
                    }
                    // Payload flags are fixed: mutable content 1, notification type 2 and chat
                    // type 102, with the message id and room key attached.
                    aps.setMutablecontent(1);
                    aps.setNotificationType(2);
                    aps.setId(eosHotNewsBean.getId());
                    aps.setEOSChatType(102);
                    aps.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    aps.setGk(gk);
                    if (roomType == 11&&event!=null) {
                        aps.setName(event.FirstName);
                    }else {
                        aps.setName(title);
                    }
                    aps.setSound("default");
                    sendApns.setAps(aps);
                    String s = gson.toJson(sendApns);
                    // sns.create() runs before the push, and the message id is saved for the room
                    // via saveToTarget just before pushToChatRoom sends the bean JSON and the
                    // payload JSON.
                    sns.create();
                    saveToTarget(eosHotNewsBean);
                    account.pushToChatRoom(entityJson, s, gk, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String[] photoes;
            if (requestCode == 31) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    if (path.endsWith(".jpg")) {
                        addUploadImage(path);
                    } else if (path.endsWith(".mp4")) {
                        File file = new File(path);
                        final String fileName = file.getName();
                        postShortVideoResource(fileName, -1, path);
                    } else {
                        File file = new File(path);
                        final String fileName = file.getName();
                        addUploadFile(path, fileName);
                    }
                }
            } else if (requestCode == 2) {
                photoes = data.getStringArrayExtra("photos");
                for (String photo : photoes) {
                    if (!TextUtils.isEmpty(photo)) {
                        addUploadImage(photo);
                    }
                }
            }else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    String localpath = videos[0];
                    File file = new File(localpath);
                    final String fileName = file.getName();
                    postShortVideoResource(fileName, -1,localpath);
                }
            }else if (requestCode==56){
               String fname = data.getStringExtra("fname");
                long accountID = data.getLongExtra("id", -1);
                chatBarHelper.setAtMembers(String.valueOf(accountID),fname);
            }
        }
    }

    //清除当前聊天记录
    @Subscribe
    public void clearLocalData(ClearChatMessageEvent clearChatMessageEvent){
        if (datas!=null&&listAdapter!=null){
            datas.clear();
            listAdapter.setData(datas);
        }
        ChainUtil.clearGroupChatMessage(onChain,String.valueOf(AppConfiguration.get().ACCOUNT_ID),AppConfiguration.get().chainDbDomain,gk,"-1");
        Toast.makeText(activity,activity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
    }

    /**
     * Files that no longer exist are skipped silently. The key is built only from the account and
     * file name, so uploading a file with the same name again from the same account reuses the
     * same key.
     */
    private void addUploadFile(String localpath, String fileName) {
        File file = new File(localpath);
        if (file.exists()) {
            final String picKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc-" + fileName;
            final TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(picKey, localpath, new TransferUploadListener() {
                @Override
                public void onSuccess(Long accountId, String eventId, String key) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url = transferMgr.getDownloadUrl(key);
                            EosHotNewsBean hotNew = new EosHotNewsBean();
                            hotNew.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            hotNew.setCreate_time(System.currentTimeMillis()/1000);
                            hotNew.setFileUrl(url);
                            // The file name goes into the message title so the list can show it
                            // next to the download URL.
                            hotNew.setTitle(fileName);
                            Gson gson = new Gson();
                            String entityJson = gson.toJson(hotNew);
                            final Chat chat=new Chat();
                            chat.AccountID= AppConfiguration.get().ACCOUNT_ID;
                            chat.Message=entityJson;
                            chat.ExtraInfo="#onChain="+onChain;
                            chat.tag_Action=gk;
                            chat.CreateTime=hotNew.getCreate_time();
                            datas.add(0, chat);
                            listAdapter.setData(datas);
                            ChainUtil.sendGroupChatComment(onChain,
                                    String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, entityJson, pvk, new IDCallback() {
                                        @Override
                                        public void callback(boolean success, String ChainId, String block,int commentCount) {
                                            if (success&&listAdapter != null) {
                                                getChatList(true,"-1");
                                                EventBus.getBus().post(new PostStateEvent(true,chat.Message));
                                            }else {
                                                EventBus.getBus().post(new PostStateEvent(false,chat.Message));
                                            }
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onFailure(Long id) {
                    Toast.makeText(activity,activity.getString(R.string.send_failed),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //@群成员
    @Subscribe
    public void whenAtMessageChanged(final AtMemberEvent event){
        // Mentions arriving before the bar exists are dropped.
        if (chatBarHelper!=null){
            chatBarHelper.setAtMember(String.valueOf(event.accountId),event.fname);
        }
    }

    /**
     * The key uses milliseconds and always ends in .jpg: account 7, onChain "c" and time 1234 give
     * "flash/7/scc-1234.jpg". Paths to missing files are skipped without feedback.
     */
    private void addUploadImage(String localpath) {
        File file = new File(localpath);
        if (file.exists()) {
            final String accountId = String.valueOf(AppConfiguration.get().ACCOUNT_ID);
            String currentTime = System.currentTimeMillis() + "";
            final String picKey = "flash/" + accountId + "/" + ("sc" + onChain + "-" + currentTime + ".jpg");
            final TransferMgr transferMgr = new TransferMgr(activity);
            transferMgr.upload(picKey, localpath, new TransferUploadListener() {
                @Override
                public void onSuccess(Long accountId,  String eventId, String key) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The download URL of the uploaded key becomes image_url, and the
                            // message follows the same optimistic insert, send and refresh order
                            // as the other send paths.
                            String url = transferMgr.getDownloadUrl(key);
                            EosHotNewsBean hotNew = new EosHotNewsBean();
                            hotNew.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                            hotNew.setCreate_time(System.currentTimeMillis()/1000);
                            hotNew.setImage_url(url);
                            Gson gson = new Gson();
                            String entityJson = gson.toJson(hotNew);
                            final Chat data=new Chat();
                            data.AccountID= AppConfiguration.get().ACCOUNT_ID;
                            data.Message=entityJson;
                            data.ExtraInfo="#onChain="+onChain;
                            data.tag_Action=gk;
                            data.CreateTime=hotNew.getCreate_time();
                            datas.add(0, data);
                            listAdapter.setData(datas);
                            ChainUtil.sendGroupChatComment(onChain,
                                    String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, entityJson, pvk, new IDCallback() {
                                        @Override
                                        public void callback(boolean success, String ChainId, String block,int commentCount) {
                                            if (success&&listAdapter != null) {
                                                getChatList(true,"-1");
                                                EventBus.getBus().post(new PostStateEvent(true,data.Message));
                                            }else {
                                                EventBus.getBus().post(new PostStateEvent(false,data.Message));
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

    //群消息变化
    @Subscribe
    public void whenRoomMessageChanged(GroupRoomChangedEvent event){
        // Reloads only for type 2 events whose roomId equals this room's gk; other rooms and types
        // are ignored.
        if (event.type==2&&!TextUtils.isEmpty(gk)&&gk.equals(event.roomId)){
            getChatList(true,"-1");
        }
    }

    //编辑消息
    @Subscribe
    public void whenRoomMessageEdit(GroupRoomMessageEditEvent event){
        // Only type 0 events with text fill the input bar, and only once the bar exists.
        if (event.type==0&&!TextUtils.isEmpty(event.message)){
            if (chatBarHelper!=null)
            chatBarHelper.setMessage(event.message);
        }
    }

    //群聊、通话消息通知
    @Subscribe
    public void whenChatRoomChanged(EosHotNewsBean data) {
        // The mute flag is read per room key from "group_mute" and defaults to false, so unmuted
        // rooms notify.
        boolean isSilence = activity.getSharedPreferences("group_mute", Context.MODE_PRIVATE).getBoolean(data.getGk(), false);
        // Events for this room take this branch whatever their type, so the call and notification
        // branches below handle only other rooms.
        if (!TextUtils.isEmpty(gk)&&!TextUtils.isEmpty(data.getGk())&&!TextUtils.isEmpty(onChain)&&
                gk.equals(data.getGk())){
            // The current user's own events are ignored. Others reload the list, and types 100 and
            // 101 also rewrite the cached room item's secret flag: true for 100, false for 101.
            if (!AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id())){
                SharedPreferences sharedPreferences = activity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String string = sharedPreferences.getString(gk, "");
                getChatList(true,"-1");
                //处理状态切换
                if ((data.getType()==100||data.getType()==101)&&!TextUtils.isEmpty(string)){
                    GroupChatItem.ResultBean data1 = new Gson().fromJson(string, GroupChatItem.ResultBean.class);
                    data1.setSecret(data.getType() == 100);
                    String s = new Gson().toJson(data1);
                    sharedPreferences.edit().putString(gk,s).apply();
                }
            }
        }else if (data.getType()==110) {
            //视频呼叫
            EventBus.getBus().post(new RefreshTimeLineEvent());
            // An empty description skips both starting a call and notifying, although the timeline
            // refresh has already been posted.
            if (!TextUtils.isEmpty(data.getDescription())){
                // Calls that carry an mList start only when the current account id is one entry of
                // that list.
                if (data.getDescription().contains("mList")&&ChainUtil.inMemberList(data.getDescription(), String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                    Pattern pattern = Pattern.compile("mList=(.*?)(&|$)");
                    Matcher matcher = pattern.matcher(data.getDescription());
                    if (matcher.find()) {
                        String accounts = matcher.group(1);
                        if (data.getDescription().startsWith("aliRTC://video?")) {
                            AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(), true);
                        } else if (data.getDescription().startsWith("aliRTC://audio")) {
                            AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(), false);
                        } else {
                            WebRtcRoomActivity.start(activity, data.getGk(), data.getAccount_id(), accounts, 10, data.getDescription());
                        }
                    }
                }else if (!data.getDescription().contains("mList")){
                    String accounts = data.getAccount_id() + "," + AppConfiguration.get().ACCOUNT_ID;
                    if (data.getDescription().startsWith("aliRTC://video?")) {
                        AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(), true);
                    } else if (data.getDescription().startsWith("aliRTC://audio")) {
                        AliWebRtcChatActivity.call(activity, data.getGk(), false, String.valueOf(data.getAccount_id()), data.getDescription(), false);
                    } else {
                        WebRtcRoomActivity.start(activity, data.getGk(), data.getAccount_id(), accounts, 11, data.getDescription());
                    }
                }else if (!AppConfiguration.get().ACCOUNT_ID.equals(data.getAccount_id())&&!isSilence) {
                    final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The PendingIntent reopens MainActivity with CLEAR_TOP. FLAG_UPDATE_CURRENT
                    // means later notifications replace the extras of the same request code 0.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final Notification.Builder mBuilder;
                    // From Android O a channel is required; the app id is used as the channel id
                    // here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(activity,AppConfiguration.get().APP);
                    } else {
                        mBuilder = new Notification.Builder(activity);
                    }
                    mBuilder.setAutoCancel(true);
                    if (!TextUtils.isEmpty(data.getAccountName())) {
                        mBuilder.setContentTitle(data.getAccountName());
                    }
                    if (!TextUtils.isEmpty(data.getTitle())) {
                        mBuilder.setContentText(data.getTitle());
                    }
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(pendingIntent);
                    if (notificationManager != null) {
                        // The sender's account id is the notification id, so a newer notice from
                        // the same sender replaces the older one. Senders without a positive id
                        // share the fixed id 10.
                        if (data.getAccount_id()>0) {
                            notificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                        } else {
                            notificationManager.notify(10, mBuilder.build());
                        }
                    }
                }
            }
        }else if (data.getType()==111){
            // Call end: the timeline is refreshed and the notification tagged "CALL_NOTIFICATION"
            // with id 110 is cancelled.
            EventBus.getBus().post(new RefreshTimeLineEvent());
            final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager !=null){
                notificationManager.cancel("CALL_NOTIFICATION",110);
            }
        }else if (data.getType()!=100&&data.getType()!=101&&!isSilence) {
            final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final Notification.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new Notification.Builder(activity,AppConfiguration.get().APP);
            } else {
                mBuilder = new Notification.Builder(activity);
            }
            mBuilder.setAutoCancel(true);
            // Type 51 uses the sender's name and a fixed invite string; the other types use the
            // bean's title and a formatted description.
            if (data.getType()==51){
                mBuilder.setContentTitle(data.getName());
                mBuilder.setContentText(activity.getText(R.string.tip_invite_message));
            }else {
                if (!TextUtils.isEmpty(data.getTitle())) {
                    mBuilder.setContentTitle(data.getTitle());
                }
                if (!TextUtils.isEmpty(data.getDescription())) {
                    String entityJson = data.getDescription();
                    // Descriptions may still contain the JSON escapes for angle brackets; they are
                    // turned back into "<" and ">" before ChainCommonUtil.analyseData builds the
                    // displayed text.
                    if (entityJson.contains("\\u003c")) {
                        entityJson = entityJson.replace("\\u003c", "<");
                    }
                    if (entityJson.contains("\\u003e")) {
                        entityJson = entityJson.replace("\\u003e", ">");
                    }
                    SpannableStringBuilder builder = new SpannableStringBuilder(entityJson);
                    mBuilder.setContentText(ChainCommonUtil.analyseData(builder, activity));
                }
            }
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            if (!TextUtils.isEmpty(data.getImage_url())) {
                String url=data.getImage_url();
                // For a comma-separated image list only the first URL is loaded as the large icon.
                if (data.getImage_url().contains(",")){
                    String[] split = data.getImage_url().split(",");
                    url=split[0];
                }
                Picasso.with(activity).load(url).into(HeldTarget.hold(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // A null bitmap returns before notify, so nothing is shown in that case. A
                        // failed load below still posts the notification without an icon.
                        if (bitmap != null)
                            mBuilder.setLargeIcon(bitmap);
                        else
                            return;
                        mBuilder.setWhen(System.currentTimeMillis())
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(pendingIntent);
                        if (notificationManager != null) {
                            if (data.getAccount_id()>0) {
                                notificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        mBuilder.setWhen(System.currentTimeMillis())
                                .setShowWhen(true)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setContentIntent(pendingIntent);
                        if (notificationManager != null) {
                            if (data.getAccount_id()>0) {
                                notificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                            } else {
                                notificationManager.notify(10, mBuilder.build());
                            }
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                }));
            } else {
                // Without an image the notification is posted at once, with the same sound, time
                // and id rules as the image path.
                mBuilder.setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent);
                if (notificationManager != null) {
                    if (data.getAccount_id()>0) {
                        notificationManager.notify(Integer.valueOf(data.getAccount_id() + ""), mBuilder.build());
                    } else {
                        notificationManager.notify(10, mBuilder.build());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is cleaned up and the bus registration released before super, so no
        // subscriber runs on a destroyed fragment.
        if (listAdapter!=null)
        listAdapter.onDestroy();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
