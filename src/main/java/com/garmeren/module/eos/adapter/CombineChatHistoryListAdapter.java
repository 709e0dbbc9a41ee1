/*
 * Shows a merged chat history as a RecyclerView list, choosing a video, audio, file, image or text
 * holder for each Chat from its message body. getItemViewType parses a JSON body into
 * EosHotNewsBean and takes the first non-empty media URL in that order, falling back to text.
 * onCreateViewHolder inflates the matching layout and builds a ChatHistory holder with a null
 * click listener, so the rows here get no item callback from the adapter. Non-text holders are
 * collected for onDestroy, and getLastItemTime gives the oldest CreateTime.
 */
package com.garmeren.module.eos.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.ChatHistoryFileChatViewHolder;
import com.garmeren.module.eos.holder.ChatHistoryImageChatViewHolder;
import com.garmeren.module.eos.holder.ChatHistoryTextChatViewHolder;
import com.garmeren.module.eos.holder.ChatHistoryVideoChatViewHolder;
import com.garmeren.module.eos.holder.ChatHistoryVoiceChatViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CombineChatHistoryListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = CombineChatHistoryListAdapter.class.getSimpleName();

    private static final int ITEMTYPE_VIDEO = 1;//视频
    private static final int ITEMTYPE_TEXT = 2;//文本
    private static final int ITEMTYPE_IMAGE = 3;//图片
    private static final int ITEMTYPE_AUDIO = 4;//音频
    private static final int ITEMTYPE_FILE = 5;//文件

    private FragmentActivity mActivity;
    /**
     * Every holder created for a non-text type is added here and released by onDestroy; text
     * holders are left out.
     */
    private List<BaseViewHolder> holders = new ArrayList<>();
    private List<Chat> chats = new ArrayList<>();

    public CombineChatHistoryListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Replaces the rows with a copy of the given list and redraws everything.
     */
    public void setData(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case ITEMTYPE_VIDEO: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_video_board_content, parent, false);
                // The second argument is the click listener; null is passed for every type here.
                holder = new ChatHistoryVideoChatViewHolder(view, null);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_TEXT: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_text_board_content, parent, false);
                holder = new ChatHistoryTextChatViewHolder(view, null);
            }
            break;
            case ITEMTYPE_IMAGE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_image_board_content, parent, false);
                holder = new ChatHistoryImageChatViewHolder(view, null);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_AUDIO: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_audio_board_content, parent, false);
                holder = new ChatHistoryVoiceChatViewHolder(view, null);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_FILE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_file_board_content, parent, false);
                holder = new ChatHistoryFileChatViewHolder(view, null);
                holders.add(holder);
            }
            break;

        }
        // Types with no case produce a null holder, which is why setActivity is guarded.
        if (holder != null) {
            holder.setActivity(mActivity);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindData(chats.get(position));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = chats.get(position);
        return getContentType(chat);
    }

    private int getContentType(Chat chat) {
        // Starts at 0, but every branch below overwrites it, so only the five item types leave
        // this method.
        int type = 0;
        if (!TextUtils.isEmpty(chat.Message)) {
            if (ChainUtil.isJson(chat.Message)) {
                // A fresh Gson parse runs on every getItemViewType call, so a row's type is
                // recomputed from its message each time RecyclerView asks.
                Gson gson = new Gson();
                EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                // Media URL priority: a bean with both a file URL and an image URL becomes
                // ITEMTYPE_FILE; only a bean with none of the four becomes text.
                if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url()))
                    type = ITEMTYPE_VIDEO;
                else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url()))
                    type = ITEMTYPE_AUDIO;
                else if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl()))
                    type = ITEMTYPE_FILE;
                else if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url()))
                    type = ITEMTYPE_IMAGE;
                else
                    type = ITEMTYPE_TEXT;
            } else {
                type = ITEMTYPE_TEXT;
            }
        } else {
            type = ITEMTYPE_TEXT;
        }
        return type;
    }

    public void onDestroy() {
        for (BaseViewHolder holder : holders) {
            holder.onDestroy();
        }
    }

    /**
     * Earliest CreateTime among the rows, or null when there are none. The first chat always
     * replaces the starting 0; for 500, 700, 400 the result takes 500, keeps it over 700, then
     * ends at 400.
     */
    public Long getLastItemTime() {
        Long lastItemTime = null;
        if (chats.size() > 0) {
            lastItemTime = 0L;
            for (Chat chat : chats) {
                if (chat.CreateTime < lastItemTime || lastItemTime == 0)
                    lastItemTime = chat.CreateTime;
            }
        }
        return lastItemTime;
    }
}
