/*
 * Feeds a RecyclerView of chat rows from one list, chats, which merges loaded pages with items
 * added locally and also kept in temps. The loading methods setData, appendMore and appendNews add
 * incoming chats and sometimes re-sort newest first by ModifyTime; appendMore and appendNews first
 * drop any incoming item whose ID is already shown. Local items enter through appendItem or
 * insertData, then change through changeItemState or give way to a server copy through
 * replaceTemp. getItemViewType packs side and content kind into a two-digit code, and
 * onCreateViewHolder decodes it to pick the layout and holder class. A select mode shows check
 * boxes whose state comes from selectedMap, and voice holders are tracked so onDestroy can release
 * them.
 */
package com.garmeren.android.view.room;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatListAdapter extends RecyclerView.Adapter<BaseChatViewHolder> {
    /**
     * Mode values for switchMode; only in MODE_SELECT does onBindViewHolder show check boxes and
     * read selectedMap.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;

    public static final String TAG = "ChatListAdapter";

    private int mode = MODE_NORMAL;
    /**
     * Rows in display order: adapter position n is index n here, so every mutation must be
     * followed by a notify before the RecyclerView reads it again.
     */
    List<Chat> chats = new ArrayList<Chat>();
    /**
     * Locally added chats; setData appends them again after each reload so they survive a list
     * replacement, and delete and replaceTemp remove them from here as well as from chats.
     */
    List<Chat> temps = new ArrayList<Chat>();
    /**
     * Selected chats keyed by chat ID; this class only reads it when binding and clears it on
     * every switchMode.
     */
    Map<Long, Chat> selectedMap = new HashMap<>();
    /**
     * Each voice holder ever created, kept so onDestroy can release it; entries are never removed
     * here.
     */
    private List<VoiceChatViewHolder> voiceHolders = new ArrayList<VoiceChatViewHolder>();

    private FragmentActivity mActivity;

    public ChatListAdapter(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Clears the selection on every call, even when the mode is unchanged, then rebinds all rows
     * so check boxes appear or hide.
     */
    public void switchMode(int mode){
        this.mode = mode;
        selectedMap.clear();
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Replaces the content with chatList plus all temps and sorts, so a local item with ModifyTime
     * 300 lands above loaded items at 200. chatList must not be null.
     */
    public void setData(List<Chat> chatList) {
        chats.clear();
        chats.addAll(chatList);
        if (temps != null && temps.size() > 0) {
            chats.addAll(temps);
        }
        sort();
        notifyDataSetChanged();
    }

    /**
     * Appends an older page at the end after checkDuplicate removes already-shown IDs from the
     * caller's list itself. It re-sorts only when temps is non-empty and the last temp's TakenTime
     * is below the first new item's: last temp 50 and first new 80 sorts, 90 against 80 leaves the
     * page appended as given.
     */
    public void appendMore(List<Chat> chatList) {
        if (chatList == null || chatList.size() == 0) {
            return;
        }
        checkDuplicate(chatList);
        chats.addAll(chatList);
        if (temps != null && temps.size() > 0 && chatList.size() > 0) {
            if (temps.get(temps.size() - 1).TakenTime < chatList.get(0).TakenTime) {
                sort();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same as appendMore, but the remaining items go to the top in their given order.
     */
    public void appendNews(List<Chat> chatList) {
        if (chatList == null || chatList.size() == 0) {
            return;
        }
        checkDuplicate(chatList);
        chats.addAll(0, chatList);
        if (temps != null && temps.size() > 0 && chatList.size() > 0) {
            if (temps.get(temps.size() - 1).TakenTime < chatList.get(0).TakenTime) {
                sort();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes in place from chatList each item whose non-null ID equals the ID of some shown chat,
     * so the list must support iterator removal. Items with a null ID are always kept, and repeats
     * within chatList itself are not removed.
     */
    private void checkDuplicate(List<Chat> chatList){
        for(Iterator<Chat> iterator = chatList.iterator(); iterator.hasNext();){
            Chat chat = iterator.next();
            for(Chat c : chats){
                if(chat.ID != null && c.ID != null && chat.ID.longValue()==c.ID.longValue()){
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Only records the chats in temps, with no notify; they become visible on the next setData.
     */
    public void insertData(List<Chat> chatList) {
        temps.addAll(chatList);

    }

    /**
     * Puts the chat on top of both lists and refreshes without sorting; the same object then sits
     * in temps and chats.
     */
    public void appendItem(Chat chat) {
        temps.add(0, chat);
        chats.add(0, chat);
        notifyDataSetChanged();
    }


    /**
     * Orders by ModifyTime, newest first; equal times compare as 0 and keep their order.
     */
    private void sort() {
        Collections.sort(chats, new Comparator<Chat>() {
            @Override
            public int compare(Chat chat1, Chat chat2) {
                return chat1.ModifyTime < chat2.ModifyTime ? 1 : (chat1.ModifyTime > chat2.ModifyTime ? -1 : 0);
            }
        });
    }

    /**
     * Copies the content fields onto the first shown chat with the same ID, in place; state and
     * times are left as they were. Nothing happens when no ID matches, and every ID involved must
     * be non-null since it is unboxed.
     */
    public void update(Chat chat) {
        for (Chat c : chats) {
            if (chat.ID.longValue() != c.ID.longValue()) {
                continue;
            }
            c.Title = chat.Title;
            c.Message = chat.Message;
            c.FileUrl = chat.FileUrl;
            c.PageUrl = chat.PageUrl;
            c.Address = chat.Address;
            c.Lat = chat.Lat;
            c.Log = chat.Log;
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Removes the first ID match from temps, then from chats; the refresh happens only when a row
     * was removed from chats.
     */
    public void delete(Chat chat) {
        for (Iterator<Chat> iterator = temps.iterator(); iterator.hasNext(); ) {
            if (chat.ID.longValue() == iterator.next().ID.longValue()) {
                iterator.remove();
                break;
            }
        }
        for (Iterator<Chat> iterator = chats.iterator(); iterator.hasNext(); ) {
            Chat c = iterator.next();
            if (chat.ID.longValue() != c.ID.longValue()) {
                continue;
            }
            iterator.remove();
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Same removal from chats as delete but leaves the refresh to the caller, for removing several
     * items before one notify.
     */
    public void deleteWithoutNotify(Chat chat){
        for (Iterator<Chat> iterator = chats.iterator(); iterator.hasNext(); ) {
            Chat c = iterator.next();
            if (chat.ID.longValue() != c.ID.longValue()) {
                continue;
            }
            iterator.remove();
            break;
        }
    }

    /**
     * Drops the placeholder with tempId from both lists, then adds newChat to chats only and sorts
     * so it takes its place by ModifyTime. newChat is added even if no placeholder matched.
     */
    public void replaceTemp(Long tempId, Chat newChat) {
        for (Iterator<Chat> iterator = temps.iterator(); iterator.hasNext(); ) {
            Chat chat = iterator.next();
            if (tempId.longValue() == chat.ID.longValue()) {
                iterator.remove();
                break;
            }
        }
        for (Iterator<Chat> iterator = chats.iterator(); iterator.hasNext(); ) {
            Chat chat = iterator.next();
            if (tempId.longValue() == chat.ID.longValue()) {
                iterator.remove();
                break;
            }
        }
        chats.add(newChat);
        sort();
        notifyDataSetChanged();
    }

    /**
     * Sets the state on the first match in each list; when appendItem put one object in both, it
     * is simply set twice. It always notifies, matched or not.
     */
    public void changeItemState(Long tempId, int state) {
        for (Chat chat : temps) {
            if (tempId.longValue() == chat.ID.longValue()) {
                chat.state = state;
                break;
            }
        }
        for (Chat chat : chats) {
            if (tempId.longValue() == chat.ID.longValue()) {
                chat.state = state;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Decodes the code from getItemViewType: 16 gives the right-hand layout with voice content, 9
     * gives the centered layout with YouTube content. Code 8 and any other unmatched digit fall to
     * the full holder.
     */
    @Override
    public BaseChatViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        BaseChatViewHolder viewHolder;
        // tens digit: 1 = own message (right), 2 = others (left), otherwise centered; units digit: content type
        int type = viewType / 10;
        int contentType = viewType % 10;
        if (type == 1) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_right, parent, false);
        } else if (type == 2) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_left, parent, false);
        } else {
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_item_center, parent, false);
        }
        ViewGroup contentLayout = (ViewGroup) view.findViewById(R.id.content_layout);
        switch (contentType) {
            case 0:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_text_content, parent, false));
                viewHolder = new TextChatViewHolder(view, (type == 1));
                break;
            case 1:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_pic_content, parent, false));
                // Image, video and voice rows clear the content layout's background color so only
                // the media shows.
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = new ImageChatViewHolder(view, (type == 1));

                break;
            case 2:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_map_content, parent, false));
                viewHolder = new MapChatViewHolder(view, (type == 1));

                break;
            case 3:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_broadcast, parent, false));
                viewHolder = new BroadcastChatViewHolder(view, (type == 1));

                break;
            case 4:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_file_content, parent, false));
                viewHolder = new FileChatViewHolder(view, (type == 1));

                break;
            case 5:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_video_content, parent, false));
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = new VideoChatViewHolder(view, (type == 1));
                break;
            case 6:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_voice_content, parent, false));
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = new VoiceChatViewHolder(view, (type == 1));
                // Recorded so onDestroy can release it later.
                voiceHolders.add((VoiceChatViewHolder) viewHolder);
                break;
            case 7:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_profile_content, parent, false));
                viewHolder = new ProfileChatViewHolder(view, (type == 1));
                break;
            case 9:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_youtube_content, parent, false));
                viewHolder = new YoutubeChatViewHolder(view, (type == 1));
                break;
            default:
                contentLayout.addView(LayoutInflater.from(mActivity).inflate(R.layout.chat_item_full_content, parent, false));
                viewHolder = new FullChatViewHolder(view, (type == 1));
                break;

        }
        // The forwarding click hook reads itemClickListener at click time, so a listener set after
        // the holder was created still applies. configClick runs last, after the adapter, activity
        // and hook are in place.
        viewHolder.setAdapter(this);
        viewHolder.setActivity(mActivity);
        viewHolder.setExClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick();
                }
            }
        });
        viewHolder.configClick();
        return viewHolder;
    }

    /**
     * The checked state is set only in select mode; the lookup uses the chat's boxed ID as the
     * selectedMap key.
     */
    @Override
    public void onBindViewHolder(BaseChatViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.bindData(chat);
        holder.setCheckVisible(mode==MODE_SELECT);
        if(mode==MODE_SELECT){
            holder.setChecked(selectedMap.containsKey(chat.ID));
        }
    }

    /**
     * IDs in display order; each ID is unboxed, so a null ID throws here.
     */
    public long[] getItemIds(){
        long[] retValue = new long[chats.size()];
        for(int i=0;i<chats.size();i++){
            retValue[i] = chats.get(i).ID;
        }
        return retValue;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * The side is chosen by comparing the absolute AccountID with the current account: AccountID
     * -42 with ACCOUNT_ID 42 on a Type 4 chat gives 4 + 10 = 14, a right-hand file row. Type -2
     * gets no side and stays 9, centered.
     */
    @Override
    public int getItemViewType(int position) {
        Chat chat = chats.get(position);
        int type = getContentType(chat);
        if (chat.Type != -2) {
            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                type += 10;
            } else {
                type += 20;
            }
        }
        return type;
    }

    /**
     * Checks run in priority order and the first match wins; each returned digit selects the
     * holder class used in onCreateViewHolder.
     */
    private int getContentType(Chat chat) {
        if (chat.Type == -2) {
            return 9;
        }

        if (chat.Type == 4) {
            return 4;
        }

        if (chat.Type == 8) {
            return 2;
        }
        if (chat.Type == 11) {
            return 7;
        }

        // A PageUrl marks a broadcast row when Type is 14 or the URL ends with m3u8.
        if (!TextUtils.isEmpty(chat.PageUrl) && (chat.Type == 14 || chat.PageUrl.endsWith("m3u8"))) {
            return 3;
        }
        // Only when FileUrl is set and PageUrl is empty. If FileUrl is an integer string, the
        // extension is read from AudioUrl instead. The mp4 and m4a checks are case-sensitive,
        // while the image check lowercases, so PHOTO.JPG returns 1. An unrecognized ending falls
        // through to the text check below.
        if (!TextUtils.isEmpty(chat.FileUrl) && TextUtils.isEmpty(chat.PageUrl)) {
                String url = chat.FileUrl;
                if(Util.isInteger(url)){
                    url = chat.AudioUrl;
                }
                if (url.endsWith("mp4")) {
                    return 5;
                }
                if (url.endsWith("m4a")) {
                    return 6;
                }
                if (url.toLowerCase().endsWith("jpg")
                        || url.toLowerCase().endsWith("png")
                        || url.toLowerCase().endsWith("gif")) {
                    return 1;
                }

        }

        // A message without a title is plain text (0); everything else that is left gets the full
        // layout (8).
        if (!TextUtils.isEmpty(chat.Message) && TextUtils.isEmpty(chat.Title)) {
            return 0;
        }

        return 8;
    }


    /**
     * Returns the smallest ModifyTime among chats with ID of at least 0, using 0 as "none yet":
     * IDs 5, 6 and -1 at times 300, 200 and 100 give 200. It returns null for an empty list and 0
     * when no chat qualifies.
     */
    public Long getLastItemTime() {
        if (chats.size() > 0) {
            Long lastTime = 0L;
            for (Chat chat : chats) {
                if (chat.ID >= 0 && (chat.ModifyTime < lastTime || lastTime == 0)) {
                    lastTime = chat.ModifyTime;
                }
            }
            return lastTime;
        }
        return null;
    }

    /**
     * Keeps the chat with the largest ModifyTime, so AMA items at 10 and 40 return the one at 40.
     * It returns null when the list is empty or holds no AMA item.
     */
    public Chat getLatestAMAItem() {
        if (chats.size() > 0) {
            Chat chat = null;
            Long latestTime = 0L;
            for (Chat c : chats) {
                // Only AMA items (SubType 101 to 105) count, so the newest of them is returned.
                if (c.SubType > 105 || c.SubType < 101) {
                    continue;
                }
                if (c.ModifyTime > latestTime || latestTime == 0) {
                    latestTime = c.ModifyTime;
                    chat = c;
                }
            }
            return chat;
        }
        return null;
    }

    /**
     * Calls onDestroy on every voice holder created by this adapter.
     */
    public void onDestroy(){
        for(VoiceChatViewHolder viewHolder : voiceHolders){
            viewHolder.onDestroy();
        }
    }

    /**
     * Optional; when null, the forwarding click hook does nothing.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick();
    }

    /**
     * Returns the map's live values view, not a copy, in HashMap order; a later switchMode empties
     * it.
     */
    public Collection<Chat> getSelectedList(){
        return selectedMap.values();
    }
}
