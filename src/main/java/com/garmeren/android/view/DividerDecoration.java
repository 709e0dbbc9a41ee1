/*
 * Draws a thin filled line under each child of a RecyclerView and reserves that same height below
 * every item, so the lines sit in gaps instead of over content. The thickness is 1dp converted to
 * pixels in the constructor, and the paint colour comes from a colour resource.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.garmeren.android.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private int mOrientation = RecyclerView.VERTICAL;
    private Paint mPaint;
    private int mItemSize = 1;

    public DividerDecoration(Context context) {
        // The field's starting value 1 is passed as the unit, which is
        // TypedValue.COMPLEX_UNIT_DIP, with a value of 1, so this yields 1dp in pixels: at density
        // 2.0 the result is 2.
        mItemSize = (int) TypedValue.applyDimension(mItemSize, 1, context.getResources().getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(context.getResources().getColor(R.color.black_black_small));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // The drawn rectangle is a horizontal strip of height mItemSize at each child's bottom edge
        // spanning the padded width, matching the gap reserved by getItemOffsets.
        int lefter = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int top = view.getBottom() + params.bottomMargin;
            Rect r = new Rect(lefter, top, right, top + mItemSize);
            c.drawRect(r, mPaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom offset is set, giving each item a gap of mItemSize pixels beneath it and
        // none on the other sides.
        outRect.set(0, 0, 0, mItemSize);
    }
}
