/*
 * Binds each Chat to a backroll image row. The row loads the Chat's FileUrl with Picasso and shows
 * the selected mark only when its Type is -1.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.baseadapter.BaseViewHolder;
import com.garmeren.android.model.Chat;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BackRollImageAdapter extends BaseRcvAdapter<Chat> {

    public BackRollImageAdapter(Context ctx, List<Chat> list) {
        super(ctx, R.layout.item_backroll_image, list);
    }

    @Override
    public void convert(BaseViewHolder holder, int position, Chat data) {
        ImageView backrollImage = (ImageView) holder.getView(R.id.imageview_roll);
        ImageView selected = (ImageView) holder.getView(R.id.image_selected);
        // Items with no URL load no image, so a reused view is cleared of the image of its last
        // item.
        if (!TextUtils.isEmpty(data.FileUrl)) {
            Picasso.with(context).load(data.FileUrl).into(backrollImage);
        } else {
            Picasso.with(context).cancelRequest(backrollImage);
            backrollImage.setImageDrawable(null);
        }
        // Visibility is set in both branches, so a recycled row never keeps the mark of its
        // previous item.
        if (data.Type == -1){
            selected.setVisibility(View.VISIBLE);
        } else{
            selected.setVisibility(View.GONE);
        }
    }

}
