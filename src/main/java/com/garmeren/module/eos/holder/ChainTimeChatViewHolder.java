/*
 * Shows a Chat's CreateTime, scaled by 1000, as relative date text in a single text view.
 */
package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

public class ChainTimeChatViewHolder extends BaseViewHolder<Chat> {
	public TextView textView;

	public ChainTimeChatViewHolder(View itemView) {
		super(itemView);
		textView = (TextView) itemView.findViewById(R.id.text_content_view);
	}

	@Override
	public void bindData(Chat data) {
		textView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000));
	}

	/**
	 * The tile width is not used by this holder.
	 */
	@Override
	public void setTileWidth(int width) {

	}
}
