/*
 * Binds one Chat into a timeline row that shows the sender's avatar, name and relative send time,
 * an optional attached image, a title and a message. The constructor looks up the views once and
 * installs the click listeners. bindData then refreshes every view each time the holder is reused.
 * Both listeners read the chat field at click time, so a recycled holder always acts on the chat
 * bound last. In selection mode a click posts a SelectItemEvent and finishes the activity;
 * otherwise it opens the attached image or the item itself.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChatNormalHolder extends BaseViewHolder<Chat> {

    public TextView sendTimeView;
    public TextView titleView;
    public TextView senderNameView;
    public ImageView senderHeadView;
    public TextView messageView;
    public ImageView imageView;
    public View actionLayout;
    /**
     * The Chat passed to the latest bindData call. It stays null until the first bind, and both
     * click listeners read it.
     */
    public Chat chat;

    public ChatNormalHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        senderHeadView = itemView.findViewById(R.id.sender_head_view);
        senderNameView = itemView.findViewById(R.id.sender_name_view);
        sendTimeView = itemView.findViewById(R.id.send_time_view);
        titleView = itemView.findViewById(R.id.text_title_view);
        messageView = itemView.findViewById(R.id.text_content_view);
        imageView = itemView.findViewById(R.id.image_content_view);
        // In selection mode, tapping the image picks the chat just like tapping the row. Otherwise
        // it opens the signed file URL in ContainerActivity, but only when signing gives a
        // non-empty string.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else {
                    if (!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl)))
                        ContainerActivity.go(imageView.getContext(), 4, TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else {
                    // Opens the bound chat through ActivityHelper, using the activity and channel
                    // supplied by the base holder.
                    ActivityHelper.goItem(mActivity, channel, chat);
                }
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        chat = item;
        String sender = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // Math.abs makes a negative AccountID give the same avatar and colour as its positive
        // value. For example, -42 and 42 both load with 42.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(chat.AccountID), sender, Util.getBackgroundColor(Math.abs(chat.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), chat.CreateTime));
        senderNameView.setText(chat.getAccountName());

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            imageView.setVisibility(View.VISIBLE);
            // The image is sized to one category tile before loading starts, so the row keeps a
            // fixed slot while Picasso fetches the picture.
            imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
            imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            RequestCreator requestCreator = Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(chat.FileUrl));
            String imageUrl = chat.FileUrl;
            requestCreator.error(R.mipmap.photolib_white);
            // Util.parseImageUrlSize takes a width and height from the file URL, given the tile
            // width, and Util.resize adjusts that pair. onlyScaleDown then stops Picasso from
            // enlarging images smaller than the pair.
            int[] size = Util.parseImageUrlSize(imageUrl, imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
            size = Util.resize(size[0], size[1]);
            requestCreator.resize(size[0], size[1]);
            requestCreator.onlyScaleDown();
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // On success the view switches to wrap_content, so the row fits the decoded
                    // bitmap rather than the tile.
                    imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                @Override
                public void onError() {
                    // On failure the tile size is restored, so the error icon fills a tile-sized
                    // slot.
                    imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                    imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
                }
            });
        } else {
            // The image is hidden explicitly so a recycled holder does not keep showing the
            // previous chat's picture.
            imageView.setVisibility(View.GONE);
        }

        // The title and the message are each hidden when empty, so no blank text line takes up
        // space.
        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Message)) {
            messageView.setText(chat.Message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        // The action row is hidden for file attachments and shown again for other chats, so a
        // recycled holder does not keep it hidden once a file chat has been bound.
        if(chat.hasExtraInfo("file")){
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tile width is ignored because this row sizes its image from the category tile dimensions
     * instead.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

}
