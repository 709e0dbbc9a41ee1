/*
 * Shows college events as swipeable cards, binding each card from mData through a
 * CollegeInfoViewHolder. The lists passed to the constructor are kept by reference, so popItem's
 * removals change the caller's list too, and pageData is only read by the paging queries. Every
 * holder created is remembered in holderSet so that popItem can find the holders showing the
 * removed event and hand them the swipe direction. The landscape flag chooses between two layouts
 * and is also handed to each new holder.
 */
package com.garmeren.module.cupid.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.CollegeInfoViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollegeEventAdapter extends RecyclerView.Adapter<CollegeInfoViewHolder> {

    private static final String TAG = "ProfileEventAdapter";
    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_LANDSCAPE = 2;

    private final List<Event> mData, pageData;
    private final FragmentActivity mActivity;
    private final Bundle savedInstanceState;
    /**
     * Passed to every holder this adapter creates, so all holders receive the same two list
     * objects.
     */
    private List<RecyclerViewPager> mItemListViews = new ArrayList<>();
    private List<PagerFlipperBar> mFlipperPoint = new ArrayList<>();
    private Set<CollegeInfoViewHolder> holderSet = new HashSet<>();
    private PopItemRemoveCallBack popRemoveListener;
    private PopCurrentItemCallBack popCurrentListener;
    private boolean landscape = false;

    public CollegeEventAdapter(List<Event> feedPages, List<Event> pageEvent, FragmentActivity activity,
                               Bundle savedState) {
        mData = feedPages;
        pageData = pageEvent;
        mActivity = activity;
        savedInstanceState = savedState;
    }

    @Override
    public CollegeInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.college_viewpager_item_normal, parent, false);
                break;
            case ITEM_TYPE_LANDSCAPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.college_viewpager_item, parent, false);
                break;
        }

        // The holder also gets the landscape value current at creation and the saved state; after
        // setType changes, getItemViewType returns the other type, so RecyclerView creates fresh
        // holders rather than reusing these.
        CollegeInfoViewHolder holder = new CollegeInfoViewHolder(view, mActivity, mItemListViews,
                mFlipperPoint, landscape, savedInstanceState);
        holderSet.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(CollegeInfoViewHolder holder, int position) {
        CLog.i(CollegeEventAdapter.TAG, "holderHashCode : " + holder.hashCode());
        holder.itemView.setVisibility(View.VISIBLE);
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return landscape ? ITEM_TYPE_LANDSCAPE : ITEM_TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public Long getLastItemTime() {
        for (int i = 1; i <= pageData.size(); i++) {
            Event t = pageData.get(pageData.size() - i);

            if (t.getTime() != null && t.getTime() > 0) {
                return t.getTime();
            }
        }

        return 0L;
    }

    /**
     * Counts pageData and returns the count plus one, or 0 when it is empty: two events give 3.
     */
    public int getNextDataPage() {
        int size = 0;
        for (Event t : pageData) {
            size++;
        }

        if (size > 0) {
            return size + 1;
        }

        return size;
    }

    /**
     * Stores the listener, removes the first event, and for each remembered holder whose profile
     * ID equals the removed event's ID fires the callback and records swipeOutDirect. isLast is
     * true when the list is empty afterwards, so popping the only event reports true. With an
     * empty list nothing is removed, but the listener is still kept.
     */
    public void popItem(int swipeOutDirect, PopItemRemoveCallBack listener) {
        popItemRemoveListener(listener);

        if (mData != null && mData.size() > 0) {
            Event event = mData.remove(0);
            for (CollegeInfoViewHolder holder : holderSet) {
                if (holder.profile.ID.longValue() == event.ID.longValue()) {
                    if (popRemoveListener != null) {
                        popRemoveListener.popItemRemoved(event, mData.size() < 1);
                    }
                    holder.swipeOutDirect = swipeOutDirect;
                }
            }

            // Removing position 0 and then marking the new position 0 changed makes the next event
            // rebind as the top card.
            notifyItemRemoved(0);
            notifyItemRangeChanged(0, 1);
        }
    }

    /**
     * Reports the top event to the listener without removing it; nothing is reported when the list
     * is empty.
     */
    public void popItem(PopCurrentItemCallBack listener) {
        popCurrentItemListener(listener);

        if (mData != null && mData.size() > 0) {
            Event event = mData.get(0);
            if (popCurrentListener != null) {
                popCurrentListener.popCurrentItem(event);
            }
        }
    }

    public List<Event> getData() {
        return mData;
    }

    public void setType(boolean landscape) {
        this.landscape = landscape;
    }

    private void popItemRemoveListener(PopItemRemoveCallBack listener) {
        this.popRemoveListener = listener;
    }

    public void popCurrentItemListener(PopCurrentItemCallBack listener) {
        this.popCurrentListener = listener;
    }


    public interface PopCurrentItemCallBack {
        void popCurrentItem(Event event);
    }

    interface PopItemRemoveCallBack {
        void popItemRemoved(Event event, boolean isLast);
    }
}
