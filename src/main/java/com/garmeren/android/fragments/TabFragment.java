/*
 * A fragment that shows one event as a paged screen: it gets the event (given directly or fetched
 * by ID), builds an action bar and a tab strip into its layout, and fills a ViewPager with one
 * page per section event. When the event's "jMenu" transfer info names a briefcase event, the
 * command on that event supplies the sections; otherwise the tab event itself is the only page.
 * The pager adapter keeps a position-to-page map, which scrollTopRefresh, getChatDataIds and
 * onActivityResult use to reach the page currently shown. onCreateView must run before refreshView
 * and configView, because they use the views it finds. The fragment is registered on the event bus
 * from onCreate until onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activeandroid.util.Log;
import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RecordingActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.SearchChanged;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.fragments.helper.PulldownListener;
import com.garmeren.android.fragments.helper.SearchListener;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.TabPager;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three implemented interfaces are served by looking at the adapter's section list or at the
 * page currently shown.
 */
public class TabFragment extends Fragment implements EventFragment,ChatIdsFragment,ActivationFragment {

    private static final String TAG = "TabFragment";
    /**
     * Set in onAttach and again in onCreate; all dialogs, layout inflation and UI-thread posting
     * in this class go through it.
     */
    Activity mActivity;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    TabPager mViewPager;

    private View tabLayout;

    private LinearLayout tabContainer;

    /**
     * Factories set either tabEvent or tabEventId; refreshView fetches the event by tabEventId
     * only while tabEvent is still null.
     */
    private Event tabEvent;

    private Long tabEventId;

    /**
     * mViewedID and command are not used here; getItem passes them to every page it builds.
     */
    private Long mViewedID;

    private String command;

    private EventActionBarHelper actionBarHelper;

    private OnTabEventLoaded onTabEventLoadedListener;


    private View contentView;

    private View topPanel;

    private View errorLayout;
    private View errorBtn;

    /**
     * Set once the overlay-permission prompt has been shown, so a later broadcast request skips
     * the prompt and starts the broadcast.
     */
    private boolean askedFloatWindow;

    private Event jMenuEvent;
    /**
     * Panel with the three audio buttons; it becomes visible only for the event owner or an
     * "iHost" account, and only on an event with "audioOnly" and StartUp 14.
     */
    private LinearLayout le_radioAction_options;


    private LinearLayout audioProgram;
    private LinearLayout audioInterview;
    private LinearLayout audioLive;

    /**
     * The factories set fields directly instead of using an arguments bundle, so after the
     * fragment is recreated only the event ID survives, through onSaveInstanceState; the listener
     * and command do not.
     */
    public static TabFragment getInstance(Event tabEvent, OnTabEventLoaded onTabEventLoadedListener) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEvent = tabEvent;
        tabHomeFragment.onTabEventLoadedListener = onTabEventLoadedListener;
        return tabHomeFragment;
    }

    public static TabFragment getInstance(Event tabEvent,String cmd,OnTabEventLoaded onTabEventLoadedListener) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEvent = tabEvent;
        tabHomeFragment.command = cmd;
        tabHomeFragment.onTabEventLoadedListener = onTabEventLoadedListener;
        return tabHomeFragment;
    }

    public static TabFragment getInstance(Event tabEvent) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEvent = tabEvent;
        return tabHomeFragment;
    }

    public static TabFragment getInstance(Long tabEventId,OnTabEventLoaded onTabEventLoadedListener) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEventId = tabEventId;
        tabHomeFragment.onTabEventLoadedListener = onTabEventLoadedListener;
        return tabHomeFragment;
    }

    public static TabFragment getInstance(Long tabEventId) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEventId = tabEventId;
        return tabHomeFragment;
    }

    /**
     * Only this factory sets mViewedID; every factory that takes a Long leaves tabEvent null, so
     * the event is fetched when the view is created.
     */
    public static TabFragment getInstance(Long tabEventId, Long mViewedID, String command,OnTabEventLoaded onTabEventLoadedListener) {
        TabFragment tabHomeFragment = new TabFragment();
        tabHomeFragment.tabEventId = tabEventId;
        tabHomeFragment.mViewedID = mViewedID;
        tabHomeFragment.command = command;
        tabHomeFragment.onTabEventLoadedListener = onTabEventLoadedListener;
        return tabHomeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        // Registering for bus events here is matched by unregistering in onDestroy.
        EventBus.getBus().register(this);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so mActivity is already set when the later lifecycle
        // steps use it.
        if(context instanceof Activity){
            mActivity = (Activity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_tab, container, false);

        le_radioAction_options = (LinearLayout) contentView.findViewById(R.id.le_radioAction_options);

        audioProgram = (LinearLayout)contentView.findViewById(R.id.le_program);
        audioInterview = (LinearLayout)contentView.findViewById(R.id.le_interview);
        audioLive = (LinearLayout)contentView.findViewById(R.id.le_live);

        audioProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Uses tabEvent.ID, so the click needs the event to be loaded; the panel is only
               // made visible after that.
               RecordingActivity.goRecording(mActivity,tabEvent.ID);
            }
        });

        audioInterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches a fixed event by ID and opens a room for it, passing the tab event's ID
                // as a string.
                EventProxy.getInstance().getEvent(2046552L, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        // Callbacks in this class go on only when ret is 1 and a result came back;
                        // the Activity launch is posted to the UI thread because the callback may
                        // arrive on another thread.
                        if (ret==1 && event != null && mActivity!=null){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TwilioRoomActivity.goActivity(mActivity,event,String.valueOf(tabEvent.ID.longValue()),true);
                                }
                            });
                        }
                    }
                });
            }
        });

        audioLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HLSRecorderActivity.goActivity(mActivity,tabEvent.ID,null,1);
            }
        });

        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown only when the load returns error 99; it logs out locally and closes the
                // host unless it is the MainActivity.
                ActivityHelper.logoutLocal(mActivity);
                if(!(mActivity instanceof MainActivity)){
                    mActivity.finish();
                }
            }
        });
        topPanel = contentView.findViewById(R.id.appbar);
        tabContainer = contentView.findViewById(R.id.tabs_container);

        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = contentView.findViewById(R.id.container);
        // Keeps up to five pages on each side of the current one alive, so their entries stay in
        // the adapter's fragment map.
        mViewPager.setOffscreenPageLimit(5);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Event event = mSectionsPagerAdapter.sectionEvents.get(position);
                // A section with "iRadius" info locks swiping while it is shown, for example so
                // that its own content can use horizontal gestures.
                if (event.hasTransferInfo("iRadius")){
                    mViewPager.setCanScroll(false);
                }else {
                    mViewPager.setCanScroll(true);
                }
                if(onTabEventLoadedListener != null){
                    onTabEventLoadedListener.onSelected(event);
                }


                actionBarHelper.setSecondTop(event);
                // Every live SplitChannelFragment is told about the newly selected event, not only
                // the one on the selected page.
                for (Fragment fragment :mSectionsPagerAdapter.fragments.values()) {
                    if(fragment instanceof SplitChannelFragment){
                        ((SplitChannelFragment) fragment).checkIsShown(event);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        topPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press does something only when a cast ID is configured; it offers
                // screen broadcasting if the recording service is not running and a host user with
                // an account name exists, and otherwise shows why not.
                if(AppConfiguration.get().appCastId!=null){
                    User user = UserProxy.getInstance().getHostUser();
                    if(!isServiceExisted(ScreenRecordService.class.getName())&&user!=null&&user.getAccountName()!=null){
                        TipStartScreenSharing();
                    } else {
                        // The message starts as the login prompt and is replaced by the
                        // device-busy message when the recording service is already running.
                        String errorString="请先登录..";
                        if(isServiceExisted(ScreenRecordService.class.getName())){
                            errorString="媒体设备已被占用,暂无法开启该录屏..";
                        }
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                .setTitle(R.string.tips)
                                .setMessage(errorString)
                                .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    }
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // The adapter has no pages yet at this point, so getFragment returns null and the call
        // finds no SectionFragment.
        scrollTopRefresh();

        return contentView;
    }


    private void TipStartScreenSharing(){

        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(R.string.start_screen_broadcast)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Asks for the overlay permission once per fragment instance; on the next
                        // "yes" the broadcast starts whether or not the permission was granted.
                        if(!askedFloatWindow&&!SystemUtil.canFloatWindow(mActivity)){
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.tip_allow_popup_float_window)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                    intent.setData(Uri.parse("package:"+mActivity.getPackageName()));
                                                    // The result for this request code reaches
                                                    // onActivityResult below, which hands it to the
                                                    // current page.
                                                    startActivityForResult(intent, 0x23);
                                                }
                                            })
                                    .setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                            askedFloatWindow = true;
                        } else {
                            ScreenRecordActivity.goBroadcast(mActivity, AppConfiguration.get().appCastId,true);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    /**
     * Returns true only when a service of this app's own UID with the given class name is running;
     * false if ActivityManager is unavailable or no match is found.
     */
    public boolean isServiceExisted(String className) {
        boolean isExisted = false;
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);//获取系统服务
        if (am != null) {
            List<ActivityManager.RunningServiceInfo> infoList = am.getRunningServices(Integer.MAX_VALUE);
            int myUid = android.os.Process.myUid();
            for (ActivityManager.RunningServiceInfo info : infoList) {
                // Filtering by UID keeps a same-named service from another app from counting.
                if (info.uid == myUid) {
                    if (info.service.getClassName().equals(className)) {
                        isExisted = true;
                        break;
                    }
                }
            }
        }
        return isExisted;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // After recreation tabEvent is null, so the saved ID lets refreshView fetch the event
        // again.
        if(savedInstanceState!=null&&savedInstanceState.containsKey("tabEventId")) tabEventId = savedInstanceState.getLong("tabEventId");
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Prefers the loaded event's ID and falls back to the ID from the factory; nothing is
        // saved when both are null.
        if(tabEvent!=null){
            outState.putLong("tabEventId",tabEvent.ID);
        } else if(tabEventId!=null){
            outState.putLong("tabEventId",tabEventId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        if (actionBarHelper != null){
            actionBarHelper.onResume();
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Only logs the change; pages are not told about visibility here.
            Log.i("122","-=隐藏-=-");
        }else {
            Log.i("122","-显示=-=-");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionBarHelper != null){
            actionBarHelper.onDestroy();
        }
        // Matches the register call in onCreate, so the subscriber below stops getting posts once
        // the fragment is destroyed.
        EventBus.getBus().unregister(this);
    }

    public Event getTabEvent(){
        return tabEvent;
    }

    /**
     * Either loads the event by ID and then configures the view on the UI thread, or configures at
     * once when the event was given.
     */
    public void refreshView(){
        if (tabEvent == null) {
            EventProxy.getInstance().getEvent(tabEventId, new EventCallback() {
                @Override
                public void callback(Event event) {
                    if (mActivity != null && event != null) {
                        mActivity.runOnUiThread(() -> {
                            // ret 1 is success; on ret 99, or error "99", the error layout
                            // replaces the top panel and the pager.
                            if (ret == 1) {
                                tabEvent = event;

                                // Radio actions are offered only to the event owner or to an
                                // account listed in "iHost", a comma list matched as whole IDs.
                                if (AppConfiguration.get().ACCOUNT_ID.longValue() == tabEvent.AccountID.longValue() || (tabEvent.hasTransferInfo("iHost") && tabEvent.getTransferInfo("iHost") != null && ("," + tabEvent.getTransferInfo("iHost") + ",").contains("," + AppConfiguration.get().ACCOUNT_ID + ","))) {
                                    // Unlike the pulldown listener, this only ever shows the
                                    // panel.
                                    if (tabEvent.hasTransferInfo("audioOnly") && tabEvent.StartUp.intValue() == 14) {
                                        le_radioAction_options.setVisibility(View.VISIBLE);
                                    }

                                }

                                configView();

                            } else if (ret == 99 || ("99".equals(error)&&mActivity!=null)) {
                                errorLayout.setVisibility(View.VISIBLE);
                                topPanel.setVisibility(View.GONE);
                                mViewPager.setVisibility(View.GONE);
                            }

                        });

                    }

                }
            });
        } else {
            configView();
        }
    }
    private void configView() {
            // Starts the free-claim lookup only when all three conditions hold: "onChain" info,
            // Radius 102 and freeClaimType 100.
            if (tabEvent.hasTransferInfo("onChain") && tabEvent.Radius == 102 && AppConfiguration.get().freeClaimType == 100) {
                EventProxy.getInstance().getEvent(AppConfiguration.get().freeClaimId, true, new FreeClaimEventCallback(this));
            }



        String jMenuStyle = "0";
       if (tabEvent.hasTransferInfo("jMenuStyle")){
           jMenuStyle = tabEvent.getTransferInfo("jMenuStyle");
       }

       // Style "2" uses the segment tab layout; "1", a missing value and any other value use the
       // default layout.
       if (jMenuStyle.equals("1")){
           tabLayout = LayoutInflater.from(mActivity).inflate(R.layout.default_tab_layout, null, false);
       }else if (jMenuStyle.equals("2")){
           tabLayout = LayoutInflater.from(mActivity).inflate(R.layout.segment_tab_layout, null, false);
       }else {
           tabLayout = LayoutInflater.from(mActivity).inflate(R.layout.default_tab_layout, null, false);
       }

        // Each call adds a newly inflated tab strip to the container.
        tabContainer.addView(tabLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The helper is created only here, so code that uses actionBarHelper before configView
        // runs has to check it for null.
        actionBarHelper = new EventActionBarHelper((FragmentActivity)mActivity, tabEvent);
        actionBarHelper.loadView(contentView);

        actionBarHelper.addSearchListener(new SearchListener() {
            @Override
            public void searchTextChanged(String text) {
                if (tabEvent!=null){
                    // Search text is broadcast on the bus tagged with the tab event's ID, so
                    // subscribers can ignore searches from other tabs.
                    EventBus.getBus().post(new SearchChanged(tabEvent.getId(),text));
                }
            }
        });

        actionBarHelper.addPulldownListener(new PulldownListener() {
            @Override
            public void showPulldown(boolean pulldown) {
                // The ID is matched as a whole item in "iHost": with "12,345", account 345 matches
                // because ",12,345," contains ",345,", but account 34 does not.
                if (AppConfiguration.get().ACCOUNT_ID.longValue() == tabEvent.AccountID.longValue() || (tabEvent.hasTransferInfo("iHost") && tabEvent.getTransferInfo("iHost") != null && ("," + tabEvent.getTransferInfo("iHost") + ",").contains("," + AppConfiguration.get().ACCOUNT_ID + ","))) {
                    if (tabEvent.hasTransferInfo("audioOnly") && tabEvent.StartUp.intValue()==14){
                        if (pulldown){
                            le_radioAction_options.setVisibility(View.VISIBLE);
                        }else {
                            le_radioAction_options.setVisibility(View.GONE);
                        }
                    }

                }
            }
        });

        if (mActivity!=null){
            // Taken with the check below, the bar tint is set in every case except a MainActivity
            // host with homeStyle 302.
            if (AppConfiguration.get().homeStyle != 302){
                actionBarHelper.setBackgroundColor(mActivity.getResources().getColor(R.color.barTint));
            }
        }

        if (mActivity!=null){
            if (!(mActivity instanceof MainActivity)){
                actionBarHelper.setBackgroundColor(mActivity.getResources().getColor(R.color.barTint));
            }
        }
        if (mActivity!=null){
            // The timeline Activity and the listener are told about the event before the sections
            // are known.
            if (mActivity instanceof EventTimelineActivity){
                ((EventTimelineActivity)mActivity).eventLoaded(tabEvent);
            }
        }
        if(onTabEventLoadedListener!=null){
            onTabEventLoadedListener.onLoaded(tabEvent);
        }

        // A missing or non-numeric "jMenu" gives a single page for the tab event; otherwise the
        // menu event is fetched, and if that fails or it is not a briefcase, no pages are set.
        String jMenu = tabEvent.getTransferInfo("jMenu");
        if(jMenu==null||!Util.isLong(jMenu)) {
            noJmenuCase();
            return;
        }

        EventProxy.getInstance().getEvent(Long.parseLong(jMenu), new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret==1 && event!=null && event.isBriefcase()) {
                    String cmd = event.getTransferInfo("iCMD");
                    // An empty or missing "iCMD" falls back to ":".
                    if(cmd==null || cmd.length()==0) {
                        cmd = ":";
                    }
                    EventProxy.getInstance().command(Long.parseLong(jMenu),cmd,null,null,new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret==1 && events!=null&&mActivity!=null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The top panel is set up for multiple sections only when
                                        // there are two or more; a single result supplies the bar
                                        // title instead.
                                        actionBarHelper.configTopPanelUI(events != null && events.size() > 1);
                                        if (events != null && events.size() == 1) {
                                            actionBarHelper.setTitle(events.get(0).DeviceName);
                                        }

                                        // Swiping is allowed only for two or more sections whose
                                        // first one has no "iRadius": three sections without it
                                        // scroll, and one section never does.
                                        mViewPager.setCanScroll(!(events == null || events.size() <= 1 || events.get(0).hasTransferInfo("iRadius")));// 不可滑动嵌套其它样式

                                        // An empty command result falls back to the single
                                        // tab-event page, and the empty list is not given to the
                                        // adapter.
                                        if (events.size() > 0){
                                            if(onTabEventLoadedListener!=null){
                                                onTabEventLoadedListener.onSelected(events.get(0));
                                            }
                                            actionBarHelper.setSecondTop(events.get(0));
                                        }else {
                                            noJmenuCase();
                                            return;
                                        }

                                        mSectionsPagerAdapter.setData(events);
                                    }
                                });
                            }
                        }
                    });
                }

            }
        });
    }

    private void noJmenuCase() {
        // Builds a one-page list holding only the tab event; swiping is always off and the top
        // panel is set up for a single section.
        List<Event> events = new ArrayList<>();
        events.add(tabEvent);
        if (mActivity!=null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBarHelper.configTopPanelUI(events != null && events.size() > 1);
                    mViewPager.setCanScroll(false);
                    if(onTabEventLoadedListener!=null){
                        onTabEventLoadedListener.onSelected(tabEvent);
                    }

                    mSectionsPagerAdapter.setData(events);

                }
            });
        }
    }

    @Override
    public Event getCurrentEvent() {
        // Returns the section at the pager's current position, or null before any sections are
        // set.
        if (mSectionsPagerAdapter != null && mSectionsPagerAdapter.sectionEvents != null && mSectionsPagerAdapter.sectionEvents.size() > 0){
            return mSectionsPagerAdapter.sectionEvents.get(mViewPager.getCurrentItem());
        }
        return null;
    }

    public void scrollTopRefresh() {
        // Does nothing unless the current page is a SectionFragment already in the adapter's map.
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if(fragment instanceof SectionFragment){
            ((SectionFragment) fragment).scrollTopRefresh();
        }
    }
    /**
     * Keeps the section list and a map from position to the page fragment at that position; the
     * map is refilled by both getItem and instantiateItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        List<Event> sectionEvents;
        Map<Integer, Fragment> fragments;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            sectionEvents = new ArrayList<>();
            fragments = new HashMap<>();
        }

        public void setData(List<Event> events) {
            sectionEvents.clear();
            // The position-to-fragment map is cleared together with the event list, so getFragment
            // never returns a page built for an earlier list; until the page is instantiated again
            // it returns null.
            fragments.clear();
            sectionEvents.addAll(events);

            // Setting the adapter again, rather than notifying it, makes the pager instantiate
            // each page again, which refills the fragment map cleared above.
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // The tab strip is wired only after the adapter is set, so it reads the new page count
            // and titles.
            setupTabLayout();
        }

        @Override
        public Fragment getItem(int position) {
            Event jMenu = sectionEvents.get(position);
            // Each page fragment is chosen by PageItemFragmentHelper from the section event, its
            // position and the values given to this fragment.
            Fragment sectionFragment = new PageItemFragmentHelper(mActivity,jMenu,position,command,tabEvent,TabFragment.this,mViewedID).getPagerItemFragmentHelper();
            fragments.put(position, sectionFragment);
            return sectionFragment;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter names page fragments by this ID, so a section with the same
            // event ID gets the fragment already kept by the FragmentManager instead of a new one
            // from getItem.
            return sectionEvents.get(position).ID;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may return a kept fragment without calling getItem, so the map
            // is filled here too to stay accurate.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        private Fragment getFragment(int position){
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return sectionEvents.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Event section = sectionEvents.get(position);
            return section.DeviceName;
        }

        /**
         * The default layout uses TabLayout, which reads titles from getPageTitle; the segment
         * layout gets its titles from DeviceName and is kept in sync with the pager by two
         * listeners.
         */
        private void setupTabLayout() {
            if(tabLayout instanceof TabLayout) {
                ((TabLayout)tabLayout).setupWithViewPager(mViewPager);
            } else if(tabLayout instanceof SegmentTabLayout) {
                String[] titles = new String[sectionEvents.size()];
                for(int i=0; i<sectionEvents.size(); i++) {
                    titles[i] = sectionEvents.get(i).DeviceName;
                }
                ((SegmentTabLayout) tabLayout).setTabData(titles);
                ((SegmentTabLayout) tabLayout).setOnTabSelectListener(new OnTabSelectListener() {
                    @Override
                    public void onTabSelect(int position) {
                        mViewPager.setCurrentItem(position);
                    }

                    @Override
                    public void onTabReselect(int position) {

                    }
                });
                // Each setData call adds another such listener to the pager.
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                       ((SegmentTabLayout) tabLayout).setCurrentTab(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    public long[] getChatDataIds() {
        // Returns the current page's chat data IDs when that page supports them, otherwise null.
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if(fragment!=null && fragment instanceof ChatIdsFragment) {
            return ((ChatIdsFragment)fragment).getChatDataIds();
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page currently shown gets the result; other live pages do not.
        Fragment fragment = mSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if(fragment!=null) {
            fragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public ActivationFragment.Result activate(Long eventId) {
        if (mSectionsPagerAdapter!=null) {
            // Linear search by event ID; the first match becomes the current page and YES is
            // returned, and NO is returned when no section matches or the adapter is not yet
            // created.
            for (int i = 0; i < mSectionsPagerAdapter.sectionEvents.size(); i++) {
                Event sectionEvent = mSectionsPagerAdapter.sectionEvents.get(i);

                if (sectionEvent.ID.longValue() == eventId.longValue()) {

                    mViewPager.setCurrentItem(i);

                    return ActivationFragment.Result.YES;
                }


            }
        }
        return ActivationFragment.Result.NO;
    }

    /**
     * onLoaded is called from configView once the event is known; onSelected is called for the
     * first section and again on each page change.
     */
    public interface OnTabEventLoaded{

         void onLoaded(Event event);

         void onSelected(Event event);
    }


    /**
     * Fetches the event by tabEventId and uses its cover image as the background of the tab_layout
     * view.
     */
    private void lodeBackground(final View rootView) {
        EventProxy.getInstance().getEvent(tabEventId, true, new EventCallback(){
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (mActivity!=null){
                    if (ret == 1){
                        if (event != null){
                            // Picasso's synchronous get() must not run on the main thread, so the
                            // bitmap is loaded on a new thread and only the view update is posted
                            // back.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final Bitmap bm = Picasso.with(mActivity).load(event.CoverUrl).get();
                                        if (bm != null){
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    rootView.findViewById(R.id.tab_layout).setBackground(new BitmapDrawable(bm));
                                                }
                                            });
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });

    }

    @Subscribe
    public void whenUpdateActionBarPoints(UpDateActionBarPoints event) {
        // Otto subscriber; it acts only after configView has created the helper and only when the
        // post asks for a points update.
        if (actionBarHelper!=null) {
            if(event.isUpdatePoints) {
                actionBarHelper.updatePointOfShop(AppConfiguration.get().ACCOUNT_ID);
                CLog.e(TAG,"=================update success================");
            }
        }
    }

    /**
     * Static nested callback holding its fragment in a field; on success it reads a key stored
     * under the current app and account and starts a chain lookup with the event's "onChain" info.
     */
    static class FreeClaimEventCallback extends EventCallback {
        final TabFragment fragment;

        FreeClaimEventCallback(TabFragment f) {
            fragment = f;
        }

        @Override
        public void callback(Event event) {
            super.callback(event);
            if (ret == 1 && event != null) {
                fragment.mActivity.runOnUiThread(() -> {
                    // The storage name is the MD5 of "eos_keys_" plus the app value, and the entry
                    // is keyed per account ID.
                    String pvk = PersistStorage
                            .getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                            .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                    // Inside a lambda, this is the enclosing FreeClaimEventCallback, so that
                    // callback, not the fragment, is passed on.
                    ChainUtil.getMeZodic(event.getTransferInfo("onChain"), AppConfiguration.get().EOS_ACCOUNT_NAME, null, pvk, true, null, 100, 102.0, new TabFragmentChainListCallback(this));
                });
            }
        }
    }
}
