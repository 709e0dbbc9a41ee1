/*
 * Placeholder row that shows the chat's Message text in the empty_content view and ignores the
 * tile width, so its size comes from the layout alone.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class ChatTimeLineEmpty extends BaseViewHolder<Chat> {

    private Chat mChat;

    private TextView emptyContent;

    public ChatTimeLineEmpty(View itemView) {
        super(itemView);

        emptyContent = itemView.findViewById(R.id.empty_content);
    }

    @Override
    public void bindData(Chat chat) {
        this.mChat = chat;
        emptyContent.setText(mChat.Message);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
