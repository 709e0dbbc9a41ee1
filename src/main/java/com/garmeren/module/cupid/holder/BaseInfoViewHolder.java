/*
 * Abstract card holder that binds one Entry subtype and keeps the hosting activity. It exposes a
 * swipe-out direction and like/dislike indicator views that subclasses fill in and outside code
 * reads.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.model.Entry;

public abstract class BaseInfoViewHolder<T extends Entry> extends RecyclerView.ViewHolder {
    public T entry;
    protected final Activity activity;
    /**
     * 卡片滑动消失方向
     */
    public int swipeOutDirect = 2;
    /**
     * These stay null here, and only subclasses that look them up, such as CupidInfoViewHolder,
     * assign them.
     */
    public ImageView ivLikeLeft;
    public ImageView ivDislikeRight;

    public BaseInfoViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
    }

    public abstract void bindData(T entry);
}
