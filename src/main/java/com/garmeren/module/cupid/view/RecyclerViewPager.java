/*
 * Snaps a RecyclerView to whole pages. A drag records the page it started from. When scrolling
 * stops, the hidden fraction of the first visible child is compared with the trigger offset to
 * pick a page, and turnTo smooth-scrolls there, clamped to the adapter. With single-page fling on,
 * a fling moves exactly one page from the recorded start instead. Listeners are told only when
 * scrolling stops with a page flush to the edge, so mCurrentPosition changes only there.
 */
package com.garmeren.module.cupid.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView that moves page by page: a drag past the trigger offset of a page turns to the
 * next page, a shorter one springs back, and listeners hear each page change.
 */
public class RecyclerViewPager extends RecyclerView {
    private final List<OnPageChangedListener> mOnPageChangedListeners = new ArrayList<>();
    /**
     * False by default, so fling keeps the stock RecyclerView behaviour until
     * setSinglePageFling(true) is called.
     */
    private boolean mSinglePageFling;
    /**
     * A fraction of the page size: 0.25 means more than a quarter page must be dragged to turn.
     */
    private float mTriggerOffset = 0.25f;
    /**
     * Is -1 while no drag is in progress. It is set by the first drag and cleared once a flush
     * page is reached.
     */
    private int mPositionBeforeScroll = -1;
    private int mCurrentPosition = 0;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSinglePageFling(boolean singlePageFling) {
        this.mSinglePageFling = singlePageFling;
    }

    public void setTriggerOffset(float triggerOffset) {
        this.mTriggerOffset = triggerOffset;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListeners.add(listener);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (!mSinglePageFling || getLayoutManager() == null || getAdapter() == null) {
            return super.fling(velocityX, velocityY);
        }
        int velocity = getLayoutManager().canScrollVertically() ? velocityY : velocityX;
        // A fling during a drag counts from the page the drag began on, not from the page it has
        // partly reached.
        int start = mPositionBeforeScroll >= 0 ? mPositionBeforeScroll : mCurrentPosition;
        // The sign of the velocity gives the direction: positive moves one page forward, negative
        // one page back, and zero stays. Returning true stops the default fling from also running.
        turnTo(velocity > 0 ? start + 1 : velocity < 0 ? start - 1 : start);
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            if (mPositionBeforeScroll < 0) {
                // Only the first drag sets it, so a drag resumed during settling still measures
                // from the original page.
                mPositionBeforeScroll = mCurrentPosition;
            }
        } else if (state == SCROLL_STATE_IDLE && getChildCount() > 0) {
            View first = getChildAt(0);
            int position = getChildAdapterPosition(first);
            boolean vertical = getLayoutManager().canScrollVertically();
            int size = vertical ? first.getHeight() : first.getWidth();
            int hidden = vertical ? -first.getTop() : -first.getLeft();
            // Zero hidden means the page is flush, so no snap is needed and the page change is
            // reported instead.
            if (size > 0 && hidden != 0) {
                // The page partly scrolled out decides the turn: past the trigger offset the next
                // page is shown when moving forward, otherwise the page springs back.
                boolean forward = mPositionBeforeScroll < 0 || position >= mPositionBeforeScroll;
                // Example with size 1000: moving forward with top -300 gives moved 0.3 > 0.25, so
                // the target is position + 1. Moving backward from page 3 with child 2 at top -900
                // gives moved 0.1, so the target is 3 and the page springs back.
                float moved = forward ? hidden / (float) size : 1f - hidden / (float) size;
                int target = forward ? (moved > mTriggerOffset ? position + 1 : position)
                        : (moved > mTriggerOffset ? position : position + 1);
                turnTo(target);
            } else {
                mPositionBeforeScroll = -1;
                notifyPageChanged(position);
            }
        }
    }

    private void turnTo(int position) {
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // Clamps to 0..count-1, so a fling past either end stays on the edge page. With no adapter
        // or no items, nothing scrolls.
        smoothScrollToPosition(Math.max(0, Math.min(position, count - 1)));
    }

    private void notifyPageChanged(int position) {
        // Unknown positions and repeats are ignored, so listeners hear each change once, with old
        // and new positions, in the order they were added.
        if (position == NO_POSITION || position == mCurrentPosition) {
            return;
        }
        int old = mCurrentPosition;
        mCurrentPosition = position;
        for (OnPageChangedListener listener : mOnPageChangedListeners) {
            listener.OnPageChanged(old, position);
        }
    }

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }
}
