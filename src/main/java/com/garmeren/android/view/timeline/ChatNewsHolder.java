/*
 * Fills a news-style timeline tile from a Chat: a cover image, a source label, the time since the
 * last change and the title. bindData sizes the cover, loads it (with a scale animation on success
 * and a shadow image on error), and wires taps either to select-and-finish or to the multi-click
 * handler. setTileWidth only stores the width, which bindData reads for chats marked with a
 * "t_showBig" extra.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatNewsHolder extends BaseViewHolder<Chat> {
    private static final String TAG="ChatPeriscopeHolder";

    public TextView fromView;
    public TextView timeView;
    public ImageView coverView;
    public TextView titleView;

    public Chat chat;
    public Event event;
    /**
     * Zero until setTileWidth is called, and read only for chats with the "t_showBig" extra.
     */
    private int tileWidth;

    public ChatNewsHolder(View itemView){
        super(itemView);
        this.fromView = (TextView) itemView.findViewById(R.id.from_text_view);
        this.timeView=(TextView)itemView.findViewById(R.id.time_view);
        this.coverView=(ImageView) itemView.findViewById(R.id.cover_image_view);
        this.titleView = (TextView) itemView.findViewById(R.id.title_view);
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        if(chat.hasExtraInfo("t_showBig")){
            // A big chat gets a full-width cover at 3/5 of its height; for example, a 500 px tile
            // gives 500 by 300. The layout params themselves are changed.
            coverView.getLayoutParams().width = tileWidth;
            coverView.getLayoutParams().height = tileWidth * 3 / 5;
        }
        String displayName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The load size is taken after any enlargement above, so Picasso and FaceLoader both
        // follow the final cover size.
        final int[] size = Util.resize(coverView.getLayoutParams().width, coverView.getLayoutParams().height);
        if(chat.FileUrl != null && chat.FileUrl.length() > 0){
            String imageUrl = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(coverView.getContext()).load(imageUrl).resize(size[0], size[1]).centerCrop().into(coverView, new Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(coverView).start();
                }

                @Override
                public void onError() {
                    coverView.setImageResource(R.mipmap.shadow);
                }
            });
        }else{
            // Without a file URL, a generated face built from the account id, the short name and a
            // colour derived from that id is drawn at the computed width.
            FaceLoader.load(mActivity, chat.AccountID, displayName, Util.getBackgroundColor(chat.AccountID),
                    size[0], coverView);
        }

        // The source label comes from the "src" extra and is set only when that extra exists.
        if(chat.hasExtraInfo("src")){
            fromView.setText(chat.getExtraInfo("src"));
        }
        timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        titleView.setText(chat.Title);

        // In select mode, a tap posts a SelectItemEvent and finishes the activity; otherwise taps
        // go to the multi-click handler.
        if(isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        }else{
            setOnMultiClick(itemView);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }


    @Override
    public void onSingleClicked() {
        // A single tap opens the item screen for this channel and chat through
        // ActivityHelper.goItem.
        ActivityHelper.goItem(mActivity, channel, chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap opens the chat list, as in the full holder.
        forChatList();
    }

}
