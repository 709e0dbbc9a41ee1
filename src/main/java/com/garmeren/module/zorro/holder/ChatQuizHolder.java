/*
 * Displays a Chat by handing it to a VotePhotoHolder built on the same item view, forwarding both
 * bindData and setActivity so the inner holder also receives the activity.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class ChatQuizHolder extends BaseViewHolder<Chat> {
	private VotePhotoHolder holder;
	public ChatQuizHolder(View itemView) {
		super(itemView);
		holder = new VotePhotoHolder(itemView);
	}


	@Override
	public void bindData(Chat chat) {
		holder.bindData(chat);
	}

	@Override
	public void setTileWidth(int tileWidth) {

	}

	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		holder.setActivity(activity);
	}
}
