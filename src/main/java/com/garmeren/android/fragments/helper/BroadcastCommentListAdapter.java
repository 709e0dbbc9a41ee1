/*
 * Feeds a RecyclerView with the comments of a broadcast, one row per Comment, in the order they
 * were appended. appendData drops incoming comments whose ID is already held, adds the rest at the
 * end and notifies only the inserted range, while clearData empties the list. getItemViewType
 * picks a row layout from each comment's CommentType and ID. onCreateViewHolder inflates the
 * matching holder and hands it the adapter's Activity, and onBindViewHolder passes the comment to
 * it. Every holder first runs the shared CommentViewHolder.bindData, which fills the author name
 * and avatar, then fills its own views.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastCommentListAdapter extends RecyclerView.Adapter<BroadcastCommentListAdapter.CommentViewHolder> {
    private static final int ITEM_TYPE_TEXT = 0;
    private static final int ITEM_TYPE_IMAGE = 1;
    private static final int ITEM_TYPE_AUDIO = 2;
    private static final int ITEM_TYPE_VIDEO = 3;
    private static final int ITEM_TYPE_TIPS = 4;
    /**
     * Backing list in display order. getItems returns this same list, so a caller that changes it
     * must also notify the adapter itself.
     */
    private List<Comment> comments;
    /**
     * Handed to each new holder in onCreateViewHolder and used by the avatar tap to open a people
     * card.
     */
    private Activity mActivity;

    public BroadcastCommentListAdapter(Activity activity) {
        this.comments = new ArrayList<Comment>();
        this.mActivity = activity;
    }

    public void setActivity(Activity activity){
        this.mActivity = activity;
    }
    /**
     * 从尾部插入保证后插入的comment靠近尾部
     */
    public void appendData(List<Comment> list,Chat event) {
        // A null list is ignored and nothing is notified.
        if(list == null){
            return;
        }
        // Removes, in place, every incoming comment whose ID matches one already held, so the
        // caller's list is changed too. With an empty adapter the check is skipped, and duplicates
        // inside the incoming list itself are not filtered.
        if(comments.size()>0){
            for(Iterator<Comment> it = list.iterator();it.hasNext();){
                Comment comment = it.next();
                for(Comment c : comments){
                    // ID is compared with equals, so an incoming comment with a null ID would
                    // throw here.
                    if(comment.ID.equals(c.ID)){
                        it.remove();
                        break;
                    }
                }
            }
        }

        comments.addAll(list);
        // After filtering, list holds only the new rows, so they start at the new size minus the
        // list size. With 5 rows held and 2 of 3 incoming kept, there are 7 rows and an insert of
        // 2 at position 5. If every incoming comment was a duplicate, the range has length 0.
        notifyItemRangeInserted(comments.size()-list.size(),list.size());
    }

    /**
     * Wraps one comment in a fresh list so the shared dedupe and notify path applies; a comment
     * whose ID is already shown is dropped.
     */
    public void appendData(Comment comment,Chat event){
        List<Comment> list = new ArrayList<>();
        list.add(comment);
        appendData(list,event);
    }

    /**
     * 获取当前adapter中的所有数据项.
     */
    public List<Comment> getItems() {
        return comments;
    }

    public void clearData() {
        this.comments.clear();
        // A full refresh, since every row was removed at once.
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CommentViewHolder viewHolder;
        switch (viewType) {
            case ITEM_TYPE_TEXT:
                viewHolder = new TextViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_text, viewGroup, false));
                break;
            case ITEM_TYPE_IMAGE:
                viewHolder = new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_image, viewGroup, false));
                break;
            case ITEM_TYPE_AUDIO:
                viewHolder = new AudioViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_audio, viewGroup, false));
                break;
            case ITEM_TYPE_VIDEO:
                viewHolder = new VideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_video, viewGroup, false));
                break;
            case ITEM_TYPE_TIPS:
                viewHolder = new TipViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_tips, viewGroup, false));
                break;
            // An unknown view type falls back to the text layout.
            default:
                viewHolder = new TextViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.broadcast_comment_item_text, viewGroup, false));
        }
        // Every holder gets the adapter's current Activity at creation time.
        viewHolder.setActivity(mActivity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder commentViewHolder, int position) {
        // The holder keeps the comment it was bound to; its click handlers and the async name
        // lookup read that field later.
        commentViewHolder.bindData(comments.get(position));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only three types are ever produced here: a gift or an emoji gives an image row, else a
        // positive ID gives a text row, and zero or a negative ID gives a tip row. The audio and
        // video holders are never built by this method.
        if(comments.get(position).CommentType == 17 || comments.get(position).CommentType == 18){
            return ITEM_TYPE_IMAGE; // a gift or an emoji
        }
        if(comments.get(position).ID > 0){
            return ITEM_TYPE_TEXT;
        }
        return ITEM_TYPE_TIPS;
    }

    /**
     * Row for a comment with a positive ID that is neither a gift nor an emoji: the shared header
     * plus the comment's Message.
     */
    private class TextViewHolder extends CommentViewHolder {
        public TextView messageView;

        private TextViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        @Override
        public void bindData(Comment comment) {
            super.bindData(comment);
            messageView.setText(comment.Message);
        }
    }

    private class ImageViewHolder extends CommentViewHolder {
        public ImageView imageView;

        private ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            // The listener reads the holder's comment field, so it acts on whichever comment is
            // bound at tap time. It passes 4 and the signed PageUrl to ContainerActivity.go, and
            // only when that signed URL is not empty.
            imageView.setOnClickListener(v -> {
                if(!TextUtils.isEmpty(TransferMgr.signUrl(comment.PageUrl))){
                    ContainerActivity.go(imageView.getContext(), 4, TransferMgr.signUrl(comment.PageUrl));
                }
            });
        }

        @Override
        public void bindData(Comment comment) {
            super.bindData(comment);
            if (comment.CommentType == 17 || comment.CommentType == 18) {
                // an emoji by its image, as the comment bar's tile shows it (its index is the ReferenceID); a gift by the bar's gift image
                imageView.setImageResource(comment.CommentType == 18 ? ResConstant.getEmojiRes(comment.ReferenceID) : R.mipmap.gift);
                // Returning here keeps the Picasso load below from replacing the local resource.
                return;
            }

            // Loads the signed PageUrl, resized to the image view's layout-param width and height.
            Picasso.with(imageView.getContext())
                    .load(TransferMgr.signUrl(comment.PageUrl))
                    .resize(imageView.getLayoutParams().width,imageView.getLayoutParams().height)
                    .into(imageView);
        }
    }

    private class AudioViewHolder extends CommentViewHolder {
        private ImageView playView;
        public TextView durationView;

        private AudioViewHolder(View itemView) {
            super(itemView);
            durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
            playView = (ImageView) itemView.findViewById(R.id.play_view);
            playView.setOnClickListener(v->{

            });
        }

        @Override
        public void bindData(Comment comment) {
            super.bindData(comment);
            durationView.setText("1'12");
        }
    }

    private class VideoViewHolder extends CommentViewHolder {
        private ImageView thumbView;

        private VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb_view);
            thumbView.setOnClickListener(v->{

            });
        }

        @Override
        public void bindData(Comment comment) {
            super.bindData(comment);

            // The thumbnail comes from the comment's file URL, not from the signed PageUrl that
            // image rows use.
            Picasso.with(thumbView.getContext())
                    .load(comment.getFileUrl())
                    .resize(thumbView.getLayoutParams().width,thumbView.getLayoutParams().height)
                    .into(thumbView);
        }
    }

    /**
     * Row for a comment whose ID is zero or negative and that is neither a gift nor an emoji; it
     * shows Message in the tips layout.
     */
    private class TipViewHolder extends CommentViewHolder {
        public TextView messageView;

        private TipViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.message_view);
        }

        @Override
        public void bindData(Comment comment) {
            super.bindData(comment);
            messageView.setText(comment.Message);
        }
    }

    /**
     * Base of every row. It finds the name and icon views, remembers the bound comment and fills
     * both views before a subclass fills its own. Both views are null-checked, because a row
     * layout may lack them.
     */
    public abstract class CommentViewHolder extends BaseViewHolder<Comment> {
        public TextView nameView;
        public ImageView iconView;
        public Comment comment;

        private CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_view);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        }

        @Override
        public void setTileWidth(int w) {
            //do nothing
        }

        @Override
        public void bindData(final Comment data) {
            // Stored first, so the async name reply and the click listeners can tell which comment
            // this holder now shows.
            comment = data;
            if (nameView != null) {
                if (mActivity!=null) {
                    // The name is filled in asynchronously from the profile lookup. A reply that
                    // arrives after the holder was bound to another comment is ignored.
                    UserProxy.getInstance().getProfile(data.AccountID, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (CommentViewHolder.this.comment != data) {
                                            return;
                                        }
                                        // On success the profile's FirstName is shown after "@",
                                        // colored by the profile's account ID. Otherwise the
                                        // comment's own account name and account ID are used the
                                        // same way.
                                        if (ret == 1 && event != null) {
                                            nameView.setText("@" + event.FirstName);
                                            nameView.setTextColor(Util.getFontColor(event.getAccountId()));
                                        } else {
                                            //加 @符号进行标示
                                            nameView.setText("@" + data.getAccountName());
                                            nameView.setTextColor(Util.getFontColor(data.getAccountId()));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }else {
                    // Without an Activity there is nothing to post the reply to the UI thread
                    // with, so the comment's own account name is shown at once.
                    nameView.setText("@" + data.getAccountName());
                    nameView.setTextColor(Util.getFontColor(data.getAccountId()));
                }

            }
            if (iconView != null) {
                // Avatar initials come from the comment's own first and last names, and the
                // background color from AccountID. The view's layout width is passed as the size.
                String name = Util.getShortName(data.m_FirstName, data.m_LastName);
                FaceLoader.load(iconView.getContext(), data.AccountID, name, Util.getBackgroundColor(data.AccountID), iconView.getLayoutParams().width, iconView);
                iconView.setOnClickListener(v -> {
                    // Reads the comment bound at tap time. No popup opens when the configured APP
                    // is "poollive", or when the author's absolute AccountID equals the configured
                    // ACCOUNT_ID.
                    if(!"poollive".equals(AppConfiguration.get().APP) && Math.abs(comment.AccountID)!=AppConfiguration.get().ACCOUNT_ID){
                        PeopleInfoPopup.showCard(BroadcastCommentListAdapter.this.mActivity,comment.AccountID);
                    }
                });
            }
        }
    }
}
