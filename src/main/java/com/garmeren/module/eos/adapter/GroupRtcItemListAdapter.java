/*
 * Lays out call participants as member_rtc_item_tile rows, each a GroupRtcMemberItemHolder that
 * shares the adapter's RTCCore. setData swaps the list and reports the new count through
 * DataChangedCallBack rather than notifying RecyclerView itself, and every bind applies the
 * current tile width before the Chat is bound.
 */
package com.garmeren.module.eos.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.GroupRtcMemberItemHolder;
import com.garmeren.module.multirtc.util.DataChangedCallBack;

import java.util.ArrayList;
import java.util.List;

public class GroupRtcItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = GroupRtcItemListAdapter.class.getSimpleName();

    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    private FragmentActivity mActivity;
    private List<Chat> chats = new ArrayList<>();
    /**
     * Zero until setTileWidth is called.
     */
    private int width;
    private final DataChangedCallBack dataChangedCallBack;
    private final RTCCore rtcCore;

    public GroupRtcItemListAdapter(FragmentActivity activity,RTCCore rtcCore,DataChangedCallBack dataChangedCallBack) {
        this.mActivity = activity;
        this.dataChangedCallBack=dataChangedCallBack;
        this.rtcCore=rtcCore;
    }

    /**
     * Synchronized so concurrent calls replace the list one at a time; the callback sees the size
     * after the copy, for example 4 when four chats are passed.
     */
    public synchronized void setData(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        dataChangedCallBack.changed(this.chats.size());
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.member_rtc_item_tile, parent, false);
                holder = new GroupRtcMemberItemHolder(view,rtcCore);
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
        final Chat data = chats.get(position);
        // Width is applied on every bind, before the data, so a value changed through setTileWidth
        // reaches tiles only as they are rebound.
        holder.setTileWidth(width);
        holder.bindData(data);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public void setTileWidth(int width) {
        this.width = width;
    }



    @Override
    public int getItemViewType(int position) {
        return ITEM_CHAT_MEMBER_TYPE;
    }
}
