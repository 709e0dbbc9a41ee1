/*
 * Shows one channel as two linked vertical lists: channel rows on the left (likeList) and that
 * row's chats on the right (mChatList), with an optional video area above them. onCreateView reads
 * the arguments set by getInstance, registers with the event bus, builds the views, then initData
 * fetches the channel and its entries and turns them into left rows. It then loads the first row's
 * chats, via rightListItem or rightChatListItem. Both adapters hold the same list objects the
 * fragment clears and refills, so each reload ends with a notify call. The selected row in each
 * list is marked with state -1, and its index is kept in currentPosition_left or
 * currentPosition_right.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.events.autoplay.AddLikeUpEvent;
import com.garmeren.android.fragments.split.PositionEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.view.RectangleCyclicImagesView;
import com.garmeren.android.view.timeline.RoomSquareHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Created through getInstance so the channel id, ads id and ads style arrive as arguments.
 * setUpOnClickListener must be called before the up button is tapped.
 */
public class RoomSquqreContentFragment extends Fragment {

    /**
     * Assigned in onAttach and again in onCreate. Network callbacks check it for null before
     * posting work to the UI thread.
     */
    private Activity mActivity;
    /**
     * Channel returned by the first request in initData. It is stored even when null or when the
     * request failed, and the left row click handlers read it for the add-content and search rows.
     */
    private Event mEvent;
    //左边的频道列表
    private List<Like> likeList = new ArrayList<>();
    //用于右边可能出现的视频列表
    private List<Chat> mChatList = new ArrayList<>();
    /**
     * Ads id and style for the top carousel, read from the arguments in onCreateView.
     */
    private Long adsID;
    private int adstyle;
    /**
     * Channel whose contents this fragment lists. Bus events are matched against it, and it is
     * sent in each SetListDataEvent.
     */
    private Long mchannelID;
    /**
     * subscribedChannelId values of the current left rows. initData rebuilds it, delete removes
     * from it, and the add-content row passes it to ContainerActivity.go.
     */
    List<String> ids = new ArrayList<>();
    private RecyclerView recyclerView_left;
    private RecyclerView recyclerView_right;
    /**
     * Both adapters wrap mChatList and likeList by reference, not copies, so refilling those lists
     * changes what they show.
     */
    RightAdapter rightAdapter;
    LeftAdapter leftAdapter;
    //用于设置可以向上滑动的点击回调
    private UpOnClickListener upOnClickListener;
    /**
     * Index into likeList of the selected left row. It must stay within bounds, so removeLeft
     * adjusts it when delete removes a row.
     */
    private int currentPosition_left;
    /**
     * Index into mChatList of the chat drawn as playing. Each reload that returns chats resets it
     * to 0.
     */
    private int currentPosition_right;
    /**
     * Top video area. initView shows it only for the "mevuetv" app configuration, and the up
     * button hides it.
     */
    private LinearLayout linera_video;
    boolean isFirst = true;//顶部视频区域尚未收起
    /**
     * Set by onPause when it pauses the top video, so onStart knows to restart playback.
     */
    boolean isComeBack = false;
    RectangleCyclicImagesView rectangle_view;
    private ImageView image_up;
    View contentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views must exist before initData runs, because its callbacks use the adapters and
        // linera_video.
        contentView = inflater.inflate(R.layout.fragment_roomsquqre_content, container, false);
        // Keys match those written in getInstance. Bundle.getLong returns 0 for a missing key,
        // which leaves the ads carousel unset in initView.
        mchannelID = getArguments().getLong("SECTION_EVENT_ID");
        adsID = getArguments().getLong("ADS_ID");
        adstyle = getArguments().getInt("ADS_STYLE");
        // This is unregistered in onDestroyView, so each created view registers only once.
        EventBus.getBus().register(this);
        initView(contentView);
        initData(mchannelID);
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }


    /**
     * Reload in two requests: fetch the channel event, then run its command to get the entries
     * that become left rows. Each step goes ahead only when ret is 1, and list changes run on the
     * UI thread.
     */
    private void initData(Long id) {
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mEvent = event;
                // ret is read from the callback object. mEvent has already been replaced above,
                // even on failure.
                if (event != null && ret == 1) {
                    String s;
                    // The channel's iCMD transfer info picks the command to run, and ":" is used
                    // when it is absent.
                    if (event.hasTransferInfo("iCMD")) {
                        s = event.getTransferInfo("iCMD");
                    } else {
                        s = ":";
                    }
                    EventProxy.getInstance().command(id, s, null, null, null, 20, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && mActivity != null) {
                                // Entries are read into a final local here so the UI-thread
                                // Runnable can use them.
                                final List<Entry> all = getAll();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared before the type check, so an empty result leaves
                                        // ids empty while likeList keeps its old rows.
                                        ids.clear();
                                        // The first entry's type decides how the whole result is
                                        // read, and every entry is then cast to that type.
                                        if (all.size() > 0 && all.get(0) instanceof Like) {
                                            likeList.clear();
                                            for (int i = 0; i < all.size(); i++) {
                                                Like like = (Like) all.get(i);
                                                likeList.add(like);
                                                if (like.hasExtraInfo("subscribedChannelId"))
                                                    ids.add(like.getExtraInfo("subscribedChannelId"));
                                            }
                                            // Appends a row with Type -1. Tapping it opens the
                                            // add-content screen in LeftAdapter.
                                            if (event.hasTransferInfo("addContent")) {
                                                Like like = new Like();
                                                like.Type = -1;
                                                likeList.add(like);
                                            }
                                            // Selects the first row. It always exists here because
                                            // all is non-empty and every entry was copied in.
                                            likeList.get(0).state = -1;
                                            currentPosition_left = 0;
                                            rightListItem(likeList.get(0));
                                        } else if (all.size() > 0 && all.get(0) instanceof Event) {
                                            likeList.clear();
                                            for (int i = 0; i < all.size(); i++) {
                                                Event event = (Event) all.get(i);
                                                // Each Event is copied into a Like so the left
                                                // adapter only handles one type. A cover URL is
                                                // appended as a thumbnail tag: TransferInfo "a=1"
                                                // with CoverUrl "c.jpg" becomes "a=1
                                                // #thumbnail=c.jpg".
                                                Like like = new Like();
                                                like.ID = event.ID;
                                                like.Type = event.Type;
                                                like.AccountID = event.AccountID;
                                                like.m_FirstName = event.FirstName;
                                                like.m_LastName = event.LastName;
                                                like.ExtraInfo = event.TransferInfo;
                                                if (!TextUtils.isEmpty(event.CoverUrl))
                                                    like.ExtraInfo = like.ExtraInfo + " #thumbnail=" + event.CoverUrl;
                                                like.Title = event.DeviceName;
                                                likeList.add(like);
                                                if (like.hasExtraInfo("subscribedChannelId"))
                                                    ids.add(like.getExtraInfo("subscribedChannelId"));
                                            }
                                            // Appends a row with Type -2. Tapping it opens a
                                            // search seeded from the channel's itext and
                                            // addChannel values.
                                            if (event.hasTransferInfo("addChannel")) {
                                                Like like = new Like();
                                                like.Type = -2;
                                                likeList.add(like);
                                            }
                                            likeList.get(0).state = -1;
                                            currentPosition_left = 0;
                                            // Rows built from events load their chats by running
                                            // the row's command instead of getSpecialChats.
                                            rightChatListItem(likeList.get(0));
                                        }
                                        leftAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }


    //通过点击 channel 获取视频列表
    private void rightChatListItem(Like like) {
        // Same command pattern as initData, but run on the given row's ID. The chats it returns
        // fill the right list.
        String s;
        if (like.hasExtraInfo("iCMD")) {
            s = like.getExtraInfo("iCMD");
        } else {
            s = ":";
        }
        EventProxy.getInstance().command(like.ID, s, null, null, null, 20, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChatList.clear();
                            // Marks the first chat as playing so RigetViewHolder draws it
                            // selected. An empty result leaves nothing selected.
                            if (chats.size() > 0) {
                                chats.get(0).state = -1;
                                currentPosition_right = 0;
                            }
                            mChatList.addAll(chats);
                            // An empty result clears the list, and the adapter is notified in
                            // either case.
                            if (mChatList.size() > 0) {
                                // While the top video area is still shown, the first chat starts
                                // playing there. Once hidden, the first left row is posted on the
                                // bus instead.
                                if (isFirst && linera_video.getVisibility() == View.VISIBLE) {
                                    rectangle_view.videoStart(mChatList.get(0));
                                } else if (likeList.size() > 0) {
                                    EventBus.getBus().post(new SetListDataEvent(mchannelID, likeList.get(0)));
                                    leftAdapter.notifyDataSetChanged();
                                }
                            }
                            rightAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    //获取视频列表 当点击Mevuetv channel 中的列表时候
    private void rightListItem(Like like) {
        // Chats are fetched for the subscribed channel when the row has one, so a row with
        // subscribedChannelId "42" loads channel 42's chats instead of its own ID's.
        Long id = 0L;
        if (like.hasExtraInfo("subscribedChannelId"))
            id = Long.valueOf(like.getExtraInfo("subscribedChannelId"));
        else
            id = like.ID;
        // Same UI-thread refill as rightChatListItem, but the chats come from LikeProxy for the
        // chosen id.
        LikeProxy.getInstance().getSpecialChats(id, 21, 0, new ChatCallback() {
            @Override
            public void callback(List<Chat> chats) {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChatList.clear();
                            if (chats.size() > 0) {
                                chats.get(0).state = -1;
                                currentPosition_right = 0;
                            }
                            mChatList.addAll(chats);
                            if (mChatList.size() > 0) {
                                if (isFirst && linera_video.getVisibility() == View.VISIBLE) {
                                    rectangle_view.videoStart(mChatList.get(0));
                                } else if (likeList.size() > 0) {
                                    EventBus.getBus().post(new SetListDataEvent(mchannelID, likeList.get(0)));
                                    leftAdapter.notifyDataSetChanged();
                                }
                            }
                            rightAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        });
    }


    /**
     * Keeps currentPosition_left on a valid index. With five rows and current 3, deleting index 1
     * moves current to 2 on the same row. Deleting the selected row 3 keeps 3, now the next row.
     * Deleting index 4 while current is 4 leaves 4 rows, so current drops to 3. A room not in the
     * list gives index -1 and nothing changes.
     */
    private void removeLeft(Like room) {
        int index = likeList.indexOf(room);
        likeList.remove(room);
        if (index >= 0 && (index < currentPosition_left || currentPosition_left >= likeList.size()))
            currentPosition_left--;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the top video only after onPause paused it, only while the area is still shown,
        // and only if chats are loaded.
        if (isFirst && isComeBack && mChatList.size() > 0&& linera_video.getVisibility() == View.VISIBLE)
            rectangle_view.videoStart(mChatList.get(0));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video is only paused while the top area is shown. Once the up button hides it, the
        // video has already been stopped.
        if (isFirst&& linera_video.getVisibility() == View.VISIBLE){
            rectangle_view.videoPause();
            isComeBack = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so a destroyed view receives no more bus
        // events.
        EventBus.getBus().unregister(this);
    }


    @Subscribe
    public void whenUP(AddLikeUpEvent event) {
        // Compares longValue() because == on two Long objects would compare their identity. Each
        // condition that holds starts its own initData call.
        if (event.mFromId.longValue() == mchannelID.longValue())
            initData(mchannelID);
        if (event.isFollowing)
            initData(mchannelID);
    }


    /**
     * Packs the values under the keys onCreateView reads. putLong unboxes id and adsid, so both
     * must be non-null.
     */
    public static RoomSquqreContentFragment getInstance(Long id, Long adsid, int style) {
        RoomSquqreContentFragment f = new RoomSquqreContentFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", id);
        args.putLong("ADS_ID", adsid);
        args.putInt("ADS_STYLE", style);
        f.setArguments(args);
        return f;
    }

    /**
     *
     * @param view  找到控件并设置数据
     */
    private void initView(View view) {
        // Two managers are built because a RecyclerView needs its own LayoutManager and one cannot
        // be shared between the two lists.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(mActivity);
        linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView_left = (RecyclerView) view.findViewById(R.id.recycle_left);
        recyclerView_left.setLayoutManager(linearLayoutManager);
        recyclerView_right = (RecyclerView) view.findViewById(R.id.recycle_right);
        recyclerView_right.setLayoutManager(linearLayoutManager1);
        leftAdapter = new LeftAdapter(likeList);
        recyclerView_left.setAdapter(leftAdapter);
        rightAdapter = new RightAdapter(mChatList);
        recyclerView_right.setAdapter(rightAdapter);
        linera_video = (LinearLayout) view.findViewById(R.id.linera_video);
        // For any other app configuration, the video area keeps the visibility it has in the
        // layout.
        if (AppConfiguration.get().APP.equals("mevuetv")){
            linera_video.setVisibility(View.VISIBLE);
        }
        image_up = (ImageView) view.findViewById(R.id.image_up);
        rectangle_view = (RectangleCyclicImagesView) view.findViewById(R.id.rectangle_view);
        // The carousel is set only for a positive ads id, so a missing ADS_ID (read as 0) leaves
        // it unset.
        if (adsID > 0 && AppConfiguration.get().APP.equals("mevuetv"))
            rectangle_view.setEventIDToUp(mActivity, adsID, adstyle);
        //设置动画效果
        final TranslateAnimation mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
                , TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(500);
        //向上滑动按钮事件
        image_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing isFirst is permanent. Later chat reloads post SetListDataEvent instead
                // of starting the top video.
                isFirst = false;
                rectangle_view.videoStop();
                linera_video.startAnimation(mHiddenAction);
                linera_video.setVisibility(View.GONE);
                // Reports the collapse to the host. This fails if setUpOnClickListener was never
                // called.
                upOnClickListener.upOnListener(true);
                if (likeList.size() > 0) {
                    // Sends the first left row so the host can show its data now that the top
                    // video is gone.
                    EventBus.getBus().post(new SetListDataEvent(mchannelID, likeList.get(0)));
                    leftAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    //点击向上滑动的回调方法
    public void setUpOnClickListener(UpOnClickListener upOnClickListener) {
        this.upOnClickListener = upOnClickListener;
    }

    //设置向上滑动回调方法
    public interface UpOnClickListener {
        void upOnListener(boolean success);
    }

    /**
     * Binds mChatList rows to item_roomsquqre_right views. Its count follows the shared list, so
     * callers must notify after changing it.
     */
    public class RightAdapter extends RecyclerView.Adapter<RigetViewHolder> {
        private List<Chat> chatList;

        public RightAdapter(List<Chat> chatList) {
            this.chatList = chatList;
        }

        // 创建新视图 （由布局管理器调用）
        @Override
        public RigetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(mActivity).inflate(R.layout.item_roomsquqre_right, parent, false);
            return new RigetViewHolder(inflate);
        }

        // 取代一个视图 （被布局管理器调用）
        @Override
        public void onBindViewHolder(RigetViewHolder holder, int position) {
            Chat chat = chatList.get(position);
            holder.bindData(chat, position);
        }

        // 返回数据集的大小 （被布局管理器调用）
        @Override
        public int getItemCount() {
            return chatList.size();
        }
    }


    /**
     * Remembers the chat and position from its last bind so its click handler can move the
     * selection.
     */
    public class RigetViewHolder extends RecyclerView.ViewHolder {
        private TextView text_title, text_message, text_time_date, text_isplaying;
        private RoundedImageView image_video;
        private Chat data;
        private int position;

        public RigetViewHolder(View view) {
            super(view);
            text_title = (TextView) view.findViewById(R.id.text_title);
            text_message = (TextView) view.findViewById(R.id.text_message);
            text_time_date = (TextView) view.findViewById(R.id.text_time_date);
            text_isplaying = (TextView) view.findViewById(R.id.text_isplaying);
            image_video = (RoundedImageView) view.findViewById(R.id.image_video);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row already selected does nothing. Otherwise the old row's
                    // state is cleared and redrawn through the adapter, and this row is restyled
                    // directly.
                    if(currentPosition_right!=position){
                        EventBus.getBus().post(new PositionEvent(position));
                        data.state=-1;
                        // The old selection is found through currentPosition_right, which must be
                        // updated only after this line.
                        mChatList.get(currentPosition_right).state=0;
                        rightAdapter.notifyItemChanged(currentPosition_right);
                        currentPosition_right=position;
                        switchSelectStyle();
                    }
                }
            });
        }

        public void bindData(Chat chat, int position) {
            data = chat;
            this.position = position;
            text_title.setText(chat.Title);
            text_message.setText(chat.Message);
            // Shows the creation time as relative text. CreateTime is unboxed, so it must be set.
            text_time_date.setText(DateUtil.getDateTimeAgo(mActivity, chat.CreateTime.longValue()));
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                Picasso.with(mActivity).load(chat.FileUrl).into(image_video);
            }
            switchSelectStyle();
        }

        //设置选中字体为白色 非选中为灰色
        public void switchSelectStyle() {
            // state -1 means selected: white title and the playing label. Any other state gets the
            // dimmer color with the label hidden.
            if (data.state == -1) {
                text_title.setTextColor(getResources().getColor(R.color.white_color));
                text_isplaying.setVisibility(View.VISIBLE);
            } else {
                text_title.setTextColor(getResources().getColor(R.color.white_70));
                text_isplaying.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Binds likeList rows to RoomSquareHolder and routes row events. By row type, a tap deletes,
     * opens an add screen, or loads the right list.
     */
    public class LeftAdapter extends RecyclerView.Adapter<RoomSquareHolder> {
        private List<Like> entryList;

        public LeftAdapter(List<Like> entryList) {
            this.entryList = entryList;
        }

        // 创建新视图 （由布局管理器调用）
        @Override
        public RoomSquareHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false);
            return new RoomSquareHolder(inflate);
        }

        // 取代一个视图 （被布局管理器调用）
        @Override
        public void onBindViewHolder(RoomSquareHolder holder, int position) {
            // Activity and channel are passed again on every bind. A new listener replaces the one
            // from the row's earlier bind.
            holder.setActivity(mActivity);
            holder.setChannel(mEvent);
            holder.bindData(entryList.get(position));
            holder.setPositionListener(new RoomSquareHolder.PositionListener() {
                @Override
                public void onListener(final Like room, boolean isdelete) {
                    // Delete asks for confirmation first, and the dialog can only be closed
                    // through its buttons.
                    if (isdelete) {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.delete_this_item)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Rows with a subscribedChannelId are removed through
                                        // deleteItem. Type 2 rows are removed by unfollowing their
                                        // account. Other rows are left in place, and the dialog
                                        // just closes.
                                        if (room.hasExtraInfo("subscribedChannelId"))
                                            EventProxy.getInstance().deleteItem(room.ID, 3, new BaseCallback() {
                                                @Override
                                                public void callback() {
                                                    // The removal and notify run on the UI thread, since
                                                    // the adapter's list must only change there.
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Removal is by object, so only this entry goes even
                                                            // if another row holds equal data.
                                                            // removeLeft keeps currentPosition_left within the list.
                                                            removeLeft(room);
                                                            if (room.hasExtraInfo("subscribedChannelId"))
                                                                ids.remove(room.getExtraInfo("subscribedChannelId"));
                                                            leftAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                        else if (room.Type == 2) {
                                            UserProxy.getInstance().confirmFollow(room.ID, false, new BaseCallback() {
                                                @Override
                                                public void callback() {
                                                    // Here the row is removed only when the unfollow
                                                    // succeeded and the fragment still has an activity.
                                                    if (ret == 1 && mActivity != null)
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                removeLeft(room);
                                                                if (room.hasExtraInfo("subscribedChannelId"))
                                                                    ids.remove(room.getExtraInfo("subscribedChannelId"));
                                                                leftAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                }
                                            });
                                        }
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else if (room.Type == -1) {
                        // The Type -1 row appended by initData opens screen 52. It passes the
                        // addContent id (0 when absent), the channel ID, the current subscribed
                        // ids and whether addYouTube is set.
                        ContainerActivity.go(mActivity, 52, mEvent.hasTransferInfo("addContent") ? Long.valueOf(mEvent.getTransferInfo("addContent")) : 0L, mEvent.ID, ids, mEvent.hasTransferInfo("addYouTube"));
                    } else if (room.Type == -2) {
                        // The Type -2 row opens search with the channel's itext and its addChannel
                        // value parsed as a long.
                        SearchActivity.search(mActivity, getResources().getString(R.string.search)
                                , mEvent.getTransferInfo("itext")
                                , Long.valueOf(Long.parseLong(mEvent.getTransferInfo("addChannel"))), new ArrayList(), false);
                    } else {
                        // Type 2 rows take the command path, like rows built from events, and all
                        // others load through getSpecialChats.
                        if (room.Type == 2) {
                            rightChatListItem(room);
                        } else {
                            rightListItem(room);
                        }
                        // indexOf returns the first equal element. Only the old selected row is
                        // reset and redrawn here before the index moves.
                        if (currentPosition_left != likeList.indexOf(room)) {
                            likeList.get(currentPosition_left).state = 0;
                            leftAdapter.notifyItemChanged(currentPosition_left);
                            currentPosition_left = likeList.indexOf(room);
                        }
                    }
                }
            });
        }

        // 返回数据集的大小 （被布局管理器调用）
        @Override
        public int getItemCount() {
            // Follows likeList directly, so every change to it must be followed by a notify call.
            return entryList.size();
        }
    }


}
