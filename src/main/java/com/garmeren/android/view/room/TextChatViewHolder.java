/*
 * Shows a plain text chat message. It offers detail and copy, plus edit for the author. A single
 * tap only records its time, and a second tap soon after opens the message full screen.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;

import java.util.List;

public class TextChatViewHolder extends BaseChatViewHolder {
    public TextView textView;
    public TextChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        textView = (TextView)tile.findViewById(R.id.text_content_view);

        goItemBtn.setVisibility(View.GONE);
    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        textView.setText(chat.Message);

    }

    @Override
    protected void configClick() {
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(itemClickListener);
    }

    /**
     * Time in milliseconds of the last tap that did not open the full screen view; 0 until the
     * first tap.
     */
    long prevClick = 0L;

    @Override
    protected void executeClick() {
        // a second click within 500 ms opens the text full screen
        if (System.currentTimeMillis() - prevClick < 500) {
            showTextFullScreen(chat.Message);
        } else {
            // Only a tap outside the window updates prevClick. Any further tap within 500 ms of
            // that stored tap also opens the full screen view.
            prevClick = System.currentTimeMillis();
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> actionList = NameValue.list();
        actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        actionList.add(new NameValue(itemView.getContext().getString(R.string.copy), ACTION_COPY));
        // The comparison ignores sign, so AccountID -7 with ACCOUNT_ID 7 still shows edit.
        if (Math.abs(chat.AccountID)== AppConfiguration.get().ACCOUNT_ID){
                actionList.add(new NameValue(itemView.getContext().getString(R.string.edit), ACTION_EDIT));
        }
        return actionList;
    }
}
