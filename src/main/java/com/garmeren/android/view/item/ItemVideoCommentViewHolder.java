/*
 * Shows one video comment with the sender's avatar, name and time, plus a frame of the video as a
 * thumbnail. bindData stops any previous ThumbLoader and starts a new one, which either shows a
 * cached thumb file through Picasso or runs as a thread that extracts a frame from the signed
 * video url, saves it and sends the bitmap to uiHandler. Tapping the thumbnail opens the video
 * page; tapping the row on a comment with Type 6 and CommentType 90 calls the page url without its
 * extension and reports the result in a dialog.
 */
package com.garmeren.android.view.item;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

public class ItemVideoCommentViewHolder extends BaseViewHolder<Comment> {
	public ImageView senderHeadView;
	public TextView senderNameView;
	public TextView sendTimeView;
	public ImageView playMask;
	public ImageView imageView;

	public Comment comment;

	/**
	 * Sets each bitmap it receives into imageView; a no-argument Handler is bound to the looper of
	 * the thread that constructs the holder, and the worker also posts the loader cleanup through
	 * it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			imageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * The loader made by the latest bindData; a finished thread clears it only if it is still that
	 * loader.
	 */
	private ThumbLoader loader;

	public ItemVideoCommentViewHolder(View itemView) {
		super(itemView);
		senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
		senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
		sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);
		playMask = (ImageView) itemView.findViewById(R.id.image_mask_view);
		imageView = (ImageView) itemView.findViewById(R.id.image_content_view);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContainerActivity.go(mActivity, 12, comment.PageUrl);
			}
		});

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (comment.Type == 6 && comment.CommentType == 90) {
					// the endpoint to trigger is the page url without its extension
					String url = comment.PageUrl;
					// Only the part from the last dot on is removed: "a/b.mp4" becomes "a/b", and
					// a url with no dot is used as is.
					if (url.contains("."))
						url = url.substring(0, url.lastIndexOf("."));
					final ProgressDialog progressDialog = new ProgressDialog(mActivity);
					progressDialog.setMessage("Trigger CCDN Endpoint...");
					progressDialog.show();
					CommonProxy.getInstance().call(url, new CommonProxy.OKCallback() {
						@Override
						public void callback(final int ret, final String message) {
							// The result is posted to itemView so the progress dialog is closed
							// and the result dialog is built on the UI thread.
							itemView.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
									// ret 1 shows the server's message; any other value shows a
									// fixed failure text and drops the message.
									if (ret == 1) {
										builder.setTitle("Success");
										builder.setMessage(message);
									} else {
										builder.setTitle("Failed");
										builder.setMessage("Can't reach to CCDN Node");
									}
									builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.show();
								}
							});

						}
					});
				}
			}
		});

	}

	@Override
	public void bindData(Comment item) {
		comment = item;
		String name = Util.getShortName(item.m_FirstName, item.m_LastName);
		FaceLoader.load(senderHeadView.getContext(), Math.abs(item.AccountID), name, Util.getBackgroundColor(Math.abs(item.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
		sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), item.CreateTime));
		senderNameView.setText(comment.getAccountName());

		// The thumbnail is forced to the category tile size, which load() also passes to Picasso
		// for resizing.
		imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
		imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);

		// Stopping the old loader only clears its running flag, so a thread already extracting
		// still finishes and saves the file but no longer posts its bitmap to this view.
		if (loader != null) {
			loader.triggerStop();
			loader = null;
		}
		loader = new ThumbLoader();
		loader.load();
	}

	@Override
	public void setTileWidth(int width) {

	}

	// Loads a cached video thumbnail, or extracts a frame from the video and caches it
	class ThumbLoader extends Thread {
		/**
		 * Absolute path of the thumb file to write, set by load() before the thread starts.
		 */
		public String path;
		public boolean running = true;

		@Override
		public void run() {
			Bitmap bitmap = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			String url = TransferMgr.signUrl(comment.PageUrl);

			try {
				// The retriever reads the remote video through the signed url, and
				// getFrameAtTime() with no argument picks a representative frame.
				retriever.setDataSource(url, new HashMap<String, String>());
				bitmap = retriever.getFrameAtTime();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			} finally {
				// An error from release is ignored.
				try {
					retriever.release();
				} catch (Exception ex) {
				}
			}
			// The thumb is written to disk even after triggerStop, so a later binding of the same
			// video finds it cached.
			if (bitmap != null) {
				FileUtil.saveBitmap(bitmap, new File(path));
				if (running) {
					Message msg = uiHandler.obtainMessage(0, bitmap);
					uiHandler.sendMessage(msg);
				}
			}
			// The field is cleared on the handler's thread, and only if it still holds this loader.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (loader == ThumbLoader.this) {
						loader = null;
					}
				}
			});
		}

		public void triggerStop() {
			running = false;
		}

		/**
		 * The cache file is the page url's file name plus ".thumb" in the video directory, which
		 * is created if missing.
		 */
		public void load() {
			String fileName = Util.parseFileName(comment.PageUrl);

			File dir = FileUtil.getDirectory("video");
			File thumbFile = new File(dir, fileName + ".thumb");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// A cached thumb is loaded by Picasso, resized and center-cropped to the tile size,
			// and no thread starts.
			if (thumbFile.exists()) {
				Picasso.with(itemView.getContext()).load(thumbFile).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).centerCrop().into(imageView);
			} else {
				// With no cached thumb, any pending Picasso request for this view is cancelled and
				// the image cleared, so an earlier image can't land over the new one while the
				// frame is extracted.
				Picasso.with(itemView.getContext()).cancelRequest(imageView);
				imageView.setImageDrawable(null);
				path = thumbFile.getAbsolutePath();
				start();
				loader = this;
			}
		}
	}

}
