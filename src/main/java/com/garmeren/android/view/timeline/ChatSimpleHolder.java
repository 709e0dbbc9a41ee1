/*
 * Binds a Chat to a compact timeline row with a square theme image, the title, a live or replay
 * status and a line showing views and age. setTileWidth stores the square size, which bindData
 * later uses for the image request and for the fallback face. The click wiring is fixed once in
 * the constructor, and because the listeners read the chat field when clicked, they follow each
 * new bind.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatSimpleHolder extends BaseViewHolder<Chat> {
    public TextView titleView;
    public TextView statusView;
    public TextView infoView;
    public ImageView themeView;
    /**
     * Square image size in pixels from setTileWidth; it is 0 until that is called, and 0 is what
     * resize and FaceLoader then receive.
     */
    private int width;

    public Chat chat;

    public View actionLayout;

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        themeView.getLayoutParams().width = width;
        themeView.getLayoutParams().height = width;
    }

    public ChatSimpleHolder(View view) {
        super(view);
        actionLayout = view.findViewById(R.id.action_layout);
        titleView = (TextView) view.findViewById(R.id.title);
        statusView = (TextView) view.findViewById(R.id.status);
        infoView = (TextView) view.findViewById(R.id.info);
        themeView = (ImageView) view.findViewById(R.id.icon);

        // Wired once here; the listener reads the chat field at click time, so it acts on the most
        // recently bound chat.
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
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            int[] size = Util.resize(width, width);
            String url = TransferMgr.signUrl(this.chat
                    .FileUrl);
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(themeView, new Callback() {
                @Override
                public void onSuccess() {
                    // The scale animation plays only after the image loads successfully.
                    new ImageScaleAnimation(themeView).start();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // With no file, the theme shows a generated face drawn at the stored width.
            FaceLoader.load(itemView.getContext(), Math.abs(chat.AccountID), Util
                    .getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor
                    (chat.AccountID), width, themeView);
        }

        titleView.setText(this.chat.Title);

        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            statusView.setVisibility(View.VISIBLE);
            // Live means a URL still ending in -.m3u8, an rtmp or rtsp stream, or an .m3u8 URL
            // containing youtu. A stale URL rewritten above to -event.m3u8 shows the replay text
            // unless another rule matches it.
            if (this.chat.PageUrl.endsWith("-.m3u8") || this.chat.PageUrl.startsWith("rtmp") ||
                this.chat.PageUrl.startsWith("rtsp") ||
                (this.chat.PageUrl.endsWith(".m3u8") && this.chat.PageUrl.contains("youtu"))) {
                statusView.setText(ApplicationContext.getApplication()
                        .getString(R.string.broadcast_state_living));
            } else {
                statusView.setText(ApplicationContext.getApplication()
                        .getString(R.string.broadcast_state_replay));
            }
        } else {
            statusView.setVisibility(View.GONE);
        }
        // Chats of type 50 get no info line; Type must be non-null here, because intValue is
        // called on it.
        if (this.chat.Type.intValue() == 50) {
            infoView.setVisibility(View.GONE);
        } else {
            // Builds text in the form count, views word, a bullet, the relative modify time and
            // the ago word; a null ViewerCount is printed as null.
            infoView.setText(this.chat.ViewerCount + " " + infoView.getContext()
                    .getString(R.string.views) + " \u2022 " +
                    DateUtil.getDateTimeAgo(infoView.getContext(), this.chat.ModifyTime) +
                    infoView.getContext().getResources().getString(R.string.ago));

            infoView.setVisibility(View.VISIBLE);
        }
        // actionLayout may be absent from the layout, so both branches check it; a file chat hides
        // it, and any other chat shows it again on a recycled row.
        if (chat.hasExtraInfo("file") && actionLayout != null) {
            actionLayout.setVisibility(View.GONE);
        } else if (actionLayout != null) {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
