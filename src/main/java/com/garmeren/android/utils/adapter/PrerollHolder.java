/*
 * Shows a chat's image as a list tile and lets the user toggle a selection mark on it, posting
 * each toggle to the app event bus. The constructor registers the holder with the bus, so it also
 * receives PreRollSelectVis events and hides its mark when a different page URL is chosen.
 * unregister must be called to take it off the bus again. The selection flag lives in the holder
 * and is reset whenever a different Chat object is bound.
 */
package com.garmeren.android.utils.adapter;

import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PrerollHolder extends BaseViewHolder<Chat> {


    private Chat mChat;
    private boolean isSelect = false;
    private RoundedImageView preRollSelectImage;
    private RoundedImageView preRollCover;

    public PrerollHolder(View itemView) {
        super(itemView);
        EventBus.getBus().register(this);
        preRollSelectImage = (RoundedImageView) itemView.findViewById(R.id.select_image);
        preRollCover = (RoundedImageView) itemView.findViewById(R.id.image_item_view);
    }

    @Override
    public void bindData(Chat o) {
        if(o == null) return;
        // Reference comparison: rebinding the same object keeps the current mark, while any other
        // object, even one with equal fields, clears it.
        if (o != mChat) {
            isSelect = false;
            preRollSelectImage.setVisibility(View.GONE);
        }
        this.mChat = o;
        Picasso.with(mActivity).load(mChat.FileUrl).into(preRollCover);
        // The listener reads mChat when clicked, so it posts whichever chat was bound last.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelect = !isSelect;
                if(isSelect) preRollSelectImage.setVisibility(View.VISIBLE);
                else preRollSelectImage.setVisibility(View.GONE);

                EventBus.getBus().post(new PreRollSelectEvent(mChat.PageUrl, isSelect, mChat));
            }
        });
    }

    @Subscribe
    public void selectVideo(PreRollSelectVis preRollSelectVis){
        // Only the mark is hidden; isSelect keeps its value, so the next click on this tile flips
        // it from true to false.
        if(preRollSelectVis!=null && !preRollSelectVis.url.equals(mChat.PageUrl)){
            preRollSelectImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void unregister() {
        EventBus.getBus().unregister(this);
    }
    @Override
    public void setTileWidth(int tileWidth) {

    }
}
