/*
 * Binds a Chat to a bare square tile that holds only a theme image and a title. setTileWidth sizes
 * both the image and the whole item view to one square, and bindData uses that width for the image
 * request. The image scales in once it loads, or a generated face is shown when the chat has no
 * file.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatSimpleNormalHolder extends BaseViewHolder<Chat> {
    public TextView titleView;
    public ImageView themeView;
    /**
     * Square size from setTileWidth, 0 until that is called; it feeds Util.resize and the fallback
     * face size.
     */
    private int width;
    public Chat chat;

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        themeView.getLayoutParams().width = width;
        themeView.getLayoutParams().height = width;

        // Here the item view itself is also forced to the square size, not just the image.
        itemView.getLayoutParams().width = width;
        itemView.getLayoutParams().height = width;
    }

    public ChatSimpleNormalHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.text);
        themeView = (ImageView) view.findViewById(R.id.icon);
        // Selection mode is decided once, at construction; the listener reads chat when clicked,
        // so it uses the last bound chat.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        // a live stream not modified for five minutes is shown as a replay
        if (chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") &&
                System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
            // This tile shows no status, but the rewritten URL stays on the Chat object for
            // whatever reads it later.
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            int[] size = Util.resize(width, width);
            String url = TransferMgr.signUrl(this.chat
                    .FileUrl);
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(themeView, new Callback() {
                @Override
                public void onSuccess() {
                    // The scale animation runs only after a successful load, not for the fallback
                    // face.
                    new ImageScaleAnimation(themeView).start();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            FaceLoader.load(itemView.getContext(), Math.abs(chat.AccountID), Util
                    .getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor
                    (chat.AccountID), width, themeView);
        }

        titleView.setText(this.chat.Title);
    }

    /**
     * A single click passes the bound chat to forChat; a double click calls forChatList.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
