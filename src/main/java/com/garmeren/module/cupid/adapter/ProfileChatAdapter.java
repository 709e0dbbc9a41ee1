/*
 * Binds Chat entries from the base class's mData list as zodiac cards and removes the top card on
 * swipe. Each created holder is remembered so popItem can find the ones showing the removed chat
 * and pass them the swipe direction.
 */
package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.module.cupid.holder.ZodiacInfoViewHolder;

import java.util.HashSet;
import java.util.Set;

public class ProfileChatAdapter extends BaseProfileAdapter<Chat, ZodiacInfoViewHolder>{
    private static final String TAG = "ProfileEventAdapter";
    private Set<ZodiacInfoViewHolder> holderSet = new HashSet<>();

    public ProfileChatAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public ZodiacInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zodiac_viewpager_item, parent, false);
        // The landscape flag is read once, when the holder is created.
        ZodiacInfoViewHolder holder = new ZodiacInfoViewHolder(view, mActivity, landscape);
        holderSet.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ZodiacInfoViewHolder holder, int position) {
        holder.itemView.setVisibility(View.VISIBLE);
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Stores the listener even when the list is empty, then removes the first chat. Each
     * remembered holder whose zodiac ID matches fires the callback, with isLast true once no chats
     * remain, and gets swipeOutDirect. Marking position 0 changed rebinds the new top card.
     */
    @Override
    public void popItem(int swipeOutDirect, PopItemRemoveCallBack listener) {
        popItemRemoveListener(listener);

        if (mData != null && mData.size() > 0) {
            Chat chat = mData.remove(0);
            for (ZodiacInfoViewHolder holder : holderSet) {
                if (holder.zodiac.ID.longValue() == chat.ID.longValue()) {
                    if (popRemoveListener != null){
                        popRemoveListener.popItemRemoved(chat, mData.size() < 1);
                    }
                    holder.swipeOutDirect = swipeOutDirect;
                }
            }

            notifyItemRemoved(0);
            notifyItemRangeChanged(0, 1);
        }
    }

    private void popItemRemoveListener(PopItemRemoveCallBack listener) {
        this.popRemoveListener = listener;
    }
}
