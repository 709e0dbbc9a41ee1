/*
 * Feeds a stack of Event profiles into RecyclerView cards, each built by a CupidInfoViewHolder
 * that shares the adapter's pager and flipper-bar lists. Every created holder is kept in a set so
 * that popItem, which always removes the front event, can find the holder showing that event,
 * record the swipe direction on it and report the removal through the callback, saying whether the
 * list is now empty.
 */
package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.CupidInfoViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileEventAdapter extends BaseProfileAdapter<Event, CupidInfoViewHolder>{

    private static final String TAG = "ProfileEventAdapter";
    /**
     * Both lists are handed to every holder at creation, so all holders work on the same two list
     * objects.
     */
    private List<RecyclerViewPager> mItemListViews = new ArrayList<>();
    private List<PagerFlipperBar> mFlipperPoint = new ArrayList<>();

    /**
     * Holds every holder created; popItem scans it to match a holder to an event by ID.
     */
    private Set<CupidInfoViewHolder> holderSet = new HashSet<>();

    public ProfileEventAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public CupidInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cupid_viewpager_item, parent,
                false);
        CupidInfoViewHolder holder = new CupidInfoViewHolder(view, mActivity, this.mItemListViews,
                mFlipperPoint, landscape);

        holderSet.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(CupidInfoViewHolder holder, int position) {
        // Visibility is set on every bind, so a holder reused from another position always starts
        // shown.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void popItem(int swipeOutDirect, PopItemRemoveCallBack callBack) {

        // The callback is stored before the empty check, so it is replaced even when nothing is
        // removed.
        popItemRemoveListener(callBack);
        if (mData == null || mData.size() <= 0){
            return;
        }

        // Removing index 0 shifts every remaining event up by one.
        Event event = mData.remove(0);
        for (CupidInfoViewHolder holder : holderSet){
            if (holder.profile.ID.longValue() == event.ID.longValue()){
                if (popRemoveListener != null){
                    // The second argument is true only when no events remain, e.g. popping the
                    // only event passes true.
                    popRemoveListener.popItemRemoved(event, mData.size() >= 1 ? false : true);
                }
                holder.swipeOutDirect = swipeOutDirect;
            }
        }

        // Only position 0 is notified, matching the single removal from the front.
        notifyItemRemoved(0);
        notifyItemRangeChanged(0, 1);
    }

    private void popItemRemoveListener(PopItemRemoveCallBack callBack){
        this.popRemoveListener = callBack;
    }

}
