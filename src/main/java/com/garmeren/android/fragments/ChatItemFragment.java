/*
 * Shows one feed entry, a chat or a photo, as a RecyclerView list and lets the user comment on it,
 * like it, dislike it, delete comments and attach a photo. The list is backed by the shared
 * comments field: the entry itself as the head row at index 0, then an ActionBarItem row for most
 * entries, then comments in newest-first order. CommentAdapter reads and changes that list, and
 * network callbacks from CommentProxy feed it by hopping onto the UI thread before calling
 * appendData or removing rows. onCreateView must run before onViewCreated, because the adapter,
 * edit box and buttons it fills are created there, and mItem must already be set through
 * newInstance. The fragment registers on the event bus in onCreate and unregisters in onDestroy,
 * so dislike events reach toLikeChatItem while it lives.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CobeGiveGiftsHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.item.ItemActionBarViewHolder;
import com.garmeren.android.view.item.ItemAudioCommentViewHolder;
import com.garmeren.android.view.item.ItemBroadcastHeadViewHolder;
import com.garmeren.android.view.item.ItemFileHeadViewHolder;
import com.garmeren.android.view.item.ItemFilePdfViewHolder;
import com.garmeren.android.view.item.ItemFullHeadViewHolder;
import com.garmeren.android.view.item.ItemMapHeadViewHolder;
import com.garmeren.android.view.item.ItemPhotoCommentViewHolder;
import com.garmeren.android.view.item.ItemTextCommentViewHolder;
import com.garmeren.android.view.item.ItemVideoCommentViewHolder;
import com.garmeren.android.view.item.ItemYoutubeViewHolder;
import com.garmeren.android.view.item.ItemZodiacHeadViewHolder;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.elridex.ItemElriDexHeadViewHolder;
import com.garmeren.module.linglongcat.events.SerachCallBackEvent;
import com.garmeren.module.linglongcat.holder.ItemLinglongcatHeadViewHolder;
import com.garmeren.module.xingzuo.ItemHoroscopeHeadViewHolder;
import com.garmeren.module.zodiac.ItemEtherdogHeadViewHolder;
import com.garmeren.module.zorro.holder.ItemPhotoViewHolder;
import com.garmeren.module.zorro.holder.ItemTextViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on fields from BaseItemFragment (mItem, mActivity, mRootChannel, headViewholder,
 * actionViewholder), which this class reads and, for the two holder fields, fills from inside the
 * adapter.
 */
public class ChatItemFragment extends BaseItemFragment {

    private static final String TAG = "ChatItemFragment";

    /**
     * Assigned only by the two-argument newInstance; when it is null, the event top bar, ads, nag
     * bar and search bar in onCreateView are all skipped.
     */
    private Event mEvent;
    /**
     * Screen width in pixels, read once in onCreate and handed only to the broadcast head holder.
     */
    private int tileWidth;
    private boolean isLoadMore = false;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private CommentAdapter listAdapter;
    /**
     * Backing list for CommentAdapter, which keeps no copy of its own; any change must be followed
     * by notifyDataSetChanged, and the callbacks make their changes on the UI thread.
     */
    List<Entry> comments = new ArrayList<>();
    private EventActionBarHelper actionBarHelper;
    private LinearLayout cobeCommentsBtn;
    private LinearLayout cobeTransferBtn;
    private LinearLayout cobeGiftBtn;
    private LinearLayout topAdsContainer;
    private ImageView likeImage;
    private FontTextView likeTxt;
    private LinearLayout cobeLikeBtn;
    private LinearLayout cobeBottomAction;
    private View cameraBtn;
    private EditText commentEditBox;
    private Bundle savedInstanceState;
    private AutoplayView autoplay;
    /**
     * Set only when the adapter creates a linglongcat head, so onConfigurationChanged can reach
     * that holder without a type check on headViewholder.
     */
    private ItemLinglongcatHeadViewHolder mHolder = null;
    private InputMethodManager imm;
    public boolean liked = false;
    private AdsProxy adsProxy;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;
    private View rootView;
    private ChatItemFragment mFragment;

    /**
     * Without an event, mEvent stays null and the screen shows no event top bar.
     */
    public static ChatItemFragment newInstance(Entry item) {
        ChatItemFragment fragment = new ChatItemFragment();
        fragment.setArguments(new Bundle());
        fragment.mItem = item;
        // The fragment keeps a reference to itself so the ElriDex head holder can be given
        // this fragment from inside the adapter.
        fragment.mFragment = fragment;
        return fragment;
    }

    /**
     * Same as the single-argument factory, but also stores the event that drives the top bar in
     * the 302 home style.
     */
    public static ChatItemFragment newInstance(Entry item, Event event) {
        ChatItemFragment fragment = new ChatItemFragment();
        fragment.setArguments(new Bundle());
        fragment.mItem = item;
        fragment.mEvent = event;
        fragment.mFragment = fragment;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        // Registration here is paired with unregister in onDestroy; without it, toLikeChatItem
        // would receive no events.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.fragment_item, container, false);
        cobeBottomAction = rootView.findViewById(R.id.cobe_action);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh only rebinds the rows already in the list and stops the spinner; it does
        // not ask the server for new comments.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView();
            }
        });
        cobeCommentsBtn = rootView.findViewById(R.id.action_comments_btn);
        cobeTransferBtn = rootView.findViewById(R.id.action_transfer_btn);
        cobeGiftBtn = rootView.findViewById(R.id.action_reward_btn);
        topAdsContainer = rootView.findViewById(R.id.ids_layout);
        likeImage = rootView.findViewById(R.id.action_like_img);
        likeTxt = rootView.findViewById(R.id.action_like_txt);
        cameraBtn = rootView.findViewById(R.id.pic_camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });

        commentEditBox = rootView.findViewById(R.id.comment_edit_box);
        commentEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed; any other editor action returns false so the
                // system handles it.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // Empty input sends nothing, yet the action is still consumed and the box
                    // cleared below.
                    if (!TextUtils.isEmpty(v.getText())) {
                        List<NameValue> nameValueList = NameValue.list();
                        nameValueList.add(new NameValue("message", v.getText().toString()));
                        nameValueList.add(new NameValue("photoid", 0));
                        // Text comments are posted with the same 6 and 1 codes as the photo
                        // comment in onActivityResult; likeItem uses 2 and disLikeItem 13 in the
                        // same position.
                        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 1, nameValueList, new CommentCallback() {
                            @Override
                            public void callback(final Comment comment) {
                                // The reply may arrive off the main thread, so the list is only
                                // touched inside runOnUiThread; ret is the callback's status,
                                // where 1 means success.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            // The returned comment goes in front of the existing
                                            // comment rows and is also written to the local
                                            // comment cache under the same following id and item
                                            // id.
                                            listAdapter.appendData(comment);
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                        } else {
                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    handled = true;
                    // The box is cleared as soon as the request starts, not when the reply comes
                    // back.
                    commentEditBox.setText("");
                }
                return handled;
            }
        });

        listView = rootView.findViewById(R.id.list_view);
        listAdapter = new CommentAdapter();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(mActivity));
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastitem = mLayoutManager.findLastVisibleItemPosition();
                if (lastitem >= mLayoutManager.getItemCount() - 1) {
                    if (dy > 0) {
                        if (isLoadMore) {
                            CLog.i(TAG, "Ignore load");
                            return;
                        }
                        long lastTime = mItem.getId();
                    }
                }
            }
        });

        CardView cardView = rootView.findViewById(R.id.card_item);

        // In the 302 home style the event top area is shown when an event exists, the card is
        // inset inside MainActivity, and the bottom action bar is hidden.
        if (AppConfiguration.get().homeStyle == 302) {
            if (mEvent != null) {
                rootView.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
                configActionBar(mEvent);
                configAds(mEvent);
                configNagBar(mEvent);
                cofigSeacherOptionBar(mEvent);
            }
            if (mActivity instanceof MainActivity) {
                // Radius and the side and bottom margins are converted from dp; the top margin is
                // 16 raw pixels when top ads show and 0 otherwise.
                cardView.setRadius(Util.dip2px(mActivity, 16));
                int margins = Util.dip2px(mActivity, 10);
                RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (mEvent != null && mEvent.isTopAdsVisible()) {
                    mParams.setMargins(margins, 16, margins, margins);
                } else {
                    mParams.setMargins(margins, 0, margins, margins);
                }
                // Anchoring below top_layout makes the card start under the event bar instead of
                // overlapping it.
                mParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
                cardView.setLayoutParams(mParams);
            }
            rootView.findViewById(R.id.action_bottom_bar).setVisibility(View.GONE);
        }
        // This hides the bottom bar on its own, whatever the home style is.
        if(AppConfiguration.get().freeClaimType == 100) {
            rootView.findViewById(R.id.action_bottom_bar).setVisibility(View.GONE);
        }
        return rootView;
    }

    private void cofigSeacherOptionBar(Event event) {
        // Search results are reposted on the event bus as a SerachCallBackEvent from the UI
        // thread, so subscribers get them on the main thread.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper((FragmentActivity) mActivity, rootView.findViewById(R.id.search_option_bar), ((keyword, results) -> mActivity.runOnUiThread(() -> EventBus.getBus().post(new SerachCallBackEvent(keyword, results)))));
        searchOptionBarHelper.setEvent(event);
    }

    private void configNagBar(final Event event) {
        // The nag bar is built only when the event carries "iPlay" or "nagList" transfer info;
        // otherwise nag_layout keeps its layout visibility.
        if (event != null && (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList"))) {
            rootView.findViewById(R.id.nag_layout).setVisibility(View.VISIBLE);
            autoplay = new AutoplayView(mActivity);
            autoplay.getContentView();
            autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The autoplay screen receives the ids from getChatDataIds at click time, not
                    // when the bar was built.
                    AutoPlayActivity.goPlay(mActivity, getChatDataIds());
                }
            });
            LinearLayout nagLayout = rootView.findViewById(R.id.nag_layout);
            nagLayout.setVisibility(View.VISIBLE);
            nagLayout.addView(autoplay.getContentView());
            autoplay.setData(event);
        }
    }

    /**
     * Casts mItem to Chat, so it is meant for chat entries only; a non-Chat mItem throws
     * ClassCastException. Related items win over the entry's own id: relationItems [5, 7, 9] gives
     * {5, 7, 9}, while null or an empty list gives just {mItem.getId()}.
     */
    public long[] getChatDataIds() {
        List<Long> ids = new ArrayList<>();
        Chat chat = (Chat) mItem;
        if (chat.relationItems != null && chat.relationItems.size() > 0) {
            ids.addAll(chat.relationItems);
        } else {
            ids.add(mItem.getId());
        }
        // Copies the boxed ids into a primitive array in the same order.
        long[] longs = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            longs[i] = ids.get(i);
        }
        return longs;
    }


    /**
     * The AdsProxy is kept in a field only when ads are inserted; without top ads the container is
     * collapsed with GONE.
     */
    private void configAds(Event event) {
        if (event != null && event.isTopAdsVisible()) {
            adsProxy = new AdsProxy();
            topAdsContainer.setVisibility(View.VISIBLE);
            adsProxy.insertAds(mActivity, topAdsContainer, 2);
        } else {
            topAdsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a non-null event; onCreateView calls it only inside the mEvent null check. The title
     * shown is the event's DeviceName.
     */
    private void configActionBar(Event event) {
        actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, event);
        actionBarHelper.loadView(rootView);
        actionBarHelper.setSecondTop(event);
        actionBarHelper.configTopPanelUI(false);
        actionBarHelper.setTitle(event.DeviceName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        comments.clear();
        listAdapter.appendData(mItem);
        if (mItem instanceof Chat) {
            final Chat chat = (Chat) mItem;
            if (chat.Type != 81) {
                listAdapter.appendData(new ActionBarItem(mItem));
            }

            // Type 81 with SubType 24 hides the camera and turns the bottom bar into comment,
            // transfer and gift buttons.
            if (chat.Type == 81 && chat.SubType == 24) {
                cameraBtn.setVisibility(View.GONE);
                // Account ids are compared through longValue, so two different Long objects with
                // the same value count as the owner; the owner sees transfer, everyone else sees
                // gift.
                if (chat.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    cobeCommentsBtn.setVisibility(View.VISIBLE);
                    cobeTransferBtn.setVisibility(View.VISIBLE);
                    cobeGiftBtn.setVisibility(View.GONE);
                } else {
                    cobeCommentsBtn.setVisibility(View.VISIBLE);
                    cobeTransferBtn.setVisibility(View.GONE);
                    cobeGiftBtn.setVisibility(View.VISIBLE);
                }
                commentEditBox.setBackgroundResource(R.drawable.rounder_button_bg_normal);
                commentEditBox.setHint(R.string.cobe_comments_hint);

                // This button does not post anything; it opens the keyboard on the edit box, and
                // posting happens through the editor send action.
                cobeCommentsBtn.setOnClickListener(v -> sendComments());
                cobeTransferBtn.setOnClickListener(v -> {
                    ContainerActivity.goTransferZodiac(mActivity, chat.getTitle(), chat.getId());
                });
                cobeGiftBtn.setOnClickListener(v -> showGift(chat.getAccountId()));
            }
        } else {
            listAdapter.appendData(new ActionBarItem(mItem));
        }

        // Comments are fetched only for an entry with a positive id; null time and hasme true are
        // passed.
        if (mItem != null && mItem.getId() > 0) {
            loadMore(null, true);
        }
    }

    private void refreshView() {
        listAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void showGift(Long toId) {
        CobeGiveGiftsHelper helper = new CobeGiveGiftsHelper();
        helper.config(mActivity, toId);
    }


    /**
     * Takes a color resource id, not a color value. The label color changes only on API 23 and up,
     * the icon tint on API 21 and up, and below 21 nothing changes.
     */
    public void changeColor(int color) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                likeTxt.setTextColor(mActivity.getColor(color));
            }
            likeImage.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mActivity, color)));
        }

    }

    /**
     * Focuses the comment box and toggles the soft keyboard, so calling it while the keyboard is
     * open hides it again.
     */
    public void sendComments() {
        commentEditBox.setFocusable(true);
        commentEditBox.requestFocus();
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Of all head holders, only the map head receives low-memory, save, resume and pause calls
     * from here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onResume();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (headViewholder != null && headViewholder instanceof ItemMapHeadViewHolder) {
            ((ItemMapHeadViewHolder) headViewholder).onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops bus events from reaching a fragment whose views are being torn
        // down.
        EventBus.getBus().unregister(this);

        // Every head holder gets it: the map head releases its map, and the pet heads leave the bus.
        if (headViewholder != null) {
            headViewholder.onDestroy();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }

    }

    /**
     * Fetches comments for the entry. When the root channel's StartUp is 90, 90 is passed, else
     * null. The boolean is true when the entry's account matches the signed-in account (compared
     * by intValue) or when hasme is set.
     */
    private void loadMore(Long time, boolean hasme) {
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, mRootChannel != null && mRootChannel.StartUp == 90 ? 90 : null,
                time, mItem.getAccountId().intValue() == AppConfiguration.get().ACCOUNT_ID.intValue() || hasme,
                null, null,
                new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        // A detached fragment has no activity, so the reply is dropped.
                        if (mActivity == null) return;
                        if (this.ret == 1) {
                            // An empty reply leaves both the list and the refresh indicator as
                            // they were.
                            if (comments.size() > 0) {
                                // newest first
                                Collections.sort(comments, new Comparator<Comment>() {
                                    @Override
                                    public int compare(Comment a, Comment b) {
                                        // Descending by CreateTime: for times 100 and 200, compare
                                        // returns 1, so 200 sorts ahead of 100.
                                        return a.CreateTime < b.CreateTime ? 1 : (a.CreateTime > b.CreateTime ? -1 : 0);
                                    }
                                });
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Comment> appendComments = new ArrayList<>();
                                        for (int i = 0; i < comments.size(); i++) {
                                            // Comments of CommentType 50 are left out, and in the
                                            // 302 home style every fetched comment is left out, so
                                            // nothing is appended there.
                                            if (comments.get(i).CommentType == 50 || AppConfiguration.get().homeStyle == 302) {
                                                continue;
                                            }
                                            appendComments.add(comments.get(i));
                                        }
                                        // The batch is inserted in front of any comments already
                                        // listed, keeping its own newest-first order.
                                        listAdapter.appendData(appendComments);
                                        refreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Subscribe
    public void toLikeChatItem(ToLikeChatItemEvent event) {
        if (!event.liked) {
            disLikeItem();
        }
    }

    /**
     * Posts a dislike with code 13 and a fixed message; on success it only records the item id in
     * CacheMap and adds no row to the list.
     */
    private void disLikeItem() {

        List<NameValue> nameValueList = NameValue.list();
        nameValueList.add(new NameValue("message", "DisLike it."));
        nameValueList.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 13, nameValueList, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            CacheMap.dislikeItemId(mActivity, mItem.getId());
                        } else {
                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void likeItem() {
        List<NameValue> nameValueList = NameValue.list();
        nameValueList.add(new NameValue("photoid", 0));
        CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 2, nameValueList, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    // Inside the lambda, this is the enclosing CommentCallback, so ret is that
                    // reply's status.
                    if (this.ret == 1) {
                        CacheMap.saveLikeItemId(mActivity, mItem.getId());
                        listAdapter.appendData(comment);
                    } else {
                        Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] pathList = data.getStringArrayExtra("photos");
                if (pathList.length > 0) {
                    String path = pathList[0];
                    final TransferMgr transferMgr = new TransferMgr(mActivity);
                    File file = new File(path);
                    String key = "file/" + mItem.getFollowingId() + "/" + file.getName();
                    transferMgr.upload(key, path, new TransferUploadListener() {
                        @Override
                        public void onSuccess(final Long referenceId, final String name, final String key) {
                            String pageurl = (TransferMgr.mOss != null) ? transferMgr.getDownloadUrl(key) : "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> nameValueList = NameValue.list();
                            // The photo is posted as a comment with message "Photo" and the URL as
                            // pageurl, so getItemViewType renders it as a photo row unless the URL
                            // ends in a video extension.
                            nameValueList.add(new NameValue("message", "Photo"));
                            nameValueList.add(new NameValue("pageurl", pageurl));
                            CommentProxy.getInstance().sendComment(mItem.getFollowingId(), mItem.getId(), 6, 1, nameValueList, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    mActivity.runOnUiThread(() -> {
                                        if (this.ret == 1) {
                                            listAdapter.appendData(comment);
                                            CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
                                        } else {
                                            Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long referenceId) {
                            // A failed upload only shows the failure snackbar; no comment is
                            // posted.
                            mActivity.runOnUiThread(() -> Snackbar.make(listView, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show());
                        }
                    });
                }
            } else if (requestCode == 9) {
                // The comment arrives whole in the "data" extra, so it is shown and cached with no
                // server call here.
                Comment comment = new Gson().fromJson(data.getStringExtra("data"), Comment.class);
                listAdapter.appendData(comment);
                CommentProxy.getInstance().cacheComment(mItem.getFollowingId(), mItem.getId(), 6, 0, comment);
            }
        }
    }

    /**
     * Wraps the entry in a Chat subclass so it can sit in the same Entry list; the adapter spots
     * it with instanceof, types it as the action bar row and binds the wrapped entry instead.
     */
    private class ActionBarItem extends Chat {
        Entry item;

        ActionBarItem(Entry item) {
            this.item = item;
        }
    }

    /**
     * Reads and mutates the fragment's comments list directly; each change method ends with a full
     * notifyDataSetChanged.
     */
    public class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Gives CommentDeleteCallback a way back to the fragment's list and activity.
         */
        final ChatItemFragment fragment = ChatItemFragment.this;

        /**
         * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they
         * only need to be distinct from each other.
         */
        private static final int ITEMVIEWTYPE_ACTION_BAR = 0;
        private static final int ITEMVIEWTYPE_HEAD_MAP = 1;
        private static final int ITEMVIEWTYPE_HEAD_FULL = 2;
        private static final int ITEMVIEWTYPE_HEAD_BROADCAST = 3;
        private static final int ITEMVIEWTYPE_COMMENT_TEXT = 4;
        private static final int ITEMVIEWTYPE_COMMENT_AUDIO = 5;
        private static final int ITEMVIEWTYPE_COMMENT_PHOTO = 6;
        private static final int ITEMVIEWTYPE_COMMENT_VIDEO = 7;
        private static final int ITEMVIEWTYPE_NULL = 8;
        private static final int ITEMVIEWTYPE_HEAD_FILE = 9;
        private static final int ITEMVIEWTYPE_VIDEO_YOUTUBE = 10;
        private static final int ITEMVIEWTYPE_FILE_PDF = 11;
        private static final int ITEMVIEWTYPE_HEAD_ZODIAC = 12;
        private static final int ITEMVIEWTYPE_HEAD_ETHERDOG = 14;
        private static final int ITEMVIEWTYPE_HEAD_COBEFRIEND = 16;
        private static final int ITEMVIEWTYPE_HEAD_HOROSCOPE = 17;
        /**
         * The head chat last read by getItemViewType for position 0.
         */
        private Chat chat;
        private static final int ITEMVIEWTYPE_HEAD_LINGLONGCAT = 15;
        private static final int ITEMVIEWTYPE_PHOTO_QUIZ = 50;
        private static final int ITEMVIEWTYPE_TEXT_QUIZ = 51;


        /**
         * Returns the index of the first Comment, or the list size when there is none. [head, bar,
         * c1, c2] gives 2, and [head, bar] also gives 2.
         */
        private int findCommentIndexStart() {
            for (Entry n : comments) {
                if (n instanceof Comment)
                    return comments.indexOf(n);
            }
            return comments.size();
        }

        // new entries go in front of the existing comments, after the head rows
        public void appendData(Entry comment) {
            // An ActionBarItem is a Chat but not a Comment, so adding it to [head] lands at index
            // 1. Adding c3 to [head, bar, c1] puts it at index 2, giving [head, bar, c3, c1].
            if (comments.size() > 0) {
                int commentIndexStart = findCommentIndexStart();
                comments.add(commentIndexStart, comment);
            } else {
                comments.add(comment);
            }
            notifyDataSetChanged();
        }

        /**
         * The batch is inserted as one block at the first comment's position, or at the end when
         * there are no comments yet.
         */
        public void appendData(List<Comment> newComments) {
            int commentIndexStart = findCommentIndexStart();
            comments.addAll(commentIndexStart, newComments);
            notifyDataSetChanged();
        }

        /**
         * Returns the taken time of the last row only when that row is a Comment; for an empty
         * list or a trailing head or bar row it returns null.
         */
        public Long getLastItemTime() {
            if (comments.size() > 0) {
                Entry entry = comments.get(comments.size() - 1);
                if (entry instanceof Comment)
                    return entry.getTakenTime();
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_ACTION_BAR:
                    holder = new ItemActionBarViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_action_bar, parent, false));
                    ((ItemActionBarViewHolder) holder).activity = (FragmentActivity) mActivity;
                    actionViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_MAP:
                    // The map head receives the bundle kept from onCreate.
                    holder = new ItemMapHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_map, parent, false), savedInstanceState);
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_FULL:
                    holder = new ItemFullHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_full, parent, false));
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_BROADCAST:
                    holder = new ItemBroadcastHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_broadcast, parent, false), tileWidth);
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_FILE:
                    holder = new ItemFileHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_full, parent, false));
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_COMMENT_TEXT:
                    holder = new ItemTextCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_text, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_AUDIO:
                    holder = new ItemAudioCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_audio, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_PHOTO:
                    holder = new ItemPhotoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_photo, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_VIDEO:
                    holder = new ItemVideoCommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_comment_video, parent, false));
                    break;
                case ITEMVIEWTYPE_NULL:
                    // Used when the entry is neither a Chat nor a Photo; an empty TextView with
                    // no-op binding.
                    holder = new BaseViewHolder(new TextView(mActivity)) {
                        @Override
                        public void bindData(Entry item) {

                        }

                        @Override
                        public void setTileWidth(int tileWidth) {

                        }
                    };
                    break;
                case ITEMVIEWTYPE_VIDEO_YOUTUBE:
                    holder = new ItemYoutubeViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_pdf_view, parent, false));
                    break;
                case ITEMVIEWTYPE_FILE_PDF:
                    holder = new ItemFilePdfViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_pdf_view, parent, false));
                    break;
                case ITEMVIEWTYPE_HEAD_ZODIAC:
                    holder = new ItemZodiacHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_zodiac, parent, false));
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_ETHERDOG:
                    holder = new ItemEtherdogHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_etherdog, parent, false));
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_HEAD_LINGLONGCAT:
                    holder = new ItemLinglongcatHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_linglongcat, parent, false));
                    headViewholder = holder;
                    mHolder = (ItemLinglongcatHeadViewHolder) holder;
                    break;
                case ITEMVIEWTYPE_HEAD_COBEFRIEND:
                    // The ElriDex head receives this adapter and this fragment, which are the
                    // ones it acts on.
                    holder = new ItemElriDexHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_elridex, parent, false), listAdapter, mFragment);
                    headViewholder = holder;
                    break;
                case ITEMVIEWTYPE_PHOTO_QUIZ:
                    holder = new ItemPhotoViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.poll_photo_item_view, parent, false));
                    break;
                case ITEMVIEWTYPE_TEXT_QUIZ:
                    holder = new ItemTextViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.poll_text_item_view, parent, false));
                    break;
                case ITEMVIEWTYPE_HEAD_HOROSCOPE:
                    holder = new ItemHoroscopeHeadViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_head_horoscope, parent, false), mActivity);
                    headViewholder = holder;
                    break;
            }
            // Every holder, including the empty one, is given the current activity before it is
            // returned.
            holder.setActivity(mActivity);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The action bar row is bound with the wrapped entry, so it shows the entry's own
            // data.
            Entry entry = comments.get(position);
            if (entry instanceof ActionBarItem)
                entry = ((ActionBarItem) entry).item;
            holder.bindData(entry);
            // Only rows after position 1 can be long-pressed for deletion; the else branch clears
            // the listener because recycled holders keep old listeners. For a Type 81 chat, which
            // has no bar row, position 1 is a comment and gets no delete action.
            if (position > 1) {
                Entry finalEntry = entry;
                holder.itemView.setOnLongClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.GarmerenDialog);
                    // Confirming sends a delete request with the comment's following id and id;
                    // the row is removed only in CommentDeleteCallback, after the server confirms.
                    builder.setTitle(getResources().getString(R.string.delete)).setMessage(R.string.tip_remove_this_comment).setPositiveButton(getString(R.string.confirm), (dialog, which) -> CommentProxy.getInstance().deleteComment(finalEntry.getFollowingId(), finalEntry.getId(), new CommentDeleteCallback(this, finalEntry))).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
                    return true;
                });
            } else {
                holder.itemView.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry item = comments.get(position);
            if (position == 0) {
                if (mItem instanceof Chat) {
                    // When mItem is a Chat the row at index 0 is that entry, as placed by
                    // onViewCreated, so the cast holds.
                    chat = (Chat) item;
                    if(chat.Type == 81) {
                        if (chat.SubType == 16)
                            return ITEMVIEWTYPE_HEAD_ETHERDOG;
                        else if (chat.SubType == 23) {
                            return ITEMVIEWTYPE_HEAD_LINGLONGCAT;
                        } else if (chat.SubType == 24) {
                            return ITEMVIEWTYPE_HEAD_COBEFRIEND;
                        } else if (chat.SubType >=25 && chat.SubType <= 36){
                            return ITEMVIEWTYPE_HEAD_HOROSCOPE;
                        } else {
                            return ITEMVIEWTYPE_HEAD_ZODIAC;
                        }
                    }else if (!TextUtils.isEmpty(chat.PageUrl) && chat.PageUrl.endsWith("m3u8")) {
                        return ITEMVIEWTYPE_HEAD_BROADCAST;
                    }
                    if (chat.Type == 4) {
                        return ITEMVIEWTYPE_HEAD_FILE;
                    }
                    if (chat.Type == 50) {
                        // A quiz chat with Radius 0 uses the text quiz layout; any other Radius
                        // uses the photo quiz layout.
                        if (chat.Radius == 0) {
                            return ITEMVIEWTYPE_TEXT_QUIZ;
                        }
                        return ITEMVIEWTYPE_PHOTO_QUIZ;
                    }

                    if (chat.Type == 8) {
                        return ITEMVIEWTYPE_HEAD_MAP;
                    }

                    if (chat.hasExtraInfo("file")) {
                        return ITEMVIEWTYPE_FILE_PDF;
                    }

                    if (chat.PageUrl != null && chat.PageUrl.contains("youtu.be")) {
                        return ITEMVIEWTYPE_VIDEO_YOUTUBE;
                    }
                    return ITEMVIEWTYPE_HEAD_FULL;
                } else if (mItem instanceof Photo) {
                    return ITEMVIEWTYPE_HEAD_FULL;
                } else {
                    return ITEMVIEWTYPE_NULL;
                }
            }
            // Any row after the head that is not the bar wrapper is treated as a Comment.
            if (item instanceof ActionBarItem) {
                return ITEMVIEWTYPE_ACTION_BAR;
            }

            Comment comment = (Comment) item;
            if(comment != null) {
                // Once any comment row is typed, the ElriDex head is asked to hide its
                // picture.
                if (headViewholder instanceof ItemElriDexHeadViewHolder)
                    ((ItemElriDexHeadViewHolder) headViewholder).hidePic();
            }

            // A PageUrl ending in .m3u8, .vod or .mp4 makes a video row ("x.mp4"), any other
            // non-empty one a photo row ("x.jpg"), and an empty URL or null entry a text row.
            if (comment != null && !TextUtils.isEmpty(comment.PageUrl)) {
                if (comment.PageUrl.endsWith(".m3u8") || comment.PageUrl.endsWith(".vod") || comment.PageUrl.endsWith(".mp4"))
                    return ITEMVIEWTYPE_COMMENT_VIDEO;
                else
                    return ITEMVIEWTYPE_COMMENT_PHOTO;
            } else {
                return ITEMVIEWTYPE_COMMENT_TEXT;
            }
        }

        /**
         * Callback that removes one entry from the adapter's comment list and refreshes the adapter once
         * the server deleted it.
         */
        class CommentDeleteCallback extends BaseCallback {
            final ChatItemFragment.CommentAdapter commentAdapter;

            final Entry entry;

            CommentDeleteCallback(ChatItemFragment.CommentAdapter commentAdapter, Entry entry) {
                this.commentAdapter = commentAdapter;
                this.entry = entry;
            }

            @Override
            public void callback() {
                // Only a successful delete removes the row, and the list and adapter change on the UI thread.
                if (this.ret != 1)
                    return;
                this.commentAdapter.fragment.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the row by object identity or equals, so a row that is already
                        // gone leaves the list unchanged.
                        commentAdapter.fragment.comments.remove(entry);
                        commentAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHolder != null && mHolder instanceof ItemLinglongcatHeadViewHolder) {
            mHolder.setOrientation();
        }
    }
}
