/*
 * Shows a list of group chats as room_tile rows, each a GroupItemHolder that receives the click
 * listener set through setRecyclerItemClickListener. setData copies the chats into the list the
 * rows are drawn from and redraws the whole list; all rows share one view type.
 */
package com.garmeren.module.eos.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.GroupItemHolder;
import com.garmeren.module.eos.utils.OnGroupItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GroupItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = GroupItemListAdapter.class.getSimpleName();

    private static final int ITEM_CHAT_GTOUP_TYPE = 1;
    private FragmentActivity mActivity;
    private List<Chat> chats = new ArrayList<>();
    private List<Long> members;
    private List<Chat> items = new ArrayList<>();
    private boolean isAt = false;
    private OnGroupItemClickListener onItemClick;

    public GroupItemListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Both lists are cleared first, so each call replaces the contents rather than appending.
     */
    public void setData(List<Chat> chats) {
        this.chats.clear();
        this.items.clear();
        items.addAll(chats);
        this.chats.addAll(chats);
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEM_CHAT_GTOUP_TYPE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false);
                // The listener is captured when the holder is built; holders created before
                // setRecyclerItemClickListener keep the earlier, possibly null, one.
                holder = new GroupItemHolder(view, false,onItemClick);
            }
            break;
        }
        if (holder != null) {
            holder.setActivity(mActivity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Rows are bound by position from chats, so they follow the order of the list passed to
        // setData.
        holder.bindData(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public void setRecyclerItemClickListener(   OnGroupItemClickListener onItemClick) {
        this.onItemClick=onItemClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Always the single group type, matching the only case in onCreateViewHolder.
        return ITEM_CHAT_GTOUP_TYPE;
    }
}
