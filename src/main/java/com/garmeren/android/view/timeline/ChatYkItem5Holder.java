/*
 * Binds a Chat into a timeline tile with a theme image, the author's face, name, rich-text title,
 * a viewer count and an action row. The theme picture comes from the chat's file URL when that URL
 * matches the chat; otherwise an initials face is drawn in its place. setTileWidth resizes the
 * theme view and stores the width that bindData then uses as the decode size, so it must run
 * before bindData for that size to apply. A tap either reports a selection and closes the activity
 * or goes to the base class's multi-click handling, and onSingleClicked and onDoubleClicked open
 * the chat or the chat list.
 */
package com.garmeren.android.view.timeline;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatYkItem5Holder extends BaseViewHolder<Chat> {

	private static final String TAG = "ChatFullHolder";

	public ImageView headIconView;
	public TextView nameView;
	public ImageView themeView;
	public TextView descriptionView;
	public TextView viewerView;
	public ImageView viewerIcon;
	public Chat chat;
	public View actionLayout;

	/**
	 * Width given to setTileWidth; it stays 0 until then, and bindData falls back to the theme
	 * view's layout size while it is 0.
	 */
	private int tileWidth;

	public ChatYkItem5Holder(final View view) {
		super(view);

		actionLayout = view.findViewById(R.id.action_layout);
		headIconView = view.findViewById(R.id.head_icon_view);
		nameView = (TextView) view.findViewById(R.id.user_name_view);
		themeView = (ImageView) view.findViewById(R.id.theme_image_view);
		descriptionView = (TextView) view.findViewById(R.id.description_view);
		descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		viewerView = view.findViewById(R.id.viewer_count_view);
		viewerIcon = view.findViewById(R.id.viewer_count_icon);
	}

	@Override
	public void bindData(final Chat chat) {

		this.chat = chat;
		String text = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

		// The file is used as the theme only if the URL is non-empty and contains "sc" followed by
		// the chat ID, e.g. ID 42 needs "sc42" somewhere in the URL; any other chat falls through
		// to the initials face.
		if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0 && this.chat.FileUrl.contains("sc" + this.chat.ID)) {
			String url = TransferMgr.signUrl(this.chat.FileUrl);
			// Once a tile width is set, the image is decoded as a square of that width on each
			// side before Util.resize adjusts it; before that, the layout's own width and height
			// are used.
			int width = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().width;
			int height = tileWidth > 0 ? tileWidth : themeView.getLayoutParams().height;
			int[] ds = Util.resize(width, height);

			Picasso.with(themeView.getContext()).load(url).resize(ds[0], ds[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onError() {

				}
			});
		} else {
			// AccountID is used by its absolute value both as the face key and as the seed for the
			// background color.
			FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), text,
					Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
		}

		if (headIconView != null) {
			FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), text,
					Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
		}

		nameView.setText(this.chat.getAccountName());

		Util.setRichText(descriptionView, this.chat.Title);

		// ViewerCount is nullable; null, zero or a negative count hide both the count and its
		// icon, and setting visibility in both branches keeps a rebound view from keeping an
		// earlier chat's count.
		if (this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
			viewerView.setText(this.chat.ViewerCount + "");
			viewerView.setVisibility(View.VISIBLE);
			viewerIcon.setVisibility(View.VISIBLE);
		} else {
			viewerView.setVisibility(View.GONE);
			viewerIcon.setVisibility(View.GONE);
		}

		// A listener is set again on every bind, and the listeners read the holder's chat field at
		// click time, so they act on whichever chat was bound last.
		if (isSelectFunction()) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getBus().post(new SelectItemEvent(ChatYkItem5Holder.this.chat));
					// In selection mode the hosting activity closes right after the chosen chat is
					// posted.
					mActivity.finish();
				}
			});
		} else {
			setOnMultiClick(itemView);
		}

		if (headIconView != null) {
			headIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping your own face does nothing; any other account opens that account's
					// profile.
					if (Math.abs(ChatYkItem5Holder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
						ActivityHelper.goProfile(v.getContext(), Math.abs(ChatYkItem5Holder.this.chat.AccountID));
					}
				}
			});
		}

		// The action row is hidden for a chat with a "file" extra and shown for any other chat.
		if (this.chat.hasExtraInfo("file")) {
			actionLayout.setVisibility(View.GONE);
		} else {
			actionLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTileWidth(int width) {
		tileWidth = width;

		ViewGroup.LayoutParams blayoutParams = themeView.getLayoutParams();
		// Height is half the tile and width three quarters of that height, in integer steps: a 400
		// px tile gives 200 high by 150 wide, and 401 gives the same because 401 / 2 is 200.
		blayoutParams.width = width / 2 * 3 / 4;
		blayoutParams.height = width / 2;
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
