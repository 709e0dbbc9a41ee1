/*
 * Scales, fades and greys the items of a horizontal RecyclerView according to their distance from
 * the centre. transformChildren runs after every layout pass and every horizontal scroll step, so
 * the effect follows the finger. When scrolling stops, getCenterPosition finds the item nearest
 * the centre, and the listener is told only if that item changed. greyItem and alphaItem switch
 * the two optional effects on and off.
 */
package com.garmeren.module.xingzuo.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * Horizontal layout that shrinks the items away from the centre and can fade and grey them,
 * so the centre item stands out. The centre item is reported once scrolling stops.
 */
public class CoverFlowLayoutManger extends LinearLayoutManager {
    private boolean greyItem;
    private boolean alphaItem;
    private OnSelected selectedListener;
    /**
     * Starts at -1 so the first idle state always reports; after that, only changes are reported.
     */
    private int lastSelected = -1;

    public CoverFlowLayoutManger(Context context) {
        super(context, HORIZONTAL, false);
    }

    public void setGreyItem(boolean greyItem) {
        this.greyItem = greyItem;
    }

    public void setAlphaItem(boolean alphaItem) {
        this.alphaItem = alphaItem;
    }

    public void setOnSelectedListener(OnSelected listener) {
        this.selectedListener = listener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Runs after the parent's layout so the children have their final positions before they
        // are transformed.
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int position = getCenterPosition();
            // NO_POSITION means there were no children to measure.
            if (position != RecyclerView.NO_POSITION && position != lastSelected) {
                lastSelected = position;
                if (selectedListener != null) {
                    selectedListener.onItemSelected(position);
                }
            }
        }
    }

    /**
     * Adapter position of the child nearest the horizontal centre.
     */
    public int getCenterPosition() {
        float center = getWidth() / 2f;
        int position = RecyclerView.NO_POSITION;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Compares the child's midpoint with the centre. On a tie the earlier child wins,
            // because the test is strict.
            float distance = Math.abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - center);
            if (distance < best) {
                best = distance;
                position = getPosition(child);
            }
        }
        return position;
    }

    private void transformChildren() {
        float center = getWidth() / 2f;
        // The width is zero before the view is measured; returning here avoids dividing by zero
        // below.
        if (center <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - center);
            // Clamped so items past the edge keep the minimum values. Example: with a width of
            // 1000 and a child midpoint at 750, the distance is 250, giving fraction 0.5, scale
            // 0.85, alpha 0.7 and saturation 0.5.
            float fraction = Math.min(1f, distance / center);
            float scale = 1f - 0.3f * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(alphaItem ? 1f - 0.6f * fraction : 1f);
            if (child instanceof ImageView) {
                // The centred item, and every item when greying is off, has its filter cleared,
                // because recycled views may still carry a filter from another position.
                if (greyItem && fraction > 0) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(1f - fraction);
                    ((ImageView) child).setColorFilter(new ColorMatrixColorFilter(matrix));
                } else {
                    ((ImageView) child).clearColorFilter();
                }
            }
        }
    }

    public interface OnSelected {
        void onItemSelected(int position);
    }
}
