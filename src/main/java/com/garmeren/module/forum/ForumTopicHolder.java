/*
 * Binds a Chat to one row of a forum topic list, filling in the author, relative time, title,
 * content, attachment marker and comment count. Items whose SubType is 100 get a different look: a
 * colour background, a hot icon, and no extra-info block. Every view whose visibility depends on
 * the data is set both ways on each bind, so a recycled row never keeps the previous item's state.
 * Tapping the row opens ItemActivity for the bound chat.
 */
package com.garmeren.module.forum;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

public class ForumTopicHolder extends BaseViewHolder<Chat> {

    private final View mView;

    private final TextView nameView;

    private final TextView timeView;

    private final TextView descriptionView;

    private final TextView commentView;

    private final TextView chatCountIcon;

    /**
     * Kept so the row click listener opens whichever chat was bound last.
     */
    private Chat chat;

    private final TextView readMore;


    private final TextView viewCountTitle;

    private final TextView viewCountMsg;

    private final TextView forumMessageView;

    private final ImageView ivImgSmallIcon;

    private final LinearLayout llMoreInfo;

    private final ImageView ivHotIcon;


    public ForumTopicHolder(View view) {
        super(view);
        mView = view;
        nameView = (TextView) mView.findViewById(R.id.user_name_view);
        timeView = (TextView) mView.findViewById(R.id.time_view);
        descriptionView = (TextView) mView.findViewById(R.id.description_view);
        // Makes links inside the title text clickable.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) mView.findViewById(R.id.chat_count_view);
        chatCountIcon = (TextView) mView.findViewById(R.id.chat_count_icon);
        readMore = (TextView) mView.findViewById(R.id.read_more);
        viewCountTitle = (TextView) mView.findViewById(R.id.view_count_title);
        viewCountMsg = (TextView) mView.findViewById(R.id.view_count_msg);
        forumMessageView = (TextView) mView.findViewById(R.id.forum_message_view);
        ivImgSmallIcon = (ImageView) mView.findViewById(R.id.iv_img_small_icon);
        llMoreInfo = (LinearLayout) mView.findViewById(R.id.ll_more_info);

        ivHotIcon = (ImageView) mView.findViewById(R.id.iv_hot_icon);
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // SubType 100 selects the plain title_topic colour; every other value uses the list-item
        // selector drawable.
        itemView.setBackgroundResource(data.SubType==100? R.color.title_topic :R.drawable.country_list_item_selector);

        // The same SubType test drives both views in opposite directions: 100 hides the more-info
        // block and shows the hot icon, and any other value does the reverse.
        llMoreInfo.setVisibility(data.SubType==100?View.GONE:View.VISIBLE);
        ivHotIcon.setVisibility(data.SubType==100?View.VISIBLE:View.GONE);

        nameView.setText(chat.getAccountName());
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime));
        descriptionView.setText(chat.Title);
        forumMessageView.setText(chat.getContent());
        // The small image icon only marks that the chat has a file; the file itself is not loaded
        // here.
        if (!TextUtils.isEmpty(data.FileUrl))
            ivImgSmallIcon.setVisibility(View.VISIBLE);
        else
            ivImgSmallIcon.setVisibility(View.GONE);
        commentView.setVisibility(View.VISIBLE);
        chatCountIcon.setVisibility(View.VISIBLE);
        // The leading space separates the number from the icon, so 5 comments shows as " 5".
        commentView.setText(" " + chat.CommentCount);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes channel.ID together with the chat's ID; the listener is replaced on each
                // bind, so it always refers to the current chat.
                ItemActivity.goActivity(mActivity, channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }
}
