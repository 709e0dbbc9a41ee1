/*
 * Shows one Comment as the author's initials face, the message text and an optional attached
 * image. The click listeners are set once in the constructor and read the comment field that
 * bindData sets, so a tap has a comment to act on only after the first bind. Tapping the face
 * opens another user's profile, and tapping the image opens the signed page URL in
 * ContainerActivity.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class CommentViewHolder extends BaseViewHolder<Comment> {
	private ImageView headIconView;
	private TextView infoView;
	private ImageView imageView;
	private Comment comment;

	public CommentViewHolder(final View v) {
		super(v);

		headIconView = (ImageView) v.findViewById(R.id.head_icon_view);
		infoView = (TextView) v.findViewById(R.id.information_view);
		imageView = (ImageView) v.findViewById(R.id.image_view);

		headIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on your own face are skipped; the account ID is compared by its absolute
				// value.
				if(Math.abs(comment.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
					ActivityHelper.goProfile(v.getContext(), Math.abs(comment.AccountID));
				}
			}
		});

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A comment without a page URL ignores image taps, which matches bindData hiding
				// the image for such comments.
				if (!TextUtils.isEmpty(comment.PageUrl))
				ContainerActivity.go(imageView.getContext(), 4, TransferMgr.signUrl(comment.PageUrl));
			}
		});
	}

	@Override
	public void bindData(Comment comment) {
		this.comment = comment;

		FaceLoader.load(ApplicationContext.getApplication(), this.comment.AccountID,
				Util.getShortName(this.comment.m_FirstName, this.comment.m_LastName),
				Util.getBackgroundColor(this.comment.AccountID), headIconView.getLayoutParams().width, headIconView);

		infoView.setText(this.comment.Message);

		// The image becomes visible only in onSuccess, after Picasso has drawn it; onError leaves
		// the visibility as it was.
		if (!TextUtils.isEmpty(this.comment.PageUrl)) {

			// The decode size is Util.resize applied to the image view's layout width and height.
			int[] ds = Util.resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height);
			Picasso.with(ApplicationContext.getApplication()).load(TransferMgr.signUrl(this.comment.PageUrl)).resize(ds[0], ds[1]).centerCrop().into(imageView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					imageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError() {

				}
			});

		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTileWidth(int width) {
	}
}
