/*
 * Displays a list of Chat messages in a RecyclerView, picking one of five holder kinds per row
 * from the message body. getItemViewType sends each chat through getContentType, which parses a
 * JSON body into EosHotNewsBean and lets the first non-empty media URL decide. onCreateViewHolder
 * then inflates the matching layout and builds the holder with whatever click listener is set at
 * that moment, and onBindViewHolder hands the chat to it. Video, image, audio and file holders are
 * remembered so onDestroy can release them, and getLastItemTime reports the earliest CreateTime in
 * the list.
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
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.holder.LiveBoardFileChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardImageChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardTextChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardVideoChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardVoiceChatViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChainLiveBoardListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final String TAG = ChainLiveBoardListAdapter.class.getSimpleName();

    /**
     * Type codes returned by getContentType and matched in onCreateViewHolder; 0 is never
     * returned, so every row maps to one of these cases.
     */
    private static final int ITEMTYPE_VIDEO = 1;//视频
    private static final int ITEMTYPE_TEXT = 2;//文本
    private static final int ITEMTYPE_IMAGE = 3;//图片
    private static final int ITEMTYPE_AUDIO = 4;//音频
    private static final int ITEMTYPE_FILE = 5;//文件

    private FragmentActivity mActivity;
    /**
     * Holders kept for onDestroy; text holders are not added here, so onDestroy never reaches
     * them.
     */
    private List<BaseViewHolder> holders = new ArrayList<>();
    private List<Chat> chats = new ArrayList<>();
    /**
     * Read only when a holder is constructed, so it must be set before the first rows are created
     * to reach every holder.
     */
    private OnItemClickListener onItemClickListener;

    public ChainLiveBoardListAdapter(FragmentActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not show until setData is called again.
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
                holder = new LiveBoardVideoChatViewHolder(view, onItemClickListener);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_TEXT: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_text_board_content, parent, false);
                holder = new LiveBoardTextChatViewHolder(view, onItemClickListener);
            }
            break;
            case ITEMTYPE_IMAGE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_image_board_content, parent, false);
                holder = new LiveBoardImageChatViewHolder(view, onItemClickListener);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_AUDIO: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_audio_board_content, parent, false);
                holder = new LiveBoardVoiceChatViewHolder(view, onItemClickListener);
                holders.add(holder);
            }
            break;
            case ITEMTYPE_FILE: {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.chat_file_board_content, parent, false);
                holder = new LiveBoardFileChatViewHolder(view, onItemClickListener);
                holders.add(holder);
            }
            break;

        }
        // A view type without a case leaves holder null; only a non-null holder gets the activity.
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
        int type = 0;
        // Empty or null messages, and bodies that ChainUtil.isJson rejects, are shown as plain
        // text.
        if (!TextUtils.isEmpty(chat.Message)) {
            if (ChainUtil.isJson(chat.Message)) {
                Gson gson = new Gson();
                EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                // Checks run in a fixed priority of video, audio, file, image, then text; for
                // example a bean with no video URL but both an audio and an image URL becomes
                // ITEMTYPE_AUDIO.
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
     * Returns null for an empty list, otherwise the smallest CreateTime; 0 marks that nothing has
     * been taken yet, so the first chat is always taken. For CreateTimes 300, 100, 200 the value
     * goes 300, then 100, and stays 100.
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

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
