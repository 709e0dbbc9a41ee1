/*
 * Binds a selected-member entry that shows only the member's avatar, looked up by account id
 * through UserProxy. The avatar is drawn on the UI thread, and only if the holder still holds the
 * chat it was bound to. A lookup where ret is not 1 or the event is null leaves the icon as it
 * was.
 */
package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * 成员列表
 */

public class MemberSelectItemHolder extends BaseViewHolder<Chat> {

    private final ImageView userIcon;
    private Chat mChat;

    public MemberSelectItemHolder(View view) {
        super(view);

        userIcon = (ImageView) view.findViewById(R.id.user_icon);
    }

    @Override
    public void bindData(final Chat chat) {
        // Recorded before the request so the callback can detect that the row was rebound in the
        // meantime.
        mChat = chat;
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A late answer for an earlier chat is dropped so it cannot overwrite
                            // the current member's avatar.
                            if (mChat != chat) {
                                return;
                            }

                            //显示图标
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()),
                                    userIcon.getLayoutParams().width, userIcon);

                        }
                    });
                }
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }
}
