/*
 * Shows one chat room's messages in a RecyclerView and lets the user post text, stickers, voice,
 * video, photos, files, locations, contact cards and call requests. onCreateView builds the
 * helpers and calls loadRoom, which takes the room from the LikeProxy cache, fills the list from
 * stored chats and pending Temp rows, then asks the server for newer ones. Each outgoing message
 * is saved as a Temp, shown with state 1, then posted by addChat or first uploaded through
 * TransferMgr, whose onSuccess and onFailure callbacks find the Temp by task id. Live changes
 * arrive as Otto bus events and through the IM channel named by ircRoom. In rooms with SubType 12,
 * getNewAMASubtype picks each new message's subtype from the latest AMA item.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.EditChatActionEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.MultiChatActionEvent;
import com.garmeren.android.events.ResumeMessageEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.events.SwitchRoomModeEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.fragments.helper.AMABotBarHelper;
import com.garmeren.android.fragments.helper.RoomActionBarHelper;
import com.garmeren.android.fragments.helper.RoomBotBarHelper;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.room.ChatListAdapter;
import com.garmeren.module.ama.AmaBotActionEvent;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fields are set directly by the two factory methods rather than through an arguments Bundle. A
 * fragment rebuilt with the no-argument constructor therefore has a null roomId, and onCreateView
 * then finishes the activity. As a TransferUploadListener it receives upload results for files
 * sent from sendMessage. As RoomActivity.OnBackPress it gets the first chance to handle the back
 * key.
 */
public class RoomFragment extends Fragment implements TransferUploadListener, RoomActivity.OnBackPress {
    private static final String TAG = RoomFragment.class.getSimpleName();

    //view common
    private View mContentView;
    /**
     * Holds the menu last given by setMenu or onPrepareOptionsMenu. whenSwitchRoomMode reuses it
     * so the items can be rebuilt after a mode change.
     */
    private Menu mMenu;
    /**
     * LAYOUT_NORMAL inflates fragment_room with a reversed list. LAYOUT_EXTERNAL inflates
     * fragment_official with a list in normal order, which also flips the scroll direction that
     * triggers loadMore.
     */
    private int layoutType = LAYOUT_NORMAL;
    private RoomChatBarHelper chatBarHelper;
    private RoomBotBarHelper botBarHelper;
    private RoomActionBarHelper actionBarHelper;
    private RecyclerView listView;
    private ChatListAdapter listAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * A value of zero selects the one-argument RoomChatBarHelper constructor. newExternalInstance
     * never sets this field, so external instances always take that path.
     */
    private int cashPoints;

    /**
     * Created when the fragment is constructed. It is used only to delay the scroll to position 0
     * by 200 ms after the user's own message is appended.
     */
    private Handler uiHandler = new Handler();

    private Long channelId;
    /**
     * The id passed at creation. When it is null, onCreateView finishes the activity instead of
     * loading a room.
     */
    private Long roomId;
    /**
     * The room loaded by loadRoom. Most methods below read its fields directly, so they expect
     * loadRoom to have run first.
     */
    private Like room;

    private Activity mActivity;
    /**
     * Set by loadMore and cleared when its page arrives, so the scroll listener starts at most one
     * page request at a time.
     */
    private boolean isLoadMore = false;
    /**
     * Channel name built by configRoomCommunicateTag. It stays null until loadRoom runs, and
     * onResume and onPause join or part only when it is non-empty.
     */
    private String ircRoom;

    private static final int LAYOUT_NORMAL = 0;
    private static final int LAYOUT_EXTERNAL = 1;

    /**
     * Kept between opening the room picker and the result with request code 7. The server
     * callbacks add to its count.
     */
    private MultiChatActionEvent forwardEv;
    /**
     * Kept between opening the text editor and the result with request code 18, which edits
     * editEv.chat.
     */
    private EditChatActionEvent editEv;

    // TransferMgr
    private TransferMgr mTransferMgr;

    /**
     * Set only by newExternalInstance. onViewCreated calls it once with the inflated root view.
     */
    private OnFragmentCreatedListener onFragmentCreatedListener;

    /**
     * Builds a room fragment with the reversed list layout. A non-zero points value is handed to
     * the chat bar helper.
     */
    public static RoomFragment newNormalInstance(Long channelId, Long channelRoomId, int points){
        RoomFragment roomFragment = new RoomFragment();
        roomFragment.channelId = channelId;
        roomFragment.roomId = channelRoomId;
        roomFragment.cashPoints = points;
        roomFragment.layoutType = LAYOUT_NORMAL;
        return roomFragment;
    }

    /**
     * Builds a fragment with the fragment_official layout. cashPoints stays 0, and the listener is
     * told when the view exists.
     */
    public static RoomFragment newExternalInstance(Long channelId, Long channelRoomId, OnFragmentCreatedListener listener){
        RoomFragment roomFragment = new RoomFragment();
        roomFragment.channelId = channelId;
        roomFragment.roomId = channelRoomId;

        roomFragment.layoutType = LAYOUT_EXTERNAL;
        roomFragment.onFragmentCreatedListener = listener;
        return roomFragment;
    }

    /**
     * Receives the fragment's inflated root view from onViewCreated.
     */
    public interface OnFragmentCreatedListener{
        void onFragmentCreated(View contentView);
    }

    /**
     * Lets the host hand in its menu before a room is loaded. loadRoom and whenSwitchRoomMode then
     * rebuild it through onPrepareOptionsMenu.
     */
    public void setMenu(Menu menu){
        this.mMenu = menu;
    }

    public View getContentView(){
        return mContentView;
    }

    /**
     * setHasOptionsMenu makes the framework call onPrepareOptionsMenu for this fragment. mActivity
     * is refreshed from getActivity after onAttach has set it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    /**
     * onAttach runs before onCreate, so mActivity is already set when only the Context callback is
     * used.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout choice must come first, because every findViewById below searches this view.
        if (layoutType == LAYOUT_NORMAL)
            mContentView = inflater.inflate(R.layout.fragment_room, container, false);
        else
            mContentView = inflater.inflate(R.layout.fragment_official, container, false);

        // A cashPoints value of zero means no points were given, so the chat bar is built without
        // them.
        if (cashPoints == 0)
            chatBarHelper = new RoomChatBarHelper(mActivity).initView(mContentView.findViewById(R.id.action_bottom_bar));
        else
            chatBarHelper = new RoomChatBarHelper(mActivity, cashPoints).initView(mContentView.findViewById(R.id.action_bottom_bar));
        // Copies the selected chats into a MultiChatActionEvent and handles it directly instead of
        // through the bus. It then always returns to normal mode, even when nothing was selected.
        actionBarHelper = new RoomActionBarHelper(mActivity, new RoomActionBarHelper.OnActionListener() {
            @Override
            public void onAction(int action) {
                Collection<Chat> chats = listAdapter.getSelectedList();
                if (chats != null && chats.size() > 0) {
                    MultiChatActionEvent ev = new MultiChatActionEvent(action);
                    ev.chats.addAll(chats);
                    whenMultiChatAction(ev);
                }
                whenSwitchRoomMode(new SwitchRoomModeEvent(ChatListAdapter.MODE_NORMAL));
            }
        }).initView(mContentView.findViewById(R.id.multi_bottom_bar));
        listView = (RecyclerView) mContentView.findViewById(R.id.list_view);
        listAdapter = new ChatListAdapter((FragmentActivity) mActivity);
        // The third argument reverses the layout only in normal mode. There position 0 is at the
        // bottom and the highest position is at the top, which the scroll listener below relies
        // on.
        mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, layoutType== LAYOUT_NORMAL);
        listView.setLayoutManager(mLayoutManager);
        listView.setAdapter(listAdapter);
        // Any touch on the list closes the expanded bottom panel. Returning false leaves the event
        // to the RecyclerView, so scrolling still works.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (chatBarHelper != null)
                    chatBarHelper.closeBottomUp();
                return false;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reversed layout: the last position is at the top, so reaching it while scrolling
                // up (dy < 0) loads the next page. For example, with 30 items, last visible
                // position 29 >= 29 triggers loadMore unless a load is already running.
                if (layoutType == LAYOUT_NORMAL) {
                    if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount()-1 && dy < 0 && !isLoadMore) {
                        loadMore();
                    }
                } else {
                    // Normal order: the last position is at the bottom, so the same check uses
                    // downward scrolling (dy > 0).
                    if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount()-1 && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                }
            }
        });
        listAdapter.setOnItemClickListener(new ChatListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                if (chatBarHelper != null)
                    chatBarHelper.closeBottomUp();
            }
        });

        // loadRoom needs the helpers and adapter built above, so it must run after them.
        if (roomId != null)
            loadRoom(roomId);
        else {
            mActivity.finish();
        }

        // Registers for bus events until onDestroy, so handlers can still run while the fragment
        // is paused.
        EventBus.getBus().register(this);
        // Shared by sendMessage, which starts or resumes uploads, and onSuccess, which asks it for
        // download URLs.
        mTransferMgr = new TransferMgr(getContext());

        chatBarHelper.setCallback(new RoomChatBarHelper.MessageCallback() {
            @Override
            public void textCallback(String content) {
                // Plain text is sent as type 1 with subtype 0. For these messages addChat also
                // calls the bot API after posting.
                addNormalTemp(1, 0, null, content, null, null, null, null, null, null, null, null);
            }

            @Override
            public void voiceCallback(String voice, long duration) {
                // The recording length travels in the points argument and lands in Temp.points,
                // unless the AMA branch in addUploadTemp overwrites it.
                addUploadTemp(voice, null, (int) duration);
            }

            @Override
            public void stickerCallback(String url) {
                addNormalTemp(1, 0, null, null, null, null, null, null, url, null, null, null);
            }

            @Override
            public void videoCallback(String video, long duration) {
                addUploadTemp(video, null, (int) duration);
            }

            // Places a call only when there is a network. The target is the room's other party.
            // For example, if room.AccountID is -5 and the current account is 5, the absolute
            // values match, so the call goes to |OriginalID|. 22 is sent for video and 23
            // otherwise.
            @Override
            public void rtcCallback(boolean isVideo) {
                if (SystemUtil.hasInternet(getContext())) {
                    long to = Math.abs(Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? room.OriginalID : room.AccountID);
                    RTCActivity.call(mActivity, null, room.FollowingID, isVideo ? 22 : 23, room.ID, to, AppConfiguration.get().ACCOUNT_ID);

                }
            }
        });

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only external instances have a listener. It receives the root view that onCreateView
        // kept.
        if (onFragmentCreatedListener != null) {
            onFragmentCreatedListener.onFragmentCreated(mContentView);
        }
    }

    @Override
    public boolean onBackPress() {
        if (listAdapter != null && listAdapter.getMode() == ChatListAdapter.MODE_SELECT) {
            whenSwitchRoomMode(new SwitchRoomModeEvent(ChatListAdapter.MODE_NORMAL));
            return false;
        }
        if (chatBarHelper != null && chatBarHelper.isExtendUp()) {
            chatBarHelper.closeBottomUp();
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display, loadRoom has already joined the channel from onCreateView, so this
        // join repeats it. After a pause it rejoins the channel that onPause left.
        if (!TextUtils.isEmpty(ircRoom)) {
            IMService.joinChannel(mActivity, ircRoom);
        }

        // Asks for a page once a room exists, to catch up on chats missed while paused.
        if (room != null) {
            loadMore();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(ircRoom)) {
            IMService.partChannel(mActivity);
        }
    }

    /**
     * Releases the adapter and chat bar, stops bus delivery, and parts the IM channel whether or
     * not one was joined.
     */
    @Override
    public void onDestroy() {
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        if (chatBarHelper != null) {
            chatBarHelper.onDestory();
        }

        EventBus.getBus().unregister(this);
        IMService.partChannel(getContext());
        super.onDestroy();
    }

    /**
     * The IM text is a Chat as JSON. A positive deleteTime rewrites the stored copy as a type 1
     * notice with its media fields cleared. A positive editTime replaces the stored JSON.
     * Otherwise a type 22 or 23 chat with SubType 1 opens the incoming call screen, and any other
     * chat is appended. Any exception, such as from malformed JSON, is printed and the event is
     * ignored.
     */
    @Subscribe
    public void whenLiveMessage(IMMessageEvent event){
        try {
            Gson gson = new Gson();
            Chat chat = gson.fromJson(event.text, Chat.class);
            if (listAdapter != null) {
                if (chat.deleteTime > 0) {
                    ChatMessage msg = LikeProxy.getInstance().getLocalChatMessage(chat.ID);
                    Chat chatDeleted = gson.fromJson(msg.content, Chat.class);

                    // change chatDeleted type
                    chatDeleted.Type = 1;
                    chatDeleted.Message = getResources().getString(R.string.message_be_deleted);
                    chatDeleted.FileUrl = null;
                    chatDeleted.PageUrl = null;
                    chatDeleted.AudioUrl = null;
                    chatDeleted.Title = null;
                    msg.content = gson.toJson(chatDeleted);
                    msg.save();
                    // The adapter is updated with the incoming chat, while the stored row keeps
                    // the rewritten notice.
                    listAdapter.update(chat);

                } else if (chat.editTime > 0) {
                    ChatMessage msg = LikeProxy.getInstance().getLocalChatMessage(chat.ID);
                    msg.content = gson.toJson(chat);
                    msg.save();
                    listAdapter.update(chat);
                } else {
                    if (chat.Type == 22 || chat.Type == 23) {
                        if (chat.SubType == 1) {
                            // Resolves the other party as in rtcCallback. The chat's own id is
                            // passed so the call screen can refer to it.
                            long to = Math.abs(Math.abs(room.AccountID) == AppConfiguration.get().ACCOUNT_ID.intValue() ? room.OriginalID : room.AccountID);
                            RTCActivity.receive(mActivity, chat.getId(), room.FollowingID, chat.Type, room.ID, to, AppConfiguration.get().ACCOUNT_ID);
                        }
                    } else {
                        List<Chat> chats = new ArrayList<>();
                        chats.add(chat);
                        listAdapter.appendNews(chats);
                        // A new message can change whose turn it is in an AMA room, so the chat
                        // bar and bot bar are re-evaluated.
                        checkAMACurrentState();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends a picked saved item as a new message with its own type, subtype and fields. PhotoID
     * is passed in the points slot.
     */
    @Subscribe
    public void whenSelectFavorite(SelectItemEvent event){
        if (event.item != null)
            addNormalTemp(event.item.Type, event.item.SubType, event.item.Title, event.item.Message, event.item.Address, event.item.Lat, event.item.Log,
                    event.item.Radius, event.item.FileUrl, event.item.PageUrl, event.item.ID, event.item.PhotoID.intValue());
    }

    /**
     * Type 1 removes the chat from the list and type 0 refreshes it. Other types are ignored.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        if (event.type == 1) {
            listAdapter.delete(event.chat);
        } else if (event.type == 0) {
            listAdapter.update(event.chat);
        }
    }

    @Subscribe
    public void whenMultiChatAction(final MultiChatActionEvent ev){
        // Forwarding to other rooms needs a room pick first. The event is kept, and the work
        // continues in onActivityResult with request code 7.
        if (ev.action == 0){
            forwardEv = ev;
            SelectRoomActivity.pickRoom(mActivity, 7, 1);
        }else if (ev.action == 1){
            for(final Chat chat : ev.chats){
                final Long chatId = chat.ID;
                EventProxy.getInstance().forwardItem(138529L, chat.ID, 6, new BaseCallback() {
                    @Override
                    public void callback() {
                        CacheMap.saveFavItemId(mActivity, chatId);
                        ev.count += 1;
                        if (ev.count >= ev.chats.size()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }else if (ev.action == 2){
            for (final Chat chat : ev.chats){
                if (chat.ID > 0){
                    EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                        @Override
                        public void callback() {
                            ev.count += 1;
                            final boolean isLast = ev.count >= ev.chats.size();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Delete().from(ChatMessage.class).where("id=?", chat.ID).execute();
                                    listAdapter.deleteWithoutNotify(chat);
                                    if (isLast)
                                        listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }else{
                    ev.count += 1;
                    Temp.delete(Temp.class, Math.abs(chat.ID));
                    listAdapter.delete(chat);
                }
            }
        }
    }

    @Subscribe
    public void whenEditChatMessage(EditChatActionEvent ev){
        // Kept so the result with request code 18 knows which chat to edit. The editor opens
        // prefilled with the current message text.
        editEv = ev;
        String backText = getResources().getString(R.string.back);
        String hint = getResources().getString(R.string.tip_please_enter_text);
        ContainerActivity.goForResult(mActivity, 9, 18,
                backText, hint, ev.chat.Message);
    }

    @Subscribe
    public void whenSwitchRoomMode(SwitchRoomModeEvent ev){
        // The adapter mode must change first, because onPrepareOptionsMenu reads it to choose the
        // cancel menu or the option menu.
        listAdapter.switchMode(ev.mode);
        onPrepareOptionsMenu(mMenu);

        if (chatBarHelper != null) {
            chatBarHelper.closeBottomUp();
            // This shows the action bar in MODE_NORMAL. The call below then sets it again from
            // MODE_SELECT.
            actionBarHelper.setVisible(ev.mode == ChatListAdapter.MODE_NORMAL);
        }

        if (actionBarHelper != null)
            actionBarHelper.setVisible(ev.mode == ChatListAdapter.MODE_SELECT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Each request code maps to one message kind or
        // action started earlier.
        if (resultCode == Activity.RESULT_OK){
            // Every non-empty photo path becomes its own upload message.
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                for (String photo : photos){
                    if (!TextUtils.isEmpty(photo)){
                        addUploadTemp(photo, null, null);
                    }
                }
            }else if (requestCode == 31) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)){
                    // Passing the file name as the title makes addUploadTemp use type 4 instead of
                    // 1.
                    addUploadTemp(path, new File(path).getName(), null);
                }
            }else if (requestCode == 4) {
                // A location is sent as type 8. Any missing coordinate or radius defaults to 0.
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("lng", 0);
                double radius = data.getDoubleExtra("radius", 0);
                addNormalTemp(8, 0, null, null, null, lat, lng, radius, null, null, null, null);
            }else if (requestCode == 17) {
                if (data.hasExtra("userids")){
                    long[] userids = data.getLongArrayExtra("userids");
                    if (userids != null && userids.length > 0){
                        // Only the first chosen user is used. Their profile becomes a type 11,
                        // subtype 1 card with their name, description, head icon URL and ID.
                        UserProxy.getInstance().getProfile(userids[0], new EventCallback() {
                            @Override
                            public void callback(final Event user) {
                                // In this callback and the ones below, ret == 1 is treated as
                                // success. mActivity is checked before UI work is posted to the
                                // main thread.
                                if (ret == 1 && user != null && mActivity != null){
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String photo = FaceLoader.getHeadIconUrl(user.AccountID);
                                            addNormalTemp(11, 1, user.getAccountName(), user.Description,
                                                    null, null, null, null, photo, null, user.ID, null);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }else if (requestCode == 7) {
                // Posts a copy of every selected chat to every picked room. The room id is added
                // to the fields that generateForwardParams builds.
                long[] ids = data.getLongArrayExtra("ids");
                for (long id : ids){
                    for (Chat chat : forwardEv.chats){
                        List<NameValue> params = generateForwardParams(chat);
                        params.add(new NameValue("room", id));
                        ChatProxy.getInstance().chatApi(1037556L, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                forwardEv.count += 1;
                                if (forwardEv.count >= forwardEv.chats.size() && mActivity != null){
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, R.string.tip_operation_success, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else if (requestCode == 18) {
                // Posts the edited text against the chat's FollowingID and ID. On success the
                // stored ChatMessage JSON is replaced by the returned chat, and the list is
                // updated on the main thread.
                String text = data.getStringExtra("text");
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("message", text));
                ChatProxy.getInstance().chatApi(editEv.chat.FollowingID, editEv.chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> comments) {
                        if (ret == 1){
                            ChatMessage entity = new Select().from(ChatMessage.class).where("id=?", editEv.chat.ID).executeSingle();
                            entity.content = new Gson().toJson(chat);
                            entity.save();
                            if (mActivity != null){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listAdapter.update(chat);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies a chat's content into request fields for a new post. referenceid points back to the
     * source chat. geocode joins lat, log and radius with commas, so 1.5, 2.0 and 100.0 give
     * "1.5,2.0,100.0".
     */
    private List<NameValue> generateForwardParams(Chat chat){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("referenceid", chat.ID));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("fileurl", chat.FileUrl));
        params.add(new NameValue("pageurl", chat.PageUrl));
        params.add(new NameValue("audiourl", chat.AudioUrl));
        params.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
        return params;
    }

    /**
     * Outside AMA rooms the requested subtype is returned as is, with a null item. In an AMA room,
     * 104 and 105 are kept. Otherwise the subtype follows from the latest AMA item and whether the
     * current account is the host (|room.AccountID|), and -1 means this user may not post. For
     * example, a guest whose latest item has SubType 102 gets 103, while a guest with no latest
     * item gets -1.
     */
    private SubtypeItem getNewAMASubtype(Integer targetSubtype){
        SubtypeItem item = new SubtypeItem();
        // ama room
        if (room.SubType == 12) {
            Chat lastItem = listAdapter.getLatestAMAItem();
            item.item = lastItem;

            if (targetSubtype == 105 || targetSubtype == 104) {
                item.subtype = targetSubtype;
            } else {
                if (lastItem != null) {
                    // is current host?
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        // new question action
                        if (lastItem.SubType == 101) {
                            item.subtype = 102;
                        }
                        //new answer action
                        else if (lastItem.SubType == 102 || lastItem.SubType == 103) {
                            item.subtype = 103;
                        }
                        // new question
                        else {
                            item.subtype = 101;
                        }
                    } else {
                        // new question action
                        if (lastItem.SubType == 101 || lastItem.SubType == 102 || lastItem.SubType == 103) {
                            item.subtype = 103;
                        }
                        // not selected by host
                        else {
                            item.subtype = -1;
                        }
                    }
                }
                //host can post new question
                else {
                    if (AppConfiguration.get().ACCOUNT_ID.intValue() == Math.abs(room.AccountID)) {
                        item.subtype = 101;
                    }
                    //guest cannot post first question
                    else {
                        item.subtype = -1;
                    }
                }
            }
        } else {
            item.subtype = targetSubtype;
        }
        return item;
    }

    /**
     * Turns a bot action into a type 1 notice. Action 0 uses subtype 104 with points -1, action 1
     * uses 105, and any other action uses 104. In AMA rooms the -1 is not stored; it only stops
     * addNormalTemp from setting a recipient, so the recall notice has no target.
     */
    @Subscribe
    public void whenAMABotActionComing(AmaBotActionEvent event) {
        Integer subtype = 104;
        Integer points = null;
        String text;
        if (event.action == 0) {
            points = -1;
            text = "Question recalled";
        } else if (event.action == 1) {
            subtype = 105;
            text = "Question is rejected";
        } else {
            text = "Question closed";
        }
        addNormalTemp(1, subtype, null, text, null,
                null, null, null, null, null, null, points);
    }

    private void addNormalTemp(Integer type, Integer allSubtype, String title, String message, String address,
                               Double lat, Double log, Double radius, String fileurl, String pageurl, Long referenceid, Integer points){
        // The subtype decision runs first, because it fixes both temp.subtype and the recipient
        // and reference chosen below.
        SubtypeItem item = getNewAMASubtype(allSubtype);
        User user = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.title = title;
        temp.message = message;
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        temp.type = type;
        temp.subtype = item.subtype;
        temp.address = address;
        temp.lat = lat;
        temp.log = log;
        temp.radius = radius;
        temp.fileurl = fileurl;
        temp.pageurl = pageurl;
        temp.referenceid = referenceid;
        // AMA rooms ignore the points argument here. Their points are set only by the recipient
        // branch below.
        if (room.SubType != 12) {
            temp.points = points!=null ? points.longValue() : null;
        }
        temp.takentime = System.currentTimeMillis();
        // Subtypes above 102 without explicit points are addressed to the other party of the
        // latest AMA item, and the same id is stored in points. For example, if that item's
        // AccountID is -7 and the current account is 7, the target is |OriginalID|.
        if (item.subtype > 102 && points == null) {
            long chatTo = Math.abs(Math.abs(item.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ?
                    item.item.OriginalID : item.item.AccountID);
            temp.to = chatTo;
            temp.points = temp.to;
        }
        // A question (101) is referenced by its own ID. Items 102 and 103 pass on their
        // ReferenceID, so later replies stay tied to the original question. Items 104 and above
        // keep the passed referenceid.
        if (item.item!=null) {
            if (item.item.SubType == 101) {
                temp.referenceid = item.item.ID;
            } else if (item.item.SubType < 104) {
                temp.referenceid = item.item.ReferenceID;
            }
        }
        // The row must be saved before parseChat and sending: the list entry and the later lookups
        // in addChat and onFailure use the negated database id.
        temp.save();
        Chat chat = temp.parseChat(user);
        // State 1 marks the entry as pending until addChat replaces it or marks it failed.
        chat.state = 1;
        listAdapter.appendItem(chat);
        checkAMACurrentState();
        sendMessage(temp);
        // After 200 ms the list scrolls to position 0, the end of the list in the reversed layout.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Pairs the chosen subtype with the latest AMA chat. The chat is null outside AMA rooms or
     * when there is none.
     */
    public class SubtypeItem {
        int subtype;
        Chat item;
    }

    private void addUploadTemp(String fileurl, String title, Integer points){
        // Subtype 0 is requested, so outside AMA rooms uploads always carry subtype 0.
        SubtypeItem item = getNewAMASubtype(0);

        User user = UserProxy.getInstance().getHostUser();
        Temp temp = new Temp();
        temp.roomid = room.ID;
        temp.eventid = room.FollowingID;
        // A title marks a file attachment (type 4). Media without one is sent as type 1.
        temp.type = TextUtils.isEmpty(title) ? 1 : 4;
        temp.points = points!=null ? points.longValue() : null;
        temp.title = title;
        temp.subtype = item.subtype;
        temp.fileurl = fileurl;
        // The local path is stored in both fileurl and audiourl. sendMessage later swaps fileurl
        // for a task id and then a URL.
        temp.audiourl = fileurl;
        temp.takentime = System.currentTimeMillis();
        // Unlike addNormalTemp, this ignores the points argument. In an AMA reply the recording
        // length in points is replaced by the recipient id.
        if (item.subtype > 102) {
            long chatTo = Math.abs(Math.abs(item.item.AccountID) == AppConfiguration.get().ACCOUNT_ID ?
                    item.item.OriginalID : item.item.AccountID);
            temp.to = chatTo;
            temp.points = temp.to;
        }
        if (item.item!=null) {
            if (item.item.SubType == 101) {
                temp.referenceid = item.item.ID;
            } else {
                // Otherwise the reference is taken from the latest item's ReferenceID, as in
                // addNormalTemp.
                temp.referenceid = item.item.ReferenceID;
            }
        }
        temp.save();
        Chat chat = temp.parseChat(user);
        chat.state = 1;
        listAdapter.appendItem(chat);
        checkAMACurrentState();
        sendMessage(temp);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        }, 200);
    }

    /**
     * The event id is a list id, which is the negated database id, so its absolute value loads the
     * Temp. The Temp is then sent again through sendMessage.
     */
    @Subscribe
    public void resumeMessage(ResumeMessageEvent event) {
        Temp temp = Temp.load(Temp.class, Math.abs(event.id));
        sendMessage(temp);
    }

    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent event) {
        // Refreshes the menu and shows the updated title. A trailing "." is added while the IM
        // service is connected.
        mActivity.getWindow().invalidatePanelMenu(0);
        ((DefaultActivity)mActivity).setActionBarTitle(event.room.Title + (IMService.isConnected() ? "." : ""));
    }

    /**
     * The room no longer exists, so the host activity is closed.
     */
    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent event) {
        mActivity.finish();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        if (room == null || mMenu == null)
            return;
        mMenu.clear();
        if (listAdapter != null && listAdapter.getMode() == ChatListAdapter.MODE_SELECT) {
            mActivity.getMenuInflater().inflate(R.menu.menu_action_cancel, mMenu);
        } else {
            mActivity.getMenuInflater().inflate(R.menu.menu_action_option, mMenu);
        }
    }

    /**
     * The order matters: the chat bar and bot bar need the room, checkAMACurrentState uses the bot
     * bar, and joinChannel needs the name that configRoomCommunicateTag builds. The title gets
     * "..." while IM is not connected, except for room types 66 and 67.
     */
    public void loadRoom(Long roomId) {
        room = LikeProxy.getInstance().getLikeInCache(roomId);
        chatBarHelper.setRoom(room);
        botBarHelper = RoomBotBarHelper.getHelper((FragmentActivity) mActivity, mContentView.findViewById(R.id.room_tag_bar), room);
        configRoomCommunicateTag();
        mActivity.getWindow().invalidatePanelMenu(0);
        if (mMenu != null)
            onPrepareOptionsMenu(mMenu);

        if (((DefaultActivity)mActivity).getSupportActionBar() != null) {
            String title = room.Title + (IMService.isConnected() ? "" : "...");
            if (room.Type == 66 || room.Type == 67) {
                title = room.Title;
            }
            ((DefaultActivity)mActivity).setActionBarTitle(title);
        }

        checkAMACurrentState();
        loadData();
        IMService.joinChannel(mActivity, ircRoom);
    }

    /**
     * Stored chats become the list data and pending Temps are inserted too. The server is then
     * asked for chats up to endTime, which is the last stored chat's ModifyTime plus one, negated;
     * a ModifyTime of 1000 gives -1001. With no stored chats, endTime is null. Results are
     * appended on the main thread, and the AMA state is rechecked.
     */
    public void loadData(){
        List<Chat> list = LikeProxy.getInstance().getLocalChatsInRoom(room.ID);
        List<Chat> temps = LikeProxy.getInstance().getTempChatsInRoom(room.FollowingID, room.ID);
        Long endTime = list.size() > 0 ? -(list.get(list.size() - 1).ModifyTime+1) : null;
        listAdapter.insertData(temps);
        listAdapter.setData(list);
        LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, endTime, new ChatListCallback() {
            @Override
            public void callback(final List<Chat> chats) {
                if (ret == 1 && chats.size() > 0 && mActivity!=null){
                     mActivity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             listAdapter.appendNews(chats);
                             checkAMACurrentState();
                         }
                     });
                }
            }
        });
    }

    /**
     * Types 64, 65, 68 and 69 share one channel per FromID, for example "#g12". Other rooms sort
     * the two account ids so both sides compute the same name: AccountID -9 and OriginalID 4 give
     * "#4v9".
     */
    private void configRoomCommunicateTag() {
        ircRoom = "#";
        if (room.Type == 64 || room.Type == 65
                || room.Type == 68 || room.Type == 69) {
            ircRoom += "g" + room.FromID;
        } else {
            long id1 = Math.abs(room.AccountID);
            long id2 = Math.abs(room.OriginalID);
            if (id1 > id2) {
                ircRoom += id2 + "v" + id1;
            } else {
                ircRoom += id1 + "v" + id2;
            }
        }
    }

    /**
     * Applies only to types 68 and 69 with SubType 12. A guest sees the chat bar only when
     * getNewAMASubtype allows a post (subtype >= 0). The host always sees it. An AMA bot bar is
     * given the latest AMA item.
     */
    private void checkAMACurrentState() {
        if (room.Type == 69 || room.Type == 68) {
            if (room.SubType == 12) {
                SubtypeItem item = getNewAMASubtype(0);
                if (AppConfiguration.get().ACCOUNT_ID.intValue()!=Math.abs(room.AccountID)) {
                   if (item.subtype < 0) {
                       chatBarHelper.setVisible(false);
                   } else {
                       chatBarHelper.setVisible(true);
                   }
                } else {
                    chatBarHelper.setVisible(true);
                }

                if (botBarHelper != null && (botBarHelper instanceof AMABotBarHelper)) {
                    ((AMABotBarHelper)botBarHelper).configState(item.item);
                }
            }
        }
    }

    public void loadMore(){
        // The flag stops the scroll listener from sending overlapping page requests. It is cleared
        // in the callback.
        isLoadMore = true;
        // The adapter's last item time is the paging cursor.
        Long endTime = listAdapter.getLastItemTime();
        if (endTime != null){
            LikeProxy.getInstance().getChatsFromServer(room.FollowingID, room.ID, endTime, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    if (mActivity != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared whatever the result, so a failed request
                                // does not block later pages.
                                if (ret == 1){
                                    if (chats!=null && chats.size() > 0) {
                                        listAdapter.appendMore(chats);
                                    }
                                }
                                isLoadMore = false;
                            }
                        });
                    }
                }
            });
        } else {
            // With no last item time nothing is requested and isLoadMore is cleared again.
            isLoadMore = false;
        }
    }

    /**
     * An empty fileurl or an http url means there is nothing to upload and the chat can be posted
     * now. A numeric fileurl is a transfer task id to resume. Any other value is a local file path
     * to upload.
     */
    private void sendMessage(Temp temp){
        if (TextUtils.isEmpty(temp.fileurl) || temp.fileurl.startsWith("http")){
            addChat(temp);
        }else{
            // An empty fileurl was already sent to addChat above, so this check is always true
            // here.
            if (!TextUtils.isEmpty(temp.fileurl)){
                if (Util.validateNumber(temp.fileurl)){
                    mTransferMgr.resume(Long.parseLong(temp.fileurl), this);
                }else{
                    File file = new File(temp.fileurl);
                    // If the file no longer exists, nothing is sent and the entry keeps its
                    // pending state.
                    if (file.exists()){
                        String filename = file.getName();
                        // replaceAll changes every "img" or "vod" in the name, so "a.img" becomes
                        // "a.jpg" and "b.vod" becomes "b.mp4".
                        if (filename.endsWith("img")) {
                            filename = filename.replaceAll("img", "jpg");
                        } else if(filename.endsWith("vod")){
                            filename = filename.replaceAll("vod","mp4");
                        }
                        // The storage key has the form file/<FollowingID>/<ACCOUNT_ID>-<filename>.
                        String key = "file/" + room.FollowingID + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + filename;
                        // The task id replaces the path and is saved. onSuccess and onFailure look
                        // the Temp up by it, and a later sendMessage resumes that task instead of
                        // starting again.
                        temp.fileurl = "" + mTransferMgr.upload(key, temp.fileurl, this);
                        temp.save();
                    }
                }
            }
        }
    }

    /**
     * Posts the Temp's fields to its event. On success the pending entry with the negated database
     * id is replaced by the server chat, the Temp is deleted, and the chat JSON goes out on the IM
     * channel. Plain text (type 1, subtype 0) is also sent to the bot. Otherwise the entry is
     * marked state 2.
     */
    private void addChat(final Temp temp){
        List<NameValue> params = temp.getHttpParams();
        ChatProxy.getInstance().chatApi(temp.eventid, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat newChat, List<Comment> comments) {
                if (mActivity != null){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && newChat != null) {
                                // update chat list.
                                listAdapter.replaceTemp(-temp.getDbId(), newChat);
                                // delete from database.
                                temp.delete();
                                // send in irc channel.
                                String content = new Gson().toJson(newChat);
                                if (getContext() != null)
                                    IMService.sendMessage(getContext().getApplicationContext(), content);
                                // call bot api
                                if (temp.type == 1 && temp.subtype == 0 
                                        && !TextUtils.isEmpty(temp.message))
                                    callBotApi(temp.message);
                            } else {
                                listAdapter.changeItemState(-temp.getDbId(), 2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only for room types 68 and 69 with subtypes 11, 12 or 13. For subtype 11 with
     * "Bot_yt_q" extra info, that value is appended after a space. The bot bar's tags, or an empty
     * string, are sent along. Chats the callback carries on success are appended to the list.
     */
    private void callBotApi(String content) {
        if ((room.Type == 69 || room.Type == 68)
                && (room.SubType == 12 ||
                room.SubType == 11
                || room.SubType == 13)) {
            if (room.SubType == 11 && room.hasExtraInfo("Bot_yt_q")) {
                String result = room.getExtraInfo("Bot_yt_q");
                content = content + " " + result;
            }

            CommonProxy.getInstance().botApi(room,
                    botBarHelper != null ? botBarHelper.getTags() : "",
                    content, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (chats!=null && chats.size()>0 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.appendNews(chats);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onSuccess(Long taskId, String filename, String key) {
        String url;
        if (mTransferMgr != null 
                && TransferMgr.mOss != null) {
            url = mTransferMgr.getDownloadUrl(key);
        } else {
            url = "http://" + TransferConfig.get().getS3Bucket() + '/' + key;
        }
        // Finds the Temp whose fileurl still holds this task id, as saved by sendMessage. If none
        // matches, the result is ignored.
        Temp temp = new Select().from(Temp.class).where("fileurl=?", taskId).executeSingle();
        if (temp == null)
            return;
        // Swaps in the URL only while fileurl still equals the task id, then saves the row.
        if (temp.fileurl!=null && taskId.toString().equals(temp.fileurl)) {
            temp.fileurl = url;
        }
        temp.save();

        // The chat is posted only once fileurl is a URL starting with "http" or null. Any other
        // download URL is saved without being posted.
        if (temp.fileurl == null || temp.fileurl.startsWith("http")){
            addChat(temp);
        }
    }

    @Override
    public void onFailure(Long taskId) {
        // Finds the Temp by task id as in onSuccess. On the main thread its list entry, keyed by
        // the negated database id, is marked failed with state 2.
        final Temp temp = new Select().from(Temp.class).where("fileurl=?", taskId).executeSingle();
        if (temp == null)
            return;
        if (mActivity != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.changeItemState(-temp.getDbId(), 2);
                }
            });
        }
    }
}
