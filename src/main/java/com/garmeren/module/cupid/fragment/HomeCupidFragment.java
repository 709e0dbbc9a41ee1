/*
 * Shows one event's entries as a stack of swipeable cards and acts on each card swiped away or
 * dropped by button. onViewCreated fetches the Event named by the "eventID" argument; on the UI
 * thread it stores it in mEvent, initInfo builds the adapter, touch handling and QR code, and
 * refreshView fills the cards. A dislike/like or favorite request goes out through operationDirect
 * for each dropped card, and an emptied stack calls loadMore. Bus events rewrite preCmd and
 * preParas and reload. loadTag, refreshView, loadMore and whenDataNeedFilter dereference mEvent,
 * so they must only run after the event has loaded.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DynActUrlFilterEvent;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.BaseProfileAdapter;
import com.garmeren.module.cupid.holder.BaseInfoViewHolder;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class HomeCupidFragment extends Fragment {
    private static final String TAG = "HomeCupidFragment";
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private Event mEvent;
    private long eventId;
    private RecyclerView listView;

    private Activity mActivity;
    private SwipeRefreshLayout refreshPullDownView;
    private BaseProfileAdapter listAdapter;
    private String geocode;
    private LinearLayout errorLayout;
    private int width;
    private int tileWidth;
    private LinearLayout bottomView;

    private ImageView ivQrCode;

    private CardItemTouchHelperCallback cardCallback;
    /**
     * Command sent by refreshView and loadMore; ":" until a filter event replaces it, and loadTag
     * never changes it.
     */
    private String preCmd = ":";
    /**
     * Extra request parameters; null until a DynActUrlFilterEvent supplies them.
     */
    private List<NameValue> preParas;
    /**
     * Normalized tag command, written only by loadTag and used only by its own request.
     */
    private String command;

    private JfyToggleBar jfyToggleBar;

    private Bitmap qrCodeBitmap;
    /**
     * Created without an explicit Looper, so it binds to the thread that builds the fragment; any
     * message makes it show qrCodeBitmap in ivQrCode.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    private AdsProxy adsProxy;

    private Bundle savedInstanceState;

    /**
     * The Long is unboxed by putLong, so a null id throws before the fragment is returned.
     */
    public static HomeCupidFragment newInstance(Long eventID) {
        HomeCupidFragment homeCupidFragment = new HomeCupidFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventID", eventID);
        homeCupidFragment.setArguments(bundle);
        return homeCupidFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        mActivity = getActivity();
        // Paired with the unregister in onDestroy; the @Subscribe methods receive events only
        // between these two calls.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(mActivity);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_home_cupid, container, false);
        topAdsContainer = (LinearLayout)contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout)contentView.findViewById(R.id.bottom_ads_container);
        // Read here rather than in onCreate; onViewCreated later uses eventId to fetch the event.
        eventId = getArguments().getLong("eventID");
        jfyToggleBar = (JfyToggleBar)contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // A tag chosen on the bar reloads the cards through loadTag.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });
        listView = (RecyclerView)contentView.findViewById(R.id.list_view);
        width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        errorLayout = (LinearLayout)contentView.findViewById(R.id.error_layout);
        refreshPullDownView = (SwipeRefreshLayout)contentView.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout)contentView.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView)contentView.findViewById(R.id.iv_qr_code);
        View filterBtn = contentView.findViewById(R.id.filter_btn);
        View leftBtn = contentView.findViewById(R.id.left_btn);
        View rightBtn = contentView.findViewById(R.id.right_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the event has loaded; a "dynActurl" transfer entry selects
                // the variant that hands over the action URL and transfer info, otherwise the
                // CUPID_FILTER code is passed.
                if (mEvent != null) {
                    if (mEvent.hasTransferInfo("dynActurl")) {
                        FilterHomeDataActivity.goActivty((FragmentActivity)mActivity, mEvent.isBriefcase(), mEvent.ActionUrl, mEvent.TransferInfo);
                    } else {
                        FilterHomeDataActivity.goActivty((FragmentActivity)mActivity, CUPID_FILTER);
                    }
                }
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes a card through the adapter; when it was the last one the next page is
                // requested first, then the removed entry is sent with code 1.
                listAdapter.popItem(1, new BaseProfileAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Entry removedItem, boolean isLast) {
                        if (isLast){
                            loadMore();
                        }
                        operationDirect(removedItem, 1);
                    }
                });
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the left button, but passes 0 to popItem and sends the removed entry
                // with code 4.
                listAdapter.popItem(0, new BaseProfileAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Entry removedItem, boolean isLast) {
                        if (isLast){
                            loadMore();
                        }
                        operationDirect(removedItem, 4);
                    }
                });
            }
        });
        return contentView;
    }

    /**
     * Normalizes the tag so it starts with ":" ("abc" becomes ":abc", ":abc" stays, null becomes
     * ":"), sends it for the event and, when ret is 1, replaces every card with the result of
     * getAll().
     */
    public void loadTag(final String tag) {
        if (tag != null) {
            if (tag.startsWith(":")) {
                command = tag;
            } else {
                command = ":" + tag;
            }
        } else {
            command = ":";
        }
        // geocode is filled only once, from the configured lat and lng, when the event's "iCMD"
        // transfer entry starts with ":&"; lat 31.2 and lng 121.5 give "31.2,121.5", which is
        // reused afterwards.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        EventProxy.getInstance().command(mEvent.getId(), command, geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
            @Override
            public void callback() {
                // The callback may arrive after the fragment has lost its activity; UI work then
                // is skipped.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            listAdapter.clearMData();
                            listAdapter.clearPageData();
                            listAdapter.appendMData(getAll());
                            listAdapter.appendPageData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs once, after the event arrives, because the adapter is built from mEvent.
     */
    private void initInfo() {
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);
        listAdapter = BaseProfileAdapter.createAdapter(mEvent, mActivity);
        boolean isLandscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The initial layout comes from the current orientation; onConfigurationChanged updates it
        // later.
        listAdapter.setType(isLandscape);
        listView.setAdapter(listAdapter);
        // The callback is handed the adapter's own card list, so swipe removals act on the same
        // data the adapter shows.
        cardCallback = new CardItemTouchHelperCallback<Entry>(listView.getAdapter(), listAdapter.getMData());
        cardCallback.setOnSwipedListener(new OnSwipeListener<Entry>() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
                BaseInfoViewHolder myHolder = (BaseInfoViewHolder)viewHolder;
                // Directions 4 and 8 are ItemTouchHelper.LEFT and RIGHT: left fades in the dislike
                // image and right the like image, in proportion to how far the card has moved.
                if (direction == 4) {
                    myHolder.ivDislikeRight.setAlpha(Math.abs(ratio));
                } else if (direction == 8) {
                    myHolder.ivLikeLeft.setAlpha(Math.abs(ratio));
                } else {
                    myHolder.ivLikeLeft.setAlpha(0f);
                    myHolder.ivDislikeRight.setAlpha(0f);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Entry t, int direction) {
                BaseInfoViewHolder myHolder = (BaseInfoViewHolder)viewHolder;
                // Both overlays are reset before the entry is sent so a recycled holder does not
                // keep a half-visible image.
                myHolder.ivLikeLeft.setAlpha(0f);
                myHolder.ivDislikeRight.setAlpha(0f);
                operationDirect(t, direction);
            }

            @Override
            public void onSwipedClear() {
                // Called once the stack is empty, so the next page is fetched.
                loadMore();
            }
        });
        final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        // The layout manager is given the touch helper before the helper is attached to the list.
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press saves the QR bitmap as picture/qrcode.jpg, then fetches the current
                // account's profile and shares a title, content, URL and the saved file path.
                if(qrCodeBitmap != null && !qrCodeBitmap.isRecycled()){
                    final File picdir = FileUtil.getDirectory("picture");
                    picdir.mkdirs();
                    final File file = new File(picdir, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        String title = event.getAccountName() + " share " + mActivity.getResources().getString(R.string.app_name) + " with you";
                                        String content = event.getContent();
                                        String url = "http://app.sample-host.example/conf/" + AppConfiguration.get().APP + ".html";
                                        ShareEntry shareEntry = new ShareEntry(5, title, content, url, "", event.getAccountName(), file.getAbsolutePath(), null);
                                        ShareHelper.sendShare(mActivity, shareEntry);
                                    }
                                }
                            });
                        }
                    });
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        //this refresh will clear all and send filter data.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listAdapter.clearMData();
                listAdapter.clearPageData();
                refreshView(true);
            }
        });
        // The launcher icon is compressed to PNG bytes and decoded again, giving a new bitmap that
        // goes to createQRCode with a 200dp square size.
        Bitmap btm = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        btm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
        qrCodeBitmap =  EncodingUtils.createQRCode("http://app.sample-host.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), bitmap);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            // Sent through imageHandler so the image is set by the handler's thread rather than
            // inline.
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sends a like or dislike for a profile, or saves a chat item as favorite.
     * @param direction 1 dislikes a profile; 4 saves a chat item as favorite
     */
    private void operationDirect(Entry entry, int direction) {
        // For an Event the request goes to the configured likeId: code 1 sends ":-" with subtype
        // 2, any other code ":+" with subtype 0, both using the absolute account id, so account
        // -42 gives ":-42" or ":+42".
        if (entry instanceof Event) { //like dislike
            List<NameValue> paras = NameValue.list();
            String message = direction == 1 ? ":-" + Math.abs(entry.getAccountId()) : ":+" + Math.abs(entry.getAccountId());
            paras.add(new NameValue("message", message));
            paras.add(new NameValue("type", 71));
            paras.add(new NameValue("to", Math.abs(entry.getAccountId())));
            int subType = direction == 1 ? 2 : 0;
            paras.add(new NameValue("subtype", subType));
            ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, paras, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> commentList) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        } else if (direction == 4) {
            final Chat chat = (Chat)entry;
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("address", chat.Address));
            paras.add(new NameValue("points", chat.Points));
            paras.add(new NameValue("audiourl", chat.AudioUrl));
            paras.add(new NameValue("fileurl", chat.FileUrl));
            paras.add(new NameValue("geocode", chat.Lat + "," + chat.Log + "," + chat.Radius));
            paras.add(new NameValue("message", chat.Message));
            paras.add(new NameValue("pageurl", chat.PageUrl));
            paras.add(new NameValue("photoid", chat.PhotoID));
            paras.add(new NameValue("referenceid", chat.ID));
            paras.add(new NameValue("subtype", chat.SubType));
            paras.add(new NameValue("title", chat.Title));
            paras.add(new NameValue("extrainfo", chat.ExtraInfo));
            // Type 14 is kept as 14; every other chat type is sent as 11.
            paras.add(new NameValue("type", chat.Type.intValue() != 14 ? 11 : 14));
            // Falls back to the fixed event id 138529 when no favorite id is configured.
            long eventId = AppConfiguration.get().favoriteId != null ? AppConfiguration.get().favoriteId : 138529L;
            ChatProxy.getInstance().chatApi(eventId, null, paras, new ChatCallback() {
                @Override
                public void callback(Chat result) {
                    // The favorite id is cached only when ret is 1 and a result came back.
                    if(ret == 1 && result != null){
                        CacheMap.saveFavItemId(getContext(),  chat.ID);
                    }
                }
            });
        }
    }

    /**
     * Each container is shown and filled with ads, or hidden, according to the event's top and
     * bottom flags; the work is posted to the UI thread because callers may run elsewhere.
     */
    private void configAds() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);
                }
                if(mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The event is used only when ret is 1, it is non-null and the activity is still
                // attached; otherwise no cards are built.
                if (ret == 1 && event != null && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEvent = event;
                            initInfo();
                            refreshView(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reloads the cards with preCmd and preParas, passing clear through to the request; on success
     * it replaces all card data, stops the refresh spinner, hides the refresh view and error
     * layout and shows the bottom view.
     */
    public void refreshView(boolean clear) {
        configAds();
        comfigJfy();
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        EventProxy.getInstance().command(mEvent.getId(), preCmd, geocode, null, null, mEvent.getQBCount(), clear, preParas, new CommandCallback() {
            @Override
            public void callback() {
                if(ret == 1 && mActivity != null){
                    mActivity.runOnUiThread(new Runnable(){
                        public void run(){
                            listAdapter.clearMData();
                            listAdapter.clearPageData();
                            listAdapter.appendMData(getAll());
                            listAdapter.appendPageData(getAll());
                            refreshPullDownView.setRefreshing(false);
                            refreshPullDownView.setVisibility(View.GONE);
                            bottomView.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private void comfigJfy() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jfyToggleBar.setData(mEvent);
                }
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        EventBus.getBus().unregister(this);
    }

    /**
     * Requests the next page using the adapter's last item time and next page number, with the
     * eventId argument rather than mEvent's id.
     */
    public void loadMore(){
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        EventProxy.getInstance().command(eventId, preCmd, geocode, listAdapter.getLastItemTime(),listAdapter.getNextDataPage(), mEvent.getQBCount(), true, preParas, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                listView.post(new Runnable(){
                    @Override
                    public void run() {
                        // On success mData is replaced by the result while page data is appended;
                        // on failure the refresh view is shown and the bottom bar hidden so the
                        // user can pull to reload.
                        if(ret == 1 && mActivity != null){
                            listAdapter.clearMData();
                            listAdapter.appendMData(getAll());
                            listAdapter.appendPageData(getAll());
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.notifyDataSetChanged();
                                    refreshPullDownView.setRefreshing(false);
                                    refreshPullDownView.setVisibility(View.GONE);
                                    bottomView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            refreshPullDownView.setVisibility(View.VISIBLE);
                            bottomView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called when the activity handles orientation itself. listAdapter is null if this happens
        // before the event loads; initInfo then reads the current orientation itself.
        if (listAdapter == null) {
            return;
        }
        listAdapter.clearData();
        screenChanged(newConfig);
    }

    //refills the adapter with the current cards for the new orientation.
    private void screenChanged(Configuration newConfig) {
        // Copies the current cards into the adapter's data list before mData is cleared, because
        // that copy is the only source for refilling mData and page data afterwards.
        listAdapter.appendData(listAdapter.getMData());
        listAdapter.clearMData();
        listAdapter.clearPageData();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        listAdapter.appendMData(listAdapter.getData());
        listAdapter.appendPageData(listAdapter.getData());
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Request code handed to FilterHomeDataActivity when the event has no "dynActurl" entry.
     */
    private static final int CUPID_FILTER = 1;

    @Subscribe
    public void whenDataNeedFilter(FilterRefresh event) {
        if (mEvent.hasTransferInfo("dynActurl")) {
            // The action URL is split at its last "&r": the part before it, then extra conditions,
            // then the "&r" suffix. Finding no "&r" makes lastIndexOf return -1 and substring
            // throw.
            String substring = mEvent.ActionUrl.substring(0, mEvent.ActionUrl.lastIndexOf("&r"));
            String substring1 = mEvent.ActionUrl.substring(mEvent.ActionUrl.lastIndexOf("&r"), mEvent.ActionUrl.length());
            String fina = "";
            if (event.gender == 0) {
                if (event.distance > 0) {
                    // distance is divided by 30.9 and then 3600 to give the offset applied to both
                    // lat and lng; 11124 gives 0.1, so lat 30.0 allows 29.9 to 30.1.
                    double lat = (double)event.distance / 30.9 / 3600;
                    fina = " AND lat>=" + (AppConfiguration.get().lat - lat) + " AND lat<=" + (AppConfiguration.get().lat + lat) + " AND log>=" + (AppConfiguration.get().lng - lat) + " AND log<=" + (AppConfiguration.get().lng + lat);
                    fina += " AND rank>=" + event.minAge + " AND rank<=" + event.maxAge;
                } else {
                    fina += " AND rank>=" + event.minAge + " AND rank<=" + event.maxAge;
                }
            } else {
                if (event.distance > 0) {
                    double lat = (double)event.distance / 30.9 / 3600;
                    fina = " AND originalid=" + event.gender + " AND lat>=" + (AppConfiguration.get().lat - lat) + " AND lat<=" + (AppConfiguration.get().lat + lat) + " AND log>=" + (AppConfiguration.get().lng - lat) + " AND log<=" + (AppConfiguration.get().lng + lat);
                    fina += " AND rank>=" + event.minAge + " AND rank<=" + event.maxAge;
                } else {
                    // With distance 0 only gender and age are filtered; gender 0 adds no
                    // originalid term.
                    fina += " AND originalid=" + event.gender + " AND rank>=" + event.minAge + " AND rank<=" + event.maxAge;
                }
            }
            // For ActionUrl "X&rY", gender 0, distance 0 and ages 18 to 30 this builds ":@@X AND
            // rank>=18 AND rank<=30&rY".
            preCmd = ":@@" + substring + fina + substring1;
        }
        refreshView(true);
    }

    @Subscribe
    public void whenDynActUrlFilter(DynActUrlFilterEvent event) {
        // Ignored until the event has loaded; afterwards it replaces both the command and its
        // parameters and reloads.
        if (mEvent != null) {
            preParas = event.paras;
            preCmd = event.cmd;
            refreshView(true);
        }
    }
}
