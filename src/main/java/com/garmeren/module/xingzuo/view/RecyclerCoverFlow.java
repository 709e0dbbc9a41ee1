/*
 * A RecyclerView that always uses CoverFlowLayoutManger and a LinearSnapHelper. Its setters
 * forward to that manager.
 */
package com.garmeren.module.xingzuo.view;

import android.content.Context;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView laid out as a cover flow: the centre item snaps in place and is reported.
 */
public class RecyclerCoverFlow extends RecyclerView {
    private CoverFlowLayoutManger layoutManger;

    public RecyclerCoverFlow(Context context) {
        this(context, null);
    }

    public RecyclerCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManger = new CoverFlowLayoutManger(context);
        setLayoutManager(layoutManger);
        // Snapping makes scrolling stop with an item at the centre, which is the item the manager
        // reports when idle.
        new LinearSnapHelper().attachToRecyclerView(this);
    }

    public void setGreyItem(boolean greyItem) {
        layoutManger.setGreyItem(greyItem);
    }

    public void setAlphaItem(boolean alphaItem) {
        layoutManger.setAlphaItem(alphaItem);
    }

    public void setOnItemSelectedListener(CoverFlowLayoutManger.OnSelected listener) {
        layoutManger.setOnSelectedListener(listener);
    }
}
