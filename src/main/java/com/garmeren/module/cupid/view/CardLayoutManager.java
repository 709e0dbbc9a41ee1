/*
 * Every layout pass scraps all views and rebuilds the stack from the first few adapter positions,
 * so any data change, such as the full notify after a swipe, moves the next item to the top. Only
 * the top card gets a touch listener, which hands the press to the ItemTouchHelper.
 * CardItemTouchHelperCallback then reads SHOW_COUNT, SCALE_GAP and TRANS_Y_GAP to animate the same
 * levels during a drag.
 */
package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays the adapter items out as a stack of cards with item 0 on top. Up to SHOW_COUNT cards are
 * visible, each lower card a little smaller and lower. Touching the top card starts a swipe.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {
    static final int SHOW_COUNT = 3;
    static final float SCALE_GAP = 0.05f;
    static final int TRANS_Y_GAP = 15;

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mItemTouchHelper;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        this.mRecyclerView = recyclerView;
        this.mItemTouchHelper = itemTouchHelper;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = getItemCount();
        if (itemCount == 0) {
            return;
        }
        // One card beyond SHOW_COUNT is laid out: with 10 items, positions 3 down to 0; with 2
        // items, only 1 and 0.
        int last = Math.min(itemCount, SHOW_COUNT + 1) - 1;
        // Lower cards are added first so that item 0 ends on top.
        for (int position = last; position >= 0; position--) {
            final View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            // Each card is centred: half the spare width and height goes on each side.
            int widthSpace = getWidth() - getDecoratedMeasuredWidth(view);
            int heightSpace = getHeight() - getDecoratedMeasuredHeight(view);
            layoutDecoratedWithMargins(view, widthSpace / 2, heightSpace / 2,
                    widthSpace / 2 + getDecoratedMeasuredWidth(view),
                    heightSpace / 2 + getDecoratedMeasuredHeight(view));
            // The extra card shares the lowest level and hides behind it, ready to rise. Example
            // at density 3: level 2 gives scale 0.9 and a drop of 90 px.
            int level = Math.min(position, SHOW_COUNT - 1);
            view.setScaleX(1 - SCALE_GAP * level);
            view.setScaleY(1 - SCALE_GAP * level);
            view.setTranslationY(TRANS_Y_GAP * level * view.getResources().getDisplayMetrics().density);
            if (position == 0) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            mItemTouchHelper.startSwipe(holder);
                        }
                        // Returning false leaves the event to the view's own handling.
                        return false;
                    }
                });
            } else {
                // A recycled view may still carry the top card's listener, so lower cards clear
                // it.
                view.setOnTouchListener(null);
            }
        }
    }
}
