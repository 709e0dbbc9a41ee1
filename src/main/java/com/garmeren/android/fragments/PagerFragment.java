/*
 * Shows an event's entries as swipeable pages, fetching the event first and then its content.
 * onViewCreated asks EventProxy for the event. On success it stores it in mEvent, sets pager
 * orientation, padding, toggle bar, bottom bar and ads, then calls loadData. loadData takes one of
 * two paths: events with an "onChain" transfer value are read through ChainUtil as Chat items, and
 * all others through an EventProxy command whose results come from getAll(). Both paths hand the
 * list to mPageAdapter and then start page 0. loadMore fetches further pages after the adapter's
 * last item, guarded by the shared hasMore and isLoading flags.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.ShadowPagerEffect;
import com.garmeren.android.widget.font.MuseoSans500TextView;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends Fragment {

    private static final String TAG = "PagerFragment";

    private HVViewPager mPageView;
    Activity mActivity;
    private View contentView;

    EntryPageAdapter mPageAdapter;
    private TimelineBottomBarHelper bottomBarHelper;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsProxy adsProxy;
    /**
     * Null unless set by getInstance or restored from the arguments in onCreate; it is passed to
     * the adapter and to every EventProxy call.
     */
    private Long eventId;
    /**
     * The command last sent by loadData's non-chain path; loadMore reuses it so that extra pages
     * follow the same tag.
     */
    private String mCommand;
    /**
     * Cleared only when loadMore gets a successful response with no entries and never set back to
     * true, so once it is cleared no further pages are requested.
     */
    private boolean hasMore = true;
    /**
     * Set at the start of each load and cleared in the command callbacks; while it is set,
     * reaching the last page does not start another loadMore.
     */
    private boolean isLoading = false;
    private View countentLayout;
    private View errorLayout;
    private MuseoSans500TextView errormessage;
    private JfyToggleBar jfyToggleBar;
    HVRefreshLayout refreshLayout;
    /**
     * Set only in the getEvent callback; the refresh listener skips reloading while it is null.
     */
    Event mEvent;

    /**
     * The event id is kept in a field and also in arguments, so a fragment recreated by the
     * system after process death restores it from the arguments.
     */
    public static PagerFragment getInstance(Long eventId) {
        PagerFragment fragment = new PagerFragment();
        fragment.eventId = eventId;
        if (eventId != null) {
            Bundle args = new Bundle();
            args.putLong("eventId", eventId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the arguments only when the field is empty, which is the case when the
        // fragment was built by its no-arg constructor rather than getInstance.
        if (eventId == null && getArguments() != null && getArguments().containsKey("eventId")) {
            eventId = getArguments().getLong("eventId");
        }
        mActivity = getActivity();
        adsProxy = new AdsProxy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Keeps the host activity for the adapter, the bottom bar and the runOnUiThread calls
            // made from the asynchronous callbacks.
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_pager, container, false);
        jfyToggleBar = contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        errorLayout = contentView.findViewById(R.id.error_layout);
        errormessage = contentView.findViewById(R.id.error_message_view);
        countentLayout = contentView.findViewById(R.id.content_layout);
        // A tag chosen in the toggle bar reloads the pager from scratch through loadTag.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String s) {
                loadTag(s);
            }
        });
        topAdsContainer = (LinearLayout) contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) contentView.findViewById(R.id.bottom_ads_container);
        refreshLayout = contentView.findViewById(R.id.refresh_layout);
        mPageView = (HVViewPager) contentView.findViewById(R.id.pager_view);
        // The adapter is built before the event is known, so it starts empty until loadData calls
        // setData.
        mPageAdapter = new EntryPageAdapter(mActivity, eventId);
        mPageAdapter.setPagerRef(mPageView);
        ShadowPagerEffect shadowPagerEffect = new ShadowPagerEffect(mPageView, mPageAdapter);
        mPageView.setAdapter(mPageAdapter);
        mPageView.setOffscreenPageLimit(3);
        shadowPagerEffect.enableScaling(true);
        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Starts the newly selected page. When that page is the last one, e.g. position 9
                // of 10 pages, the next batch is fetched, unless a load is already running or the
                // end was reached.
                mPageAdapter.start(pos);
                if (hasMore && !isLoading){
                    if (pos == mPageAdapter.getCount() - 1){
                        loadMore();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        refreshLayout.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               // Without an event there is no command or chain source to reload, so only the
               // spinner is stopped.
               if (mEvent == null) {
                   refreshLayout.setRefreshing(false);
                   return;
               }
               // With tag null, loadData falls back to the event's iCMD value or to ":".
               loadData(true, null);
            }
        });
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity)mActivity, contentView.findViewById(R.id.timeline_bottom_layout), null, null, new TimelineBottomBarHelper.OnBottomClickListener() {
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // View changes from the result are posted with runOnUiThread, while configAds and loadData
        // are called directly from the callback and post their own UI work.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret is the callback's own result field; any value other than 1, a null event or
                // a null mActivity leaves the pager empty.
                if (ret == 1 && event != null && mActivity != null) {
                    mEvent = event;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 20dp converted to pixels. The horizontal style pads the pager by
                            // twice that on the left and right, e.g. 40dp each side. The vertical
                            // style instead pads the refresh layout sideways by 20dp.
                            int padding = Util.dip2px(mActivity, 20);
                            if ("2".equals(mEvent.getTransferInfo("timelineStyle"))){//纵向，全屏
                                refreshLayout.setOrient(HVRefreshLayout.Orient.VERTICAL);
                                mPageView.setSwipeOrient(2);
                                mPageView.setPadding(0, padding, 0, padding);
                                refreshLayout.setPadding(padding, 0, padding, 0);
                            } else {//横向
                                refreshLayout.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                                mPageView.setSwipeOrient(1);
                                mPageView.setPadding(padding * 2, padding, padding * 2, padding);
                            }
                            jfyToggleBar.setData(mEvent);
                            bottomBarHelper.setEvent(mEvent);
                        }
                    });
                    configAds();
                    loadData(false, null);
                }
            }
        });
    }

    /**
     * Makes the tag begin with ":": "news" becomes ":news", ":news" stays as it is, and null
     * becomes ":" alone; the pager is then reloaded with clear set.
     */
    public void loadTag(String tag){
       if (tag != null){
           if (!tag.startsWith(":")){
               tag = ":" + tag;
           }
       }else {
           tag = ":";
       }
        loadData(true, tag);
    }

    /**
     * clear and tag are used only by the command path; the chain path ignores both and always
     * replaces the adapter's data.
     */
    public void loadData(boolean clear, String tag) {
        isLoading = true;

        if (mEvent != null && mEvent.hasTransferInfo("onChain")) {
            // Reads a stored string for the current account from the PersistStorage store named by
            // the md5 of a prefix plus the app id; it is passed on to ChainUtil.getList.
            String ePrivateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            mActivity.runOnUiThread(()->{
                ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0L, mEvent.hasTransferInfo("botHost"), AppConfiguration.get().EOS_ACCOUNT_NAME, mEvent.getId(), String.valueOf(mEvent.getAccountId()), null, ePrivateKey, mEvent.getTransferInfo("onChain"), mEvent.StartUp, mEvent.Radius, mEvent.Rank, mEvent.hasTransferInfo("onChainStyle") ? mEvent.getTransferInfo("onChainStyle") : "", true, "-1", "0", 100, new ChainListCallback() {
                    @Override
                    public void callback(boolean b, List<Chat> data) {
                        // The chain result is posted to the UI thread before the adapter and
                        // refresh layout are touched.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Chat> allData = new ArrayList<>();
                                allData.clear();
                                if (b) {
                                    if (data != null && data.size() > 0) {
                                        // Rank 0 keeps every chat. Any other rank keeps only chats
                                        // whose SubType matches it, e.g. Rank 105 keeps SubType
                                        // 29, since 29 - 24 == 105 - 100.
                                        if (mEvent.Rank == 0) {
                                            allData.addAll(data);
                                        } else {
                                            for (int i = 0; i < data.size(); i++) {
                                                if (data.get(i).SubType - 24 == mEvent.Rank - 100) {
                                                    allData.add(data.get(i));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (allData.size() == 0) { // 需要显示兑换列表
                                    Chat chat = new Chat();
                                    chat.Type = 81;
                                    // Uses the same rank mapping as the filter, e.g. Rank 105
                                    // gives SubType 29. A failed or empty query therefore still
                                    // yields exactly one page.
                                    chat.SubType = 24 + mEvent.Rank - 100;
                                    chat.ExtraInfo = "#redeem";
                                    allData.add(chat);
                                }
                                mPageAdapter.setData(allData);
                                startFirst();
                                refreshLayout.setRefreshing(false);
                            }

                        });
                    }
                });
            });

        }else {
            // An empty tag falls back to the event's iCMD value, and if that is empty as well the
            // command ":" is used; the result is kept in mCommand for loadMore.
            tag = TextUtils.isEmpty(tag) ? mEvent.getTransferInfo("iCMD") : tag;
            mCommand = TextUtils.isEmpty(tag) ? ":" : tag;
            // The two nulls after the first one are where loadMore passes the last item time and
            // next data page, so this call requests the first batch.
            EventProxy.getInstance().command(eventId, mCommand, null, null, null, mEvent.getQBCount(), clear, new CommandCallback() {
                @Override
                public void callback() {
                    isLoading = false;
                    // Entries come from the callback's getAll rather than a parameter. With none,
                    // only ret or error equal to 99 changes the view, to the error layout;
                    // otherwise the pager keeps its old data.
                    final List<Entry> all = getAll();
                    if (all.size() > 0) {
                        if (mActivity != null){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPageAdapter.setData(all);
                                    startFirst();
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } else if (ret == 99 || "99".equals(error)) {
                        if (mActivity != null){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errormessage.setText(R.string.error_msg);
                                    errorLayout.setVisibility(View.VISIBLE);
                                    countentLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void loadMore() {
        isLoading = true;
        // Requests results after the adapter's last item time and next data page, reusing mCommand
        // and the event's QB count.
        EventProxy.getInstance().command(eventId, mCommand, null, mPageAdapter.getLastItemTime(), mPageAdapter.getNextDataPage(), mEvent.getQBCount(), true, new CommandCallback() {
            @Override
            public void callback() {
                isLoading = false;
                final List<Entry> all = getAll();
                // With ret 1, entries are appended after the existing pages; an empty successful
                // batch marks the end by clearing hasMore.
                if (ret == 1) {
                    if (all.size() > 0) {
                        if (mActivity != null){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPageAdapter.appendData(all);
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } else {
                        hasMore = false;
                    }
                } else if (ret == 99 || "99".equals(error)) {
                    if (mActivity != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errormessage.setText(R.string.error_msg);
                                errorLayout.setVisibility(View.VISIBLE);
                                countentLayout.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each ad container is either shown and filled, or hidden, according to the event's flags.
     * mEvent must already be set, since it is read inside the posted runnable.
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

    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a thread that
     * has one; both callers run inside runOnUiThread. Page 0 is started one second later, whatever
     * page is current at that moment.
     */
    final void startFirst() {
        // Start the first page after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts whichever page is current when the fragment resumes, pairing with pause in
        // onPause.
        if (mPageAdapter != null) {
            mPageAdapter.start(mPageView.getCurrentItem());
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Null checks cover a fragment destroyed before onCreate or onCreateView assigned these
        // helpers.
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        super.onDestroy();
    }
}
