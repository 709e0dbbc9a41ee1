/*
 * Turns a text view into a button that reports taps, holds and finger movement to one
 * OnHoldListener. The framework's long-click detection starts a hold. The touch listener tracks
 * the gesture and ends the hold on lift or cancel. A delayed runnable ends the hold after the
 * timeout if the finger is still down. holdFlag is the state these three share, so a hold ends
 * only once. Both callbacks return false so TextView keeps its own touch handling, which is what
 * raises the long click.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Hold down action and long click is different,
 * long click is triggered no matter what,
 * hold is triggered while user is still down,
 * and moving is allowed when click down.
 */
public class HoldTextButton extends TextView implements View.OnLongClickListener, View.OnTouchListener {
    private OnHoldListener listener;
    private boolean holdFlag = false;
    /**
     * Milliseconds after a hold starts before it is ended automatically; a value of zero or less
     * disables the limit.
     */
    private Long timeout = 12000l;

    public HoldTextButton(Context context) {
        super(context);
        init();
    }

    public HoldTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // Both listeners point at this view itself, so a listener set later through the standard
        // setters replaces this behaviour.
        setOnLongClickListener(this);
        setOnTouchListener(this);
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setOnHoldListener(OnHoldListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            holdFlag = true;
            listener.onHoldStart(this);
            if (timeout > 0) {
                // With the default 12000, a finger still down twelve seconds after the hold began
                // gets onHoldEnd from holdTimeoutRunnable.
                handler.postDelayed(holdTimeoutRunnable, timeout);
            }
        }
        return false;
    }

    private long downTime;
    private  float xDown = 0;
    private  float yDown = 0;
    private float xUp = 0, yUp = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                xDown = event.getX();
                yDown = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (holdFlag) {
                    if (listener != null) {
                        handler.removeMessages(0);
                        listener.onHoldEnd(this);
                        holdFlag = false;
                    }
                } else if (System.currentTimeMillis() - downTime < 500){
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the hold but is never reported as a click.
                if (holdFlag && listener != null) {
                    handler.removeMessages(0);
                    listener.onHoldEnd(this);
                    holdFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Absolute offsets from the down point: a down at (10,10) and a move to
                    // (13,14) give px 3, py 4 and distance 5. This is reported on every move,
                    // whether a hold is active or not.
                    float px = event.getX() > xDown ? event.getX() - xDown : xDown - event.getX();
                    float py = event.getY() > yDown ? event.getY() - yDown : yDown - event.getY();
                    float distance = (float) Math.sqrt(px * px + py * py);
                    listener.onHoldMove(this, distance);
                }
                break;
        }
        return false;
    }

    private float moveDistance() {
        float px = xUp > xDown ? xUp - xDown : xDown - xUp;
        float py = yUp > yDown ? yUp - yDown : yDown - yUp;
        return (float) Math.sqrt(px * px + py * py);
    }

    Handler handler = new Handler();
    Runnable holdTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because a lift or cancel may have ended the hold before the timeout
            // fired.
            if(holdFlag && listener != null) {
                listener.onHoldEnd(HoldTextButton.this);
                holdFlag = false;
            }
        }
    };	
}
