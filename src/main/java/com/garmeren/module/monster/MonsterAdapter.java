/*
 * Turns a list of Chat records into pageable cards for a horizontal pager. appendData swaps in new
 * data and forces every page to be rebuilt. instantiateItem asks CardHolderFactory for a holder
 * per position, binds it and records its CardView in mViews by position; destroyItem releases the
 * holder and clears that slot. start and pause drive playback by recovering each holder from its
 * card's tag, and both constructors load the ijkplayer native libraries when
 * SystemUtil.checkCpuArchInfo returns true.
 */
package com.garmeren.module.monster;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MonsterAdapter extends HVPagerAdapter implements CardAdapter {

    private List<CardView> mViews;
    private List<Chat> mDatas;
    private float mBaseElevation;
    private Activity mActivity;
    /**
     * Most recently touched holder, overwritten by instantiateItem, destroyItem, start and pause;
     * setRotatingScreenItemSize acts only on this one.
     */
    private CardDeforeHolder holder;
    private Long mChannelId;
    private Event mEvent;
    private HVViewPager hvViewPager;

    public MonsterAdapter(Activity activity, Long channelId, Event event) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = activity;
        mChannelId = channelId;
        this.mEvent = event;

        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public MonsterAdapter(HVViewPager hvViewPager, Activity activity, Long channelId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = activity;
        mChannelId = channelId;
        this.hvViewPager = hvViewPager;
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    /**
     * Replaces the data rather than adding to it, then notifies the pager, which rebuilds all
     * pages because getItemPosition reports POSITION_NONE.
     */
    public void appendData(List<Chat> datas) {
        mDatas.clear();
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        holder = new CardHolderFactory().getHolder(hvViewPager, position, mDatas.get(position), mActivity, container, mChannelId, mEvent);
        if (holder != null) {
            if (null != holder.getView()) {
                container.addView(holder.getView());
                //入參賦值
                holder.bindData(mDatas.get(position));

                // The first card's elevation becomes the base for all later cards, and each card's
                // maximum is eight times that, e.g. a base of 2 gives 16.
                if (mBaseElevation == 0) {
                    mBaseElevation = holder.getView().getCardElevation();
                }
                holder.getView().setMaxCardElevation(mBaseElevation * 8);
                // Keeps mViews indexed by pager position: a slot emptied by destroyItem is reused,
                // otherwise the card is appended.
                if (mViews.size() > position) {
                    mViews.set(position, holder.getView());
                } else {
                    mViews.add(holder.getView());
                }

            }
        }
        return holder != null ? holder.getView() : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView card = (CardView) object;
        holder = (CardDeforeHolder) card.getTag();
        holder.release();
        container.removeView(card);
        // Sets the slot to null instead of removing it so later positions keep their indexes;
        // start and pause skip null slots.
        mViews.set(position, null);
    }

    /**
     * Pauses every live card first so only the card at currentPosition plays; nothing starts if
     * that slot is null or no data or cards exist.
     */
    public void start(int currentPosition) {
        pause();
        if (mDatas.size() > 0 && mViews.size() > 0) {
            CardView card = mViews.get(currentPosition);
            if (card != null) {
                holder = (CardDeforeHolder) card.getTag();
                holder.start();
            }
        }
    }

    public void pause() {
        for (CardView card : mViews) {
            if (card != null) {
                holder = (CardDeforeHolder) card.getTag();
                holder.pause();
            }
        }
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null when no card was ever created; otherwise the entry may still be null for a
        // destroyed page.
        return mViews.size() > 0 ? mViews.get(position) : null;
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE makes the pager drop and recreate every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    public void setRotatingScreenItemSize() {
        if (null != holder) {
            holder.setTextSize();
        }
    }
}
