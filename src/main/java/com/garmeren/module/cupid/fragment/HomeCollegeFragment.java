/*
 * Shows a swipeable card stack of events loaded for one event ID, with ad slots, a keyword toggle
 * bar, a QR code share image, and share and like buttons that act on the top card. onViewCreated
 * and pull-to-refresh call refreshView. It fetches the parent Event into mEvent, sets up ads and
 * the toggle bar, then sends a command request whose results fill mData and pageData, the lists
 * shared with the adapter and the swipe callback. Swiping the stack empty calls loadMore for the
 * next page, and saved filter choices from the event bus rerun refreshView filtered. loadTag and
 * loadMore read mEvent directly, so a successful refreshView must have set it first.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that owns the card list state and rebuilds the server command from the filter fields on
 * every load, refresh or page request.
 */
public class HomeCollegeFragment extends Fragment {


    private static final String TAG = "HomeCollegeFragment";
    /**
     * Mode value handed to FilterHomeDataActivity.goActivty when the filter button opens the
     * filter screen.
     */
    private static final int COLLEGE_FILTER = 2;
    /**
     * Read from the "eventID" argument in onCreateView; it names the parent event that refreshView
     * fetches and that loadMore sends its command to.
     */
    private long eventId;
    /**
     * Parent event from the last successful getEvent; it supplies the ad flags, toggle bar data,
     * transfer info, action URL and QB count used by every later request.
     */
    private Event mEvent;
    private LinearLayout topAdsContainer, bottomAdsContainer;
    private AdsProxy adsProxy;
    private JfyToggleBar jfyToggleBar;
    private RecyclerView listView;
    private int tileWidth;   // card width
    private int width;
    private SwipeRefreshLayout refreshPullDownView;
    private CollegeEventAdapter listAdapter;
    private Activity mActivity;
    /**
     * Same list instance is handed to the adapter and to CardItemTouchHelperCallback, so it is
     * only changed in place with clear and addAll, followed by an adapter notify.
     */
    final List<Event> mData = new ArrayList<>();
    final List<Event> data = new ArrayList<>();  // Data after rotation, temporary storage area
    /**
     * Also handed to the adapter; loadMore appends each new page here while mData holds only the
     * latest page.
     */
    List<Event> pageData = new ArrayList<>();
    private CardItemTouchHelperCallback cardCallback;
    private Bundle savedInstanceState;
    private LinearLayout bottomView;
    /**
     * Built once in initInfo; the long-press share saves this bitmap to a file before sharing it.
     */
    private Bitmap qrCodeBitmap;
    private ImageView ivQrCode;
    private LinearLayout errorLayout;
    /**
     * Last keyword command from loadTag, which always begins with ":".
     */
    private String command;
    /**
     * Filter fields below are set only by whenDataNeedFilter; a distance of zero or less leaves
     * out the lat/log bounding box.
     */
    private float distance;
    /**
     * Zero means no inviteFlag clause in the filter condition; any other value is written as
     * inviteFlag=value.
     */
    private int collegeType;
    /**
     * Filled lazily with "lat,lng" the first time an event's iCMD starts with ":&", and never
     * cleared, so later requests reuse that first position.
     */
    private String geocode;
    /**
     * minSat and maxSat bound totalLike inclusively in the filter condition.
     */
    private int minSat;
    private int maxSat;
    /**
     * When true, refreshView, loadMore and pull-to-refresh all send the filter command instead of
     * ":".
     */
    private boolean isFilter = false;
    /**
     * Like button whose icon and enabled state follow whether the current top card's ID is saved
     * in CacheMap.
     */
    private ImageView rightBtn;

    public HomeCollegeFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the ID under "eventID", the key onCreateView reads back; a null Long fails when it is
     * unboxed for putLong.
     */
    public static HomeCollegeFragment newInstance(Long eventeId) {
        HomeCollegeFragment fragment = new HomeCollegeFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("eventID", eventeId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the host activity for the callbacks; onCreate assigns it again from getActivity.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        mActivity = getActivity();
        // Registration lets whenDataNeedFilter receive FilterCollegeRefresh posts; onDestroy
        // unregisters.
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(mActivity);
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_college, container, false);
        topAdsContainer = (LinearLayout) view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) view.findViewById(R.id.bottom_ads_container);
        // The arguments must carry "eventID", so the fragment is expected to be built through
        // newInstance.
        eventId = getArguments().getLong("eventID");
        jfyToggleBar = (JfyToggleBar) view.findViewById(R.id.jfy_toggle_bar);
        // initView runs before setCallback so the bar is set up before keyword taps can reach
        // loadTag.
        jfyToggleBar.initView();
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {

            @Override
            public void callback(String keywords) {

                loadTag(keywords);
            }
        });
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
        refreshPullDownView = (SwipeRefreshLayout) view.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) view.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) view.findViewById(R.id.iv_qr_code);
        // initInfo uses listView, ivQrCode, refreshPullDownView and the bottom views, so it must
        // stay after their findViewById calls; rightBtn is only touched later, from callbacks.
        initInfo(savedInstanceState);
        final View filterBtn = view.findViewById(R.id.filter_btn);
        View leftBtn = view.findViewById(R.id.left_btn);
        rightBtn = (ImageView) view.findViewById(R.id.right_btn);

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved filter choices come back to this fragment through whenDataNeedFilter.
                FilterHomeDataActivity.goActivty((FragmentActivity) mActivity, COLLEGE_FILTER);
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popItem passes the current top card to the callback; a null card is ignored
                // below.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            // Creates a chat share item for the popped event; the result's share
                            // URL becomes the share body.
                            ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    // ret set to 1 means success, the same check every network
                                    // callback here uses.
                                    if (ret == 1 && chat != null) {

                                        String title = chat.getAccountName() + " is live on " + mActivity.getResources().getString(R.string.app_name);
                                        String subject = event.getContent();
                                        String body = chat.getShareUrl();
                                        String text = chat.getAccountName();

                                        // The head icon URL is signed only when FaceLoader returns
                                        // a non-empty one; otherwise the share carries no picture
                                        // URL.
                                        String localUrl = !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null;
                                        final ShareEntry shareEntry = new ShareEntry(5, title, subject, body, "", text, localUrl, null);
                                        // The share UI is started on the UI thread because the
                                        // network callback may arrive on another thread.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShareHelper.sendShare(mActivity, shareEntry);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            // Records a like for the popped card; on success its ID goes into
                            // CacheMap, which onSwiped and the load paths check to show the
                            // pressed icon and disable the button.
                            EventProxy.getInstance().forwardItem(138529L, event.getId(), 1, new BaseCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        CacheMap.saveFavItemId(mActivity, event.getId());
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the icon changes here; the button stays
                                                // enabled until a later swipe or load reads
                                                // CacheMap.
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });

        return view;

    }

    /**
     * Normalizes the keyword so it starts with ":" ("sports" becomes ":sports", ":sports" is kept,
     * null becomes ":"), then asks for the first page and on success replaces both lists with the
     * results.
     */
    public void loadTag(String command) {

        if (command != null) {
            if (command.startsWith(":")) {
                this.command = command;
            } else {
                this.command = ":" + command;
            }
        } else
            this.command = ":";
        // Fills geocode from the stored position only for ":&" commands and only while it is still
        // empty.
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;

        }
        // No last-item time or page is passed, so this is a first-page request; the loading flag
        // is false.
        EventProxy.getInstance().command(mEvent.getId(), this.command, geocode, null, null, mEvent.getQBCount(), false, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are cleared before adding, so keyword results replace the
                        // stack instead of appending to it.
                        if (ret == 1) {
                            mData.clear();
                            pageData.clear();
                            mData.addAll(events);
                            pageData.addAll(events);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        });

    }

    /**
     * Shows and fills or hides each ad container according to mEvent's flags, on the UI thread
     * because refreshView calls it from a network callback.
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
                if (mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);
                }
            }
        });

    }

    private void initInfo(Bundle savedInstanceState) {
        // Card animator with a 500 ms remove animation for swiped cards.
        listView.setItemAnimator(new CardItemAnimator()); // set animator
        listView.getItemAnimator().setRemoveDuration(500);


        // The adapter needs both shared lists plus the saved state passed through onCreate and
        // onCreateView.
        listAdapter = new CollegeEventAdapter(mData, pageData, (FragmentActivity) mActivity, savedInstanceState);
        // Landscape picks the adapter's alternate layout type; screenChanged updates it on
        // rotation.
        listAdapter.setType(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        listView.setAdapter(listAdapter);
        // The adapter is set first because the callback takes listView.getAdapter(); passing mData
        // lets swipes remove from the list the adapter shows.
        cardCallback = new CardItemTouchHelperCallback(listView.getAdapter(), mData);
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {

            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event t, int direction) {
                // After card t is swiped, the card at its index + 1 becomes the top one and the
                // like button is set from it; if t was the last card nothing changes, and if t is
                // not found indexOf gives -1, so index 0 is checked.
                if (mData.indexOf(t) + 1 < mData.size()) {
                    // IDs of zero or below are never shown as liked, even if CacheMap holds them.
                    if (CacheMap.hasFavItemId(getContext(), mData.get(mData.indexOf(t) + 1).getId()) && mData.get(mData.indexOf(t) + 1).getId() > 0) {
                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                        rightBtn.setEnabled(false);
                    } else {
                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                        rightBtn.setEnabled(true);
                    }
                }

            }

            @Override
            public void onSwipedClear() {
                // Fires once the stack is empty and requests the next page with the current filter
                // flag.
                loadMore(isFilter);
            }
        });

        ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        // The layout manager takes the touch helper, and attachToRecyclerView runs after
        // setLayoutManager.
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);

        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Saves the QR bitmap as qrcode.jpg in the picture directory, then loads the
                // user's own profile for the share title and shares with the file path as the
                // picture; returning false leaves the long press unconsumed.
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File directory = FileUtil.getDirectory("picture");
                    directory.mkdirs();
                    final File file = new File(directory, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {

                                        String title = event.getAccountName() + " share " + mActivity.getResources().getString(R.string.app_name) + " with you";
                                        String subject = event.getContent();
                                        String url = "http://app.sharehost.example/conf/" + AppConfiguration.get().APP + ".html";
                                        String name = event.getAccountName();
                                        String picUrl = file.getAbsolutePath();
                                        ShareEntry shareEntry = new ShareEntry(5, title, subject, url, "", name, picUrl, null);
                                        ShareHelper.sendShare(mActivity, shareEntry);
                                    }
                                }
                            });

                        }
                    });

                }


                return false;
            }
        });

        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both lists are cleared because unfiltered refreshView results are appended, not
                // swapped in.
                mData.clear();
                pageData.clear();
                refreshView(true, isFilter);
            }
        });

        // The launcher icon goes through a PNG byte round trip to get a decoded bitmap used as the
        // QR code's centre logo.
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapByte = bos.toByteArray();
        Bitmap logo = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
        // Both QR sides are 200 dp converted to pixels for the current screen.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.sharehost.example/conf/" + AppConfiguration.get().APP + ".html",
                Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), logo);

        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            // The bitmap is set on the ImageView through imageHandler instead of directly.
            imageHandler.sendEmptyMessage(0);
        }
    }

    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lists are cleared before the first load so a recreated view does not append to earlier
        // data.
        mData.clear();
        pageData.clear();
        refreshView(true, isFilter);
    }


    /**
     * Two chained requests: getEvent loads the parent event into mEvent and sets up ads and the
     * toggle bar, then command loads the cards. Only error "99" shows the error layout; other
     * failures change nothing on screen.
     */
    public void refreshView(final boolean isShowLoading, final boolean isFilter) {
        EventProxy.getInstance().getEvent(eventId, isShowLoading, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && mActivity != null) {
                    mEvent = event;
                    configAds();
                    comfigJfy();
                    String filterCmd = "";
                    // The filter applies only when the event has "dynActurl" transfer info;
                    // otherwise filterCmd stays "" and a filtered request sends an empty command.
                    if (isFilter && mEvent.hasTransferInfo("dynActurl")) {
                        String dynActUrl = event.ActionUrl;
                        String condition;
                        if (collegeType == 0) {
                            if (distance > 0) {
                                // Bounding-box offset: distance 1112.4 gives 1112.4 / 30.9 = 36,
                                // then 36 / 3600 = 0.01, so lat and lng each get ±0.01 around the
                                // stored position.
                                double circle = (distance / 30.9) / 3600.0d;
                                double maxLat = AppConfiguration.get().lat + circle;
                                double minLat = AppConfiguration.get().lat - circle;
                                double maxLog = AppConfiguration.get().lng + circle;
                                double minLog = AppConfiguration.get().lng - circle;

                                condition = " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog +
                                        " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                            } else {
                                condition = " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                            }
                        } else {
                            if (distance > 0) {
                                double circle = (distance / 30.9) / 3600.0d;
                                double maxLat = AppConfiguration.get().lat + circle;
                                double minLat = AppConfiguration.get().lat - circle;
                                double maxLog = AppConfiguration.get().lng + circle;
                                double minLog = AppConfiguration.get().lng - circle;

                                condition = " AND inviteFlag=" + collegeType + " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog +
                                        " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                            } else {
                                // Example: collegeType 2, distance 0, minSat 1, maxSat 5 give "
                                // AND inviteFlag=2 AND totalLike>=1 AND totalLike<=5".
                                condition = " AND inviteFlag=" + collegeType + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                            }
                        }

                        // The command is ":@@" plus the action URL plus the condition, so the
                        // condition must start with " AND".
                        filterCmd = ":@@" + dynActUrl + condition;
                    }
                    if (event.hasTransferInfo("iCMD") && event.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
                        geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                    }
                    // The unfiltered command is ":"; with no time or page this is always a
                    // first-page request.
                    EventProxy.getInstance().command(event.getId(), !isFilter ? ":" : filterCmd, geocode,
                            null, null, event.getQBCount(), isShowLoading, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1 && mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Filtered results replace the local data.
                                                if (isFilter) {
                                                    mData.clear();
                                                    pageData.clear();
                                                }
                                                // Unfiltered results are appended, so onViewCreated
                                                // and onRefresh clear the lists first.
                                                mData.addAll(events);
                                                pageData.addAll(events);
                                                // Once data arrives the refresh layout is hidden and
                                                // the bottom button bar is shown.
                                                refreshPullDownView.setRefreshing(false);
                                                refreshPullDownView.setVisibility(View.GONE);
                                                bottomView.setVisibility(View.VISIBLE);
                                                errorLayout.setVisibility(View.GONE);
                                                listAdapter.notifyDataSetChanged();

                                                // The like button state comes from the first card,
                                                // the top of the stack.
                                                if (mData.size() > 0) {
                                                    if (CacheMap.hasFavItemId(mActivity, mData.get(0).getId()) && mData.get(0).getId() > 0) {
                                                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                                        rightBtn.setEnabled(false);
                                                    } else {
                                                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                        rightBtn.setEnabled(true);
                                                    }
                                                } else if (!mActivity.isFinishing()) {
                                                    // An empty result prompts the user to drop the
                                                    // filter; the dialog is skipped when the activity is
                                                    // finishing.
                                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle("Tip")
                                                            .setMessage("Sorry , No qualified data , Do you need to refresh all the data?")
                                                            .setIcon(R.mipmap.shame)
                                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    // This reloads without the filter and clears
                                                                    // isFilter, so later swipe-out page requests
                                                                    // and pull-to-refresh stay unfiltered.
                                                                    HomeCollegeFragment.this.isFilter = false;
                                                                    refreshView(true, false);
                                                                }
                                                            }).create();
                                                    // Touches outside do not dismiss it, so the user
                                                    // must choose one of the buttons.
                                                    alertDialog.setCanceledOnTouchOutside(false);
                                                    alertDialog.show();
                                                }

                                            }
                                        });

                                    }
                                }
                            });
                } else if ("99".equals(error) && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

    }

    /**
     * Passes the freshly loaded mEvent to the toggle bar on the UI thread, since refreshView calls
     * this from a network callback.
     */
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

    /**
     * Releases the ads proxy and undoes the bus registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Builds the same filter command as refreshView from mEvent, then asks for the next page using
     * the adapter's last item time and page. A non-empty page replaces mData and is appended to
     * pageData; an empty page or a failure shows the pull-down layout so the user can refresh.
     */
    public void loadMore(boolean isFilter) {
        String filterCmd = "";
        if (isFilter && mEvent.hasTransferInfo("dynActurl")) {
            String dynActUrl = mEvent.ActionUrl;
            String condition;
            if (collegeType == 0) {
                if (distance > 0) {
                    double circle = (distance / 30.9) / 3600.0d;
                    double maxLat = AppConfiguration.get().lat + circle;
                    double minLat = AppConfiguration.get().lat - circle;
                    double maxLog = AppConfiguration.get().lng + circle;
                    double minLog = AppConfiguration.get().lng - circle;

                    condition = " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog +
                            " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                } else {
                    condition = " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                }
            } else {
                if (distance > 0) {
                    double circle = (distance / 30.9) / 3600.0d;
                    double maxLat = AppConfiguration.get().lat + circle;
                    double minLat = AppConfiguration.get().lat - circle;
                    double maxLog = AppConfiguration.get().lng + circle;
                    double minLog = AppConfiguration.get().lng - circle;

                    condition = " AND inviteFlag=" + collegeType + " AND lat>=" + minLat + " AND lat<=" + maxLat + " AND log>=" + minLog + " AND log<=" + maxLog +
                            " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                } else {
                    condition = " AND inviteFlag=" + collegeType + " AND totalLike>=" + minSat + " AND totalLike<=" + maxSat;
                }
            }
            filterCmd = ":@@" + dynActUrl + condition;
        }
        if (mEvent.hasTransferInfo("iCMD") && mEvent.getTransferInfo("iCMD").startsWith(":&") && TextUtils.isEmpty(geocode)) {
            geocode = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
        }
        // The request goes to eventId, with the paging arguments that set it apart from
        // refreshView.
        EventProxy.getInstance().command(eventId, !isFilter ? ":" : filterCmd, geocode,
                listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), mEvent.getQBCount(), true, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity == null) {
                            return;
                        }
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // mData is filled off the adapter notify; the notify and view
                                // changes follow in runOnUiThread.
                                if (ret == 1 && events.size() > 0 && mActivity != null) {
                                    mData.clear();
                                    mData.addAll(events);
                                    pageData.addAll(events);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listAdapter.notifyDataSetChanged();
                                            refreshPullDownView.setRefreshing(false);
                                            refreshPullDownView.setVisibility(View.GONE);
                                            bottomView.setVisibility(View.VISIBLE);
                                            // Reading index 0 is in range because a non-empty page
                                            // was checked above.
                                            if (CacheMap.hasFavItemId(mActivity, mData.get(0).getId()) && mData.get(0).getId() > 0) {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                                rightBtn.setEnabled(false);
                                            } else {
                                                rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                rightBtn.setEnabled(true);
                                            }
                                        }
                                    });

                                } else {
                                    // With no more cards, the pull-down layout is shown and the
                                    // buttons hidden so a pull-to-refresh can reload.
                                    refreshPullDownView.setVisibility(View.VISIBLE);
                                    bottomView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Redraws the current cards for the new orientation without a network request.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The scratch list is emptied first because screenChanged only appends to it.
        data.clear();
        screenChanged(newConfig);
    }

    private void screenChanged(Configuration newConfig) {
        // Takes a snapshot of the adapter's data before the shared lists are cleared, then puts it
        // back once the removal has been notified.
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        // The layout type is switched before the full notify so the cards rebind in the new
        // orientation's layout.
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Runs when a FilterCollegeRefresh is posted; only saved choices are applied. It stores them
     * and sets isFilter, so later pages and refreshes stay filtered until the empty-result dialog
     * clears it.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterCollegeRefresh event) {
        if (event.isSave) {
            distance = event.distance;
            collegeType = event.collegeType;
            minSat = event.minSat;
            maxSat = event.maxSat;
            isFilter = true;
            refreshView(true, isFilter);
        }

    }
}
