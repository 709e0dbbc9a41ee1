/*
 * Lists Entry items for choosing a chat room, rendering each Chat with the room_tile layout as
 * either a single-user or a group holder depending on its Radius. Each holder gets this adapter
 * and the activity on creation, and on bind receives both its own entry and the whole list;
 * recycled holders are told through onRecycled.
 */
package com.garmeren.module.eos.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.view.timeline.EosGroupRoomItemViewHolder;
import com.garmeren.android.view.timeline.EosRoomUserItemViewHolder;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChatListChooseAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final static int VIEWTYPE_CHAT_ROOM_ITEM = 1;
    private final static int VIEWTYPE_CHAT_GROUP_ROOM_ITEM = 2;

    private final Activity activity;
    /**
     * Public and created lazily by getItemCount or setDatas; getItemViewType and onBindViewHolder
     * read it directly and assume it exists.
     */
    public List<Entry> datas;

    public ChatListChooseAdapter(final Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case VIEWTYPE_CHAT_ROOM_ITEM:
                viewHolder = new EosRoomUserItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.room_tile, parent, false), true);
                break;
            case VIEWTYPE_CHAT_GROUP_ROOM_ITEM:
                viewHolder = new EosGroupRoomItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.room_tile, parent, false), true);
                break;
        }
        if (viewHolder != null) {
            viewHolder.setAdapter(this);
            viewHolder.setActivity(activity);
        }
        return viewHolder;
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onRecycled();
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int holderPosition) {
        holder.bindData(datas.get(holderPosition));
        // Passes the full list as well as the single entry, so the holder also has access to every
        // entry, not just the bound one.
        holder.bindDates(datas);
    }

    @Override
    public int getItemCount() {
        // Creating the list here keeps getItemCount from failing before setDatas has been called;
        // with no data it reports 0 rows.
        if (this.datas == null)
            this.datas = new ArrayList<>();
        return this.datas.size();
    }

    /**
     * Appends to the existing list rather than replacing it: two calls with three chats each leave
     * six rows. A null argument only triggers a refresh.
     */
    public void setDatas(final List<Chat> datas) {
        if (this.datas == null)
            this.datas = new ArrayList<>();
        if (datas != null)
            this.datas.addAll(datas);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        Entry entry = this.datas.get(position);
        if (entry instanceof Chat) {
            final Chat chat = (Chat) entry;
            // Exact double comparison: only a Radius of exactly 15.0 maps to the group tile.
            if (chat.Radius == 14.0)
                return ChatListChooseAdapter.VIEWTYPE_CHAT_ROOM_ITEM;
            else if (chat.Radius == 15.0)
                return VIEWTYPE_CHAT_GROUP_ROOM_ITEM;
            // Any other Radius falls back to the single-user tile; a non-Chat entry returns the
            // base type, which onCreateViewHolder has no case for, so it gets a null holder.
            return VIEWTYPE_CHAT_ROOM_ITEM;
        }
        return super.getItemViewType(position);
    }
}
