/*
 * Shows a searched user's name and avatar, loaded from the account id of the bound Chat, and opens
 * UserInfoActivity for that account on click. The profile arrives asynchronously and is applied on
 * the main thread only if the holder still holds the same Chat instance.
 */
package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A user found by search; a click opens the user's profile.
 */
public class SearchUserItemHolder extends BaseViewHolder<Chat> {
    private final ImageView userIcon;
    private final TextView tvUserName;
    private Chat mChat;

    public SearchUserItemHolder(View itemView) {
        super(itemView);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.goActivity(mActivity, mChat.getAccountId(), false);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mChat = chat;
        // Cleared so that a recycled row does not show the previous user's name while the profile
        // loads; the avatar keeps its old image until the answer arrives.
        tvUserName.setText("");
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Compared by identity, so an answer for a Chat that has since been
                            // replaced is dropped.
                            if (mChat != chat) {
                                return;
                            }
                            tvUserName.setText(event.FirstName);
                            // The short name comes from the first and last names, the colour from
                            // the account id, and the size from the icon's layout width.
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int tileW) {

    }
}
