/*
 * Shows the members of a group or bot room, optionally followed by extra action rows, as
 * GroupMemberItemHolder tiles. setRoomInfo supplies the chain id, the preference key gk and the
 * room type, while setStyle and setOnItemClickListener supply the tile layout and delete callback.
 * All of these are read when holders are built, and type and gk are also read when setData runs,
 * so they should be set first. Each bound holder gets its own Chat and the full list.
 */
package com.garmeren.module.eos.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.Bot;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.GroupMemberItemHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = GroupMembersListAdapter.class.getSimpleName();

    private static final int ITEM_CHAT_MEMBER_TYPE = 1;

    private FragmentActivity mActivity;
    private OnItemClickListener onItemClickListener;
    private List<Chat> chats = new ArrayList<>();
    /**
     * 1 selects the simple member tile; any other value, including the default 0, selects the icon
     * tile.
     */
    private int style;
    private String onChain;
    private String gk;
    /**
     * Room type from setRoomInfo; only 2 and 3 add action rows, so the default 0 adds none.
     */
    private int type;

    public GroupMembersListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Replaces the member rows with a copy of the list. With notify true only the members are
     * shown; with notify false the room info saved in preferences decides whether action rows with
     * Type 2 and Type 3 are appended after them.
     */
    public void setData(List<Chat> chats, boolean notify) {
        this.chats.clear();
        this.chats.addAll(chats);
        if (!notify) {
            // type 2: group chat room, type 3: bot room
            if (type == 2) {
                SharedPreferences groupsp = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE);
                // The room info is read from preferences keyed by gk; a missing entry gives "",
                // which Gson parses to null, and then no action rows are added.
                String content = groupsp.getString(gk, "");
                Gson gson = new Gson();
                GroupChatItem.ResultBean resultBean = gson.fromJson(content, GroupChatItem.ResultBean.class);
                // For a group room a Type 2 row is added when the saved room has type 1 or the
                // current account owns it; the owner alone also gets a Type 3 row. A getType() of
                // 1 short-circuits, so the owner is not checked for that test.
                if (resultBean != null && (resultBean.getType() == 1 || resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)))) {
                    Chat item = new Chat();
                    // Here chats is the parameter, not the field, so the size counts only the
                    // incoming members; with none, ExtraInfo falls back to the profile group chat
                    // id.
                    if (chats.size() > 0)
                        item.ExtraInfo = "#onChain=" + chats.get(0).getExtraInfo("onChain");
                    else
                        item.ExtraInfo = "#onChain=" + AppConfiguration.get().profileGroupChatId;
                    item.Type = 2;
                    this.chats.add(item);

                    if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                        Chat item2 = new Chat();
                        item2.Type = 3;
                        if (chats.size() > 0)
                            item2.ExtraInfo = "#onChain=" + chats.get(0).getExtraInfo("onChain");
                        else
                            item2.ExtraInfo = "#onChain=" + AppConfiguration.get().profileGroupChatId;
                        this.chats.add(item2);
                    }
                }
            } else if (type == 3) {
                SharedPreferences groupsp = mActivity.getSharedPreferences("bot_item", Activity.MODE_PRIVATE);
                String content = groupsp.getString(gk, "");
                Gson gson = new Gson();
                Bot.ResultBean resultBean = gson.fromJson(content, Bot.ResultBean.class);
                // A bot room adds only the Type 2 row, and only for its owner.
                if (resultBean != null && resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                    Chat item = new Chat();
                    if (chats.size() > 0)
                        item.ExtraInfo = "#onChain=" + chats.get(0).getExtraInfo("onChain");
                    else
                        item.ExtraInfo = "#onChain=" + AppConfiguration.get().profileGroupChatId;
                    item.Type = 2;
                    this.chats.add(item);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEM_CHAT_MEMBER_TYPE: {
                if (style == 1) {
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.member_simple_tile, parent, false);
                    holder = new GroupMemberItemHolder(view, onChain, gk, type, onItemClickListener);
                } else {
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.member_icon_tile, parent, false);
                    holder = new GroupMemberItemHolder(view, onChain, gk, type, onItemClickListener);
                }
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
        holder.bindData(chats.get(position));
        // Each holder also receives the whole list, including any appended action rows.
        holder.bindDates(chats);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public void setRoomInfo(String onChain, String gk, int type) {
        this.onChain = onChain;
        this.gk = gk;
        this.type = type;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_CHAT_MEMBER_TYPE;
    }

    /**
     * Delete callback handed to each holder at creation; it receives the Chat of the row.
     */
    public interface OnItemClickListener {
        void onItemDelect(final Chat data);
    }
}
