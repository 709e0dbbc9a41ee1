/*
 * Binds one story tile: a cropped image loaded by Picasso from a signed file URL, a title, and a
 * tap that plays that single chat in AutoPlayActivity. The image is clearly emptied when the item
 * has no file URL.
 */
package com.garmeren.module.cupid.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemStoryViewHolder extends BaseViewHolder<Chat> {
    private Chat mItem;
    private final List<Chat> mList;
    private final ImageView iv;
    private final TextView tv;

    public ItemStoryViewHolder(View itemView, List<Chat> data) {
        super(itemView);
        mList = data;
        iv = (ImageView) itemView.findViewById(R.id.image_view);
        tv = (TextView) itemView.findViewById(R.id.text_view);
    }

    @Override
    public void bindData(final Chat item) {
        mItem = item;
        // With no FileUrl, any pending load is cancelled and the ImageView is cleared, so a
        // recycled view shows nothing from an earlier item.
        if (!TextUtils.isEmpty(mItem.FileUrl)) {
            // The stored FileUrl is passed through TransferMgr.signUrl before loading. The target
            // size comes from Util.resize, applied to the view's layout width and height.
            String url = TransferMgr.signUrl(mItem.FileUrl);
            int[] resize = Util.resize(iv.getLayoutParams().width, iv.getLayoutParams().height);
            // centerCrop needs resize to be set, which is why both calls go together.
            Picasso.with(mActivity).load(url).centerCrop().resize(resize[0], resize[1])
                    .into(iv, new Callback() {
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
        tv.setText(mItem.Title);
        // Each bind sets a new listener that replaces the previous one. It reads mItem when the
        // tap happens.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AutoPlayActivity.goPlay takes an array, and here it holds only this chat's ID.
                long[] chatId = new long[1];
                chatId[0] = (mItem.ID);
                AutoPlayActivity.goPlay(mActivity, chatId);
            }
        };
        itemView.setOnClickListener(onClickListener);
    }

    /**
     * The tile width is ignored, and the layout keeps its own size.
     */
    @Override
    public void setTileWidth(int width) {

    }

}
