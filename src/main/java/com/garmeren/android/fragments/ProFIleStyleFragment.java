/*
 * Builds a tabbed pager of events for one user. When the view is created it chains three
 * asynchronous calls. First it fetches the parent event, then it runs the command on the menu
 * event, then on the profile-me event. The results are gathered in eventList, menu results first.
 * The adapter gets the list on the UI thread only after both commands succeed. Each tab is a page
 * fragment made by PageItemFragmentHelper from the tab's event, the parent event and a command
 * string that ends in mUserID.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.TabPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProFIleStyleFragment extends Fragment {
    View contentView;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabPager mViewPager;
    /**
     * Filled by the load chain: cleared before the menu results are added, then extended with the
     * profile-me results, and handed whole to the adapter.
     */
    private List<Event> eventList = new ArrayList();
    /**
     * Parent event passed to every page helper; stays null when the first fetch does not return
     * ret 1.
     */
    private Event mEvent;
    private Long mEventMenuID;
    private Long mUserID;
    private Long profileMeID;

    TabLayout tabLayout;

    public ProFIleStyleFragment() {
    }

    /**
     * The three IDs are set as fields and also put in arguments, so a fragment recreated by the
     * system gets them back.
     */
    public static ProFIleStyleFragment newInstance(Long menu, Long profileMeID, Long UserID) {
        ProFIleStyleFragment fragment = new ProFIleStyleFragment();
        fragment.mEventMenuID = menu;
        fragment.profileMeID = profileMeID;
        fragment.mUserID = UserID;
        Bundle args = new Bundle();
        args.putSerializable("mEventMenuID", menu);
        args.putSerializable("profileMeID", profileMeID);
        args.putSerializable("mUserID", UserID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments override the fields set in newInstance, so a fragment recreated by the system ends
     * up with the same three IDs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mEventMenuID = (Long) args.getSerializable("mEventMenuID");
            profileMeID = (Long) args.getSerializable("profileMeID");
            mUserID = (Long) args.getSerializable("mUserID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.item_video_especially, container, false);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tabLayout);
        mViewPager = (TabPager) contentView.findViewById(R.id.container);
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        mViewPager.setOffscreenPageLimit(5);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // The calls are nested so the menu results always precede the profile-me results. A failed
        // getEvent still lets the chain go on with mEvent unset. A failed command, or a null
        // events list, ends the chain, and the tabs are never filled.
        EventProxy.getInstance().getEvent(this.mEventMenuID, new EventCallback() {
            public void callback(final Event event) {
                if (ret == 1) {
                    mEvent = event;
                }
                EventProxy.getInstance().command(mEventMenuID, ":", null, null, new CommandCallback() {
                    public void callback() {
                        if (ret == 1 && events != null) {
                            eventList.clear();
                            eventList.addAll(events);
                            EventProxy.getInstance().command(profileMeID, ":", null, null, new CommandCallback() {
                                public void callback() {
                                    if (ret == 1 && events != null) {
                                        eventList.addAll(events);
                                        // The answer can arrive after the fragment has been
                                        // detached; returning here avoids posting to a null
                                        // activity.
                                        FragmentActivity activity = ProFIleStyleFragment.this.getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // setData sets the adapter and links the tabs, which
                                                // touches views, so it must run on the main thread.
                                                mSectionsPagerAdapter.setData(eventList);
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
        return contentView;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Snapshot of the events shown; getCount and getPageTitle read it by position.
         */
        List<Event> sectionEvents = new ArrayList();
        /**
         * Page fragments keyed by position, filled by getItem and emptied by setData.
         */
        Map<Integer, Fragment> fragments = new HashMap();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Replaces the data and sets the adapter on the pager again, so the pager asks for every
         * page anew instead of reusing old ones.
         */
        public void setData(List<Event> list) {
            sectionEvents.clear();
            fragments.clear();
            sectionEvents.addAll(list);
            mViewPager.setAdapter(ProFIleStyleFragment.this.mSectionsPagerAdapter);
            setupTabLayout();
        }

        public Fragment getItem(int position) {
            Event event = sectionEvents.get(position);
            // The command is the event's iCMD transfer info followed by the user ID; for a value
            // "X" and user 42 it reads "X42".
            String cmd = event.getTransferInfo("iCMD") + String.valueOf(mUserID);

            PageItemFragmentHelper pageItemFragmentHelper = new PageItemFragmentHelper(ProFIleStyleFragment.this.getActivity(), event, position, cmd, mEvent, null, 0l);
            Fragment fragment = pageItemFragmentHelper.getPagerItemFragmentHelper();
            fragments.put(position, fragment);
            return fragment;
        }

        private Fragment getFragment(int position) {
            return this.fragments.get(position);
        }

        public int getCount() {
            return this.sectionEvents.size();
        }

        /**
         * Tab titles come from each event's DeviceName, in the same order as the pages.
         */
        public CharSequence getPageTitle(int position) {
            Event event = sectionEvents.get(position);
            return event.DeviceName;
        }

        private void setupTabLayout() {
            // The check is false when tabLayout is null, which skips the tab setup.
            if (tabLayout instanceof TabLayout) {
                tabLayout.setupWithViewPager(mViewPager);
            }
        }

    }
}
