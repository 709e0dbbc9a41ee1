/*
 * Shows a list of Chat stories in a RecyclerView, choosing one of six holder types per row from
 * the JSON in each Chat's Message. getItemViewType parses the message to pick the type,
 * onCreateViewHolder inflates the matching story layout and builds its holder with the click
 * listener held at that moment, and onBindViewHolder hands the Chat to it. Every holder created is
 * kept so onDestroy can reach them all, and getLastItemTime gives the oldest CreateTime among the
 * rows.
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
import com.garmeren.module.eos.holder.ChainFileStoryViewHolder;
import com.garmeren.module.eos.holder.ChainImageStoryViewHolder;
import com.garmeren.module.eos.holder.ChainLiveViewHolder;
import com.garmeren.module.eos.holder.ChainTextStoryViewHolder;
import com.garmeren.module.eos.holder.ChainVideoStoryViewHolder;
import com.garmeren.module.eos.holder.ChainVoiceStoryViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BotStoryListAdapter extends RecyclerView.Adapter<BaseViewHolder> {


    public static final String TAG = "BotStoryListAdapter";
    private FragmentActivity mActivity;
    private List<Chat> chats;
    private static final int ITEMTYPE_VIDEO = 1;
    private static final int ITEMTYPE_TEXT = 2;
    private static final int ITEMTYPE_IMAGE = 3;
    private static final int ITEMTYPE_AUDIO = 4;
    private static final int ITEMTYPE_FILE = 5;
    private static final int ITEMTYPE_LIVE = 6;

    public BotStoryListAdapter(FragmentActivity activity) {
        chats = new ArrayList<>();
        mActivity = activity;
        // Collects each holder built in onCreateViewHolder; nothing here removes entries, so it
        // keeps growing as new holders are made.
        holders = new ArrayList<>();
    }

    public void setData(List<Chat> chats) {
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view = null;

        // The listener is read when each holder is constructed, so setOnItemClickListener must run
        // before rows are first created for these holders to get it.
        switch (viewType) {
            case ITEMTYPE_IMAGE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_image_story_content, parent, false);
                holder = new ChainImageStoryViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_FILE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_file_story_content, parent, false);
                holder = new ChainFileStoryViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_AUDIO:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_audio_story_content, parent, false);
                holder = new ChainVoiceStoryViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_TEXT:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_text_story_content, parent, false);
                holder = new ChainTextStoryViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_VIDEO:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_video_story_content, parent, false);
                holder = new ChainVideoStoryViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_LIVE:
                view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_live_content, parent, false);
                holder = new ChainLiveViewHolder(view,onItemClickListener);
                holders.add(holder);
                break;
        }
        if (holder != null) {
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
        Chat chat = chats.get(position);
        return getContentType(chat);
    }

    private int getContentType(Chat chat) {
        // Text is the default: an empty or non-JSON message, or JSON with none of the checked
        // fields set, stays ITEMTYPE_TEXT.
        int itemViewType = ITEMTYPE_TEXT;
        if (!TextUtils.isEmpty(chat.Message) && ChainUtil.isJson(chat.Message)) {
            Gson gson = new Gson();
            EosHotNewsBean content = gson.fromJson(chat.Message, EosHotNewsBean.class);
            // Fields are checked in a fixed priority: a positive stream id wins, then video,
            // audio, file and image URLs. A message carrying both a video_url and an image_url
            // becomes ITEMTYPE_VIDEO; a stream id of 0 or null falls through to the URL checks.
            if (content.getStreamID() != null && content.getStreamID() > 0) {
                itemViewType = ITEMTYPE_LIVE;
            } else if (!TextUtils.isEmpty(content.getVideo_url())) {
                itemViewType = ITEMTYPE_VIDEO;
            } else if (!TextUtils.isEmpty(content.getAudio_url())) {
                itemViewType = ITEMTYPE_AUDIO;
            } else if (!TextUtils.isEmpty(content.getFileUrl())) {
                itemViewType = ITEMTYPE_FILE;
            } else if (!TextUtils.isEmpty(content.getImage_url())) {
                itemViewType = ITEMTYPE_IMAGE;
            }
        }
        return itemViewType;
    }

    /**
     * Holds every holder made by onCreateViewHolder so onDestroy can release them.
     */
    List<BaseViewHolder> holders;


    /**
     * Calls onDestroy on each holder ever created, whether or not it is still on screen.
     */
    public void onDestroy() {
        for (BaseViewHolder holder : holders) {
            holder.onDestroy();
        }
    }

    /**
     * Returns the smallest CreateTime among the rows, or null when the list is empty. 0 serves as
     * the not-yet-set marker, so the first row always sets it; for CreateTimes 300, 100, 200 the
     * result is 100.
     */
    public Long getLastItemTime() {
        Long time = null;
        if (chats.size() > 0) {
            time = 0L;
            for (Chat chat : chats) {
                if (chat.CreateTime < time || time == 0L) {
                    time = chat.CreateTime;
                }
            }
        }
        return time;
    }
    private OnItemClickListener onItemClickListener;
    /**
     * The listener is passed into each holder's constructor, so holders built before this call
     * keep the listener they got then.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
