/*
 * Lets the user drag its first child, or a view given through setTargetView, sideways by changing
 * its translationX, and snaps it back to 0 or out to blankMargin when the finger lifts.
 * onInterceptTouchEvent records where a gesture starts and decides when to take it from the child,
 * and onTouchEvent then moves the view and picks the end position. The child's enabled flag
 * doubles as the open state: the open animation disables it and the close animation enables it,
 * and both touch handlers branch on it. blankMargin is recalculated on each measure, so the snap
 * points follow the layout width.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.garmeren.android.R;

public class SlideDrawerLayout extends FrameLayout {

    private Context mContext;
    private View mTargetView;

    /**
     * Last translation applied through setTargetTranslationX; read on release to choose which side
     * to snap to.
     */
    private float mTargetTranslationX;

    /**
     * From the show_margin attribute, default 0; the open position leaves this many pixels of a
     * full-width target on screen.
     */
    private int showMargin;
    private int touchSlop;
    private int blankMargin;

    /**
     * Down coordinates in view space; 0 stands for no tracked gesture, which is how the move check
     * in onInterceptTouchEvent reads it.
     */
    private float startX;
    private float startY;
    /**
     * Translation at the down event, so dragging an already open view continues from where it
     * sits.
     */
    private float downTranslateX;

    public SlideDrawerLayout(Context context) {
        super(context);

        init(context, null);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        // A missing attribute leaves showMargin at 0, so the view then slides by the full width.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideDrawerLayout, 0, 0);
        showMargin = a.getDimensionPixelSize(R.styleable.SlideDrawerLayout_show_margin, 0);
        // Distance a finger must travel before it counts as a drag, scaled for the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080 and showMargin 200 give blankMargin 880, which is both the open
        // translation and the drag limit.
        blankMargin = parentWidth - showMargin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }
        // Chosen here rather than in the constructor because children are added after
        // construction.
        if (mTargetView == null) {
            ensureTarget();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void ensureTarget() {
        // The first child is the view that slides.
        if (mTargetView == null && getChildCount() > 0) {
            mTargetView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTargetView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (MotionEventCompat.getActionMasked(ev)) {

            case MotionEvent.ACTION_DOWN:
                // Each gesture starts by recording the down point and the current translation for
                // the later move and drag steps.
                startX = ev.getX();
                startY = ev.getY();
                downTranslateX = mTargetView.getTranslationX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Intercept a rightward drag: the child cannot scroll further left, the finger
                // moved right by more than touchSlop, and vertical drift stays under half the
                // slop. With touchSlop 16, a move of 20 px right and 5 px down is taken here; a
                // move of 5 px right stays with the child.
                if (!canChildScrollLeft() && startX != 0 && startX - ev.getX() < -touchSlop && startY!=0 && Math.abs(startY-ev.getY()) < touchSlop/2) {
                    return true;
                }
                // A disabled target means the drawer is open, so every move is taken here and the
                // child gets none.
                if (!mTargetView.isEnabled()) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reset so a move arriving without a fresh down cannot pass the startX != 0 test.
                startX = 0;
                startY = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTargetView == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTargetView.isEnabled()) {
                    // Closed: the translation follows the raw X offset from the down point, but
                    // only while it stays below blankMargin; past that the event is left unhandled
                    // and the view stays where it was.
                    if (event.getRawX()-startX < blankMargin) {
                        setTargetTranslationX(event.getRawX()-startX);
                        return true;
                    }
                } else {
                    // Open: the offset is added to the translation at the down, so dragging 300 px
                    // left from 880 gives 580.
                    if (event.getRawX()-startX < blankMargin) {
                        setTargetTranslationX(downTranslateX+(event.getRawX()-startX));
                        return true;
                    }
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snap by halfway: with blankMargin 880, a release at 400 returns to 0, and one at
                // 440 or more goes to 880.
                if (mTargetTranslationX < blankMargin /2) {
                    smoothToZero();
                } else {
                    smoothToMargin();
                }
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return super.onTouchEvent(event);
    }

    private void smoothToZero() {
        mTargetView.animate()
                .translationX(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animator moves the view directly, so the stored translation is
                        // synced afterwards for the next release decision.
                        setTargetTranslationX(mTargetView.getTranslationX());
                        // Enabled marks the drawer closed for both touch handlers.
                        mTargetView.setEnabled(true);
                    }
                }).start();
    }

    private void smoothToMargin() {
        mTargetView.animate()
                .translationX(blankMargin)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setTargetTranslationX(mTargetView.getTranslationX());
                        // Disabled marks it open, which makes onInterceptTouchEvent take every
                        // move.
                        mTargetView.setEnabled(false);
                    }
                }).start();
    }

    private void setTargetTranslationX(float translationX) {
        this.mTargetTranslationX = translationX;
        mTargetView.setTranslationX(mTargetTranslationX);
    }

    /**
     * Once set, ensureTarget leaves this view in place instead of picking the first child.
     */
    public void setTargetView(View targetView) {
        this.mTargetView = targetView;
    }

    /**
     * A negative direction asks whether the target can still scroll toward its left edge; it needs
     * a target to be set.
     */
    public boolean canChildScrollLeft() {
        return ViewCompat.canScrollHorizontally(mTargetView, -1);
    }
}
