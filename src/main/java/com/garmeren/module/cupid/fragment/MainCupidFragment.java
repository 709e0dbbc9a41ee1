/*
 * Shows a team's channels as segment tabs over a TabPager set with setCanScroll(false). At view
 * creation it fetches the cached previous team, or the configured home id when none is cached, and
 * hands it to switchTeam. switchTeam picks one or three channel ids from the team's transfer info,
 * and loadChannels fetches every channel event before switchUI builds the tabs, pager and action
 * bar. Tab taps, page changes, activate and drawer-menu bus events then keep tabs, pager and
 * action bar in step through the shared events, mTabTitles and homeViewPagerAdapter fields, where
 * a null adapter means no channel set has been built yet.
 */
package com.garmeren.module.cupid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.fragments.EventFragment;
import com.garmeren.android.fragments.helper.EventActionBarHelper;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MainCupidFragment extends Fragment implements EventFragment, ActivationFragment {
    private static final String TAG = "MainTeamFragment";
    private HomeViewPagerAdapter homeViewPagerAdapter;
    private TabPager noScrollPager;
    private SegmentTabLayout tabLayout;
    private String[] mTabTitles;
    private Activity mActivity;
    private View contentView;
    private EventActionBarHelper actionBarHelper;
    /**
     * Team last passed to switchTeam; setData gives it to the action bar helper it creates.
     */
    private Event mTeam;
    /**
     * Channel events in tab order, indexed by tab and pager position; loadChannels replaces it
     * with a fresh array, so a slot stays null until its callback is accepted.
     */
    private Event[] events;
    /**
     * Last page fragment made by getItem.
     */
    Fragment fragment;

    public static MainCupidFragment newInstance() {
        return new MainCupidFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Registers with the Otto bus so whenDrawerMenuItemSelected receives drawer events;
        // onDestroy unregisters.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_style_301, container, false);
        tabLayout = (SegmentTabLayout) contentView.findViewById(R.id.tabs);
        noScrollPager = (TabPager) contentView.findViewById(R.id.fragment_timeline_container);
        noScrollPager.setCanScroll(false);
        // With at most three tabs, a limit of three keeps every page created while any of them is
        // shown.
        noScrollPager.setOffscreenPageLimit(3);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                noScrollPager.setCurrentItem(position);
                // The action bar follows the chosen tab's channel; events and actionBarHelper are
                // filled before switchUI sets the tab data this listener reacts to.
                actionBarHelper.setSecondTop(events[position]);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        noScrollPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the segment tabs matched to the page when the page changes through the
                // pager itself.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return contentView;
    }

    /**
     * Each id falls back to a configured id when the team lacks that key. With scrollStyle "1", or
     * when the bot or stream id is not positive, only the chat channel is loaded: TeamChatId "5"
     * with a bot id of 0 gives ids {5}, while positive bot and stream ids give three tabs {chat,
     * bot, stream}. saveAsPreTeam stores the team id so onViewCreated opens it next time.
     */
    private void switchTeam(boolean saveAsPreTeam, Event mTeam) {
        this.mTeam = mTeam;
        // Long.parseLong throws NumberFormatException when the stored value is not a decimal long.
        Long chatId = mTeam.hasTransferInfo("TeamChatId") ? Long.parseLong(mTeam.getTransferInfo("TeamChatId")) : AppConfiguration.get().homeId;
        Long botId = mTeam.hasTransferInfo("TeamBotId") ? Long.parseLong(mTeam.getTransferInfo("TeamBotId")) : AppConfiguration.get().actionId;
        Long streamId = mTeam.hasTransferInfo("TeamStreamId") ? Long.parseLong(mTeam.getTransferInfo("TeamStreamId")) : AppConfiguration.get().discoverId;
        Long[] ids;
        if (mTeam.hasTransferInfo("scrollStyle") && mTeam.getTransferInfo("scrollStyle").equals("1")) {
            ids = new Long[]{chatId};
        } else {
            if (botId > 0 && streamId > 0) {
                ids = new Long[]{chatId, botId, streamId};
            } else {
                ids = new Long[]{chatId};
            }
        }
        loadChannels(ids);
        if (saveAsPreTeam) {
            CacheMap.setPreTeamId(getContext(), mTeam.ID);
        }
        // The reply goes to a plain CommandCallback, so nothing in this class waits for it.
        EventProxy.getInstance().command(mTeam.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A cached id of 0 means no team was saved, so the configured home id is used.
        long preTeamId = CacheMap.getPreTeamId(getContext());
        Long teamId = preTeamId == 0 ? AppConfiguration.get().homeId : preTeamId;
        EventProxy.getInstance().getEvent(teamId, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Only a callback with ret 1, a non-null event and an activity present switches
                // teams; true also stores this team as the previous one.
                if (ret == 1 && event != null && mActivity != null) {
                    mActivity.runOnUiThread(() -> switchTeam(true, event));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fetches one channel event per id and calls switchUI once every id has an accepted event.
     */
    private void loadChannels(final Long[] ids) {
        // Both arrays are sized to ids up front so each callback can fill its own slot by tabIndex
        // regardless of arrival order; a callback that finds them replaced by a later team's is dropped.
        mTabTitles = new String[ids.length];
        final Event[] channels = events = new Event[ids.length];
        // Every accepted callback runs on the UI thread, so the get-then-set increment below is
        // not interleaved. A fetch with ret other than 1 or a null event is never counted, so
        // switchUI is not reached for that id list.
        AtomicInteger count = new AtomicInteger(0);
        for (int i = 0; i < ids.length; i++) {
            final int tabIndex = i;
            EventProxy.getInstance().getEvent(ids[i], new EventCallback() {
                @Override
                public synchronized void callback(Event event) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null && events == channels) {
                                    mTabTitles[tabIndex] = event.DeviceName;
                                    events[tabIndex] = event;
                                    count.set(count.get() + 1);
                                    // Only the callback that fills the last empty slot triggers
                                    // switchUI: with three ids it is the third accepted callback,
                                    // whatever its tabIndex.
                                    if (count.get() == ids.length) {
                                        switchUI(ids);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private Fragment profileFragment;

    /**
     * A fresh adapter over the child fragment manager is built for each channel set; setData
     * attaches it and rebuilds the action bar.
     */
    private void switchUI(Long[] ids) {
        tabLayout.setTabData(mTabTitles);
        homeViewPagerAdapter = new HomeViewPagerAdapter(getChildFragmentManager());
        homeViewPagerAdapter.setData(ids);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // Request codes 30 and 4 also go to profileFragment when it is set, while the shown
            // page gets every OK result.
            if ((requestCode == 30 || requestCode == 4) && profileFragment != null) {
                profileFragment.onActivityResult(requestCode, resultCode, intent);
            }
            if (homeViewPagerAdapter != null) {
                // fragments is filled as the pager makes or restores each page, so this looks up
                // the page currently shown in the pager.
                homeViewPagerAdapter.fragments.get(noScrollPager.getCurrentItem()).onActivityResult(requestCode, resultCode, intent);
            }
        }

    }


    /**
     * Returns the channel of the visible page, or null before the first channel set is built.
     */
    @Override
    public Event getCurrentEvent() {
        if (homeViewPagerAdapter != null && events != null && events.length > 0) {
            return events[noScrollPager.getCurrentItem()];
        }
        return null;
    }

    @Override
    public Result activate(Long activeAccountId) {
        // NO until the channels have loaded and switchUI has built the pager.
        if (homeViewPagerAdapter == null) return Result.NO;
        // Matches the account against the channel ids in tab order and switches to the first
        // matching tab; setting the tab fires no tab listener, so the page and the action bar are
        // switched here as the listener does.
        for (int i = 0; i < homeViewPagerAdapter.ids.length; i++) {
            Long id = homeViewPagerAdapter.ids[i];
            // Compares by value after unboxing, not by Long identity.
            if (id != null && activeAccountId.longValue() == id) {
                // When the matching tab is already current nothing changes, yet the match still
                // returns YES.
                if (tabLayout.getCurrentTab() != i) {
                    tabLayout.setCurrentTab(i);
                    noScrollPager.setCurrentItem(i);
                    actionBarHelper.setSecondTop(events[i]);
                }
                return Result.YES;
            }
        }
        return Result.NO;
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBarHelper stays null until switchUI has run.
        if (actionBarHelper != null) {
            actionBarHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (actionBarHelper != null) {
            actionBarHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent e) {
        if (e.event != null) {
            switchTeam(e.from == DrawerMenuItemSelectedEvent.From.LTMENU, e.event);
        }
    }

    /**
     * Page adapter over the channel ids; pages are built from the shared events array, and
     * fragments maps each pager position to its page fragment for onActivityResult.
     */
    private class HomeViewPagerAdapter extends FragmentStatePagerAdapter {
        private Long[] ids;
        private Map<Integer, Fragment> fragments = new HashMap<>();

        HomeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Needs events fully filled, since it reads events.length and events[0]. The action bar's
         * top panel is configured with whether there is more than one channel, and the first tab
         * and channel are selected.
         */
        public void setData(Long[] ids) {
            this.ids = ids;
            // Uses the outer homeViewPagerAdapter field, which switchUI assigns before calling
            // setData.
            noScrollPager.setAdapter(homeViewPagerAdapter);
            actionBarHelper = new EventActionBarHelper((FragmentActivity) mActivity, mTeam);
            actionBarHelper.loadView(contentView);
            actionBarHelper.configTopPanelUI(events.length > 1);
            tabLayout.setCurrentTab(0);
            actionBarHelper.setSecondTop(events[0]);
        }

        @Override
        public int getCount() {
            // ids is set in setData before the adapter is attached, so the pager never reads a
            // null array here.
            return ids.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the channel event at its position, along with the position and this
            // fragment.
            PageItemFragmentHelper pageItemFragmentHelper = new PageItemFragmentHelper(mActivity, events[position], position, "", events[position], MainCupidFragment.this, 0L);
            fragment = pageItemFragmentHelper.getPagerItemFragmentHelper();
            // Keyed by pager position so onActivityResult can reach the shown page.
            fragments.put(new Integer(position), fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restored from saved state comes back here without getItem.
            Object page = super.instantiateItem(container, position);
            fragments.put(new Integer(position), (Fragment) page);
            return page;
        }
    }

}
