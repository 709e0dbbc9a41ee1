/*
 * Shows a section event's chats as a vertical pager, one autoplay page fragment per chat, and
 * plays them one after another. initData fetches the event first, then runs its iCMD command to
 * get the chat list. On the UI thread that list replaces mchats, bumps generation, rebuilds the
 * pages and starts page 0 a second later. Playback follows page changes, the host's resume and
 * pause, hidden state and the visibility hint. When a page reports onFinished, the pager moves to
 * the next page. Every start and pause looks pages up in the adapter's position-to-fragment map,
 * which instantiateItem fills and destroyItem empties.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.fragments.autoplay.MomentsPlayMediaFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.VerticalViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoPlayMomentsFragment extends Fragment {
    private static final String TAG = "AutoPlayForLivegram";
    private Activity mActivity;
    public Long sectionId;
    public Long tabId;
    private VerticalViewPager pagerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private AutoPlayAdapter pagerAdapter;
    private Event mEvent;
    private List<Chat> mchats = new ArrayList<>();
    /**
     * Cleared by the first visibility change, which resumes nothing, and by each successful load.
     * While it is set, onCreateView does not load data.
     */
    boolean isFirst = true;
    private EventFragment tabfragment;
    private String mContractName;
    /**
     * Read from the NAG_ID argument, 0 when the key is absent, and handed to every media and gift
     * page.
     */
    private Long nagId;
    // Bumped on each loaded list and kept with the fragment, so a refreshed list gets new page
    // fragments while a recreated view finds the pages of the list it shows.
    private long generation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getBus()
                .register(this);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable
                             final ViewGroup container,
                             @Nullable
                             final Bundle savedInstanceState) {
        mActivity = getActivity();
        // The screen stays on while this view exists, since pages play media without user input.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View contentView = inflater.inflate(R.layout.fragment_auto_playmonents, container, false);
        mSwipeRefreshLayout = contentView.findViewById(R.id.refresh_pull_down_view);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads the whole list from the section event.
                initData(sectionId);
            }
        });
        pagerView = contentView.findViewById(R.id.pager_view);
        // Only the current page and its direct neighbours are instantiated, so fragmentMap holds
        // at most those pages.
        pagerView.setOffscreenPageLimit(1);
        pagerView.addOnPageChangeListener(new AutoPlayListener());
        pagerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pull-to-refresh is enabled only while dragging on the first page. On any later
                // page a move disables it, so a downward swipe pages back instead of refreshing.
                if (event.getAction() == MotionEvent.ACTION_MOVE && pagerView.getCurrentItem() != 0) {
                    mSwipeRefreshLayout.setEnabled(false);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && pagerView.getCurrentItem() == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
                // Returning false lets the pager handle the touch itself.
                return false;
            }
        });
        pagerAdapter = new AutoPlayAdapter(getChildFragmentManager());
        // getLong returns 0 for a missing key. The getInstance factories put only
        // SECTION_EVENT_ID, so tabId and nagId stay 0 unless a caller adds them.
        sectionId = getArguments().getLong("SECTION_EVENT_ID");
        tabId = getArguments().getLong("TAB_EVENT_ID");
        nagId = getArguments().getLong("NAG_ID", 0);
        // The adapter copies mchats. A fresh fragment therefore starts with no pages, while a
        // recreated view shows the list kept in mchats.
        pagerAdapter.setData(mchats);
        pagerView.setAdapter(pagerAdapter);
        if (!isFirst) {
            initData(sectionId);
        }

        return contentView;
    }

    private void initData(final Long id) {
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mEvent = event;
                    // The event's iCMD transfer info is the command to run, and ":" is sent when
                    // the event has none. The resulting chats arrive in the callback.
                    EventProxy.getInstance().command(id, mEvent.hasTransferInfo("iCMD") ? mEvent.getTransferInfo("iCMD") : ":", null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            // An empty or failed result leaves the old list in place.
                            if (ret == 1 && chats.size() > 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isFirst = false;
                                        mchats.clear();
                                        mchats.addAll(chats);
                                        // A new generation gives every position a new item id, so
                                        // FragmentPagerAdapter builds fresh page fragments instead
                                        // of reattaching those tagged for the old list.
                                        generation++;
                                        pagerAdapter.setData(mchats);
                                        // Because getItemPosition answers POSITION_NONE, this
                                        // drops every current page and rebuilds it from the new
                                        // list.
                                        pagerAdapter.notifyDataSetChanged();
                                        if (mSwipeRefreshLayout != null) {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        }
                                        // Playback of the first page of the new list starts after
                                        // the delay in onPostCreate.
                                        onPostCreate();
                                    }
                                });
                            } else {
                                stopRefreshing();
                            }
                        }
                    });
                } else {
                    stopRefreshing();
                }
            }
        });
    }

    /**
     * Called on every failed or empty result, so the refresh spinner started by a pull does not
     * stay up.
     */
    private void stopRefreshing() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    public static AutoPlayMomentsFragment getInstance(Long sectionEventid, EventFragment tabfragment, String legacyContract) {
        AutoPlayMomentsFragment fragment = new AutoPlayMomentsFragment();
        fragment.tabfragment = tabfragment;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventid);
        args.putString("ContractName", legacyContract);
        fragment.setArguments(args);
        return fragment;
    }

    public static AutoPlayMomentsFragment getInstance(Long sectionEventid, String legacyContract, boolean isFirst) {
        AutoPlayMomentsFragment fragment = new AutoPlayMomentsFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionEventid);
        args.putString("ContractName", legacyContract);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses a Handler on the calling (UI) thread to wait one second, giving the pager time to
     * instantiate page 0 before start is called. If page 0 is not in fragmentMap by then, nothing
     * starts.
     */
    public void onPostCreate() {
        new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (pagerAdapter.chatList.size() > 0) {
                    AbstractAutoplayFragment fragment = pagerAdapter.getFragment(0);
                    if (fragment != null) {
                        fragment.start();
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != pagerAdapter) {
            // Only the visible page resumes. Before any page exists the lookup returns null and
            // nothing happens.
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null) {
                fragment.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != pagerAdapter) {
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null) {
                fragment.pause();
            }
        }
    }

    /**
     * Same as onResume but not tied to the lifecycle, so visibility changes can start the current
     * page.
     */
    public void onResumee() {
        if (null != pagerAdapter) {
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null) {
                fragment.start();
            }
        }
    }

    /**
     * Same as onPause but not tied to the lifecycle, so visibility changes can pause the current
     * page.
     */
    public void onPausee() {
        if (null != pagerAdapter) {
            AbstractAutoplayFragment fragment = pagerAdapter.getFragment(pagerView.getCurrentItem());
            if (fragment != null) {
                fragment.pause();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPausee();
        } else if (isFirst) {
            isFirst = false;
        } else {
            onResumee();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isFirst) {
                isFirst = false;
            } else {
                onResumee();
            }
        } else {
            onPausee();
        }
    }

    @Override
    public void onDestroy() {
        // Disposes every page still in the map before leaving the bus. Pages already removed in
        // destroyItem were disposed there.
        for (AbstractAutoplayFragment fragment : pagerAdapter.fragmentMap.values()) {
            fragment.dispose();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private class AutoPlayListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pausing all live pages before starting the selected one keeps a single page playing.
            // The selected page is looked up in fragmentMap, which instantiateItem fills.
            for (AbstractAutoplayFragment f : pagerAdapter.fragmentMap.values()) {
                f.pause();
            }
            pagerAdapter.getFragment(position).start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class AutoPlayAdapter extends FragmentPagerAdapter {
        private List<Chat> chatList = new ArrayList<>();
        private Map<Integer, AbstractAutoplayFragment> fragmentMap = new HashMap<>();

        public AutoPlayAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Copies the elements, so clearing or refilling the caller's list leaves the pager
         * unchanged until setData is called again.
         */
        public void setData(List<Chat> data) {
            chatList.clear();
            for (Chat chat : data) {
                chatList.add(chat);
            }
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public long getItemId(int position) {
            // Each generation owns its own block of ids. For example, generation 2 and position 5
            // give (2 << 32) + 5 = 8589934597, which cannot match any id from generation 1.
            return (generation << 32) + position;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public AbstractAutoplayFragment getFragment(int position) {
            return fragmentMap.get(position);
        }

        /**
         * Records the page whether getItem just made it or the FragmentManager reattached an
         * existing one, so lookups find both.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            fragmentMap.put(position, (AbstractAutoplayFragment) object);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The page is disposed as soon as it leaves the pager, and the map no longer returns
            // it.
            AbstractAutoplayFragment fragment = fragmentMap.remove(position);
            if (fragment != null) {
                fragment.dispose();
            }
        }

        @Override
        public Fragment getItem(final int position) {
            // Types 14, 11 and 70 get a media page, and type 51 gets the moments media page. Type
            // 1 with CashPoints above 0 gets a gift page. Every other chat gets an ad page; for
            // example, type 1 with CashPoints 0 is an ad.
            AbstractAutoplayFragment fragment;
            Chat chat = chatList.get(position);
            if (chat != null) {
                if (chat.Type == 14 || chat.Type == 11 || chat.Type == 51 || chat.Type == 70) {
                    if (chat.Type == 51) {
                        fragment = MomentsPlayMediaFragment.newInstance(nagId, chat);
                    } else {
                        fragment = AutoplayMediaFragment.newInstance(nagId, chat);
                    }

                } else {
                    if (chat.Type == 1 && chat.CashPoints > 0) {
                        fragment = AutoplayGiftFragment.newInstance(nagId, chat);
                    } else {
                        fragment = AutoplayADFragment.newInstance();
                    }
                }
            } else {
                // This ad page for a null chat returns before the play-state callback is attached,
                // so it gets none.
                return AutoplayADFragment.newInstance();
            }
            fragment.setPlayStateCallback(stateCallback);
            return fragment;
        }
    }

    /**
     * Shared by every page. Only onFinished acts, by advancing the pager.
     */
    public AbstractAutoplayFragment.PlayStateCallback stateCallback = new AbstractAutoplayFragment.PlayStateCallback() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(int value) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onFinished() {
            nextItem();
        }
    };

    public void nextItem() {
        // Stops at the last page instead of wrapping. With 4 pages, nothing happens at item 3.
        if (pagerView.getCurrentItem() < pagerAdapter.getCount() - 1) {
            pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
        }
    }

    @Subscribe
    public void whenFullScreen(FullScreenEvent event) {
    }
}
