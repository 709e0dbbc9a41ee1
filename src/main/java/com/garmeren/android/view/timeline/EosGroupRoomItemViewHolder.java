/*
 * A group row for the share flow. With shareMode set, a tap posts a ShareChatRoomEvent on the
 * event bus naming this group, in place of the row's usual behaviour. The chat is kept from
 * bindData so the click listener can read it.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.ShareChatRoomEvent;
import com.garmeren.android.model.Chat;

/**
 * Group chat row that, in share mode, picks the group as the share target instead of opening it.
 */
public class EosGroupRoomItemViewHolder extends EosGroupItemViewHolder {

    private Chat mChat;

    public EosGroupRoomItemViewHolder(View itemView, boolean shareMode) {
        super(itemView);
        if (shareMode) {
            // Set only in share mode; otherwise the parent's click handling stays as it is.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before binding, or on rows whose chat has no onChain extra info, post
                    // nothing. The displayed group name is sent in two of the event's fields.
                    if (mChat != null && !TextUtils.isEmpty(mChat.getExtraInfo("onChain"))) {
                        // Type 2 marks a group target; the group's key is the target.
                        EventBus.getBus().post(new ShareChatRoomEvent(mChat.getExtraInfo("onChain"), 2, nameView.getText().toString(), mChat.tag_Action, nameView.getText().toString()));
                    }
                }
            });
        }
    }

    @Override
    public void bindData(Chat chat) {
        // Stored before the parent binds, so the listener always reads the chat this row currently
        // shows.
        mChat = chat;
        super.bindData(chat);
    }
}
