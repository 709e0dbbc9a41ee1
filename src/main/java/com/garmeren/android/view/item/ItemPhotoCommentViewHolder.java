/*
 * Shows a comment that carries an image: a generated avatar, relative time, name, text, and a
 * picture loaded from PageUrl. Before loading, the picture view is given fixed tile dimensions. A
 * successful load switches it to wrap content, and a failed one puts the tile size back. Tapping
 * the picture opens ContainerActivity with the PageUrl of the last bound comment.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemPhotoCommentViewHolder extends BaseViewHolder<Comment> {

    public final static int FRAGMENT_IMAGE = 1;
    public final static int FRAGMENT_VIDEO = 2;


    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public TextView sendContextView;
    public ImageView imageView;
    public int flag;
    public Comment comment;

    public ItemPhotoCommentViewHolder(View itemView) {
        super(itemView);

        senderHeadView = itemView.findViewById(R.id.sender_head_view);
        senderNameView = itemView.findViewById(R.id.sender_name_view);
        sendTimeView = itemView.findViewById(R.id.send_time_view);
        sendContextView = itemView.findViewById(R.id.sender_comment_context);
        imageView = itemView.findViewById(R.id.image_content_view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                // Only the emptiness of the signed value is checked; the unsigned PageUrl is what
                // gets passed on.
                if(!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))) {
                    ContainerActivity.go(imageView.getContext(), 4, comment.PageUrl);
                }
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(final Comment comment) {
        this.comment = comment;
        // FaceLoader draws the avatar from the absolute account id, a short name built from the
        // first and last names, and a background colour derived from the same id, at the view's
        // layout width.
        String shortname = Util.getShortName(comment.m_FirstName, comment.m_LastName);
        FaceLoader.load(senderHeadView.getContext(),Math.abs(comment.AccountID),shortname,Util.getBackgroundColor(Math.abs(comment.AccountID)),senderHeadView.getLayoutParams().width,senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(),comment.CreateTime));
        senderNameView.setText(comment.getAccountName());
        sendContextView.setText(comment.Message);
        // The tile size is set before loading so a recycled holder doesn't keep an earlier
        // wrap-content size while the new image loads.
        imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
        imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator creator = null;
        // Holds the source that the size hints are parsed from: the raw URL, the StreamEntry file
        // path, or the plain path. It is null when a numeric id has no StreamEntry row.
        String url = "";
        // PageUrl is used here without a null check, so every bound comment must carry one.
        if (comment.PageUrl.startsWith("http://") || comment.PageUrl.startsWith("https://")) {
            creator = picasso.load(TransferMgr.signUrl(comment.PageUrl));
            url = comment.PageUrl;
        } else {
            if (Util.validateNumber(comment.PageUrl)) {
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(comment.PageUrl));
                creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
                url = entry == null ? null : entry.path;
            } else {
                File file = new File(comment.PageUrl);
                creator = picasso.load(file);
                url = comment.PageUrl;
            }
        }
        creator.error(R.mipmap.photolib_white);

        // The target width and height come from parsing url against the tile width. onlyScaleDown
        // means images already smaller than that are not enlarged.
        int[] result = Util.parseImageUrlSize(url, imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
        creator.resize(result[0],result[1]);
        creator.onlyScaleDown();
        creator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // After a successful load the view wraps the decoded image instead of the fixed
                // tile box.
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onError() {
                // After a failure the tile box is restored so the error placeholder fills the tile
                // size.
                imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            }
        });


    }
}
