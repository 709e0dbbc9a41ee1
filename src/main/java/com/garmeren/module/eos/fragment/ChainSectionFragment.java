/*
 * Loads a section event and shows it as a list of Chat entries from ChainUtil.getList, with
 * optional header views (cover pager, map, autoplay, kMenu grids, search box, team and lMenu rows)
 * all fed into one MainListAdapter. onViewCreated calls refreshView, which picks the account to
 * load for; loadData then fetches the tab and section events, and initContent reads the section's
 * transfer info and calls each config method. The loaded section, the account fields, the name
 * list and the isLoadMore flag are shared by the first load, loadTag, loadMore and the scroll
 * listeners. Bus events, swipe-to-refresh and resume rerun refreshView, which reuses the loaded
 * section.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.NumberCountChangedEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.fragments.ADSViewController;
import com.garmeren.android.fragments.ChatIdsFragment;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.ibaa.IbaaPhotoMessageFragment;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * Implements EventFragment through getCurrentEvent, ChatIdsFragment through getChatDataIds and
 * ADSViewController through setAdsVisible, so a host can reach the section, the ids of the listed
 * chats and the ads switch without knowing this class. Instances come from the two getInstance
 * factories, which put the section id, contract name, optional command and tab id in the argument
 * Bundle that onCreate reads back.
 */
public class ChainSectionFragment extends Fragment implements EventFragment, ChatIdsFragment, ADSViewController {
    private static final String TAG = "ChainSectionFragment";

    /**
     * Root view inflated in onCreateView; every findViewById in this class goes through it, so it
     * must exist before configLayoutManager or configLayoutManager's iapAct panel runs.
     */
    private View contentView;

    /**
     * Host activity, set in onAttach and again in onCreate and on swipe refresh. Network callbacks
     * post their UI work through its runOnUiThread, and several of them skip that work when it is
     * null.
     */
    Activity mActivity;

    /**
     * Id of the section event that loadData fetches, set from SECTION_EVENT_ID in onCreate. It and
     * the loaded event's ID are compared with a few hard-coded ids that hide the footer, skip the
     * top panel, add a search header or change the contract.
     */
    public Long sectionId;
    /**
     * Tab id from TAB_EVENT_ID, which Bundle.getLong returns as 0 when absent. While it is above 0
     * and tabEvent is missing, loadData calls loadTab first; loadTab sets it to the loaded ID, or
     * to null after a failure, which stops further tab fetches.
     */
    public Long tabId;
    /**
     * From USER_ID; the first getInstance overload does not set it, so it reads 0 there. Passed
     * unchanged as the second argument of every ChainUtil.getList call in this class.
     */
    public Long ViewedUserID;
    /**
     * Contract name from ContractName. The main list and loadMore pass it as the contract unless
     * the section id is the one hard-coded id that uses AppConfiguration's profileContractId
     * instead; loadTag always passes it.
     */
    private String mContractName;
    /**
     * Set directly on the new instance by getInstance, not through the Bundle, so a fragment
     * rebuilt from saved state starts with it null and loadData refetches it through loadTab.
     * initContent falls back to its Address, kMenu, kMenu2 and kMenu title entries when the
     * section lacks them.
     */
    public Event tabEvent;
    /**
     * Null until the first successful load in loadData; initContent assigns it and later refreshes
     * reuse it without fetching again. loadTag, configLayoutManager and setIndexSlideBar
     * dereference it without a check, so they rely on a finished load.
     */
    public Event sectionEvent;
    public String topInfo;
    private KMenuView kMenuView2;

    /**
     * Id of the event that feeds the first kMenu header and, in configContent, the account filter.
     * Set from CATEGORY_EVENT_ID, then from the section's kMenuChannel or kMenu entry, then from
     * the tab's kMenu; null or 0 leaves those features off.
     */
    public Long categoryId;
    /**
     * Second kMenu id, resolved like categoryId from kMenuChannel2, kMenu2 and the tab's kMenu2.
     * It starts at 0 so the second header stays off unless one of those parses as a long.
     */
    public Long categoryId2 = 0L;
    public String geocode;

    /**
     * Optional command from COMMAND. refreshView reads a value of ":@" followed by a numeric user
     * id as a request to load for that user's account; any other value, or none, uses the
     * configured account.
     */
    public String command;
    /**
     * Account name and id the chain lists are loaded for. refreshView sets both before every
     * loadData, from AppConfiguration or from a fetched profile, and every ChainUtil.getList call
     * in this class passes them.
     */
    private String mAccountName;
    private Long mAccountID;

    /**
     * Toggle bar whose callback reloads the list through loadTag with the chosen name; initContent
     * hands it the loaded section with setData.
     */
    private JfyToggleBar jfyToggleBar;

    private LinearLayout topAdsContainer;

    /**
     * Pull-down container. Its spinner is stopped by loadData after a failed section fetch and by
     * each main-list and loadMore result; loadTag leaves it alone.
     */
    private SwipeRefreshLayout refreshLayout;

    private RecyclerView listView;

    private KMenuView kMenuView;

    /**
     * Created in onCreate, destroyed and nulled in onDestroy; configAds inserts ads through it
     * into the top and bottom containers.
     */
    private AdsProxy adsProxy;
    private LinearLayout bottomAdsContainer;

    /**
     * Created once by configMap and reused on later loads. The fragment forwards onResume,
     * onPause, onLowMemory, onSaveInstanceState and onDestroy to it when it exists.
     */
    private MapTopView mapTopView;
    /**
     * Bundle received by onCreate, kept only so configMap can hand it to MapTopView when it
     * creates the map later.
     */
    private Bundle savedInstanceState;

    private TopViewPager topViewPager;
    /**
     * JSON array text of account names that filters the main list. configContent rebuilds it on
     * each load, starting from "[]", and loadMore passes the same value so later pages use the
     * same filter.
     */
    private String nameList;

    /**
     * Tile width given to listAdapter. initContent and onConfigurationChanged set it; for
     * staggered layouts it is the shorter screen side divided by column + orientWeight.
     */
    int tileWidth;
    /**
     * column is the base span count, taken from the section's Column entry and raised by one on
     * screens of 6.8 inches or more. orientWeight adds offsetWeight (1) extra span in landscape
     * unless mSingleLine is set, so a Column of 2 gives 2 spans in portrait and 3 in landscape.
     */
    int column = 1;
    int orientWeight = 0;
    /**
     * Adapter style, -1 until the section's Style entry parses as an integer; initContent then
     * passes it to listAdapter.setStyle. configKMenu and configKMenu2 use a local of the same
     * name, so they never change it.
     */
    int style = -1;
    int offsetWeight = 1;
    /**
     * Column count of the first kMenu header, read by configKMenu from kMenuColumn or
     * kMenuChannelColumn and otherwise 1.
     */
    int kMenuColumn = 1;

    /**
     * Letter bar added beside the list by setIndexSlideBar; the previous bar is removed first, so
     * each grid setup leaves one bar on screen.
     */
    private IndexSliderBar indexBar;

    private EventActionBarHelper actionBarHelper;

    /**
     * Single adapter for the whole list. Header objects (top, map, autoplay, kMenu, search, foot)
     * are attached to its fields, and notifyDataSetChanged is called after a header's data
     * arrives.
     */
    MainListAdapter listAdapter;
    /**
     * Sticky-header decoration, created once by setIndexSlideBar; the null check keeps a second
     * grid setup from adding another decoration and data observer.
     */
    private StickyRecyclerHeadersDecoration headersDecor;

    /**
     * Read only in onDestroy, where a value of 1 together with the APP check makes it unregister
     * the adapter's holder.
     */
    int flag = 0;

    /**
     * Autoplay header built by configAutoplay; onResume forwards to it when it exists.
     */
    private AutoplayView autoplay;

    /**
     * Shown when the section fetch fails with error "99"; its button logs the user out locally and
     * closes any host other than MainActivity.
     */
    private View errorLayout;
    private View errorBtn;
    private View optionMenuBtn;

    /**
     * True while loadMore's request is in flight. Both scroll listeners start a page only while it
     * is false, and every result path of loadMore and loadTag, and each successful search in
     * loadKeySearch, sets it back to false.
     */
    private boolean isLoadMore = false;

    /**
     * Set by whenEntryChanged and consumed by onResume, which runs a forced refreshView. loadData
     * clears it once it has chosen the section path, before the request completes; the tab path
     * returns first and leaves it set until the second pass.
     */
    private boolean needRefresh = false;

    /**
     * Built in onCreateView around listView and the web container. configLayoutManager gives it
     * the section, and the lifecycle methods and onActivityResult forward to it.
     */
    private TimelineBottomBarHelper bottomBarHelper;
    /**
     * Its callback reloads through loadTag(tag, data); configLayoutManager gives it the section.
     */
    private TimelineSearchOptionBarHelper searchOptionBarHelper;
    /**
     * Package name from the application's customize_package meta-data; passed to the adapter and
     * used as the prefix of custom kMenu class names in configKMenu and configKMenu2.
     */
    private String customizeStylePackage;

    /**
     * Points label and refill button of the iapAct panel that configLayoutManager fills.
     */
    private FontTextView points;
    private FontTextView refall;

    /**
     * Footer view shared with listAdapter.footObject. Its loading state (NORMAL, LOADING, NOMORE,
     * ERROR) is the only paging feedback the list shows.
     */
    private FootView footView;

    /**
     * Search header built by configSearch and attached to the adapter's searchObject.
     */
    private SearchView searchView;
    /**
     * Layout manager on listView: a GridLayoutManager for hasIndex sections, otherwise a
     * StaggeredGridLayoutManager. Null until the first configLayoutManager run; setLayoutColumn
     * only changes its span count when it exists.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * When true, landscape adds no extra span. SINGLE_LINE sets it at creation, and a section with
     * a timeline entry forces it on in initContent and onConfigurationChanged.
     */
    private boolean mSingleLine = false;

    /**
     * Builds a fragment for one section. sectionId is unboxed into the Bundle, so it must not be
     * null; COMMAND and TAB_EVENT_ID are stored only when given, and onCreate then reads them back
     * as null and 0. tabEvent is also kept on the instance so loadData can skip loadTab.
     */
    public static ChainSectionFragment getInstance(Long sectionId, String command, String ContractName, Event tabEvent) {
        final ChainSectionFragment newFragment = new ChainSectionFragment();
        newFragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);

        args.putString("ContractName", ContractName);

        if (command != null) {
            args.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        newFragment.setArguments(args);
        return newFragment;
    }
    /**
     * Same as the other factory but also stores USER_ID, which becomes ViewedUserID. userID is
     * unboxed by putLong, so a null id throws a NullPointerException here rather than later.
     */
    public static ChainSectionFragment getInstance(Long sectionId, String command, String ContractName, Event tabEvent, Long userID) {
        final ChainSectionFragment newFragment = new ChainSectionFragment();
        newFragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        args.putLong("USER_ID", userID);

        args.putString("ContractName", ContractName);

        if (command != null) {
            args.putString("COMMAND", command);
        }
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Returns the section event shown by this fragment.
     */
    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }


    /**
     * Reads the arguments written by getInstance. Missing keys come back as defaults: getLong
     * gives 0, getString gives null and getBoolean gives false, so sectionId, tabId, categoryId
     * and ViewedUserID are never null when this returns. TOP_INFO, CATEGORY_EVENT_ID, GEOCODE and
     * SINGLE_LINE are not written by either factory, so with them they read null, 0, null and
     * false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        ViewedUserID = getArguments().getLong("USER_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        topInfo = getArguments().getString("TOP_INFO");
        categoryId = getArguments().getLong("CATEGORY_EVENT_ID");
        geocode = getArguments().getString("GEOCODE");
        command = getArguments().getString("COMMAND");
        mContractName = getArguments().getString("ContractName");
        mSingleLine = getArguments().getBoolean("SINGLE_LINE");
        int orient = getResources().getConfiguration().orientation;
        mActivity = getActivity();
        // In landscape, and when sectionId differs from the hard-coded id tested here, one extra
        // span (offsetWeight, which is 1) is added unless SINGLE_LINE was set; every other case
        // gets 0. Example: column 1 in landscape gives 1 + 1 = 2 spans, in portrait 1.
        if (orient == Configuration.ORIENTATION_LANDSCAPE && (sectionId != 1037556 || sectionId != 1037556) ) {
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        this.savedInstanceState = savedInstanceState;
        // Registration here pairs with the unregister at the start of onDestroy, so the @Subscribe
        // methods stay live for the whole fragment lifetime, including while its view is gone.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();

    }

    @Override
    public void onDestroy() {
        // Unregistering first means no subscriber method can start a refresh while the views and
        // helpers below are released. The adapter holder is unregistered only when the string
        // "livezorro" ends with AppConfiguration's APP value and flag is 1.
        EventBus.getBus().unregister(this);
        if (mapTopView != null) {
            mapTopView.onDestroy();
        }
        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }
        if ("livezorro".endsWith(AppConfiguration.get().APP)) {
            if (flag == 1) {
                listAdapter.getHolder().unregister();
            }

        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapTopView != null) {
            mapTopView.onResume();
        }
        if (autoplay != null) {
            autoplay.onResume();
        }
        if (needRefresh) {
            refreshView(true, false);
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause goes only to the map view and the bottom bar helper, each when it exists.
        if (mapTopView != null) {
            mapTopView.onPause();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Low-memory and save-state calls are passed on to mapTopView only; nothing else here
        // keeps state across them.
        if (mapTopView != null) {
            mapTopView.onLowMemory();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapTopView != null) {
            mapTopView.onSaveInstanceState(outState);
        }
    }

    @Subscribe
    public void whenEntryChanged(EntryChangedEvent event) {
        // Nothing is marked before sectionEvent is loaded. Changes to this section, or any change
        // while it is the profile section, mark it for reload on resume.
        if (sectionEvent == null) {
            return;
        }
        // Both ids are unboxed with longValue because == on two Long objects compares references;
        // a null ID on either side throws here.
        if (event.eventId.longValue() == sectionEvent.ID.longValue()) {
            needRefresh = true;
        } else {
            if (sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
                needRefresh = true;
            }
        }
    }

    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        // Only chat changes of type 2 rerun the list with a forced refreshView; other types are
        // ignored.
        if (event.type == 2) {
            refreshView(true, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A timeline section stays at one span in every orientation; otherwise orientWeight is
        // recomputed the same way onCreate does, but without the hard-coded section test.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else {

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
            } else {
                orientWeight = 0;
            }
        }
        if(topViewPager !=null){
            topViewPager.redraw();
        }
        if(kMenuView !=null){
            kMenuView.redraw();
        }
        if(kMenuView2 !=null){
            kMenuView2.redraw();
        }
        // Span count is set before the tile width, so the redrawn list uses both new values.
        // Example for a staggered list: a 1080 x 1920 screen in landscape with column 2 gives 1080
        // / (2 + 1) = 360, and in portrait 1080 / 2 = 540.
        setLayoutColumn();

        int tileHeight = SystemUtil.getScreenHeight(mActivity);
        int screenWidth = SystemUtil.getScreenWidth(mActivity);
        int minWidth = tileHeight < screenWidth ? tileHeight : screenWidth;
        tileWidth = minWidth / (column + orientWeight);

        // listAdapter is created in onCreateView, so this relies on the configuration change
        // arriving after the view exists.
        listAdapter.setTileWidth(tileWidth);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Inflates the layout and wires every control to the fragment's methods; no data is loaded
     * here. listAdapter and footView are created before returning, so the first load started from
     * onViewCreated can attach headers and the footer to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_section, container, false);

        jfyToggleBar = (JfyToggleBar) contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        jfyToggleBar.setCallback(new JfyToggleBar.Callback(){

            @Override
            public void callback(String name) {

                // Each toggle choice reloads the list through loadTag with the selected name.
                loadTag(name);
            }
        });


        refall = (FontTextView) contentView.findViewById(R.id.action_re);
        points = (FontTextView) contentView.findViewById(R.id.point_refale);
        topAdsContainer = (LinearLayout) contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) contentView.findViewById(R.id.bottom_ads_container);

        optionMenuBtn = contentView.findViewById(R.id.option_menu_btn);
        // The popup is built at click time, so it gets whichever sectionEvent is loaded then.
        optionMenuBtn.setOnClickListener(view -> {
            new EventMenuPopup((FragmentActivity) mActivity, sectionEvent).popupMenu();
        });

        // Lets the option button be dragged: each move shifts the view by the raw pointer delta
        // since the previous event and then stores the new raw position. Returning false on down
        // keeps the view's own touch handling, so an ordinary tap still reaches the click
        // listener.
        optionMenuBtn.setOnTouchListener(new View.OnTouchListener() {

            private float mStartX;
            private float mStartY;
            private long mStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();

                        mStartY = event.getRawY();

                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int left = v.getLeft() + (int) (event.getRawX() - mStartX);
                        int top = v.getTop() + (int) (event.getRawY() - mStartY);

                        int right = v.getRight() + (int) (event.getRawX() - mStartX);
                        int bottom = v.getBottom() + (int) (event.getRawY() - mStartY);

                        v.layout(left, top, right, bottom);

                        mStartX = event.getRawX();

                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        long endTime = System.currentTimeMillis() - mStartTime;
                        // A press held longer than 200 ms is treated as a drag: returning true
                        // consumes the up event, so View.onTouchEvent never runs and the click
                        // popup is not shown. Example: a 150 ms tap opens the menu, a 300 ms drag
                        // does not.
                        if (endTime > 200) {

                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        errorBtn.setOnClickListener(view -> {
            // Logs the user out locally; only a host other than MainActivity is also finished.
            ActivityHelper.logoutLocal(mActivity);
            if (!(mActivity instanceof MainActivity)) {
                mActivity.finish();
            }
        });

        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh resets paging and spans before a forced refreshView. column returns to 1
        // because initContent adds one column on large screens each time it runs: without the
        // reset a Column of 2 on a 7-inch screen would become 3, then 4, on successive refreshes.
        // NumberCountChangedEvent is posted so other subscribers can update their counts.
        refreshLayout.setOnRefreshListener(() -> {
            isLoadMore = false;
            column = 1;
            int orient = getResources().getConfiguration().orientation;
            mActivity = getActivity();
            if (orient == Configuration.ORIENTATION_LANDSCAPE && sectionId != 1037556) {
                orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
            } else {
                orientWeight = 0;
            }
            EventBus.getBus().post(new NumberCountChangedEvent());
            refreshView(true, false);
        });

        // The adapter exists before any data arrives; configLayoutManager attaches it to listView
        // after the section loads, so the list stays empty until then.
        listAdapter = new MainListAdapter(mActivity);
        listAdapter.setCustomizeStylePackage(customizeStylePackage);
        footView = new FootView(getContext());
        footView.getContentView();
        listAdapter.footObject.contentView = footView.getContentView();
        // For one hard-coded section the footer is hidden, so its paging states are never shown
        // there.
        if (sectionId == 1464317) {
            footView.getContentView().setVisibility(View.GONE);
        }
        // The listener is empty, so bottom bar clicks have no extra handling in this fragment.
        bottomBarHelper = new TimelineBottomBarHelper((FragmentActivity) mActivity, contentView.findViewById(R.id.timeline_bottom_layout)
                , listView, (AdvancedWebView) contentView.findViewById(R.id.web_container),
                new TimelineBottomBarHelper.OnBottomClickListener() {

                });

        // Search option choices reload the list through loadTag with the tag and its name/value
        // data.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper((FragmentActivity) mActivity
                , contentView.findViewById(R.id.search_option_bar), (tag, data) -> {
            loadTag(tag, data);
        });
        return contentView;
    }

    /**
     * Runs on the UI thread; runOnUiThread executes the block immediately when already there, as
     * when initContent is called from loadData's callback, so mLayoutManager is set before
     * initContent goes on to setLayoutColumn. It fills the iapAct panel, shows the option button
     * to the section's owner, and picks a grid layout for hasIndex sections or a staggered one
     * otherwise. Each call adds one more scroll listener to listView.
     */
    public void configLayoutManager() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bottomBarHelper.setEvent(sectionEvent);
                // The iapAct panel fetches the signed-in account's profile and shows its Points
                // followed by a tab and a label; the refill button's text comes from iapText and a
                // click only shows a Snackbar.
                if (sectionEvent.hasTransferInfo("iapAct")) {
                    contentView.findViewById(R.id.refall_layout).setVisibility(View.VISIBLE);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            super.callback(event);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (event == null) {
                                        return;
                                    }
                                    StringBuilder pointStr = new StringBuilder();
                                    pointStr.append(event.Points).append("\t");
                                    // A freeClaimType of 23 picks the linglongpoints label; every
                                    // other value picks the plain points label.
                                    if (AppConfiguration.get().freeClaimType.intValue() == 23) {
                                        pointStr.append(getString((R.string.linglongpoints)));
                                    } else {
                                        pointStr.append(getString((R.string.points)));
                                    }
                                    points.setText(pointStr.toString());
                                }
                            });

                        }
                    });
                    refall.setText(sectionEvent.getTransferInfo("iapText"));
                    refall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar.make(mActivity.getWindow().getDecorView(), R.string.refill_info, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
                searchOptionBarHelper.setEvent(sectionEvent);
                // The option menu button is shown only when the section's AccountID equals the
                // signed-in ACCOUNT_ID; nothing here hides it again.
                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }
                if (sectionEvent.hasTransferInfo("hasIndex")) {
                    configGridLayoutManager();
                } else {
                    configFlowLayoutManager();
                }
                // The adapter is attached here, after the layout manager, so the first bind uses
                // the chosen span count.
                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);

            }
        });
    }


    /**
     * Grid layout for indexed sections, with span count column + orientWeight at creation. The
     * scroll listener reads its own layoutManager for the last visible position and mLayoutManager
     * for the item count; both are the same object once the assignment at the end runs. The index
     * slide bar is set up here because only grid sections use it.
     */
    public void configGridLayoutManager() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), column + orientWeight);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 31 items (30 data rows plus the footer), paging starts when item
                // 30 becomes visible while scrolling down; item 29 is checked and loadMore gets
                // "30" as its bound.
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                // Paging starts only while no page is loading. loadMore sets isLoadMore for the
                // duration of its request.
                if (lastVisibleItemPosition >= totalItemCount - 1 && dy > 0 && !isLoadMore) {
                    // The item at totalItemCount - 2 is read as the last data row, which assumes
                    // the footer is the final item. A null item there means there is no data, so
                    // paging stops and the footer shows STATE_NOMORE.
                    Entry o = listAdapter.getItem(totalItemCount - 2);
                    // Any non-null item leads to the same loadMore call; only a missing item
                    // changes the outcome.
                    if (o != null && o instanceof Chat) {
                        loadMore(String.valueOf(totalItemCount - 1));
                    } else if (o == null) {
                        isLoadMore = false;
                        footView.setLoading(FootView.STATE_NOMORE);
                    } else {
                        loadMore(String.valueOf(totalItemCount - 1));
                    }
                }

            }
        });
        setIndexSlideBar();
        mLayoutManager = layoutManager;
    }

    /**
     * Staggered layout for sections without hasIndex, with span count column + orientWeight at
     * creation. Its listener triggers one item earlier than the grid one, since staggered columns
     * end at different positions.
     */
    public void configFlowLayoutManager() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(column + orientWeight, StaggeredGridLayoutManager.VERTICAL);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastVisibleItemPositions fills one slot per span; the largest is used.
                // Example: two spans showing up to positions 17 and 18 with 20 items give 18 >= 20
                // - 2, so paging starts with bound "19".
                int[] lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                int maxPosition = findMax(lastVisibleItemPositions);
                int totalItemCount = mLayoutManager.getItemCount();
                if (maxPosition >= totalItemCount - 2 && dy > 0 && !isLoadMore) {
                    Entry o = listAdapter.getItem(totalItemCount - 2);
                    if (o != null && o instanceof Chat) {
                        loadMore(String.valueOf(totalItemCount - 1));
                    } else if (o == null) {
                        isLoadMore = false;
                        footView.setLoading(FootView.STATE_NOMORE);
                    } else {
                        loadMore(String.valueOf(totalItemCount - 1));
                    }
                }

            }

            // Returns the largest value; the array always has spanCount slots, at least one.
            // Example: [5, 9, 7] gives 9.
            private int findMax(int[] lastPositions) {
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }


        });
        mLayoutManager = layoutManager;
    }

    /**
     * Starts the first load with force false, so initContent also runs configLayoutManager on this
     * pass.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(false, false);
    }

    /**
     * Applies the span count to an existing layout manager only; before configLayoutManager has
     * run this changes nothing. Sections with StartUp 83 ignore orientWeight: column 2 gives 2
     * spans there even in landscape, where other sections get 3.
     */
    private void setLayoutColumn() {
        int finalColumn;
        if (sectionEvent != null && sectionEvent.StartUp == 83) {
            finalColumn = column;
        } else {
            finalColumn = column + orientWeight;
        }
        if (mLayoutManager != null) { //动态设置列数
            if (mLayoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) mLayoutManager).setSpanCount(finalColumn);
            } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(finalColumn);
            }
        }
    }


    /**
     * Sets up sticky letter headers once and, unless the section's Style is "53", a fresh
     * IndexSliderBar at the right edge of refreshLayout's parent, which must be a RelativeLayout
     * for the cast to succeed.
     */
    private void setIndexSlideBar() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (headersDecor == null) {
                        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter.getStickyHeaderAdapter());
                        listView.addItemDecoration(headersDecor);
                        // The observer only overrides onChanged, which RecyclerView calls for
                        // notifyDataSetChanged, so headers are recomputed after full data resets.
                        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                            @Override
                            public void onChanged() {
                                headersDecor.invalidateHeaders();
                            }
                        });
                    }
                    if (!"53".equals(sectionEvent.getTransferInfo("Style"))){
                        RelativeLayout parent = (RelativeLayout) refreshLayout.getParent();
                        if (indexBar != null) {
                            parent.removeView(indexBar);
                        }
                        indexBar = new IndexSliderBar(mActivity);
                        // The bar is 50 pixels wide, wraps its height, and sits vertically centred
                        // at the right edge over the list.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        parent.addView(indexBar, lp);
                        indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
                            @Override
                            public void onTouchLetterChange(boolean isTouched, String s) {
                                if (isTouched) {
                                    // Scans the adapter from the top for the first Chat whose
                                    // t_Spell, upper-cased, starts with the touched letter and
                                    // scrolls to it; with no match nothing moves. Example:
                                    // touching "M" over rows spelled "anna", "mike" scrolls to
                                    // "mike".
                                    for (int i = 0; i < listAdapter.getItemCount(); i++) {
                                        if (listAdapter.getItem(i) instanceof Chat && sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex")) {
                                            if (((Chat) listAdapter.getItem(i)).t_Spell.toUpperCase().startsWith(s)) {
                                                listView.scrollToPosition(i);
                                                return;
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
    }


    /**
     * Fetches the tab event and then reruns refreshView, which resolves the account again before
     * loadData.
     */
    private void loadTab(final boolean force) {
        EventProxy.getInstance().getEvent(tabId, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null) {
                    tabEvent = event;
                    tabId = event.ID;
                } else {
                    // Clearing tabId on failure makes loadData's tab condition false, so the rerun
                    // goes on to the section instead of fetching the tab again.
                    tabId = null;
                }
                refreshView(force, false);
            }
        });
    }

    /**
     * Counts UpDateActionBarPoints messages whose isUpdatePoints is false in fishFlag.
     */
    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints points) {
        if (!points.isUpdatePoints) {
            fishFlag++;
        }
    }

    /**
     * Any RefreshTimeLineEvent forces a full list reload.
     */
    @Subscribe
    public void whenTimeLineNeedRefresh(RefreshTimeLineEvent event) {
        refreshView(true, false);
    }

    public void refreshView(final boolean force, final boolean hompage) {
        if (TextUtils.isEmpty(command)) {
            mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
            mAccountID = AppConfiguration.get().ACCOUNT_ID;
            loadData(force, hompage);
        } else {
            if (command.startsWith(":@")) {
                // String.replace removes every ":@", not only the prefix, so ":@12:@3" becomes
                // "123"; ":@" alone leaves an empty string and falls back to the configured
                // account.
                String userIdStr = command.replace(":@", "");
                if (TextUtils.isEmpty(userIdStr)) {
                    mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                    mAccountID = AppConfiguration.get().ACCOUNT_ID;
                    loadData(force, hompage);
                } else {
                    boolean isLong = Util.isLong(userIdStr);
                    if (isLong) {
                        UserProxy.getInstance().getProfile(Long.valueOf(userIdStr), new EventCallback() {
                            @Override
                            public void callback(Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed profile fetch still loads, with the configured
                                        // account, so the list is never left without a request.
                                        if (ret == 1 && event != null) {
                                            mAccountName = event.LastName;
                                            mAccountID = event.getAccountId();
                                            loadData(force, hompage);
                                        } else {
                                            mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                                            mAccountID = AppConfiguration.get().ACCOUNT_ID;
                                            loadData(force, hompage);
                                        }
                                    }
                                });

                            }
                        });
                    } else {
                        mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                        mAccountID = AppConfiguration.get().ACCOUNT_ID;
                        loadData(force, hompage);
                    }
                }
            } else {
                mAccountName = AppConfiguration.get().EOS_ACCOUNT_NAME;
                mAccountID = AppConfiguration.get().ACCOUNT_ID;
                loadData(force, hompage);
            }
        }
    }

    /**
     * Three paths: fetch the tab first when tabId is set but tabEvent is missing; fetch the
     * section when it has not loaded yet; or reuse the loaded section. Once sectionEvent is set,
     * even a forced refresh does not fetch the section again, only its content.
     */
    private void loadData(final boolean force, final boolean hompage) {
        if (tabId != null && tabId > 0 && tabEvent == null) {
            loadTab(force);
            return;
        } else if (sectionEvent == null) {
            EventProxy.getInstance().getEvent(sectionId, force, new EventCallback() {
                @Override
                public void callback(Event event) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // mActivity is checked again because the fragment can be detached
                            // while the request runs.
                            if (ret == 1 && event != null && mActivity != null) {

                                initContent(event, force, hompage);

                            } else {
                                // Error "99" shows the error layout with its logout button; every
                                // failure stops the refresh spinner.
                                if ("99".equals(error)) {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    refreshLayout.setRefreshing(false);
                                } else {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        }
                    });

                }
            });
        } else {
            initContent(sectionEvent, force, hompage);
        }
        needRefresh = false;
    }


    /**
     * Central setup after the section is known. The order matters: span values are settled before
     * configLayoutManager and setLayoutColumn, topInfo before configTopPanel, and categoryId,
     * categoryId2 and the kMenu titles before the kMenu and content loads that read them.
     * configContent runs last and fills the main list.
     */
    private void initContent(Event event, final boolean force, boolean hompage) {
        sectionEvent = event;
        listAdapter.setMainEvent(sectionEvent);
        // A timeline section always shows one span; otherwise column comes from the Column entry
        // when it is an integer and keeps its previous value when it is not.
        if (sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else {
            String col = sectionEvent.getTransferInfo("Column");
            if (!TextUtils.isEmpty(col) && Util.isInteger(col)) {
                column = Integer.parseInt(col);
            }
            // Large screens get one more column. Example: Column "2" on a 7-inch screen gives 3;
            // because this adds to the current value, the swipe-refresh handler resets column to 1
            // first.
            if (mActivity != null && SystemUtil.getScreenInch(mActivity) >= 6.8) {
                column = column + 1;
            }
        }

        // The layout manager is set up only on the first successful load. Later refreshes reuse
        // it, so the scroll listeners are not added twice.
        if (!force || mLayoutManager == null) {
            // Runs whenever force is false, as on the first load from onViewCreated, and on a
            // forced load only while no layout manager exists yet.
            configLayoutManager();
        }

        String styleStr = sectionEvent.getTransferInfo("Style");
        if (!TextUtils.isEmpty(styleStr) && Util.isInteger(styleStr)) {
            style = Integer.parseInt(styleStr);
            listAdapter.setStyle(style);
        }
        setLayoutColumn();

        // Grid sections use the full screen width as tile width; staggered ones divide the shorter
        // screen side by the span total. Example: a 1080 x 2160 portrait screen with column 3
        // gives 1080 / 3 = 360.
        if (mLayoutManager instanceof GridLayoutManager) {
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            listAdapter.setTileWidth(tileWidth);
        } else {
            int tileHeight = SystemUtil.getScreenHeight(mActivity);
            int screenWidth = SystemUtil.getScreenWidth(mActivity);
            int minWidth = tileHeight < screenWidth ? tileHeight : screenWidth;
            tileWidth = minWidth / (column + orientWeight);

            listAdapter.setTileWidth(tileWidth);
        }

        // Only ContentListActivity and VerifyCenterActivity hosts are told the section has loaded;
        // other hosts are not.
        if (mActivity != null) {
            if (mActivity instanceof ContentListActivity) {
                ((ContentListActivity) mActivity).eventLoaded(event);
            } else if (mActivity instanceof VerifyCenterActivity) {
                ((VerifyCenterActivity) mActivity).eventLoaded(event);
            }
        }


        jfyToggleBar.setData(sectionEvent);
        // configAds returns early when setAdsVisible(false) was called or no section is loaded.
        configAds();

        if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList")) {
            configAutoplay(event);
        }
        // A valid location with a Radius above 0 shows a map header instead of the top panel; the
        // top panel path first takes topInfo from the section's Address, then the tab's.
        if (Util.validateLocation(event.getLat(), event.getLng())
                && event.Radius != null && event.Radius > 0) {
            configMap(event);

        } else {
            topInfo = sectionEvent.Address;
            if (TextUtils.isEmpty(topInfo)) {
                if (tabEvent != null) {
                    topInfo = tabEvent.Address;
                }
            }
            // One hard-coded event id gets no top panel at all.
            if (event.ID != 1464317l) {
                configTopPanel(event, force);
            }
        }
        String kMenuEventIDStr;
        String kMenuEventIDStr2;
        // kMenuChannel takes precedence over kMenu, and kMenuChannel2 over kMenu2; the ids are
        // parsed only when they are valid longs, so otherwise categoryId keeps its earlier value.
        if (event.hasTransferInfo("kMenuChannel")) {
            kMenuEventIDStr = sectionEvent == null ? null : sectionEvent.getTransferInfo("kMenuChannel");
        } else {
            kMenuEventIDStr = sectionEvent == null ? null : sectionEvent.getTransferInfo("kMenu");
        }
        if (event.hasTransferInfo("kMenuChannel2")) {
            kMenuEventIDStr2 = sectionEvent == null ? null : sectionEvent.getTransferInfo("kMenuChannel2");

        } else {
            kMenuEventIDStr2 = sectionEvent == null ? null : sectionEvent.getTransferInfo("kMenu2");
        }

        if (Util.isLong(kMenuEventIDStr)) {
            categoryId = Long.parseLong(kMenuEventIDStr);
        }
        if (Util.isLong(kMenuEventIDStr2)) {
            categoryId2 = Long.parseLong(kMenuEventIDStr2);
        }

        // Falls back to the tab's kMenu when the section gave no id. Example: with no section
        // entry and a tab kMenu of "555", categoryId becomes 555; if the tab has no valid kMenu it
        // becomes null. Without a tabEvent, 0 stays 0.
        if (categoryId == null || categoryId == 0) {
            if (tabEvent != null) {
                String kMenu = tabEvent.getTransferInfo("kMenu");
                categoryId = null;
                if (Util.isLong(kMenu)) {
                    categoryId = Long.parseLong(kMenu);
                }
            }
        }
        if (categoryId2 == null || categoryId2 == 0) {
            if (tabEvent != null) {
                String kMenu2 = tabEvent.getTransferInfo("kMenu2");
                categoryId2 = null;
                if (Util.isLong(kMenu2)) {
                    categoryId2 = Long.parseLong(kMenu2);
                }
            }
        }

        // The lMenu rows are loaded only for a valid id and never inside a ContentListActivity
        // host.
        String lMenuStr = sectionEvent.getTransferInfo("lMenu");
        if (!TextUtils.isEmpty(lMenuStr) && Util.isLong(lMenuStr)) {
            if (!(mActivity instanceof ContentListActivity)) {
                configLMenu(lMenuStr, force);
            }

        }

        // StartUp 35 sections inside EventTimelineActivity collect up to three team ids. An entry
        // that is missing or not numeric makes parseLong throw, and that id is skipped. Example:
        // TeamChatId "10", no TeamBotId and TeamStreamId "30" give [10, 30].
        if (event.StartUp == 35 && mActivity instanceof EventTimelineActivity) {
            List<Long> allTeams = new ArrayList<>();
            try {
                allTeams.add(Long.parseLong(event.getTransferInfo("TeamChatId")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                allTeams.add(Long.parseLong(event.getTransferInfo("TeamBotId")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                allTeams.add(Long.parseLong(event.getTransferInfo("TeamStreamId")));
            } catch (Exception e) {
                e.printStackTrace();
            }


            configTeamChannel(allTeams.toArray(new Long[allTeams.size()]));
        }

        // Titles follow the same precedence as the ids, with the tab's kMenuTitle or kMenuTitle2
        // as the last fallback when the section's is empty.
        String kmenuTitle;
        if (event.hasTransferInfo("kMenuChannel")) {
            kmenuTitle = sectionEvent.getTransferInfo("kMenuChannelTitle");
        } else {
            kmenuTitle = sectionEvent.getTransferInfo("kMenuTitle");
        }
        if (TextUtils.isEmpty(kmenuTitle)) {
            if (tabEvent != null) {
                kmenuTitle = tabEvent.getTransferInfo("kMenuTitle");
            }
        }
        String kmenuTitle2;
        if (event.hasTransferInfo("kMenuChannel2")) {
            kmenuTitle2 = sectionEvent.getTransferInfo("kMenuChannelTitle2");
        } else {
            kmenuTitle2 = sectionEvent.getTransferInfo("kMenuTitle2");
        }
        if (TextUtils.isEmpty(kmenuTitle2)) {
            if (tabEvent != null) {
                kmenuTitle2 = tabEvent.getTransferInfo("kMenuTitle2");
            }
        }
        // The first kMenu header is built only for a positive id, outside ContentListActivity, and
        // when kMenuChannelMenuStyle is not "4"; that style entry is checked even when the id came
        // from kMenu rather than kMenuChannel.
        if (categoryId != null && categoryId > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle"))) {

            if (!(mActivity instanceof ContentListActivity)) {
                configKMenu(event, kmenuTitle, force);
            }

        }
        if (categoryId2 != null && categoryId2 > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle2"))) {
            if (!(mActivity instanceof ContentListActivity)) {
                configKMenu2(event, kmenuTitle2, force);
            }

        }
        // Any of these search-related transfer-info entries, or one hard-coded section id, adds
        // the search header.
        if (sectionEvent.hasTransferInfo("localconstellation")
                || sectionEvent.hasTransferInfo("itext") || sectionEvent.hasTransferInfo("itext2") || sectionEvent.hasTransferInfo("pickTag") || sectionEvent.hasTransferInfo("pickCity")
                || sectionEvent.ID == 1464317l) {
            configSearch(event);
        }
        // The main list is loaded last, after categoryId is final, because configContent decides
        // its filter from it.
        configContent(event, force);
    }

    /**
     * Shows or hides the top and bottom ad containers from the section's flags and inserts ads
     * into each visible one. It returns early when ads were switched off through setAdsVisible or
     * before a section is loaded, and leaves the containers as they were.
     */
    private void configAds() {

        if (!isADSVisible)
            return;
        if (sectionEvent == null)
            return;
        if (sectionEvent.isTopAdsVisible()) {
            topAdsContainer.setVisibility(View.VISIBLE);
            adsProxy.insertAds(mActivity, topAdsContainer, 2);
        } else {
            topAdsContainer.setVisibility(View.GONE);
        }

        if (sectionEvent.isBottomAdsVisible()) {
            bottomAdsContainer.setVisibility(View.VISIBLE);
            adsProxy.insertAds(mActivity, bottomAdsContainer, 2);
        } else {
            bottomAdsContainer.setVisibility(View.GONE);
        }

    }


    /**
     * Builds the autoplay header and registers it as the adapter's autoplay object. Each call
     * creates a new view and replaces the previous object, so a reload shows only the latest one.
     */
    private void configAutoplay(final Event event) {
        autoplay = new AutoplayView(mActivity);
        autoplay.getContentView();
        autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections with Style "53" open IbaaPhotoMessageFragment for the section id;
                // others start AutoPlayActivity with the chat ids the adapter holds when the
                // button is clicked.
                if ("53".equals(event.getTransferInfo("Style"))) {
                    IbaaPhotoMessageFragment.show((FragmentActivity) mActivity, event.ID, null, null, 1);
                } else {
                    AutoPlayActivity.goPlay(mActivity, getChatDataIds());
                }
            }
        });

        listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
        listAdapter.autoplayobject.contentView = autoplay.getContentView();

        autoplay.setData(event);


    }

    /**
     * Builds the top pager when the section has a visible cover or topInfo is set, shows it empty
     * first, then fills it from the source topInfo names. With topInfo empty, only the cover image
     * is shown; with an unknown prefix, the pager stays empty.
     */
    private void configTopPanel(final Event event, boolean force) {
        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            // The pager is sized to the screen width.
            topViewPager = new TopViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenWidth(mActivity)));
            topViewPager.getContentView();
            listAdapter.topObject = new MainListAdapter.TopObject();
            listAdapter.topObject.contentView = topViewPager.getContentView();
        }

        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(new ArrayList<>());
                }
            });
        }

        if (!TextUtils.isEmpty(topInfo)) {
            if (topInfo.startsWith("event://")) {
                int pos = topInfo.lastIndexOf("/") + 1;
                String id = topInfo.substring(pos);
                if (Util.isLong(id)) {
                    EventProxy.getInstance().getEvent(Long.parseLong(id), force, new EventCallback() {
                        @Override
                        public void callback(Event ev) {
                            if (ret == 1 && ev != null) {
                                // Events flagged latest or autoPlay are expanded by running the
                                // ":" command on them, and the pager shows the entries from the
                                // callback's getAll(); only when that list is empty is the fetched
                                // event shown, taking the section's cover when the section's
                                // FromID is 0.
                                if (ev.hasTransferInfo("latest") || ev.hasTransferInfo("autoPlay")) {
                                    EventProxy.getInstance().command(Long.parseLong(id), ":", null, null, force, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<Entry> entries = new ArrayList<>();
                                                        entries.addAll(getAll());
                                                        if (entries.size() == 0) {

                                                            if (event.FromID == 0) {
                                                                ev.CoverUrl = event.CoverUrl;
                                                            }
                                                            entries.add(ev);
                                                        }
                                                        topViewPager.setData(entries);
                                                        listAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                        }
                                    });
                                } else {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<Entry> entries = new ArrayList<>();
                                                if (event.FromID != 0) {
                                                }
                                                entries.add(ev);
                                                topViewPager.setData(entries);
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        });

                                    }
                                }
                            } else {
                                // When the linked event cannot be loaded, a bare Event carrying
                                // only the section's CoverUrl is shown instead, if the cover is
                                // visible.
                                if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                                    final Event cover;
                                    cover = new Event();
                                    cover.CoverUrl = event.CoverUrl;
                                    List<Entry> entries = new ArrayList<>();
                                    entries.add(cover);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                        }
                    });
                }
            } else if (topInfo.startsWith("chat://")) {
                int pos = topInfo.lastIndexOf("/") + 1;
                String id = topInfo.substring(pos);
                if (Util.isLong(id)) {
                    // The chat is shown only on a successful fetch; otherwise the pager keeps its
                    // empty list.
                    ChatProxy.getInstance().getChat(Long.parseLong(id), new ChatCallback() {
                        @Override
                        public void callback(final Chat result, List<Comment> comments) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && result != null) {
                                        List<Entry> entries = new ArrayList<>();
                                        entries.add(result);
                                        topViewPager.setData(entries);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (topInfo.startsWith("room://")) {
                int pos = topInfo.lastIndexOf("/") + 1;
                String id = topInfo.substring(pos);
                if (Util.isLong(id)) {
                    Long tarId = Long.parseLong(id);
                    // Runs the ":" command on one hard-coded event and looks in the returned likes
                    // for the one whose FromID equals the room id.
                    EventProxy.getInstance().command(1037556l, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                Like match = null;
                                for (Like like : likes) {
                                    if (like.FromID.equals(tarId)) {
                                        match = like;
                                        break;
                                    }
                                }
                                List<Entry> entries = new ArrayList<>();
                                if (match != null) {
                                    // A matching like with no AudioUrl gets the section's CoverUrl
                                    // in that field; with no match the section event itself is
                                    // shown.
                                    if (TextUtils.isEmpty(match.AudioUrl)) {
                                        match.AudioUrl = event.CoverUrl;
                                    }
                                    entries.add(match);
                                } else {
                                    entries.add(event);
                                }

                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } else if (topInfo.startsWith("#autoplay")) {
                // The autoplay case always shows the section event as the single pager entry.
                List<Entry> entries = new ArrayList<>();
                if (entries.size() == 0) {
                    entries.add(event);
                }
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topViewPager.setData(entries);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
            // A bare Event holding only the CoverUrl is enough for the pager to show the cover
            // image.
            final Event ev = new Event();
            ev.CoverUrl = event.CoverUrl;
            List<Entry> entries = new ArrayList<>();
            entries.add(ev);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(entries);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reuses one MapTopView across loads, sized to a third of the screen height (1920 gives 640),
     * and installs it as the adapter's map object on the UI thread.
     */
    private void configMap(final Event event) {
        if (mapTopView == null) {
            mapTopView = new MapTopView(mActivity, SystemUtil.getScreenHeight(mActivity) / 3, this.savedInstanceState);
        }
        mapTopView.setHeight(SystemUtil.getScreenHeight(mActivity) / 3);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapTopView.setData(event);
                mapTopView.getContentView();

                listAdapter.mapObject = new MainListAdapter.MapObject();
                listAdapter.mapObject.contentView = mapTopView.getContentView();
            }
        });
    }

    /**
     * Builds the first kMenu header and loads its entries from categoryId. Style, column and
     * menu-style entries are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. The local style hides the field of the same name, so the adapter
     * style is untouched.
     */
    private void configKMenu(Event event, String kMenuTitle, boolean force) {
        int style;
        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        } else if (event.hasTransferInfo("kMenuChannelStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle"));
        }
        style = kMenuStyle;

        // Styles above 100 load a custom class named from customizeStylePackage: style 120 gives
        // "<package>.kmenu.CustomizeKMenu120". Other styles use CategoryView.
        if (style > 100) {
            kMenuView = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView = new CategoryView(mActivity);
        }
        if (event.hasTransferInfo("kMenuColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuColumn"));
        } else if (event.hasTransferInfo("kMenuChannelColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn"));
        } else {
            kMenuColumn = 1;
        }
        int kMenuMenuStyle = 0;
        if (event.hasTransferInfo("kMenuMenuStyle")) {
            kMenuMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle"));
        }

        kMenuView.setStyle(style);
        kMenuView.setKmenuMenuStyle(kMenuMenuStyle);
        kMenuView.getContentView();
        kMenuView.setCount(kMenuColumn);
        kMenuView.getContentView();
        kMenuView.setTitle(kMenuTitle);

        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();
        listAdapter.kMenuObject.contentView = kMenuView.getContentView();


        // The category event decides the data source: with onChain its list comes from
        // ChainUtil.getList; otherwise the ":" command runs on it and the result is also cached.
        EventProxy.getInstance().getEvent(categoryId, new EventCallback() {
            @Override
            public void callback(Event ev) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && ev != null && ev.hasTransferInfo("onChain")) {
                            // Reads the pvk string from the storage named by the md5 of
                            // "eos_keys_" plus APP, under "_user_pvk" plus ACCOUNT_ID, with "" as
                            // the default; the same lookup appears in every chain load here.
                            PersistStorage store = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            String pvk = store.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                            ChainUtil.getList(mAccountID, ViewedUserID, ev.hasTransferInfo("botHost"), mAccountName, ev.getId(), String.valueOf(ev.getAccountId()),
                                    null, pvk, ev.getTransferInfo("onChain"),
                                    ev.StartUp, ev.Radius, ev.Rank,
                                    ev.hasTransferInfo("onChainStyle") ? ev.getTransferInfo("onChainStyle") : "",
                                    force, "60", "0", 999, new ChainListCallback() {
                                        @Override
                                        public void callback(boolean ret, List<Chat> entryList) {
                                            if (ret) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<Entry> entries = new ArrayList<>();
                                                        entries.addAll(entryList);
                                                        kMenuView.setData(entries);
                                                        listAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        } else {
                            EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The cache key is built from one getLocalKmenu
                                                // name/value pair, and the existing Cache row for
                                                // that key, or null when there is none, is passed to
                                                // DaoCore.saveCacheItem.
                                                List<NameValue> list = NameValue.list();
                                                list.add(new NameValue("getLocalKmenu", "localKmenu"));
                                                String key = ChainUtil.getCacheKey(list);
                                                Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();

                                                List<Entry> all = getAll();
                                                List<Relation> relationList = new ArrayList<>();
                                                for (Entry ent : all) {
                                                    // Each entry is serialised with Gson into a Relation
                                                    // with a lifetime value of 60 * 1000L (60000), the
                                                    // same value passed for the cache item.
                                                    relationList.add(DaoCore.parseRelation(2, new Gson().toJson(ent), 60 * 1000L));
                                                }
                                                DaoCore.saveCacheItem(key, cache, relationList, 60 * 1000L);
                                                kMenuView.setData(all);
                                                listAdapter.notifyDataSetChanged();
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


    }

    /**
     * Builds the second kMenu header like configKMenu, from the keys ending in 2. Its column count
     * stays local, so kMenuColumn is not changed, and its data always comes from the ":" command
     * on categoryId2, with no onChain path and no caching.
     */
    private void configKMenu2(Event event, String kMenuTitle2, boolean force) {
        int style;
        int kMenuStyle2 = 0;
        if (event.hasTransferInfo("kMenuStyle2")) {
            kMenuStyle2 = Integer.parseInt(event.getTransferInfo("kMenuStyle2"));
        } else if (event.hasTransferInfo("kMenuChannelStyle2")) {
            kMenuStyle2 = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle2"));
        }
        style = kMenuStyle2;

        if (style > 100) {
            kMenuView2 = CustomizeFactory.createKMenu(mActivity, customizeStylePackage + ".kmenu.CustomizeKMenu" + style);
        } else {
            kMenuView2 = new CategoryView(mActivity);
        }
        int kmenu2column = 1;
        if (event.hasTransferInfo("kMenuColumn2")) {
            kmenu2column = Integer.parseInt(event.getTransferInfo("kMenuColumn2"));
        } else if (event.hasTransferInfo("kMenuChannelColumn2")) {
            kmenu2column = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn2"));
        } else {
            kmenu2column = 1;
        }
        int kMenuMenuStyle2 = 0;
        if (event.hasTransferInfo("kMenuMenuStyle2")) {
            kMenuMenuStyle2 = Integer.parseInt(event.getTransferInfo("kMenuMenuStyle2"));
        }

        kMenuView2.setStyle(style);
        kMenuView2.setKmenuMenuStyle(kMenuMenuStyle2);
        kMenuView2.getContentView();
        kMenuView2.setCount(kmenu2column);
        kMenuView2.getContentView();
        kMenuView2.setTitle(kMenuTitle2);

        listAdapter.kMenuObject2 = new MainListAdapter.KMenuObject2();
        listAdapter.kMenuObject2.contentView = kMenuView2.getContentView();

        EventProxy.getInstance().command(categoryId2, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kMenuView2.setData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        });
    }

    /**
     * Fetches every team event in parallel and inserts the loaded ones as lMenu rows once all
     * callbacks have returned. teamEvents keeps the order of teamIDs whatever order the replies
     * arrive in; with no ids nothing is requested or inserted.
     */
    private void configTeamChannel(final Long... teamIDs) {
        final Event[] teamEvents = new Event[teamIDs.length];
        final AtomicInteger count = new AtomicInteger(0);
        for (int i = 0; i < teamIDs.length; i++) {
            final int pos = i;
            EventProxy.getInstance().getEvent(teamIDs[i], new EventCallback() {
                @Override
                public void callback(Event teamEvent) {
                    // Failed fetches still count, so the final step runs even when some teams
                    // fail.
                    count.set(count.get() + 1);
                    if (ret == 1 && teamEvent != null) {
                        teamEvents[pos] = teamEvent;
                    }
                    if (count.get() == teamIDs.length) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Entry> teamList = new ArrayList<>();
                                    for (Event ev : teamEvents) {
                                        // teams that failed to load are skipped
                                        if (ev == null) {
                                            continue;
                                        }
                                        // TransferInfo becomes its old value written twice
                                        // followed by " #t_lmenu". Example: "#a" becomes "#a#a
                                        // #t_lmenu".
                                        ev.TransferInfo = ev.TransferInfo + ev.TransferInfo + " #t_lmenu";
                                        teamList.add(ev);
                                    }
                                    listAdapter.insertData(teamList);
                                }
                            });
                        }

                    }
                }
            });
        }

    }

    /**
     * Runs a search chosen by script and shows the hits through listAdapter.setSearchData, then
     * marks paging finished. script must not be null, because equals is called on it. A failed
     * search leaves the footer and isLoadMore unchanged.
     */
    final void loadKeySearch(final String s, final String script, String id) {
        PersistStorage store = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String pvk = store.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // "localUser" needs a non-empty id and searches that user with the configured EOS account
        // name and the stored pvk string.
        if (script.equals("localUser") && !TextUtils.isEmpty(id)) {
            ChainUtil.searchUser(id, AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, s, script, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        listAdapter.setSearchData(getAll(), s);
                        footView.setLoading(FootView.STATE_NOMORE);
                        isLoadMore = false;
                    }
                }
            });
        } else if (script.equals("localConstellation")) {
            // Keeps only entries whose id equals s parsed as a long, so s must be numeric or
            // parseLong throws. Example: s "42" keeps only the entry with id 42.
            ChainUtil.searchlocalConstellation(AppConfiguration.get().EOS_ACCOUNT_NAME, new CommandCallback() {
                @Override
                public void callback() {
                    super.callback();
                    List<Entry> entries = new ArrayList<>();
                    if (ret == 1) {
                        for (int i = 0; i < getAll().size(); i++) {
                            if (getAll().get(i).getId() == Long.parseLong(s)) {
                                entries.add(getAll().get(i));
                            }
                        }

                        listAdapter.setSearchData(entries, s);
                        footView.setLoading(FootView.STATE_NOMORE);
                        isLoadMore = false;
                    }
                }
            });
        } else {
            // The local story search is tried first; searchApi is called, with mBound as text and
            // 300, when the local search returns nothing or setSearchData returns false for its
            // results.
            ChainUtil.searchLocalStory(String.valueOf(AppConfiguration.get().ACCOUNT_ID), new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (getAll().size() > 0) {
                            if (listAdapter.setSearchData(getAll(), s)) {
                                footView.setLoading(FootView.STATE_NOMORE);
                                isLoadMore = false;
                            } else {
                                ChainUtil.searchApi(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), pvk, mBound + "", 300, script, new CommandCallback() {
                                    @Override
                                    public void callback() {
                                        if (ret == 1) {
                                            listAdapter.setSearchData(getAll(), s);
                                            footView.setLoading(FootView.STATE_NOMORE);
                                            isLoadMore = false;
                                        }

                                    }
                                });
                            }
                        } else {
                            ChainUtil.searchApi(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), pvk, mBound + "", 300, script, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        listAdapter.setSearchData(getAll(), s);
                                        footView.setLoading(FootView.STATE_NOMORE);
                                        isLoadMore = false;
                                    }

                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Bound passed as text to searchApi; it starts at -1, giving "-1".
     */
    private int mBound = -1;

    /**
     * Loads lMenu rows from a briefcase event: its iCMD command runs, or ":" when iCMD is empty,
     * and the results are inserted into the adapter. A failed fetch or a non-briefcase event adds
     * nothing.
     */
    private void configLMenu(String lmenuEventIDStr, boolean force) {
        EventProxy.getInstance().getEvent(Long.parseLong(lmenuEventIDStr), force, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1 && event != null && event.isBriefcase()) {
                    String cmd = event.getTransferInfo("iCMD");
                    cmd = TextUtils.isEmpty(cmd) ? ":" : cmd;
                    EventProxy.getInstance().command(event.ID, cmd, null, null, force, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Entry> list = getAll();

                                        // With lmenustyle "2", the rows are packed into EventGroup
                                        // objects of four. Example: 10 entries give groups of 4, 4
                                        // and 2. Each entry is cast to Event, so any other type
                                        // throws ClassCastException.
                                        if (sectionEvent.hasTransferInfo("lmenustyle") && "2".equals(sectionEvent.getTransferInfo("lmenustyle"))) {
                                            List<Entry> displayList = new ArrayList<>();
                                            MainListAdapter.EventGroup eventGroup = null;
                                            for (Entry ev : list) {
                                                if (eventGroup == null || eventGroup.events.size() >= 4) {
                                                    eventGroup = new MainListAdapter.EventGroup();
                                                    eventGroup.events = new ArrayList<>();
                                                    displayList.add(eventGroup);
                                                }
                                                eventGroup.events.add((Event) ev);
                                            }
                                            listAdapter.insertData(displayList);
                                        } else {
                                            // Other styles tag each Event by appending "#t_lmenu"
                                            // with no space: "#x" becomes "#x#t_lmenu".
                                            for (Entry ev : list) {
                                                if (ev instanceof Event) {
                                                    ((Event) ev).TransferInfo += "#t_lmenu";
                                                }
                                            }
                                            listAdapter.insertData(list);
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the main list and replaces the adapter's data. Either the accounts listed by the
     * category's onChain list become the filter, or the names come from the section's
     * onChainAccount entry. Both paths stop the spinner, sort by t_Spell for hasIndex sections,
     * add an empty-state row for Radius 15 sections and show a Toast on failure.
     */
    private void configContent(final Event event, final boolean force) {
        // The array starts empty and is filled only on the paths below; nameList keeps its text so
        // loadMore later pages with the same filter.
        final JSONArray arr = new JSONArray();
        nameList = arr.toString();

        final PersistStorage store = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        final String pvk = store.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // The category filter applies only with a positive categoryId, a section Radius of 10 and
        // an onChainAccount of exactly "kMenu".
        if (categoryId != null && categoryId > 0 && event.Radius == 10
                && event.hasTransferInfo("onChainAccount") && event.getTransferInfo("onChainAccount").equals("kMenu")) {


            EventProxy.getInstance().getEvent(categoryId, new EventCallback() {
                @Override
                public void callback(final Event ev) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (ret == 1 && ev != null && ev.hasTransferInfo("onChain")) {
                                ChainUtil.getList(mAccountID, ViewedUserID, ev.hasTransferInfo("botHost"), mAccountName, ev.getId(), String.valueOf(ev.getAccountId()),
                                        null, pvk, ev.getTransferInfo("onChain"),
                                        ev.StartUp, ev.Radius, ev.Rank,
                                        ev.hasTransferInfo("onChainStyle") ? ev.getTransferInfo("onChainStyle") : "",
                                        force, "60", "0", 100, new ChainListCallback() {
                                            @Override
                                            public void callback(boolean ret, final List<Chat> chats) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret) {
                                                            // The account id of each chat in the category list
                                                            // becomes a name. Example: chats with account ids 7
                                                            // and 9 give nameList ["7","9"]. A failed category
                                                            // list leaves it "[]".
                                                            for (int i = 0; i < chats.size(); i++) {
                                                                arr.put(String.valueOf(chats.get(i).getAccountId()));
                                                            }
                                                        }
                                                        nameList = arr.toString();
                                                        // This request takes the id and account from the
                                                        // category event but the contract, StartUp, Radius,
                                                        // Rank and autoPlay value from the section, with 200
                                                        // as its size argument.
                                                        ChainUtil.getList(mAccountID, ViewedUserID, ev.hasTransferInfo("botHost"), mAccountName, ev.getId(), String.valueOf(ev.getAccountId()),
                                                                nameList, pvk, event.getId() == 2091354l ? AppConfiguration.get().profileContractId : mContractName, event.StartUp, event.Radius, event.Rank,
                                                                ev.hasTransferInfo("onChainStyle") ? ev.getTransferInfo("onChainStyle") : "",
                                                                force, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60", "0", 200, new ChainListCallback() {
                                                                    @Override
                                                                    public void callback(final boolean ret, final List<Chat> entryList) {

                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                refreshLayout.setRefreshing(false);
                                                                                if (ret) {
                                                                                    if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && entryList.size() > 0) {
                                                                                        Collections.sort(entryList, new Comparator<Chat>() {
                                                                                            @Override
                                                                                            public int compare(Chat t1, Chat t2) {
                                                                                                // Equal spellings compare as 0 and keep their order.
                                                                                                // A t_Spell that is null throws here.
                                                                                                return t1.t_Spell.compareToIgnoreCase(t2.t_Spell);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                    // A Radius 15 section with no results gets one
                                                                                    // placeholder Chat holding the tip_empty message,
                                                                                    // the current time in seconds and the
                                                                                    // "#timeLineEmpty" extra info, so the list shows a
                                                                                    // message instead of nothing.
                                                                                    if (entryList.size() == 0 && sectionEvent != null && sectionEvent.Radius == 15) {
                                                                                        Chat chat = new Chat();
                                                                                        chat.Message = mActivity.getString(R.string.tip_empty);
                                                                                        chat.Radius = 15d;
                                                                                        chat.CreateTime = System.currentTimeMillis() / 1000l;
                                                                                        chat.ExtraInfo = "#timeLineEmpty";
                                                                                        entryList.add(chat);
                                                                                    }
                                                                                    listAdapter.setChatData(entryList);
                                                                                } else {

                                                                                    Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                                                                }

                                                                            }
                                                                        });

                                                                    }

                                                                });
                                                    }
                                                });

                                            }
                                        });
                            } else {
                                // When the category fetch fails or has no onChain entry, the list
                                // loads without a name filter; ev may be null here, which is why
                                // its checks are guarded.
                                nameList = arr.toString();
                                ChainUtil.getList(mAccountID, ViewedUserID, ev != null && ev.hasTransferInfo("botHost"), mAccountName, event.getId(), String.valueOf(event.getAccountId()),
                                        nameList, pvk, event.getId() == 2091354l ? AppConfiguration.get().profileContractId : mContractName, event.StartUp, event.Radius, event.Rank,
                                        ev != null && ev.hasTransferInfo("onChainStyle") ? ev.getTransferInfo("onChainStyle") : "",
                                        force, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60", "0", 300, new ChainListCallback() {
                                            @Override
                                            public void callback(final boolean ret, final List<Chat> entryList) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refreshLayout.setRefreshing(false);
                                                        if (ret) {
                                                            if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && entryList.size() > 0) {
                                                                Collections.sort(entryList, new Comparator<Chat>() {
                                                                    @Override
                                                                    public int compare(Chat t1, Chat t2) {
                                                                        return t1.t_Spell.compareToIgnoreCase(t2.t_Spell);
                                                                    }
                                                                });
                                                            }
                                                            if (entryList.size() == 0 && sectionEvent != null && sectionEvent.Radius == 15) {
                                                                Chat chat = new Chat();
                                                                chat.Message = mActivity.getString(R.string.tip_empty);
                                                                chat.Radius = 15d;
                                                                chat.CreateTime = System.currentTimeMillis() / 1000l;
                                                                chat.ExtraInfo = "#timeLineEmpty";
                                                                entryList.add(chat);
                                                            }
                                                            listAdapter.setChatData(entryList);
                                                        } else {

                                                            Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                                        }

                                                    }
                                                });

                                            }

                                        });

                            }


                        }
                    });

                }


            });


        } else {
            if (event.hasTransferInfo("onChainAccount")) {
                if (!event.getTransferInfo("onChainAccount").equals("kMenu")) {
                    String names = event.getTransferInfo("onChainAccount");
                    // A comma-separated value becomes one name each: "alice,bob" gives
                    // ["alice","bob"]. A value of "kMenu" adds no names.
                    if (names.contains(",")) {
                        String[] strings = names.split(",");
                        for (String name : strings) {
                            arr.put(name);
                        }
                    } else {
                        arr.put(names);
                    }
                }


            }
            nameList = arr.toString();
            // Sections with the one hard-coded id use AppConfiguration's profileContractId as the
            // contract; the autoPlay entry, or "60" when there is none, is passed as the interval
            // text.
            ChainUtil.getList(mAccountID, ViewedUserID, event.hasTransferInfo("botHost"), mAccountName, event.getId(), String.valueOf(event.getAccountId()),
                    nameList, pvk, event.getId() == 2091354l ? AppConfiguration.get().profileContractId : mContractName, event.StartUp, event.Radius, event.Rank,
                    event.hasTransferInfo("onChainStyle") ? event.getTransferInfo("onChainStyle") : "",
                    force, event.hasTransferInfo("autoPlay") ? event.getTransferInfo("autoPlay") : "60", "0", 300, new ChainListCallback() {
                        @Override
                        public void callback(final boolean ret, final List<Chat> entryList) {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                    if (ret) {
                                        if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && entryList.size() > 0) {
                                            Collections.sort(entryList, new Comparator<Chat>() {
                                                @Override
                                                public int compare(Chat t1, Chat t2) {
                                                    return t1.t_Spell.compareToIgnoreCase(t2.t_Spell);
                                                }
                                            });
                                        }
                                        if (entryList.size() == 0 && sectionEvent != null && sectionEvent.Radius == 15) {
                                            Chat chat = new Chat();
                                            chat.Message = mActivity.getString(R.string.tip_empty);
                                            chat.Radius = 15d;
                                            chat.CreateTime = System.currentTimeMillis() / 1000l;
                                            chat.ExtraInfo = "#timeLineEmpty";
                                            entryList.add(chat);
                                        }
                                        listAdapter.setChatData(entryList);
                                    } else {

                                        Toast.makeText(mActivity, mActivity.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    });
        }


    }

    /**
     * Reloads the chain list of the current section.
     */
    public void loadTag(String script) {
        // Same reload without name/value data.
        loadTag(script, null);
    }

    /**
     * Reloads the chain list of the current section.
     */

    public void loadTag(String script, List<NameValue> dataList) {
        // Replaces the list with a fresh first page, bound "0", without force. Unlike
        // configContent, it passes no name list, always uses mContractName and adds no empty-state
        // row. sectionEvent must be loaded: the hasTransferInfo call in the argument list
        // dereferences it before any null check.
        PersistStorage store = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String pvk = store.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getList(mAccountID, ViewedUserID, sectionEvent.hasTransferInfo("botHost"), mAccountName, sectionEvent != null ? sectionEvent.getId() : null,
                sectionEvent != null ? String.valueOf(sectionEvent.getAccountId()) : null, null,
                pvk, mContractName, sectionEvent.StartUp, sectionEvent.Radius, sectionEvent.Rank,
                sectionEvent.hasTransferInfo("onChainStyle") ? sectionEvent.getTransferInfo("onChainStyle") : "",
                false, "60", "0", 300,
                new ChainListCallback() {
                    @Override
                    public void callback(boolean ret, final List<Chat> entryList) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret) {
                                    if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && entryList.size() > 0) {
                                        Collections.sort(entryList, new Comparator<Chat>() {
                                            @Override
                                            public int compare(Chat t1, Chat t2) {
                                                return t1.t_Spell.compareToIgnoreCase(t2.t_Spell);
                                            }
                                        });
                                    }
                                    listAdapter.setChatData(entryList);
                                    if (entryList.size() > 0) {
                                        // STATE_NORMAL follows a non-empty result, STATE_NOMORE
                                        // an empty one, and STATE_ERROR a failure. Every outcome
                                        // clears isLoadMore.
                                        footView.setLoading(FootView.STATE_NORMAL);
                                        isLoadMore = false;
                                    } else {
                                        footView.setLoading(FootView.STATE_NOMORE);
                                        isLoadMore = false;
                                    }

                                } else {
                                    footView.setLoading(FootView.STATE_ERROR);
                                    isLoadMore = false;
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Builds the search header on the UI thread. With an itext2 entry it goes at adapter position
     * 1. Inside the lambda, this is the fragment, which ChainSectionSearchCallback receives along
     * with the event.
     */
    private void configSearch(Event event) {
        mActivity.runOnUiThread(() -> {
            searchView = new SearchView(mActivity);
            searchView.getContentView();
            listAdapter.searchObject = new MainListAdapter.SearchObject();
            if (event.hasTransferInfo("itext2")) {
                listAdapter.searchObject.position = 1;
            }
            listAdapter.searchObject.contentView = searchView.getContentView();
            searchView.config(event, new ChainSectionSearchCallback(this, event));
        });

    }

    /**
     * Fetches the next page after boundStr and appends it. Setting isLoadMore and the LOADING
     * footer before the request keeps the scroll listeners from asking for the same page again.
     */
    public void loadMore(String boundStr) {
        // When freeClaimType is 100, paging is disabled and the footer goes straight to STATE_NOMORE.
        if (sectionEvent != null && AppConfiguration.get().freeClaimType.intValue() != 100) {
            isLoadMore = true;
            footView.setLoading(FootView.STATE_LOADING);
            PersistStorage store = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            String pvk = store.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // Later pages reuse nameList from configContent and the same contract rule, so they
            // match the first page's filter; force is always false.
            ChainUtil.getList(mAccountID, ViewedUserID, sectionEvent.hasTransferInfo("botHost"), mAccountName, sectionEvent != null ? sectionEvent.getId() : null,
                    sectionEvent != null ? String.valueOf(sectionEvent.getAccountId()) : null, nameList,
                    pvk, 2091354l == sectionEvent.getId() ? AppConfiguration.get().profileContractId : mContractName, sectionEvent.StartUp, sectionEvent.Radius, sectionEvent.Rank,
                    sectionEvent.hasTransferInfo("onChainStyle") ? sectionEvent.getTransferInfo("onChainStyle") : "",
                    false, sectionEvent.hasTransferInfo("autoPlay") ? sectionEvent.getTransferInfo("autoPlay") : "60", boundStr, 300,
                    new ChainListCallback() {
                        @Override
                        public void callback(boolean ret, final List<Chat> entryList) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                    if (ret) {
                                        if (entryList.size() > 0) {
                                            // Only the new page is sorted, so an indexed list is
                                            // ordered within each page: a second page starting
                                            // with "b" is appended after a first page ending in
                                            // "m".
                                            if (sectionEvent != null && sectionEvent.hasTransferInfo("hasIndex") && entryList.size() > 0) {
                                                Collections.sort(entryList, new Comparator<Chat>() {
                                                    @Override
                                                    public int compare(Chat t1, Chat t2) {
                                                        return t1.t_Spell.compareToIgnoreCase(t2.t_Spell);
                                                    }
                                                });
                                            }
                                            listAdapter.appendChatData(entryList);
                                            footView.setLoading(FootView.STATE_NORMAL);
                                            isLoadMore = false;
                                        } else {
                                            footView.setLoading(FootView.STATE_NOMORE);
                                            isLoadMore = false;
                                        }

                                    } else {
                                        footView.setLoading(FootView.STATE_ERROR);
                                        isLoadMore = false;
                                    }
                                }
                            });

                        }
                    });
        } else {
            isLoadMore = false;
            footView.setLoading(FootView.STATE_NOMORE);
        }

    }

    /**
     * Returns the ids of the adapter's data, or null before onCreateView has created the adapter.
     */
    @Override
    public long[] getChatDataIds() {
        if (listAdapter != null) {
            return listAdapter.getDataIds();
        }
        return null;
    }

    /**
     * Results are forwarded only to the bottom bar helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Read by configAds; true until a host calls setAdsVisible(false).
     */
    private boolean isADSVisible = true;

    /**
     * Affects only later configAds calls; containers already shown stay as they are until the next
     * load.
     */
    @Override
    public void setAdsVisible(boolean isVisible) {
        isADSVisible = isVisible;
    }

    /**
     * Captures the host before onCreate runs, so code in onCreate can use mActivity right away;
     * onCreate sets it again from getActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
    /**
     * Starts at 1 and is raised by whenUpdateActionBarPoints for each message with isUpdatePoints
     * false.
     */
    private int fishFlag = 1;
}
