/*
 * Pages cards, one per chat, built by a CardHolderFactory. The CardViews it makes are kept in
 * mViews by position, with null for pages not yet built or already destroyed. appendData swaps in
 * new chats, and because getItemPosition reports every page as gone, the pager then rebuilds all
 * pages. start pauses every built card and starts the one at a given position. The holder field
 * tracks the holder last built or touched, and setRotatingScreenItemSize acts on that one.
 */
package com.garmeren.module.ibaa;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

public class IbaaPhotoMessageAdapter extends HVPagerAdapter implements CardAdapter {

    /**
     * Elevation of the first card built. Each card's max elevation is set to eight times this
     * value.
     */
    private float mBaseElevation;
    private List<CardView> mViews;
    private List<Chat> mDatas;
    private Activity mActivity;
    private CardDeforeHolder holder;
    private HVViewPager hvViewPager;
    private int mPosition;
    private Long mChannelId;
    private Event mEvent;

    public IbaaPhotoMessageAdapter(final HVViewPager hvViewPager, Activity activity, Long channelId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = activity;
        mChannelId = channelId;
        this.hvViewPager = hvViewPager;
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    /**
     * Replaces the chats rather than adding to them, then triggers a rebuild of every page.
     */
    public void appendData(List<Chat> chats) {
        mDatas.clear();
        mDatas.addAll(chats);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return mViews.size() > 0 ? mViews.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The factory may return null, or a holder with no view. In either case nothing is added
        // or stored.
        holder = new CardHolderFactory().getHolder(hvViewPager,position, mDatas.get(position), mActivity, container, mChannelId, mEvent);
        if (holder != null && holder.getView() != null) {
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));
            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }
            // A base elevation of 4 gives each card a max elevation of 32.
            holder.getView().setMaxCardElevation(mBaseElevation * 8);
            // Fills the slot for this position when the list already reaches it, else appends
            // after null gaps.
            if (mViews.size() > position) {
                mViews.set(position, holder.getView());
            } else {
                // Pads the list with nulls up to the position. For example, building position 2
                // with an empty list gives [null, null, card].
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
        CardView cardView = (CardView) object;
        if (cardView == null) {
            return;
        }
        // The holder is read back from the card's tag before it is released.
        holder = (CardDeforeHolder) cardView.getTag();
        holder.release();
        container.removeView((CardView) object);
        // Clears the slot of the destroyed position.
        mViews.set(position, null);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported gone, so notifyDataSetChanged destroys and rebuilds all of them.
        return POSITION_NONE;
    }
    public void start(int position) {
        // Every built card is paused first, so at most the card at the position runs. Nothing
        // starts if that page has not been built.
        pause();
        if (mDatas.size()>0&&mViews.size()>position){
            CardView view = mViews.get(position);
            if (view != null) {
                holder = (CardDeforeHolder) view.getTag();
                holder.start();
            }
        }
    }

    public void pause() {
        for (CardView view : mViews) {
            if (view != null) {
                holder = (CardDeforeHolder) view.getTag();
                holder.pause();
            }
        }
    }
    public void setRotatingScreenItemSize(){
        // Acts only on the holder field: the one last built, destroyed, started or paused.
        if (holder!=null){
           holder.setTextSize();
        }
    }
    public void setCurrentPagePosition(int position){
        mPosition=position;
    }
}
