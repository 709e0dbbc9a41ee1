/*
 * Same tap, hold and move reporting as HoldButton, built on CircleProgressBar, with the timeout
 * also filling the progress. onLongClick starts a thread that sleeps a hundredth of the timeout a
 * hundred times. After each sleep it posts a what 1 message with the step index, and it stops once
 * holdFlag is cleared. After the last step it posts what 0. timeoutHandler turns what 1 into
 * setProgress, and what 0 into ending a hold that is still on.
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

public class HoldProgressButton extends CircleProgressBar implements View.OnLongClickListener, View.OnTouchListener {
    private Paint paint;
    private long downTime;
    private OnHoldListener listener;
    private boolean holdFlag = false;
    /**
     * In milliseconds; a value of 0 or less starts no thread and shows no progress.
     */
    private Long timeout = 12000L;
    private float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

    public HoldProgressButton(Context context) {
        super(context);
        this.init();
    }

    public HoldProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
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
            setBackgroundColor(Color.TRANSPARENT);
            listener.onHoldStart(this);
            if (timeout > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Integer division: a timeout of 12000 gives 100 steps of 120 ms, and
                            // a timeout under 100 gives steps of 0 ms.
                            long time = timeout / 100;
                            for (int i = 0; i < 100; i++) {
                                sleep(time);
                                // what 1 marks progress, and arg1 carries the step, from 0 to 99.
                                Message msg = timeoutHandler.obtainMessage(1, i, 0);
                                timeoutHandler.sendMessage(msg);
                                // Checked after each post, so a released hold stops the thread
                                // after at most one more progress message.
                                if (!holdFlag) {
                                    return;
                                }
                            }
                            // Reached only if holdFlag stayed set through all 100 steps; what 0
                            // asks the handler to end the hold.
                            timeoutHandler.sendEmptyMessage(0);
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

                // A hold in progress ends on release; otherwise a press released within 500 ms of
                // its down counts as a click.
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
                    // Straight-line distance from the down point, sent on every move; offsets of 6
                    // and 8 give 10.
                    float dx = Math.abs(event.getX() - xDown);
                    float dy = Math.abs(event.getY() - yDown);
                    Double dxy = Math.sqrt(dx * dx + dy * dy);
                    listener.onHoldMove(this, dxy.floatValue());
                }
                break;
        }

        return false;
    }

    /**
     * Created on the view's thread, so progress updates and hold ends posted by the worker run
     * there.
     */
    public Handler timeoutHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 0) {

                // The flag check skips a hold that release or cancel has already ended.
                if (holdFlag) {
                    if (listener != null) {
                        listener.onHoldEnd(HoldProgressButton.this);
                        holdFlag = false;
                    }
                }
            } else if (msg.what == 1) {
                // The progress set here is the step index, so it tops out at 99.
                setProgress(msg.arg1);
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
