/*
 * Binds one comment to a list row that shows the sender's face, name, relative time, message text
 * and an attached image. Two ID lists passed to the constructor carry state beyond a single bind:
 * one records which comments are expanded, the other which comments' text was found to overflow.
 * bindData sets the text, restores the folded or expanded state from those lists, and checks after
 * layout whether a "read more" toggle is needed. It also loads the image from a web URL, a stored
 * stream record or a local file.
 */
package com.garmeren.module.market;

import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import java.util.List;

public class ItemPlacePhotoCommentViewHolder extends BaseViewHolder<Comment> {
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;

    public TextView sendContextView;
    public TextView unfoldView;

    public ImageView imageView;
    /**
     * IDs of comments the user has expanded; forComment adds to and removes from it, and bindData
     * reads it to restore each row's state.
     */
    private List<Long> idsposition;
    /**
     * IDs of comments whose folded text was ellipsized; this holder only adds to it, and the
     * unfold toggle is shown only for IDs found here.
     */
    private List<Long> checkAllposition;
    public Comment comment;
    public int flag;
    public static final int FRAGMENT_IMAGE = 1;
    public static final int FRAGMENT_VIDEO = 2;

    public ItemPlacePhotoCommentViewHolder(View itemView, List<Long> idsposition, List<Long> checkAllposition) {
        super(itemView);
        this.idsposition = idsposition;
        this.checkAllposition = checkAllposition;
        senderHeadView = (ImageView) itemView.findViewById(R.id.sender_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name_view);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time_view);

        sendContextView = (TextView) itemView.findViewById(R.id.sender_comment_context);
        unfoldView = (TextView) itemView.findViewById(R.id.tv_unfold);
        imageView = (ImageView) itemView.findViewById(R.id.image_content_view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // The image opens only when signing the page URL yields a non-empty string.
                if(!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))) {
                    ContainerActivity.go(imageView.getContext(), 4, comment.PageUrl);
                }
            }
        });

        unfoldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the comment from the most recent bindData, so a click before any bind would
                // hit a null comment.
                forComment(comment);
            }
        });
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;
        String name = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The absolute value of the account ID keys both the face image and its background colour,
        // so negative IDs share the look of their positive counterparts.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), name, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(),data.CreateTime));
        senderNameView.setText(data.getAccountName());
        sendContextView.setText(data.Message);
        sendContextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout l = sendContextView.getLayout();
                if (l != null) {
                    // Removed on the first pass that has a Layout, so the check runs once per
                    // bind; while getLayout is null the listener stays and waits for a later pass.
                    sendContextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The last visible line reports how many characters were cut by the ellipsis;
                    // a value above zero means the message overflows the four-line limit.
                    int lines = l.getEllipsisCount(l.getLineCount()-1);
                    if(lines > 0){
                        checkAllposition.add(comment.ID);
                    }

                    // The toggle also stays visible for an ID recorded earlier, even if this
                    // layout shows no ellipsis, such as when the comment is already expanded.
                    if (!TextUtils.isEmpty(data.Message) && checkAllposition.contains(comment.ID)) {
                        unfoldView.setVisibility(View.VISIBLE);
                    } else {
                        unfoldView.setVisibility(View.GONE);
                    }

                }
            }
        });

        // Restores the state on rebind: expanded rows drop the line limit and offer "pack up",
        // while others are capped at four lines with a trailing ellipsis.
        if(idsposition.contains(comment.ID)){
            sendContextView.setSingleLine(false);
            sendContextView.setEllipsize(null);
            unfoldView.setText(mActivity.getString(R.string.pack_up));
        }else{
            unfoldView.setText(mActivity.getString(R.string.read_more));
            sendContextView.setMaxLines(4);
            sendContextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Resets to tile size on every bind, because a previous successful load on this recycled
        // view switched it to wrap_content.
        imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
        imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);

        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator requestCreator;
        String path;
        // PageUrl is read three ways: an http or https address is signed and fetched, a numeric
        // string is a StreamEntry ID whose file path is used, and anything else is a local file
        // path.
        if (comment.PageUrl.startsWith("http://") || comment.PageUrl.startsWith("https://")){
            requestCreator = picasso.load(TransferMgr.signUrl(comment.PageUrl));
            path = comment.PageUrl;
        } else if(Util.validateNumber(comment.PageUrl)){
            StreamEntry stream = StreamEntry.load(StreamEntry.class, Long.parseLong(comment.PageUrl));
            // A missing stream record shows the placeholder and leaves path null for the size
            // lookup.
            requestCreator = stream == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(stream.path));
            path = stream == null ? null : stream.path;
        } else {
            requestCreator = picasso.load(new File(comment.PageUrl));
            path = comment.PageUrl;
        }
        requestCreator.error(R.mipmap.photolib_white);

        // Target width and height come from the path and the tile width; onlyScaleDown then keeps
        // Picasso from enlarging smaller images to that size.
        int[] hw = Util.parseImageUrlSize(path, imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
        requestCreator.resize(hw[0], hw[1]);
        requestCreator.onlyScaleDown();
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onError() {
                imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            }
        });
    }



    @Override
    public void setTileWidth(int tileWidth) {
    }

    protected void forComment(Comment data) {
        // Ellipsis at END marks the folded state, so a click expands; any other state folds back
        // to four lines.
        if (sendContextView.getEllipsize() == TextUtils.TruncateAt.END && sendContextView.getEllipsize() != null) {
            sendContextView.setSingleLine(false);
            sendContextView.setEllipsize(null);
            idsposition.add(data.ID);
            unfoldView.setText(mActivity.getString(R.string.pack_up));
        } else{
            sendContextView.setMaxLines(4);
            sendContextView.setEllipsize(TextUtils.TruncateAt.END);
            idsposition.remove(data.ID);
            unfoldView.setText(mActivity.getString(R.string.read_more));
        }

    }
}
