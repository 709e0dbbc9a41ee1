/*
 * Shows one gift amount in the gift picker and keeps the selection in step over the event bus.
 * Tapping an item highlights it and posts a GiftSelectEvent carrying its amount. Each holder that
 * receives a GiftSelectChangeEvent with a different amount resets to the unselected background.
 */
package com.garmeren.module.elridex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.widget.FontTextView;
import com.squareup.otto.Subscribe;

/**
 * Each instance subscribes to the bus in its constructor; CobeGiveGiftsHelper unregisters it when
 * the gift dialog is dismissed.
 */
public class MyViewHolder extends RecyclerView.ViewHolder {

    private FontTextView numDiamond;
    private int giftNum;
    private boolean isSelect = false;
    private View itemView;
    private RelativeLayout itemLayout;

    public MyViewHolder(final View itemView) {
        super(itemView);
        this.itemView = itemView;
        numDiamond = (FontTextView) itemView.findViewById(R.id.num_gift);
        itemLayout = (RelativeLayout) itemView.findViewById(R.id.image_layout);
        EventBus.getBus().register(this);
    }

    public void bindData(Integer selectData) {
        if (selectData != null) {
            giftNum = selectData;
            // A null amount leaves the text and the click listener unchanged.
            numDiamond.setText(selectData + "蓝晶石");
            itemView.setOnClickListener((v) -> selectGift(giftNum));
        }
    }

    private void selectGift(int num) {
        itemLayout.setBackgroundResource(R.drawable.gift_is_select);
        EventBus.getBus().post(new GiftSelectEvent(num));
    }

    @Subscribe
    public void selectVideo(GiftSelectChangeEvent event) {
        if (event == null) {
            return;
        }
        // Holders are matched by amount, so any holders sharing the selected amount all keep their
        // highlight.
        if (event.num != giftNum) {
            itemLayout.setBackgroundResource(R.drawable.gift_no_select);
        }
    }
}
