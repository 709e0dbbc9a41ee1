/*
 * Shows a short row of story cards for one followed account. appendData(List) filters its input to
 * chats of Type 70 and, when fewer than six remain, appends a synthetic chat of Type 1 that acts
 * as an add-story tile. getItemViewType maps Type 1 to the add layout and every other Type to a
 * story card, and each story holder also receives the full unfiltered list.
 */
package com.garmeren.module.cupid.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.cupid.holder.ItemAddStoryViewHolder;
import com.garmeren.module.cupid.holder.ItemStoryViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * The chats actually shown, including the add tile when present.
     */
    List<Chat> mChats;
    /**
     * The full list last passed to appendData(List), given to every story holder.
     */
    List<Chat> datas;
    private final FragmentActivity mActivity;
    private final Long mAccountId;
    private final Long mId;
    private static final int ITEMVIEWTYPE_STORY_ADD = 1;
    private static final int ITEMVIEWTYPE_STORY_COTENT = 2;

    public StoryAdapter(FragmentActivity activity, final Long accountId, final Long Id){
        mActivity = activity;
        mAccountId = accountId;
        mId = Id;
        mChats = new ArrayList<>();
        datas = new ArrayList<>();
    }
    public void appendData(Chat chat){
        // Once two or more items exist the chat goes in at index 2, otherwise at the end; with
        // three items the new one becomes the third and the old third moves to index 3.
        if (mChats.size() >= 2) {
            mChats.add(2, chat);
        } else {
            mChats.add(chat);
        }
        notifyDataSetChanged();
    }
    public void appendData(List<Chat> list) {
        // Both lists are cleared first, so each call replaces the contents rather than adding to
        // them.
        mChats.clear();
        datas.clear();
        datas.addAll(list);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Type == 70) {
                mChats.add(list.get(i));
            }
        }
        // With five stories the add tile becomes the sixth item; with six or more no add tile is
        // shown.
        if (mChats.size() < 6) {
            Chat chat = new Chat();
            // Type is set to the view-type constant 1, which getItemViewType reads back to choose
            // the add layout.
            chat.Type = ITEMVIEWTYPE_STORY_ADD;
            chat.FollowingID = mId;
            chat.AccountID = mAccountId;
            mChats.add(chat);
        }

        notifyDataSetChanged();
    }
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEMVIEWTYPE_STORY_ADD:
                View addStoryView = LayoutInflater.from(mActivity).inflate(R.layout.add_story_layout, parent, false);
                holder = new ItemAddStoryViewHolder(addStoryView);
                break;
            case ITEMVIEWTYPE_STORY_COTENT:
                View view = LayoutInflater.from(mActivity).inflate(R.layout.story_card_slim, parent, false);
                holder = new ItemStoryViewHolder(view, datas);
                break;
            default:
                break;

        }
        holder.setActivity(mActivity);
        return holder;
    }
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindData(mChats.get(position));
    }

    public int getItemCount() {
        return mChats.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Compares against the literal 1, the same value as ITEMVIEWTYPE_STORY_ADD.
        if (mChats.get(position).Type == 1) {
            return ITEMVIEWTYPE_STORY_ADD;
        } else {
            return ITEMVIEWTYPE_STORY_COTENT;

        }
    }
}
