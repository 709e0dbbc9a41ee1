/*
 * Works with CardLayoutManager, which starts each swipe by hand from the top card's touch
 * listener. This callback limits swiping to layout position 0 and takes the swiped item out of the
 * list. During the drag it tilts the top card and raises the ones beneath, using SHOW_COUNT,
 * SCALE_GAP and TRANS_Y_GAP from the layout manager. The list must be the one the adapter reads,
 * because a layout position is used as an index into it.
 */
package com.garmeren.module.cupid.view;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

/**
 * Swipe handling for the card stack. The top card swipes left or right; a swiped card is taken
 * out of the shared data list and the listener hears its data with SWIPED_LEFT or SWIPED_RIGHT.
 * While dragging the listener gets the ratio with SWIPING_LEFT, SWIPING_RIGHT or SWIPING_NONE.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {
    /**
     * SWIPING_* values go to onSwiping and SWIPED_* values to onSwiped, so each set is read only
     * in its own callback.
     */
    public static final int SWIPING_NONE = 1;
    public static final int SWIPING_LEFT = 1 << 2;
    public static final int SWIPING_RIGHT = 1 << 3;
    public static final int SWIPED_LEFT = 1;
    public static final int SWIPED_RIGHT = 1 << 2;

    private final RecyclerView.Adapter adapter;
    private final List<T> dataList;
    private OnSwipeListener<T> mListener;

    public CardItemTouchHelperCallback(RecyclerView.Adapter adapter, List<T> dataList) {
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public void setOnSwipedListener(OnSwipeListener<T> listener) {
        this.mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only the top card gets swipe directions, and no card gets drag directions.
        int swipeFlags = viewHolder.getLayoutPosition() == 0 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Touch-started swipes are off; a swipe begins only through startSwipe from the layout
        // manager.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The leaving view loses its listener, so a stray touch cannot start another swipe on it.
        viewHolder.itemView.setOnTouchListener(null);
        int position = viewHolder.getLayoutPosition();
        if (position < 0 || position >= dataList.size()) {
            return;
        }
        T removed = dataList.remove(position);
        // A full relayout makes the next card position 0, which gives it the touch listener.
        adapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSwiped(viewHolder, removed, direction == ItemTouchHelper.LEFT ? SWIPED_LEFT : SWIPED_RIGHT);
            if (adapter.getItemCount() == 0) {
                mListener.onSwipedClear();
            }
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            return;
        }
        View itemView = viewHolder.itemView;
        // With the default swipe threshold of 0.5 on a list 1080 px wide, the threshold is 540, so
        // dX 270 gives ratio 0.5 and a tilt of 7.5 degrees; beyond ±540 the ratio stays at ±1.
        float threshold = recyclerView.getWidth() * getSwipeThreshold(viewHolder);
        float ratio = threshold > 0 ? Math.max(-1f, Math.min(1f, dX / threshold)) : 0f;
        itemView.setRotation(ratio * 15);
        // The cards below rise one level as the top card moves away.
        int childCount = recyclerView.getChildCount();
        // The top card is the last child, because the layout manager adds it last, so the loop
        // skips it. At ratio 1 a level-1 card reaches scale 1 and offset 0, which is the top
        // card's place.
        for (int i = 0; i < childCount - 1; i++) {
            View child = recyclerView.getChildAt(i);
            int level = Math.min(childCount - i - 1, CardLayoutManager.SHOW_COUNT - 1);
            float scale = 1 - CardLayoutManager.SCALE_GAP * level + Math.abs(ratio) * CardLayoutManager.SCALE_GAP;
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationY((level - Math.abs(ratio)) * CardLayoutManager.TRANS_Y_GAP
                    * child.getResources().getDisplayMetrics().density);
        }
        if (mListener != null) {
            int direction = ratio < 0 ? SWIPING_LEFT : ratio > 0 ? SWIPING_RIGHT : SWIPING_NONE;
            mListener.onSwiping(viewHolder, ratio, direction);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The base clearView resets the translation but not the rotation set in onChildDraw.
        viewHolder.itemView.setRotation(0f);
    }
}
