/*
 * Fills one audio-comment row from a Comment. The constructor looks up the child views once, so
 * each later bindData call only writes into them. bindData stores the comment, draws the sender
 * avatar with FaceLoader, and sets the relative send time, the sender name and a duration label.
 */
package com.garmeren.android.view.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemAudioCommentViewHolder extends BaseViewHolder<Comment> {

    public Comment comment;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;

    public TextView durationView;
    public View playBtn;

    public ItemAudioCommentViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);

        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
        playBtn = itemView.findViewById(R.id.audio_play_btn);

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Comment item) {
        // The bound comment is kept in a public field so code outside bindData can read which
        // comment this row currently shows.
        comment = item;

        String name = Util.getShortName(item.m_FirstName, item.m_LastName);
        // The absolute account ID is passed both as the avatar key and as the input for its
        // background colour, so IDs of equal magnitude and opposite sign give FaceLoader the same
        // inputs. The avatar size comes from the head view's layout width.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(item.AccountID), name
                , Util.getBackgroundColor(Math.abs(item.AccountID))
                , senderHeadView.getLayoutParams().width, senderHeadView);

        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), item.CreateTime));
        senderNameView.setText(item.getAccountName());

        durationView.setText("10'");
    }
}
