// Stand-in for the trade chart's KView: draws quotes as candles joined by a close-price line; a long press reports the candle under the finger.
package com.tophold.trade.view.kview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class KView extends View {
    private final List<Quotes> mQuotes = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mDetector;
    private KViewListener.MasterTouchListener mListener;
    private boolean mShowMinor = true;
    private boolean mLongTouch;
    private float mTouchX = -1;

    public KView(Context context) {
        this(context, null);
    }

    public KView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                mLongTouch = true;
                touchAt(e.getX());
            }
        });
    }

    public void setShowMinor(boolean showMinor) {
        mShowMinor = showMinor;
        invalidate();
    }

    public void setKViewData(List<Quotes> quotes, KViewListener.MasterTouchListener listener) {
        mQuotes.clear();
        mQuotes.addAll(quotes);
        mListener = listener;
        invalidate();
    }

    public List<Quotes> getQuotesList() {
        return mQuotes;
    }

    /**
     * Only long-press tracking is handled here: the stub has no scrolling or zooming and never
     * calls needLoadMore, while the library's chart scrolls through its quotes and asks for more
     * of them through that callback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        if (mLongTouch) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                touchAt(event.getX());
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mLongTouch = false;
                mTouchX = -1;
                invalidate();
                if (mListener != null) {
                    mListener.onUnLongTouch();
                }
            }
        }
        return true;
    }

    private void touchAt(float x) {
        if (mQuotes.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(mQuotes.size() - 1, (int) (x / getWidth() * mQuotes.size())));
        mTouchX = (index + 0.5f) * getWidth() / mQuotes.size();
        invalidate();
        if (mListener != null) {
            mListener.onLongTouch(mQuotes.get(index), index > 0 ? mQuotes.get(index - 1) : null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mQuotes.isEmpty()) {
            return;
        }
        // When setShowMinor is on, this stub only keeps the bottom quarter of the view empty and
        // draws nothing in it, while the library's KView draws its minor indicator chart in that
        // area.
        float chartHeight = mShowMinor ? getHeight() * 0.75f : getHeight();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Quotes q : mQuotes) {
            min = Math.min(min, q.l);
            max = Math.max(max, q.h);
        }
        double span = max - min == 0 ? 1 : max - min;
        float step = (float) getWidth() / mQuotes.size();
        float lastX = 0, lastY = 0;
        for (int i = 0; i < mQuotes.size(); i++) {
            Quotes q = mQuotes.get(i);
            float x = (i + 0.5f) * step;
            float open = (float) (chartHeight - (q.o - min) / span * chartHeight);
            float close = (float) (chartHeight - (q.c - min) / span * chartHeight);
            mPaint.setColor(q.c >= q.o ? Color.GREEN : Color.RED);
            canvas.drawLine(x, (float) (chartHeight - (q.h - min) / span * chartHeight), x, (float) (chartHeight - (q.l - min) / span * chartHeight), mPaint);
            canvas.drawRect(x - step * 0.3f, Math.min(open, close), x + step * 0.3f, Math.max(open, close) + 1, mPaint);
            mPaint.setColor(Color.GRAY);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, close, mPaint);
            }
            lastX = x;
            lastY = close;
        }
        if (mTouchX >= 0) {
            mPaint.setColor(Color.DKGRAY);
            canvas.drawLine(mTouchX, 0, mTouchX, chartHeight, mPaint);
        }
    }
}
