/*
 * Draws a looping wheel from dataList around selectedItem, shifted by offset, which is the scroll
 * distance in pixels not yet turned into whole rows. Drags add to offset directly. A fling hands
 * offset to the OverScroller, and computeScroll copies it back each frame. When the finger lifts
 * without a fling, or when the fling ends, settle rounds offset to whole rows, moves selectedItem
 * by that many, resets offset to 0 and tells the listener.
 */
package com.garmeren.module.xingzuo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.garmeren.module.xingzuo.listener.LoopScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker over a list of strings. The list loops, the centre row is the selected
 * item, and the listener hears the item the wheel settles on.
 */
public class LoopView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final List<String> dataList = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private LoopScrollListener loopListener;
    private float itemHeight;
    /**
     * Positive values move toward later items. The value only lives between settles.
     */
    private float offset;
    private int selectedItem;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(textSize * 1.2f);
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        // Rows are 2.4 times the text size, for example 38.4 px for 16 px text.
        itemHeight = textSize * 2.4f;
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a new touch holds the wheel where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which moves the wheel toward
                // later items.
                offset += distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Starts from the current offset with unbounded limits, because the list loops and
                // has no edge. The velocity is negated to match the sign used in onScroll.
                scroller.fling(0, (int) offset, 0, (int) -velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setDataList(List<String> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // The selection is kept only while it is still in range. offset is dropped because it
        // belongs to the old list.
        if (selectedItem >= dataList.size()) {
            selectedItem = 0;
        }
        offset = 0;
        invalidate();
    }

    public void setInitPosition(int position) {
        // Clamped to the list: with 12 items, 20 gives 11 and -1 gives 0.
        selectedItem = dataList.isEmpty() ? 0 : Math.max(0, Math.min(position, dataList.size() - 1));
        offset = 0;
        invalidate();
    }

    public void setLoopListener(LoopScrollListener listener) {
        this.loopListener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows tall, unless the parent's spec limits or fixes the height.
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first, so a fling has already started the scroller. The wheel settles
        // here only when no fling is running; otherwise computeScroll settles it when the fling
        // ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The scroller holds the whole offset, not a change since the last frame.
            offset = scroller.getCurrY();
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
            invalidate();
        }
    }

    /**
     * Folds the scroll offset into the selected item and reports it.
     */
    private void settle() {
        int size = dataList.size();
        if (size == 0) {
            offset = 0;
            return;
        }
        int steps = Math.round(offset / itemHeight);
        offset = 0;
        // The double modulo wraps negative sums. Example: with 12 items, selected 1 and offset
        // -130 over 48 px rows, round(-2.7) is -3, which gives index 10.
        selectedItem = ((selectedItem + steps) % size + size) % size;
        invalidate();
        if (loopListener != null) {
            loopListener.onItemSelect(selectedItem);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = dataList.size();
        if (size == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // floor keeps rest in [0, itemHeight) for negative offsets too. Example: offset -60 with
        // 48 px rows gives steps -2 and rest 36.
        int steps = (int) Math.floor(offset / itemHeight);
        float rest = offset - steps * itemHeight;
        // Draws one row beyond the visible half on each side, seven rows in all, so rows partly
        // shown at the edges are filled in.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = ((selectedItem + steps + i) % size + size) % size;
            float y = centerY + i * itemHeight - rest;
            // The row within half a row of the centre uses the larger, darker paint.
            Paint paint = Math.abs(y - centerY) < itemHeight / 2 ? centerPaint : textPaint;
            // Shifting by the mean of ascent and descent centres the text on y rather than sitting
            // it on the baseline.
            canvas.drawText(dataList.get(index), centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        // Lines above and below the centre row mark the selection.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, textPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, textPaint);
    }
}
