/*
 * Fills a tile from a Chat: title, a cover image loaded from a signed URL, an icon with a live or
 * viewer count, an optional duration, and the owner's avatar and name. When the chat has a
 * ReferenceID, the counts, duration and owner come from the referenced chat, fetched
 * asynchronously and applied only if the holder still shows the same chat. In selection mode a tap
 * posts a SelectItemEvent and closes the activity. Otherwise single and double taps go through the
 * base class's multi-click handling to forChat and forChatList.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Chat as VS entry holder
 */
public class ChatVSHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatVSHolder";
    private TextView tvTitle;
    private ImageView imageView;
    private ImageView flagImage;
    private ImageView headimageView;
    private TextView tvName;
    private TextView num;
    private TextView totalTime;
    /**
     * Set by bindData; the asynchronous reply compares against it to drop results for a previously
     * bound chat, and single taps open it.
     */
    public Chat chat;
    public Chat linkChat;

    public ChatVSHolder(View itemView) {
        super(itemView);
        this.tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        imageView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        flagImage = (ImageView) itemView.findViewById(R.id.flagImage);
        headimageView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        tvName = (TextView) itemView.findViewById(R.id.user_name_view);
        num = (TextView) itemView.findViewById(R.id.price_amount_view);
        totalTime = (TextView) itemView.findViewById(R.id.tv_time);
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        setChatData(chat);
    }

    public void setChatData(final Chat chat) {
        if (chat != null) {
            // A PageUrl ending in "-.m3u8" is rewritten once ModifyTime is more than FIVE_MINUTES
            // in the past. The subtraction uses currentTimeMillis, so ModifyTime must be in
            // milliseconds. The bound Chat object itself is modified, so every other holder of it
            // sees the new URL.
            if (chat.PageUrl.endsWith("-.m3u8")) {
                if (System.currentTimeMillis() - chat.ModifyTime > Constant.FIVE_MINUTES) {
                    chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                }
            }

            tvTitle.setText((chat).getTitle());
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                // The cover URL is signed before loading; on a load error Picasso shows the grey
                // colour resource in its place.
                final String url = TransferMgr.signUrl(chat.FileUrl);
                Picasso.with(imageView.getContext()).load(url).error(R.color.grey).into(imageView);
            } else {
                imageView.setBackgroundResource(R.color.grey);
            }

            // A non-zero ReferenceID means the displayed stats belong to another chat, which is
            // fetched here. Zero uses this chat directly.
            if (chat.ReferenceID != 0) {
                ChatProxy.getInstance().getChat(chat.ReferenceID, new ChatCallback() {
                    @Override
                    public void callback(final Chat ch, final List<Comment> news) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compared by reference to the chat captured at bind time, so a
                                // late reply after rebinding is ignored.
                                if (ch != null && ChatVSHolder.this.chat == chat) {
                                    setNum(ch);
                                }
                            }
                        });
                    }
                });
            } else {
                setNum(chat);
            }

            // Selection mode returns the chosen chat to the event bus subscriber and finishes the
            // hosting activity.
            if (isSelectFunction()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getBus().post(new SelectItemEvent(chat));
                        mActivity.finish();
                    }
                });
            } else {
                setOnMultiClick(itemView);
            }

        }
    }

    private void setNum(final Chat ch) {
        String userName = Util.getShortName(ch.m_FirstName, ch.m_LastName);
        // SubType 21 shows LiveCount with the friends icon; every other subtype shows ViewerCount
        // with the viewer icon.
        if (ch != null && ch.SubType == 21) {
            this.flagImage.setImageResource(R.mipmap.poollive_friends);
            this.num.setText(ch.LiveCount + "");
        } else {
            this.flagImage.setImageResource(R.mipmap.poollive_viewer);
            this.num.setText(ch.ViewerCount + "");
        }
        // For SubType 22, PhotoID * 10 is shown as seconds in "h : mm : ss" form, with the hour
        // part omitted when zero.
        if (ch != null && ch.SubType == 22) {
            this.totalTime.setVisibility(View.VISIBLE);
            String one = "";
            // Example: PhotoID 400 gives 4000 s, so hours is 1, minutes is 400 / 60 = 6 and
            // seconds is 40, giving "1 : 06 : 40". PhotoID 3 gives 30 s and "00 : 30".
            if ((ch.PhotoID * 10) / 3600 > 0) {
                one = ((ch.PhotoID * 10) / 3600) + " : ";
            }
            String two = "";
            String three = "";
            if (((ch.PhotoID * 10) % 3600) / 60 >= 10) {
                two = one + (((ch.PhotoID * 10) % 3600) / 60) + " : ";
            }
            if (((ch.PhotoID * 10) % 3600) / 60 >= 0 && ((ch.PhotoID * 10) % 3600) / 60 < 10) {
                two = one + "0" + (((ch.PhotoID * 10) % 3600) / 60) + " : ";
            }
            if ((ch.PhotoID * 10) % 60 >= 10) {
                three = two + ((ch.PhotoID * 10) % 60);
            } else {
                // A zero seconds part is written as "00", and one from 1 to 9 gets a leading zero.
                if ((ch.PhotoID * 10) % 60 > 0) {
                    three = two + "0" + ((ch.PhotoID * 10) % 60);
                } else {
                    three = two + "00";
                }
            }
            this.totalTime.setText(three);
        } else {
            this.totalTime.setVisibility(View.GONE);
        }

        if (headimageView != null) {
            // Math.abs keeps the avatar and colour lookup on the same id when AccountID is stored
            // negative.
            FaceLoader.load(headimageView.getContext(), Math.abs(ch.AccountID), userName, Util.getBackgroundColor(Math.abs(ch.AccountID)), this.headimageView.getLayoutParams().width, headimageView);
        }
        tvName.setText(ch.getAccountName());
    }

    @Override
    public void onSingleClicked() {
        // Reached through setOnMultiClick for a single tap, and opens the bound chat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap opens the chat list instead of the single chat.
        forChatList();
    }

}
