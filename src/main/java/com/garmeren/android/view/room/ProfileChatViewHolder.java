/*
 * Renders a chat message that shares a person's profile: avatar, name from Title and an optional
 * description from Message. bindData resolves FileUrl into an image source for the avatar, with
 * the people mipmap as fallback. A tap does not use the chat's own account. executeClick fetches
 * the event named by ReferenceID and opens the profile of that event's AccountID, posting the
 * navigation through uiHandler.
 */
package com.garmeren.android.view.room;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileChatViewHolder extends BaseChatViewHolder {
    public ImageView userHeadView;
    public TextView userNameView;
    public TextView userDescriptionView;

    public ProfileChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        userHeadView = (ImageView) tile.findViewById(R.id.user_head_view);

        userNameView = (TextView) tile.findViewById(R.id.user_name_view);

        userDescriptionView = (TextView) tile.findViewById(R.id.user_description_view);

    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        // goItemBtn shows only for a positive state, and getExtraAction adds detail only for zero
        // or negative states, so one of the two is offered.
        if (chat.state > 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }

        userNameView.setText(chat.Title);

        if (!TextUtils.isEmpty(chat.Message)) {
            userDescriptionView.setText(chat.Message);
            userDescriptionView.setVisibility(View.VISIBLE);
        } else {
            userDescriptionView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.FileUrl)) {

            String imageUrl;
            // An http or https FileUrl is signed. A value that Util.validateNumber accepts is a
            // StreamEntry id whose path is used, or null when no row exists. Anything else is a
            // local path.
            if (!chat.FileUrl.startsWith("http://") && !chat.FileUrl.startsWith("https://")) {
                if (Util.validateNumber(chat.FileUrl)) {
                    StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                    imageUrl = entry != null ? entry.path : null;
                } else {
                    imageUrl = chat.FileUrl;
                }
            } else {
                imageUrl = TransferMgr.signUrl(chat.FileUrl);
            }
            // The avatar is scaled to the view's layout size and center-cropped. A failed load
            // falls back to the people mipmap, which is also used when FileUrl is empty.
            Picasso.with(userHeadView.getContext()).load(imageUrl).resize(userHeadView.getLayoutParams().width,
                    userHeadView.getLayoutParams().height).centerCrop().into(userHeadView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    userHeadView.setImageResource(R.mipmap.people);
                }
            });
        } else {
            userHeadView.setImageResource(R.mipmap.people);
        }

    }

    @Override
    protected void configClick() {
        userHeadView.setOnClickListener(itemClickListener);
        userNameView.setOnClickListener(itemClickListener);
        userDescriptionView.setOnClickListener(itemClickListener);
        userHeadView.setOnLongClickListener(this);
        userNameView.setOnLongClickListener(this);
        userDescriptionView.setOnLongClickListener(this);
    }

    /**
     * Created when the holder is constructed, so posted work runs on the looper of the thread that
     * built it.
     */
    public Handler uiHandler = new Handler();

    @Override
    protected void executeClick() {
        if (chat != null) {
            // The profile's account comes from the event found by ReferenceID, not from the chat.
            EventProxy.getInstance().getEvent(chat.ReferenceID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // Posting through uiHandler makes the navigation run on the holder's looper,
                    // whichever thread delivers the callback.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityHelper.goProfile(itemView.getContext(), event.AccountID);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> actionList = NameValue.list();
        if (chat.state <= 0) {
            actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        }
        return actionList;
    }
}
