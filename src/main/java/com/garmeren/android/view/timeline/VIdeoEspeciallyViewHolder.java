/*
 * Shows a set of tabbed pages for one event, each page backed by a fragment. The constructor first
 * loads the event, then issues a command on the same id; on success it hands the resulting list to
 * the pager adapter on the UI thread. The adapter rebuilds its pages and ties the tab strip to the
 * pager. All loading happens once in the constructor, and bindData does nothing.
 */
package com.garmeren.android.view.timeline;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.TabPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIdeoEspeciallyViewHolder extends BaseViewHolder<Event> {

    private Long mEventID;
    private Long profileID;
    private FragmentActivity fragmentActivity;
    private Event mEvent;
    TabLayout tabLayout;
    private TabPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private List<Event> events;

    public VIdeoEspeciallyViewHolder(View view, Long mEventID, Long pageID, FragmentActivity fragmentActivity) {
        super(view);
        this.mEventID = mEventID;
        this.profileID = pageID;
        this.fragmentActivity = fragmentActivity;
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mViewPager = (TabPager) view.findViewById(R.id.container);
        // Keeps up to five pages on each side of the current one alive instead of destroying them
        // as the user swipes.
        mViewPager.setOffscreenPageLimit(5);
        mSectionsPagerAdapter = new SectionsPagerAdapter(this.fragmentActivity.getSupportFragmentManager());
        EventProxy.getInstance().getEvent(this.mEventID, new EventCallback() {
            @Override
            public void callback(Event event) {
                // On failure mEvent stays null, but the command below still runs, so pages may be
                // built without the parent event.
                if (this.ret == 1) {
                    mEvent = event;
                }

                // The command is issued only after the event lookup returns, so mEvent is already
                // set when the pages that receive it are created.
                EventProxy.getInstance().command(mEventID, ":", null,null, new CommandCallback() {
                    @Override
                    public void callback() {

                        if (ret != 1 || events == null) {
                            return;
                        }
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSectionsPagerAdapter.setData(events);
                            }
                        });
                    }
                });

            }
        });
    }

    @Override
    public void bindData(Event data) {

    }


    @Override
    public void setTileWidth(int width) {

    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        List<Event> sectionEvents = new ArrayList<>();

        Map<Integer, Fragment> fragments = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Setting the adapter on the pager again makes it rebuild its pages from the new list, and
         * the tabs are then re-linked so their titles match.
         */
        public void setData(List<Event> events) {

            sectionEvents.clear();
            fragments.clear();

            sectionEvents.addAll(events);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            setupTabLayout();
        }

        @Override
        public Fragment getItem(int position) {
            Event event = sectionEvents.get(position);
            // The command string is the event's "iCMD" value followed by the profile id, e.g.
            // "abc" and 7 give "abc7".
            PageItemFragmentHelper helper = new PageItemFragmentHelper(fragmentActivity, event, position, event.getTransferInfo("iCMD") + String.valueOf(profileID), mEvent, null, 0L);
            Fragment fragment = helper.getPagerItemFragmentHelper();
            // getItem is only called when the fragment manager has no fragment for this position
            // yet, so the map records just the fragments created here.
            fragments.put(position, fragment);
            return fragment;
        }

        private Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return sectionEvents.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab strip reads these titles when it is linked to the pager, so each tab shows
            // its event's DeviceName.
            return sectionEvents.get(position).DeviceName;
        }

        private void setupTabLayout() {
            // instanceof is false for null, so nothing is linked when the layout has no tab strip.
            if (tabLayout instanceof TabLayout) {
                tabLayout.setupWithViewPager(mViewPager);
            }
        }
    }
}
