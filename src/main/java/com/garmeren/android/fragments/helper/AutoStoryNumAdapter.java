/*
 * Binds each Chat in the list to an image row: the picture comes from FileUrl through Picasso, and
 * a selection mark shows only for items whose Type is -1.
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

public class AutoStoryNumAdapter extends BaseRcvAdapter<Chat> {

    public AutoStoryNumAdapter(Context context, List<Chat> list) {
        super(context, R.layout.item_backroll_image, list);
    }

    @Override
    public void convert(BaseViewHolder holder , int position, Chat data) {

        ImageView imageView = (ImageView) holder.getView(R.id.imageview_roll);
        ImageView imgSelected = (ImageView) holder.getView(R.id.image_selected);

        // An empty or null FileUrl skips loading and leaves whatever the ImageView already shows.
        if(!TextUtils.isEmpty(data.FileUrl)){
            Picasso.with(context).load(data.FileUrl).into(imageView);
        }

        // Both visibility states are set explicitly, so a reused holder does not keep the mark
        // from an earlier item.
        if(data.Type == -1){
            imgSelected.setVisibility(View.VISIBLE);
        }else {
            imgSelected.setVisibility(View.GONE);
        }
    }
}
