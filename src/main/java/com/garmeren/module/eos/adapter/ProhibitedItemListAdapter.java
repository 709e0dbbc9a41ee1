/*
 * Shows a list of strings as tiles, one holder per row built from the prohibited item tile layout.
 * setData copies the strings into the adapter and redraws the list, and each row's holder gets its
 * string on bind. The click listener and style value go into each holder's constructor, so they
 * must be set before the list creates its views to take effect there.
 */
package com.garmeren.module.eos.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.module.eos.holder.ProhibitedItemHolder;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ProhibitedItemListAdapter extends RecyclerView.Adapter<ProhibitedItemHolder> {
    public static final String TAG = "ProhibitedItemListAdapter";
    private FragmentActivity mActivity;

    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    private List<String> datas = new ArrayList<String>();

    private OnRecyclerViewItemClickListener onItemClick;

    /**
     * Passed as-is to each new holder; it stays 0 until setStyle is called.
     */
    private int style = 0;

    public ProhibitedItemListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Clearing first makes each call replace the rows rather than append to them; a null list
     * makes addAll throw.
     */
    public void setData(List<String> list){
        datas.clear();
        datas.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public ProhibitedItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProhibitedItemHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.prohibited_item_tile, parent, false);
                viewHolder = new ProhibitedItemHolder(view,onItemClick,style);
                break;
        }
        if (viewHolder != null){
            viewHolder.setActivity(mActivity);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ProhibitedItemHolder holder, int position) {
        // The holder receives the raw string at this position, with no wrapping.
        holder.bindData(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_CHAT_MEMBER_TYPE;
    }

    /**
     * Only stored here; it is read when holders are created, so rows that already exist keep the
     * listener they were built with.
     */
    public void setRecyclerItemClickListener(OnRecyclerViewItemClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Like the listener, the new style reaches only holders created after this call.
     */
    public void setStyle(int type){
        this.style = type;
    }

}
