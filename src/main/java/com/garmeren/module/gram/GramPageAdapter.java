/*
 * Supplies pager pages, one per Chat in mDatas. instantiateItem asks CardHolderFactory for a
 * holder, adds and binds its CardView, and records the view in mViews at its page position;
 * destroyItem releases the holder and nulls that slot. Holders are found again through each
 * CardView's tag, which start and pause use so that only the current page's video runs. The holder
 * field keeps the most recently created or visited holder, and setRotatingScreenItemSize and
 * setCountdown act on that one.
 */
package com.garmeren.module.gram;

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

public class GramPageAdapter extends HVPagerAdapter implements CardAdapter {

    private Activity mActivity;
    private Long mChannelId;
    private List<CardView> mViews;
    private List<Chat> mDatas;
    /**
     * Taken from the first created card with a nonzero elevation; until then it stays 0 and is
     * read again for each new card.
     */
    private float mBaseElevation;
    /**
     * Reassigned by instantiateItem, start and pause.
     */
    private CardDeforeHolder holder;
    private HVViewPager hvViewPager;
    private Event mEvent;

    /**
     * The ijk native libraries load only when SystemUtil.checkCpuArchInfo returns true.
     */
    public GramPageAdapter(HVViewPager hvViewPager, Activity context, Long channelId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        this.hvViewPager = hvViewPager;
        mActivity = context;
        mChannelId = channelId;
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    /**
     * Leaves hvViewPager null, and instantiateItem hands that null to CardHolderFactory.
     */
    public GramPageAdapter(Activity context, Long channelId, Event event) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = context;
        mChannelId = channelId;
        mEvent = event;
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    /**
     * Replaces the whole list rather than appending, so an empty list empties the pager. mViews is
     * kept as it is and refilled as pages are instantiated.
     */
    public void appendData(List<Chat> account){
        mDatas.clear();
        mDatas.addAll(account);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null only while no view has been stored; after that, a destroyed or skipped
        // position yields its null slot.
        return mViews.size()>0 ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // treat every item as changed so pages are rebuilt
        return -2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If the factory returns null or a holder without a view, nothing is added and the page
        // object is null.
        holder = new CardHolderFactory().getHolder(hvViewPager, position, mDatas.get(position), mActivity, container, mChannelId, mEvent);
        if (holder != null && holder.getView() != null){
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));

            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }
            // The maximum elevation is eight times the base, so a base of 2 gives 16.
            holder.getView().setMaxCardElevation(mBaseElevation * 8);
            // Views are stored by page position; a new position beyond the list is appended after null gaps.
            if (mViews.size() > position) {
                mViews.set(position, holder.getView());
            } else {
                // For example, with two stored views and position 4, nulls fill slots 2 and 3 and
                // the view lands at 4.
                while (mViews.size() < position) {
                    mViews.add(null);
                }
                mViews.add(holder.getView());
            }
        }
        return holder != null ? holder.getView() : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView view = (CardView) object;
        // The holder comes from the tag set in GramCardHolder's constructor and is released before
        // its view leaves the container.
        CardDeforeHolder destroyedHolder = (CardDeforeHolder) view.getTag();
        destroyedHolder.release();
        container.removeView(view);
        // Nulling the slot rather than removing it keeps later slots at their page positions and
        // makes start and pause skip this page.
        mViews.set(position, null);
    }

    public void start(int position){
        // Pausing every stored card first leaves at most the card at this position playing.
        pause();
        if (mDatas.size() > 0 && mViews.size() > 0){
            CardView view = mViews.get(position);
            if (view != null){
                holder = (CardDeforeHolder) view.getTag();
                holder.start();
            }
        }
    }

    public void pause(){
        for (CardView view : mViews){
            if (view != null){
                holder = (CardDeforeHolder) view.getTag();
                holder.pause();
            }
        }
    }

    /**
     * Acts only on the single holder in the holder field, not on every page.
     */
    public void setRotatingScreenItemSize() {
        if (holder != null){
            holder.setTextSize();
        }
    }

    /**
     * Uses the holder field as it stands, whichever holder instantiateItem, start or pause touched
     * last; pause leaves it on the last non-null stored view's holder.
     */
    public void setCountdown(boolean isCountdown, long countdownInterval, int position){
        holder.setCountdown(isCountdown, countdownInterval, position);
    }
}
