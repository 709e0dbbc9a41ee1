/*
 * Shows a list of Chat rows in a RecyclerView, each drawn with the search_user_item layout through
 * an ApplicationItemHolder; setData copies the given list into the adapter's own list and redraws
 * everything, the holder gets the activity when it is created and the Chat for its position when
 * bound.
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
import com.garmeren.module.eos.holder.ApplicationItemHolder;

import java.util.ArrayList;
import java.util.List;

public class ApplicationItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = "ApplicationItemListAdapter";
    private FragmentActivity mActivity;
    private List<Chat> chats;
    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    public ApplicationItemListAdapter(FragmentActivity activity) {
        chats = new ArrayList<>();
        mActivity = activity;
    }

    /**
     * Replaces the contents rather than keeping the caller's list, so later changes to the passed
     * list do not reach the adapter until setData runs again.
     */
    public void setData(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view = null;

        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.search_user_item, parent, false);
                holder = new ApplicationItemHolder(view);
                break;
        }
        if(holder != null){
            holder.setActivity(mActivity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.bindData(chat);

    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so onCreateViewHolder always takes its one case
        // and never returns null.
        return ITEM_CHAT_MEMBER_TYPE;
    }

}
