/*
 * Shows a horizontal strip of Chat items as cards in a RecyclerView, using one of four card
 * layouts chosen by style. getContentView builds the list and its adapter once, and setData must
 * come after it because setData notifies that adapter. setData refills the shared items list,
 * which the adapter reads for count and binding and the click handler reads to build a play queue.
 * Tapping a card either plays that one item directly or starts auto-play over the IDs of all
 * current items.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoryBarView {
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_SQUARE = 1;
    private static final int STYLE_CIRCLE = 2;
    private static final int STYLE_SLIM = 3;
    /**
     * Read when cards are created, so a setStyle call after cards exist affects only cards created
     * afterwards.
     */
    private int style = STYLE_DEFAULT;

    protected Activity mActivity;
    protected View contentView;

    private RecyclerView listView;

    /**
     * Shared by the adapter and every card's click handler. setData replaces its contents in place
     * rather than swapping the list.
     */
    List<Chat> items = new ArrayList<>();


    public StoryBarView(Activity activity) {
        this.mActivity = activity;
    }
    /**
     * Expects one of the STYLE_ constants, 0 to 3. Any other value gets the default layout in
     * onCreateViewHolder.
     */
    public void setStyle(int _style){
        this.style = _style;
    }
    public View getContentView() {
        if (contentView == null) {
            listView = new RecyclerView(mActivity);
            contentView = listView;
            // Only left and top padding are set, 8 each through Util.dip2px. The right and bottom
            // edges get none.
            listView.setPadding(Util.dip2px(mActivity, 8), Util.dip2px(mActivity, 8), 0, 0);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            listView.setLayoutManager(layoutManager);
            listView.setAdapter(new RecyclerView.Adapter<StoryItemHolder>() {
                @Override
                public StoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Any style value not matched here falls through to the default card layout.
                    int layoutID = style==STYLE_CIRCLE ? R.layout.category_card_circle
                            : style==STYLE_SLIM ? R.layout.category_card_slim
                            : style==STYLE_SQUARE ? R.layout.category_card_square
                            : R.layout.category_card_default;
                    View itemView = LayoutInflater.from(mActivity).inflate(layoutID, parent, false);
                    return new StoryItemHolder(itemView) {
                    };
                }

                @Override
                public void onBindViewHolder(StoryItemHolder holder, int position) {
                    holder.bindData(items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            });
        }
        return contentView;
    }

    public void setData( List<Chat> resultList) {
        items.clear();
        items.addAll(resultList);
        // Needs listView from getContentView. The whole list is redrawn rather than notifying
        // per-item changes.
        listView.getAdapter().notifyDataSetChanged();
    }

    public void setTitle(String categoryTitle) {
    }

    private class StoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv;
        private Chat mChat;

        public StoryItemHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.image_view);
            tv = itemView.findViewById(R.id.text_view);
            // Default and circle cards take the fore color for their titles. Square and slim cards
            // keep the text color from their layouts.
            if(style==STYLE_DEFAULT || style==STYLE_CIRCLE) {
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            }
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items flagged onChain play on their own, preferring the page URL over the
                    // file URL; with neither set, the tap does nothing. Other items start
                    // auto-play with the IDs of every item now in the strip, in list order, not
                    // just the tapped one.
                    if(mChat.hasExtraInfo("onChain")){
                        if (!TextUtils.isEmpty(mChat.PageUrl)) {
                            SimplePlayActivity.play(mActivity, mChat.PageUrl, true);
                        } else if (!TextUtils.isEmpty(mChat.FileUrl)) {
                            SimplePlayActivity.play(mActivity, mChat.FileUrl, false);
                        }
                    }
                    else{
                        long[] chatList = new long[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            chatList[i] = items.get(i).ID;
                        }
                        AutoPlayActivity.goPlay(mActivity, chatList);
                    }
                }
            };
            iv.setOnClickListener(click);
            tv.setOnClickListener(click);

            // Circle cards set both the card and its title to a quarter of the screen width less
            // Util.dip2px of 10, so about four cards span the screen.
            if(style == STYLE_CIRCLE){
                int width = SystemUtil.getScreenWidth(mActivity) / 4 - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = width;
                tv.getLayoutParams().width = width;
            }
        }

        public void bindData(Chat chat) {
            this.mChat = chat;
            // A card without a file URL cancels any pending Picasso load and clears its image.
            // This keeps a recycled card from showing, or later receiving, the picture of the item
            // it held before.
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                String imageUrl = TransferMgr.signUrl(mChat.FileUrl);
                // Util.resize turns the image view's layout width and height into the target size
                // that Picasso crops to.
                int[] size = Util.resize(iv.getLayoutParams().width, iv.getLayoutParams().height);
                Picasso.with(mActivity).load(imageUrl).centerCrop().resize(size[0], size[1]).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                Picasso.with(mActivity).cancelRequest(iv);
                iv.setImageDrawable(null);
            }

            tv.setText(chat.Title);
        }
    }
}
