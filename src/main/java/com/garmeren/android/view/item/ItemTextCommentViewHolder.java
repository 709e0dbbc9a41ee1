/*
 * Shows one text comment with the sender's avatar, name, relative send time and message body.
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

public class ItemTextCommentViewHolder extends BaseViewHolder<Comment> {
	public ImageView senderHeadView;
	public TextView senderNameView;
	public TextView sendTimeView;
	public TextView contentView;

	public Comment comment;

	public ItemTextCommentViewHolder(View itemView) {
		super(itemView);
		senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
		senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
		sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
		contentView = (TextView) itemView.findViewById(R.id.text_content_view);
	}

	@Override
	public void bindData(Comment item) {
		// A null item changes nothing, so the views keep whatever the previous binding set.
		if (item != null) {
			comment = item;
			String name = Util.getShortName(item.m_FirstName, item.m_LastName);
			// The avatar and its background colour are keyed on the absolute account id, so a
			// negative id gives the same face as its positive form; the image is sized to the head
			// view's layout width.
			FaceLoader.load(senderHeadView.getContext(), Math.abs(item.AccountID), name, Util.getBackgroundColor(Math.abs(item.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
			sendTimeView.setText(DateUtil.getDateTimeAgo12(sendTimeView.getContext(), item.CreateTime));
			senderNameView.setText(item.getAccountName());
			contentView.setText(comment.Message);
		}
	}

	@Override
	public void setTileWidth(int width) {

	}
}
