/*
 * Pages a list of Entry items as CardViews in an HVViewPager and drives timed auto-advance through
 * them. instantiateItem picks a BasePageHolder type from the Event flags or the Chat Type, binds
 * it, and records its card in mViews by position. destroyItem releases the holder kept in the
 * card's tag. start pauses every live page, starts the chosen one and, if that succeeds, schedules
 * playNext a minute later. playNext moves pagerRef forward, or at the end calls tobeEndListener or
 * wraps to page 0, so setPagerRef must be called before a scheduled page fires.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EntryPageAdapter extends HVPagerAdapter implements CardAdapter {
    private static final String TAG = EntryPageAdapter.class.getSimpleName();
    private float mBaseElevation;
    private Activity mActivity;
    private Map<Integer, CardView> mViews;
    private List<Entry> mDatas;

    /**
     * Each start uses a fresh id, and pause removes messages with the latest id, which cancels the
     * one pending advance.
     */
    private int lastMessageId = 0;
    /**
     * Created without a Looper, so the handler runs on the thread that built the adapter; any
     * message it receives triggers playNext.
     */
    private Handler scheduleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            playNext();
        }

    };
    private HVViewPager pagerRef;
    private OnPlayToEndListener tobeEndListener;
    private Long mChannelId;

    public EntryPageAdapter(Activity activity, Long channelId) {
        mViews = new HashMap<>();
        mDatas = new ArrayList<>();
        this.mActivity = activity;
        this.mChannelId = channelId;
        // The ijkplayer native libraries are loaded only when SystemUtil.checkCpuArchInfo returns
        // true.
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setTobeEndListener(OnPlayToEndListener listener) {
        this.tobeEndListener = listener;
    }

    public void setPagerRef(HVViewPager view) {
        this.pagerRef = view;
    }

    /**
     * Replaces the contents; appendData then adds the items and notifies the pager once.
     */
    public void setData(List<? extends Entry> eventList) {
        mDatas.clear();
        appendData(eventList);
    }

    public void appendData(List<? extends Entry> eventList) {
        mDatas.addAll(eventList);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null for positions whose page is not currently instantiated.
        return mViews.get(new Integer(position));
    }

    public Entry getItemData(int position) {
        if (mDatas.size() > 0)
            return mDatas.get(position);
        else
            return null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Entry data = mDatas.get(position);
        BasePageHolder holder = null;
        // Scales the maximum elevation: event cards keep 1, chat cards use 0.5.
        float size = 1;
        if (data instanceof Event) {
            Event event = (Event) data;
            if (event.isFund()) {
                holder = BasePageHolder.createHolder(data, BasePageHolder.TYPE_EVENT_FUND, mActivity, container, mChannelId);
            } else if (event.isWepro()) {
                holder = BasePageHolder.createHolder(data, BasePageHolder.TYPE_WEPRO_ITEM, mActivity, container, mChannelId);
            } else {
                holder = BasePageHolder.createHolder(data, BasePageHolder.TYPE_EVENT_NORMAL, mActivity, container, mChannelId);
            }
            holder.bind(event, position + 1, mDatas.size());
        } else if (data instanceof Chat) {
            Chat chat = (Chat) data;

            if (chat.Type == 81) {
                holder = BasePageHolder.createHolder(data, BasePageHolder.TYPE_ZODIAC, mActivity, container, mChannelId);
            } else {
                holder = BasePageHolder.createHolder(data, BasePageHolder.TYPE_CHAT_MEDIA, mActivity, container, mChannelId);
            }
            holder.bind(chat, position + 1, mDatas.size());
            size = 0.5f;
        }
        container.addView(holder.getView());

        // The base elevation is taken once from the first card built and reused for all later
        // pages.
        if (mBaseElevation == 0) {
            mBaseElevation = holder.getView().getCardElevation();
        }
        // With a base elevation of 2, an event card gets a maximum of 16 and a chat card gets 8.
        holder.getView().setMaxCardElevation(mBaseElevation * 8 * size);
        mViews.put(new Integer(position), holder.getView());

        return holder.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView card = (CardView) object;
        // The card's tag must hold its BasePageHolder, because both this cast and start/pause rely
        // on it.
        BasePageHolder holder = (BasePageHolder) card.getTag();
        holder.getView().setOnClickListener(null);
        holder.release();
        container.removeView((CardView) object);
        mViews.remove(new Integer(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pausing first stops every other page and cancels any pending advance before the new page
     * starts.
     */
    public void start(int position) {
        pause();
        if(mDatas.size() > 0) {
            View view = mViews.get(new Integer(position));
            if (view != null) {
                if (((BasePageHolder) view.getTag()).start())
                    scheduleHandler.sendEmptyMessageDelayed(++lastMessageId, 60 * 1000);
            }
        }
    }

    public void pause() {
        scheduleHandler.removeMessages(lastMessageId);

        Map<Integer, CardView> viewList = mViews;
        if (viewList != null) {
            for (View view : viewList.values()) {
                if (view != null) {
                    ((BasePageHolder) view.getTag()).pause();
                }
            }
        }
    }

    /**
     * On a 5-page list at item 2 it moves to 3. At item 4 it calls the listener if one is set,
     * otherwise it returns to 0.
     */
    private void playNext() {
        int total = mDatas.size();
        int pos = pagerRef.getCurrentItem();
        if (pos < total - 1) {
            pagerRef.setCurrentItem(pos + 1, true);
        } else {
            if (tobeEndListener != null) {
                tobeEndListener.toBeEnd();
            } else {
                pagerRef.setCurrentItem(0, true);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so pages
        // track the replaced list.
        return POSITION_NONE;
    }

    public Long getLastItemTime(){
        // Walks from the last entry backward and returns the first positive time, or 0 when none
        // exists.
        for(int i = 1; i <= mDatas.size(); i++) {
            Entry entry = mDatas.get(mDatas.size() - i);
            if(entry.getTime() != null  && entry.getTime() > 0) {
                return entry.getTime();
            }
        }
        return 0l;
    }

    public int getNextDataPage(){
        int page = 0;
        for(Entry entry:mDatas) {
            if(entry instanceof Event || entry instanceof Chat || entry instanceof Geo
            || entry instanceof Comment || entry instanceof Like || entry instanceof Quiz) {
                page ++;
            }
        }
        // Counts entries of the six listed model types and adds one when there is at least one;
        // for example, 10 events give 11 and an empty list gives 0.
        if(page > 0)
            page += 1;
        return page;
    }

    public interface OnPlayToEndListener {
        void toBeEnd();
    }
}
