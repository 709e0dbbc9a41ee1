/*
 * Lists Chat members as tiles and lets them be narrowed by last name. Two lists are kept: items
 * holds everything from the last setData call, and chats holds what is shown, which every
 * RecyclerView callback reads. setTextFilter rebuilds chats from items. The click listener and
 * isAt flag are handed to each holder when it is created, so they must be set before the list
 * creates its views to affect them. The members list is read on every bind.
 */
package com.garmeren.module.eos.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.MemberItemHolder;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MembersItemListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = "MembersItemListAdapter";
    private FragmentActivity mActivity;

    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    /**
     * Visible entries; the count and positions of the list come from here, and filtEntries refills
     * it from items.
     */
    private List<Chat> chats = new ArrayList<Chat>();
    /**
     * Full, unfiltered set from the last setData call, kept so a filter can be widened again.
     */
    private List<Chat> items = new ArrayList<Chat>();

    private boolean isAt = false;

    private String filterText;

    private OnRecyclerViewItemClickListener onItemClick;

    private List<Long> members;

    public MembersItemListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Both lists are reset to the new data, so a filter set earlier is not applied to it until
     * setTextFilter is called again.
     */
    public void setData(List<Chat> list){
        chats.clear();
        items.clear();
        items.addAll(list);
        chats.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.member_item_tile, parent, false);
                // Holders already created keep the listener and flag they got here; later calls to
                // the setters only reach holders created afterwards.
                viewHolder = new MemberItemHolder(view,onItemClick,isAt);
                break;
        }
        if (viewHolder != null){
            viewHolder.setActivity(mActivity);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        Chat chat = chats.get(position);
        // When members is set and non-empty, its toString form, such as "[12, 34]" for an
        // ArrayList of 12 and 34, is written into Message on the Chat object itself, which is the
        // same object held in items.
        if (members != null && members.size() > 0){
            chat.Message = members.toString();
        }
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

    public void setRecyclerItemClickListener(OnRecyclerViewItemClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setIsAt(boolean at){
        this.isAt = at;
    }

    public void setMembers(List<Long> at){
        this.members = at;
    }

    /**
     * Filtering always starts again from items, so a filter can be narrowed or widened; a null or
     * empty filter shows every entry.
     */
    public void setTextFilter(String filterText) {
        this.filterText = filterText;
        chats.clear();
        filtEntries(items);
        notifyDataSetChanged();
    }

    private void filtEntries(List<Chat> chats) {
        for (Chat chat : chats) {
            if (!TextUtils.isEmpty(filterText)) {
                if (!TextUtils.isEmpty(chat.m_LastName)) {
                    // Both the name and the filter are lowercased, so matching ignores case;
                    // entries with no last name are hidden whenever a filter is set.
                    if (chat.m_LastName.toLowerCase().contains(filterText.toLowerCase())) {
                        this.chats.add(chat);
                    }
                }
            } else {
                this.chats.add(chat);
            }
        }
    }

}
