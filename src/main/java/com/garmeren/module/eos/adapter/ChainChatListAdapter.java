/*
 * Shows a chat room's messages in a RecyclerView, picking for each Chat a content kind and, in
 * bubble style, a side. setData copies the incoming list, marks which rows show a time and
 * redraws, skipping the work when the list serializes to the same MD5 as last time.
 * getItemViewType folds the content kind and the sender side into one int, which
 * onCreateViewHolder splits back to choose an outer layout (middle, story, right or left) and an
 * inner content layout plus holder. style chooses between the board layouts (0) and left/right
 * bubbles (any other value), and isSelect carries selection mode onto rows.
 */
package com.garmeren.module.eos.adapter;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.holder.ChainCombineChatViewHolder;
import com.garmeren.module.eos.holder.ChainFileChatViewHolder;
import com.garmeren.module.eos.holder.ChainForwardChatViewHolder;
import com.garmeren.module.eos.holder.ChainImageChatViewHolder;
import com.garmeren.module.eos.holder.ChainRecallChatViewHolder;
import com.garmeren.module.eos.holder.ChainSecretChatViewHolder;
import com.garmeren.module.eos.holder.ChainTextChatViewHolder;
import com.garmeren.module.eos.holder.ChainVideoChatViewHolder;
import com.garmeren.module.eos.holder.ChainVoiceChatViewHolder;
import com.garmeren.module.eos.holder.GroupInviteChatViewHolder;
import com.garmeren.module.eos.holder.GroupLiveViewHolder;
import com.garmeren.module.eos.holder.LiveBoardFileChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardForwardChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardImageChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardTextChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardVideoChatViewHolder;
import com.garmeren.module.eos.holder.LiveBoardVoiceChatViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChainChatListAdapter extends RecyclerView.Adapter<BaseViewHolder> {


    public static final String TAG = "ChainChatListAdapter";
    private FragmentActivity mActivity;
    private List<Chat> chats;
    /**
     * Content kinds; getItemViewType moves these 10 or 20 further from zero to encode the sender
     * side, so each kind must stay within -9..9 for % 10 to recover it.
     */
    private static final int ITEMTYPE_VIDEO = 1;
    private static final int ITEMTYPE_TEXT = 2;
    private static final int ITEMTYPE_IMAGE = 3;
    private static final int ITEMTYPE_GROUP_INVITE = 4;
    private static final int ITEMTYPE_AUDIO = 5;
    private static final int ITEMTYPE_SECRET_TEXT = 6;
    private static final int ITEMTYPE_RECALL_TEXT = 7;
    private static final int ITEMTYPE_FILE = 8;
    private static final int ITEMTYPE_LIVE = 9;
    private static final int ITEMTYPE_COMBINE_TEXT = -2;
    private static final int ITEMTYPE_FORWARD = 0;

    /**
     * MD5 of the last list applied by setData, or null after an empty one; used to skip identical
     * updates.
     */
    private String oldData;

    /**
     * Copy of the list last passed to setData, read in order to compute time gaps; chats holds the
     * rows actually shown.
     */
    private List<Chat> datas;

    public ChainChatListAdapter(FragmentActivity activity) {
        chats = new ArrayList<>();
        mActivity = activity;
        holders = new ArrayList<>();
        datas = new ArrayList<>();
    }

    public void setData(List<Chat> chats) {
        // md5 stays null for an empty list, and TextUtils.isEmpty(null) is true, so an empty list
        // always clears the rows. A non-empty list whose JSON hashes to oldData returns without
        // touching the rows or notifying.
        String md5 = null;
        Gson gson = new Gson();
        if (chats.size() > 0) {
            md5 = Util.md5(gson.toJson(chats));
        }

        if (TextUtils.isEmpty(md5) || !md5.equals(oldData)) {
            oldData = md5;
            this.chats.clear();
            datas.clear();
            datas.addAll(chats);

            for (int i = 0; i < datas.size(); i++) {
                Chat chat = datas.get(i);
                // Applies the current selection mode to incoming rows, so rows from a new list
                // match what setSelect last set.
                chat.setSelect(isSelect);
                if (i == 0) {
                    // ModifyTime -1 marks a row that should show its time. The first row always
                    // gets it, and so does any row more than 120 from the one before, in either
                    // order (the chat rooms list oldest first, the story room newest first); 120
                    // is CreateTime units, seconds if CreateTime is in seconds. For CreateTimes
                    // 1000 and 1200, or 1200 and 1000, the gap is 200, so the second row is marked.
                    chat.ModifyTime = -1L;
                    this.chats.add(chat);
                } else {
                    // Compares each row with the one right before it, not with the last row that
                    // got a time: rows 1000, 1100, 1200, 1300 leave all but the first unmarked,
                    // although 1300 is 300 after 1000.
                    long time = Math.abs(datas.get(i).CreateTime - datas.get(i - 1).CreateTime);
                    //与上一条消息的时间间隔超过 120 时将 ModifyTime 标记为 -1
                    if (time > 2 * 60) {
                        chat.ModifyTime = -1L;
                    }
                    this.chats.add(chat);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void appendItem(Chat chat){
        // Puts the new Chat at the top of the shown rows only; it does not go into datas, gets no
        // time marking and leaves oldData as it was.
        this.chats.add(0,chat);
        notifyDataSetChanged();
    }

    private void sort() {
        //按创建时间倒序排序
        Collections.sort(datas, (o1, o2) -> o2.CreateTime.compareTo(o1.CreateTime));
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        View view = null;

        // orientation tells the voice holder its side: 1 for right, 2 for left, 0 for middle and
        // board layouts.
        int orientation = 0;
        int contentType = 0;
        // Secret and recall rows arrive with their plain kind (6 or 7) as view type and use the
        // middle layout whatever the style.
        if (viewType == ITEMTYPE_SECRET_TEXT || viewType == ITEMTYPE_RECALL_TEXT) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_middle, parent, false);
            contentType = viewType;
        } else {
            //区分左右
            if(style == 0) {
                // Style 0 uses the story layout for both senders; the side digit is dropped and
                // only viewType % 10 is kept.
                view = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_story, parent, false);
                contentType = viewType % 10;
            }else {
                // Undoes the side encoding: own image 13 gives 13 / 10 = 1, so the right layout,
                // and 13 % 10 = 3, image; another sender's combined row -22 gives Math.abs(-22 /
                // 10) = 2, so left, and Java's -22 % 10 = -2, ITEMTYPE_COMBINE_TEXT.
                if (Math.abs(viewType / 10) == 1) {
                    //right
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_right, parent, false);
                    orientation = 1;
                    contentType = viewType % 10;
                } else {
                    //left
                    view = LayoutInflater.from(mActivity).inflate(R.layout.chain_chat_item_left, parent, false);
                    orientation = 2;
                    contentType = viewType % 10;
                }
            }
        }

        // Each outer layout must hold a content_layout group; each case inflates its content
        // against parent with attachToRoot false, for layout params only, and adds it here.
        ViewGroup contentLayout = (ViewGroup) view.findViewById(R.id.content_layout);
        switch (contentType) {
            // Where a case checks style, 0 builds a LiveBoard holder over a board layout and other
            // styles a Chain holder over a bubble layout; group invite, live, secret, recall and
            // combined rows have one form for both styles.
            case ITEMTYPE_FORWARD:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_text_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardForwardChatViewHolder(view, onItemClickListener);
                }else{
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_forward_content, parent, false);
                    contentLayout.addView(contentView);
                    // Bubble-style forward, image, video and audio content and live rows set the
                    // container background to transparent, group invite and combined rows set it
                    // to white, and text, file, secret and recall keep the layout's own
                    // background.
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    holder = new ChainForwardChatViewHolder(view, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_IMAGE:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_image_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardImageChatViewHolder(view, onItemClickListener);
                }else{
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_pic_content, parent, false);
                    contentLayout.addView(contentView);
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    holder = new ChainImageChatViewHolder(view, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_VIDEO:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_video_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardVideoChatViewHolder(view, onItemClickListener);
                }else{
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_video_content, parent, false);
                    contentLayout.addView(contentView);
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    holder = new ChainVideoChatViewHolder(view, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_GROUP_INVITE:
                View groupView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_group_invite_content, parent, false);
                contentLayout.addView(groupView);
                contentLayout.setBackgroundColor(Color.WHITE);
                holder = new GroupInviteChatViewHolder(view, onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_AUDIO:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_audio_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardVoiceChatViewHolder(view, onItemClickListener);
                }else {
                    View audioView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_voice_content, parent, false);
                    contentLayout.addView(audioView);
                    contentLayout.setBackgroundColor(Color.TRANSPARENT);
                    // orientation == 1 tells the voice holder it sits on the right, the side used
                    // for the current account's messages.
                    holder = new ChainVoiceChatViewHolder(view, orientation == 1, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_SECRET_TEXT:
                View secretView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_secret_text, parent, false);
                contentLayout.addView(secretView);
                // Secret and recall holders are built without a click listener.
                holder = new ChainSecretChatViewHolder(view);
                holders.add(holder);
                break;
            case ITEMTYPE_RECALL_TEXT:
                View recallView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_recall_text, parent, false);
                contentLayout.addView(recallView);
                holder = new ChainRecallChatViewHolder(view);
                holders.add(holder);
                break;
            case ITEMTYPE_TEXT:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_text_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardTextChatViewHolder(view, onItemClickListener);
                }else{
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_text_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new ChainTextChatViewHolder(view, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_LIVE:
                View liveView = LayoutInflater.from(mActivity).inflate(R.layout.group_item_live_content, parent, false);
                contentLayout.addView(liveView);
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                holder = new GroupLiveViewHolder(view, onItemClickListener);
                holders.add(holder);
                break;
            case ITEMTYPE_FILE:
                if(style == 0){
                    View contentView = LayoutInflater.from(mActivity).inflate(R.layout.chat_file_board_content, parent, false);
                    contentLayout.addView(contentView);
                    holder = new LiveBoardFileChatViewHolder(view, onItemClickListener);
                }else{
                    View fileView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_file_content, parent, false);
                    contentLayout.addView(fileView);
                    holder = new ChainFileChatViewHolder(view, onItemClickListener);
                }
                holders.add(holder);
                break;
            case ITEMTYPE_COMBINE_TEXT:
                View combineView = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_combine_content, parent, false);
                contentLayout.addView(combineView);
                contentLayout.setBackgroundColor(Color.WHITE);
                holder = new ChainCombineChatViewHolder(view, onItemClickListener);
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
        int contentType = getContentType(chat);
        int itemViewType;
        // Secret and recall skip the side encoding, so both senders share view types 6 and 7.
        if (contentType == ITEMTYPE_SECRET_TEXT || contentType == ITEMTYPE_RECALL_TEXT) {
            itemViewType = contentType;
        } else {
            // getAccountId must not be null, as equals is called on it. Own messages go 10 further
            // from zero, others 20, keeping the sign so negative kinds survive % 10: own image 3
            // becomes 13, another sender's combined -2 becomes -22, own forward 0 becomes 10.
            if (chat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                //右侧
                if (contentType >= 0) {
                    itemViewType = contentType + 10;
                } else {
                    itemViewType = contentType - 10;
                }
            } else {
                if (contentType >= 0) {
                    itemViewType = contentType + 20;
                } else {
                    itemViewType = contentType - 20;
                }
            }
        }
        return itemViewType;
    }

    private int getContentType(Chat chat) {
        int itemViewType;
        // Only JSON that neither starts with "[" nor ends with "]" is parsed here; anything else,
        // including empty or non-JSON text, takes the else branch.
        if(!TextUtils.isEmpty(chat.Message) && ChainUtil.isJson(chat.Message) && !chat.Message.startsWith("[") && !chat.Message.endsWith("]")) {
            Gson gson = new Gson();
            EosHotNewsBean content = gson.fromJson(chat.Message, EosHotNewsBean.class);
            // Type codes are checked before the parsed fields, so these Type values give secret
            // and recall rows whatever the message holds; Type 51 becomes a group invite only in
            // this JSON branch.
            if (chat.Type == 100 || chat.Type == 101 || chat.Type == 104 || chat.Type == 105 || chat.Type == 108 || chat.Type == 109 || chat.Type == 110 || chat.Type == 111 || chat.Type == 112) {
                itemViewType = ITEMTYPE_SECRET_TEXT;
            } else if (chat.Type == 102 || chat.Type == 103) {
                itemViewType = ITEMTYPE_RECALL_TEXT;
            } else if (chat.Type == 51) {
                itemViewType = ITEMTYPE_GROUP_INVITE;
            } else if (!TextUtils.isEmpty(content.getTitle()) && !TextUtils.isEmpty(content.getLink_url()) || (!TextUtils.isEmpty(content.getDescription()) && !TextUtils.isEmpty(content.getLink_url()))) {
                itemViewType = ITEMTYPE_FORWARD;
            } else if(content.getStreamID() != null && content.getStreamID() > 0){
                itemViewType = ITEMTYPE_LIVE;
            } else if(!TextUtils.isEmpty(content.getLink_url())){
                itemViewType = ITEMTYPE_TEXT;
            } else if (!TextUtils.isEmpty(content.getVideo_url())) {
                itemViewType = ITEMTYPE_VIDEO;
            } else if(!TextUtils.isEmpty(content.getFileUrl())){
                itemViewType = ITEMTYPE_FILE;
            } else if (!TextUtils.isEmpty(content.getAudio_url())) {
                itemViewType = ITEMTYPE_AUDIO;
            } else if (!TextUtils.isEmpty(content.getImage_url())) {
                itemViewType = ITEMTYPE_IMAGE;
            }else{
                itemViewType = ITEMTYPE_TEXT;
            }

        }else{
            // Both brackets are needed for a combined row; a message like "[abc" falls through to
            // the Type checks.
            if(!TextUtils.isEmpty(chat.Message) && chat.Message.startsWith("[") && chat.Message.endsWith("]")){
                itemViewType = ITEMTYPE_COMBINE_TEXT;
            }else

            if(chat.Type == 100 || chat.Type == 101 || chat.Type == 104 || chat.Type == 105 || chat.Type == 108 || chat.Type == 109 || chat.Type == 110 || chat.Type == 111 || chat.Type == 112){
                itemViewType = ITEMTYPE_SECRET_TEXT;
            }else if(chat.Type == 102 || chat.Type == 103){
                itemViewType = ITEMTYPE_RECALL_TEXT;
            }else{
                itemViewType = ITEMTYPE_TEXT;
            }
        }
        return itemViewType;
    }

    List<BaseViewHolder> holders;


    /**
     * Calls onDestroy on each holder kept in holders, including ones scrolled off screen.
     */
    public void onDestroy() {
        for (BaseViewHolder holder : holders) {
            holder.onDestroy();
        }
    }

    /**
     * Returns the smallest CreateTime of the shown rows, or null when there are none; 0 marks the
     * value as not yet set, so rows 500, 200, 900 give 200.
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
    /**
     * Read only when holders are constructed, so it must be set before rows are first created;
     * existing holders keep the listener they got.
     */
    private OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 0 selects the LiveBoard board layouts, any other value the left/right bubble layouts; it is
     * read only in onCreateViewHolder, so changing it leaves holders already made as they are.
     */
    private Integer style = 1;

    public void setStyle(Integer style){
        this.style = style;
    }

    private boolean isSelect = false;

    /**
     * Turns selection mode on or off for every shown row and stores it for rows from later setData
     * calls; turning it off also clears each row's checked flag, then all rows redraw.
     */
    public void setSelect(boolean isSelect){
        this.isSelect = isSelect;
        if(chats != null && chats.size() > 0){
            for(Chat chat: chats){
                chat.setSelect(isSelect);
                if(!isSelect){
                    chat.setChcked(false);
                }
            }
        }
        notifyDataSetChanged();
    }
}
