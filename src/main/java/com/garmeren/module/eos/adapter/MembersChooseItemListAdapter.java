/*
 * Shows a list of account IDs as RecyclerView tiles, each built from the member icon tile layout
 * with a single holder type. setData copies the given IDs into the adapter and redraws the whole
 * list. On bind, each ID is wrapped in a new Chat whose only field set is AccountID, and that Chat
 * goes to the holder.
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
import com.garmeren.module.eos.holder.MemberSelectItemHolder;

import java.util.ArrayList;
import java.util.List;

public class MembersChooseItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = "MembersItemListAdapter";
    private FragmentActivity mActivity;

    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    /**
     * Holds its own copy of the caller's IDs, so later changes to the list passed to setData are
     * not shown until setData is called again.
     */
    private List<Long> chats = new ArrayList<Long>();

    public MembersChooseItemListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Clears before adding, so each call replaces the rows and an empty list empties the view; a
     * null list makes addAll throw.
     */
    public void setData(List<Long> list){
        chats.clear();
        chats.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View view;
        // Only the one type returned by getItemViewType is handled; any other type would leave
        // viewHolder null and skip setActivity.
        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.member_item_icon_tile, parent, false);
                viewHolder = new MemberSelectItemHolder(view);
                break;
        }
        if (viewHolder != null){
            viewHolder.setActivity(mActivity);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // A new Chat is built on every bind, so nothing the holder sets on it carries over to the
        // next bind.
        Chat chat = new Chat();
        chat.AccountID = chats.get(position);
        holder.bindData(chat);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_CHAT_MEMBER_TYPE;
    }

}
