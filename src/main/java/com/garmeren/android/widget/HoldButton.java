/*
 * Turns presses on a plain View into OnHoldListener events: a quick tap is a click, a long press
 * starts a hold, each move reports the distance from the down point, and release, cancel or the
 * timeout ends the hold. onLongClick sets holdFlag, bumps holdId and starts a thread that sleeps
 * for the timeout. The thread then posts that id to timeoutHandler, which ends the hold only if
 * the same hold is still on. onTouch returns false so the view's own touch handling, which detects
 * the long press, still runs.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HoldButton extends View implements View.OnLongClickListener, View.OnTouchListener {
    private Paint paint;
    private long downTime;
    private OnHoldListener listener;
    private boolean holdFlag = false;
    /**
     * Counts holds so that a timeout message from an earlier hold is ignored. If hold 1 ends and
     * hold 2 starts before hold 1's thread wakes, that thread's message carries 1 while holdId is
     * 2.
     */
    private int holdId = 0;
    /**
     * In milliseconds; a value of 0 or less starts no timeout thread.
     */
    private Long timeout = 12000L;
    private float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

    public HoldButton(Context context) {
        super(context);
        this.init();
    }

    public HoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public HoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setAlpha(50);
        paint.setAntiAlias(true);
        this.setOnLongClickListener(this);
        this.setOnTouchListener(this);
    }

    /**
     * Both setters write the same field.
     */
    public void setTimeOut(long time) {
        this.timeout = time;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setOnHoldListener(OnHoldListener listener) {
        this.listener = listener;
    }

    public boolean onLongClick(View v) {

        if (listener != null) {
            holdFlag = true;
            // Copied into a final local so the thread posts the id of this particular hold.
            final int hold = ++holdId;
            setBackgroundColor(Color.TRANSPARENT);
            listener.onHoldStart(this);
            if (timeout > 0) {
                new Thread() {
                    public void run() {
                        try {
                            sleep(timeout);
                            // The sleep runs off the UI thread; the message is handled on the
                            // thread that created the view.
                            timeoutHandler.sendEmptyMessage(hold);
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                }.start();
            }
        }

        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                xDown = event.getX();
                yDown = event.getY();

                break;
            case MotionEvent.ACTION_UP:

                // A hold in progress ends on release. Otherwise a press released within 500 ms of
                // its down counts as a click, so a press of 300 ms calls onClick.
                if (holdFlag) {
                    if (listener != null) {
                        listener.onHoldEnd(this);
                        holdFlag = false;
                    }
                } else {
                    if ((System.currentTimeMillis() - downTime) < 500) {
                        if (listener != null)
                            listener.onClick(v);
                    }
                }


                break;
            case MotionEvent.ACTION_CANCEL:
                if (holdFlag && listener != null) {
                    listener.onHoldEnd(this);
                    holdFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Straight-line distance from the down point, sent on every move whether or
                    // not a hold is on; offsets of 3 and 4 give 5.
                    float dx = Math.abs(event.getX() - xDown);
                    float dy = Math.abs(event.getY() - yDown);
                    Double dxy = Math.sqrt(dx * dx + dy * dy);
                    listener.onHoldMove(this, dxy.floatValue());
                }
                break;
        }

        return false;
    }

    public Handler timeoutHandler = new Handler() {

        public void handleMessage(Message msg) {

            // holdFlag alone would let a stale timeout end a newer hold; the id check ties the
            // message to the hold that started its thread.
            if (holdFlag && msg.what == holdId) {
                if (listener != null) {
                    listener.onHoldEnd(HoldButton.this);
                    holdFlag = false;
                }
            }

        }
    };

    private float moveDistance() {
        float dx = Math.abs(xUp - xDown);
        float dy = Math.abs(yUp - yDown);
        Double dxy = Math.sqrt(dx * dx + dy * dy);
        return dxy.floatValue();
    }
}
