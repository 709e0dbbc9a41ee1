/*
 * Shows a profile's three link rows, linked-in, website and publication, from comments fetched for
 * a chat item. Each add button opens the edit screen with code 10, 11 or 12. The fetched comments
 * are routed back to the rows by the same numbers in their PhotoID. bindData hides the add buttons
 * on other users' items, sets the title and loads the comments asynchronously, applying them on
 * the UI thread.
 */
package com.garmeren.module.wepro.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class WeproProfileLinkHolder extends BaseViewHolder<Chat> {
    public TextView contentView;
    private ImageView ivAddLinkIn;
    private ImageView ivAddWebsite;
    private ImageView ivAddPublication;
    private ImageView ivHeadIcon;
    private ImageView ivInIcon;
    private ImageView ivWebIcon;
    private ImageView ivPublicationIcon;
    private final TextView tvLinkIn;
    private final TextView tvLinkWeb;
    private final TextView tvLinkPublication;
    private TextView tvTitle;
    public WeproProfileLinkHolder(View view) {
        super(view);
        ivAddLinkIn = (ImageView) view.findViewById(R.id.iv_edit_link_in);
        ivAddWebsite = (ImageView) view.findViewById(R.id.iv_edit_link_website);
        ivAddPublication = (ImageView) view.findViewById(R.id.iv_edit_link_publication);
        ivHeadIcon = (ImageView) view.findViewById(R.id.iv_head_icon);
        ivHeadIcon.setImageResource(R.mipmap.link_icon);
        ivInIcon = (ImageView) view.findViewById(R.id.iv_link_in_icon);
        ivWebIcon = (ImageView) view.findViewById(R.id.iv_link_web_icon);
        ivPublicationIcon = (ImageView) view.findViewById(R.id.iv_link_publication_icon);
        tvLinkIn = (TextView) view.findViewById(R.id.tv_link_in);
        tvLinkWeb = (TextView) view.findViewById(R.id.tv_link_web);
        tvLinkPublication = (TextView) view.findViewById(R.id.tv_link_publication);

        // All row icons and add icons are tinted gray with a color filter.
        ivInIcon.setColorFilter(Color.GRAY);
        ivWebIcon.setColorFilter(Color.GRAY);
        ivPublicationIcon.setColorFilter(Color.GRAY);
        ivAddLinkIn.setColorFilter(Color.GRAY);
        ivAddWebsite.setColorFilter(Color.GRAY);
        ivAddPublication.setColorFilter(Color.GRAY);
        tvTitle=(TextView) view.findViewById(R.id.tv_title);

        // The three add buttons follow one pattern and differ only in the last code, 10, 11 or 12,
        // which are the same values bindData matches against Comment.PhotoID. They read mItem, so
        // they rely on bindData having run.
        ivAddLinkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(),  mItem.getId(),  10);
            }
        });
        ivAddWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(),  mItem.getId(),  11);
            }
        });
        ivAddPublication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(),  mItem.getId(),  12);
            }
        });
    }
    private Chat mItem;
    @Override
    public void bindData(Chat item) {
        mItem=item;
        // Compares the item's account ID with the signed-in ACCOUNT_ID. On another user's item,
        // all three add buttons are hidden.
        if(mItem.getAccountId().intValue()!=AppConfiguration.get().ACCOUNT_ID.longValue()){
            ivAddLinkIn.setVisibility(View.GONE);
            ivAddPublication.setVisibility(View.GONE);
            ivAddWebsite.setVisibility(View.GONE);
        }
        tvTitle.setText(mItem.getTitle());
        // Requests the item's comments through CommentProxy, and the resulting view updates are
        // posted with runOnUiThread.
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), 6, null, true, null, null,
                new CommentListCallback() {
                    @Override
                    public void callback(final List<Comment> comments) {
                        mActivity. runOnUiThread (new Runnable() {
                            public void run() {
                                // An empty list shows the three placeholder prompts. Otherwise
                                // each comment whose PhotoID is 10, 11 or 12 fills the matching
                                // row, and other PhotoIDs are ignored. When two comments share a
                                // PhotoID, the later one in the list overwrites the earlier one.
                                if(comments.size()>0){
                                    for(int i=0; i<comments.size();i++){
                                        if(comments.get(i).PhotoID==10){
                                            tvLinkIn.setText(comments.get(i).getContent());
                                        }else if(comments.get(i).PhotoID==11){
                                            tvLinkWeb.setText(comments.get(i).getContent());
                                        }else if(comments.get(i).PhotoID==12){
                                            tvLinkPublication.setText(comments.get(i).getContent());
                                        }
                                    }
                                }else{
                                    tvLinkIn.setText("Add your linked in");
                                    tvLinkWeb.setText("Add your website");
                                    tvLinkPublication.setText("Add your publication");
                                }
                            }
                        });

                    }
                });

    }

    /**
     * Tile width is ignored by this holder.
     */
    public void setTileWidth(int width) {
    }
}
