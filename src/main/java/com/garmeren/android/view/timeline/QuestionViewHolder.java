/*
 * Shows a chat-derived question as a timeline row, filling only its title from the bound data.
 * bindData keeps the chat so a click on the row can hand it to forChat, and it parses the message
 * into an Answer.
 */
package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.sat.Answer;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

public class QuestionViewHolder extends BaseViewHolder<Chat> {
    private FontTextView tvDate;
    private FontTextView tvTitle;
    private RoundedImageView imgQuestionType;
    private RoundedImageView imgQuestionDifficulty;
    public Chat chat;
    Gson mgson;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        tvDate = (FontTextView) itemView.findViewById(R.id.tv_time);
        tvTitle = (FontTextView) itemView.findViewById(R.id.tv_title);
        imgQuestionType = (RoundedImageView) itemView.findViewById(R.id.img_question_type);
        imgQuestionDifficulty = (RoundedImageView) itemView.findViewById(R.id.img_question);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        chat = item;
        mgson = new Gson();
        // Gson throws on a message that is not valid JSON, so a malformed Message makes binding
        // fail; a new Gson instance is built on every bind.
        Answer answer = mgson.fromJson(chat.Message.toString(),Answer.class);
        tvTitle.setText(chat.Title);
    }

    @Override
    public void onSingleClicked() {
        super.onSingleClicked();
    }

    @Override
    public void setTileWidth(int width) {

    }
}
