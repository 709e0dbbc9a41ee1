/*
 * Plays a channel's entries one page at a time in a vertical view pager, moving through its
 * categories when there is no default list. Entry lists and category lists arrive as bus events
 * and are kept only when their channel id matches this fragment's. When the pager reaches its end,
 * or when there is no default list, the next category's entries are fetched: Event categories
 * through EventProxy and Like categories through LikeProxy. The results are turned into entries
 * and fed back in as a new SetListDataEvent. Playback starts only while the fragment is marked as
 * shown on screen, and it pauses in onPause.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.split.PositionEvent;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.HVViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class EntryPagerFragment extends Fragment implements ShowEntryListFragment {
    private static final String TAG = "EntryPagerFragment";
    private Activity mActivity;

    private HVViewPager mPagerView;
    private EntryPageAdapter mPageAdapter;
    private Long mChannelId;
    /**
     * Last matching entry-list event, kept so a later category event can decide whether a default
     * list exists.
     */
    private SetListDataEvent firstDefault;
    /**
     * Last matching category event, replayed when an entry-list event arrives with no entries and
     * no category.
     */
    private SetCategoryEntriesEvent firstCategory;
    private List<Entry> categories = new ArrayList<>();
    /**
     * Gates every start of playback; setShowOnScreen, onResume and the delayed first start all
     * check it.
     */
    private boolean isShowOnScreen = false;
    private boolean noScroll = false;
    private Entry currentCategory = null;

    public static EntryPagerFragment newInstance(Long relativeChannelId) {
        EntryPagerFragment f = new EntryPagerFragment();
        f.mChannelId = relativeChannelId;
        Bundle args = new Bundle();
        args.putSerializable("channelId", relativeChannelId);
        f.setArguments(args);
        return f;
    }

    public static EntryPagerFragment newInstance(Long relativeChannelId, boolean noScroll) {
        EntryPagerFragment f = new EntryPagerFragment();
        f.mChannelId = relativeChannelId;
        f.noScroll = noScroll;
        Bundle args = new Bundle();
        args.putSerializable("channelId", relativeChannelId);
        args.putBoolean("noScroll", noScroll);
        f.setArguments(args);
        return f;
    }

    /**
     * The flag is stored even before the view exists, so onResume can start playback later; once
     * the adapter exists, the call starts or pauses it at once.
     */
    public void setShowOnScreen(boolean showAutoPlay) {
        this.isShowOnScreen = showAutoPlay;
        if(mPageAdapter == null) return;
        if (isShowOnScreen) {
            mPageAdapter.start(mPagerView.getCurrentItem());
        } else {
            mPageAdapter.pause();
        }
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
        mActivity = this.getActivity();
        Bundle args = getArguments();
        if (args != null) {
            mChannelId = (Long) args.getSerializable("channelId");
            noScroll = args.getBoolean("noScroll", false);
        }
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_simple, container, false);
        mPagerView = (HVViewPager) view.findViewById(R.id.pager_view);
        mPagerView.setSwipeOrient(1);
        mPageAdapter = new EntryPageAdapter(mActivity, mChannelId);
        mPageAdapter.setPagerRef(mPagerView);
        mPagerView.setAdapter(mPageAdapter);
        // Keeps up to 3 pages on each side of the current one alive, so nearby entries stay loaded
        // while paging.
        mPagerView.setOffscreenPageLimit(3);
        if (noScroll) {
            mPagerView.noScroll(true);
        }
        mPagerView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                mPageAdapter.start(i);
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        // When the adapter reports that playback reached the last page, the next category in the
        // list is played.
        mPageAdapter.setTobeEndListener(new EntryPageAdapter.OnPlayToEndListener() {
            @Override
            public void toBeEnd() {
                playInCategories();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageAdapter != null && isShowOnScreen) {
            mPageAdapter.start(mPagerView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void startFirst() {
        // The Handler posts to the looper of the calling thread, so this must be called from a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        // After 1 second, page 0 starts only if the view still exists and the fragment is still
        // marked as shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mPageAdapter != null && isShowOnScreen) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        // The Long ids are compared as values, so mChannelId must be set; events for other
        // channels are ignored.
        if (event.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstDefault = event;
            // An event naming a category starts fetching that category instead of showing the
            // event's own list.
            if (event.category != null) {
                playCategory(event.category);
            } else if (firstDefault.datas.size() > 0) {
                mPageAdapter.setData(event.datas);
                mPagerView.setCurrentItem(0);
                if (event.datas != null && event.datas.size() > 0) {
                    startFirst();
                }
                // Once shown, the stored event's list is emptied. For example, after 5 entries are
                // shown here, a later category event finds firstDefault with 0 entries and starts
                // the categories.
                event.datas = new ArrayList<>();
            } else if(firstCategory != null){
                whenCategoryEntries(firstCategory);
            }
        }

    }

    @Subscribe
    public void whenSetListData(PositionEvent positionEvent) {
        // Position events are not filtered by channel; every subscriber moves its pager to the
        // given page.
        if (positionEvent != null) {
            mPagerView.setCurrentItem(positionEvent.position);
        }
    }

    @Subscribe
    public void whenCategoryEntries(SetCategoryEntriesEvent categories) {
        if (categories.relativeChannelId.longValue() == mChannelId.longValue()) {
            firstCategory = categories;
            // Categories take over only when no default entries are waiting; otherwise the stored
            // entry-list event is processed again instead.
            if (firstDefault == null || firstDefault.datas.size() <= 0) {
                this.categories.clear();
                this.categories.addAll(categories.datas);
                playInCategories();
            } else {
                whenSetListData(firstDefault);
            }
        }
    }

    /**
     * With a current category, the one after it is played, wrapping to the first. For example,
     * with 3 categories and the current one at index 2, n is 3, which equals the size, so index 0
     * plays. A current category not in the list plays nothing. With no current category, the first
     * is played. If there is neither a current category nor any category, nothing is played.
     */
    private void playInCategories() {
        if (currentCategory != null || categories.size() <= 0) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getId().longValue() == currentCategory.getId().longValue()) {
                    int n = i + 1;
                    if (n == categories.size()) {
                        playCategory(categories.get(0));
                    } else {
                        playCategory(categories.get(n));
                    }
                    break;
                }
            }
            return;
        }
        playCategory(categories.get(0));
    }

    private void playCategory(final Entry category) {
        // Recorded before fetching, so playInCategories can find the next category even while the
        // fetch is still running.
        currentCategory = category;
        if (category instanceof Event) {
            // ret, chats and error are read from the callback object. Chats of an Event category
            // are tagged with the negated category id, while those of a Like category below keep
            // it positive.
            EventProxy.getInstance().command(category.getId(), ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    handleItemInCategory(ret, chats, -category.getId(), error);
                }
            });
        } else if (category instanceof Like) {
            LikeProxy likeProxy = LikeProxy.getInstance();
            likeProxy.getSpecialChats(category.getId(), 21, 0, new ChatCallback() {
                @Override
                public void callback(List<Chat> chats) {
                    handleItemInCategory(ret, chats, category.getId(), error);
                }
            });

        }
        // The selection is announced at once, before the category's entries have loaded.
        EventBus.getBus().post(new SelectCateroyEvent(mChannelId, category));
    }

    private void handleItemInCategory(final int ret, final List<Chat> chats, final Long t_id, final String error) {
        // Work moves to the UI thread because it touches the pager; it is skipped when the
        // fragment has no activity.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A ret of 1 means the entries are used. Any other value shows the error text,
                    // which prints as "null" when error is null.
                    if (ret == 1) {
                        //停pagerView的播放
                        mPageAdapter.pause();
                        List<Entry> entries = new ArrayList<>();
                        for (Chat chat : chats) {
                            // Each chat is stamped with the room id, and the list passed in is
                            // cleared after its items are copied out.
                            chat.t_RoomId = t_id;
                            entries.add(chat);
                        }
                        chats.clear();
                        // The entries go through the normal entry-list path with this fragment's
                        // channel id, so they are shown and playback is scheduled from page 0.
                        whenSetListData(new SetListDataEvent(mChannelId, entries));
                    } else {
                        Toast.makeText(mActivity, "" + error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * This fragment takes its data only from bus events.
     */
    @Override
    public void setDatas(List<Entry> datas) {
    }
}
