// Stand-in for SwipeBackLayout: wraps an activity's content so a swipe from the tracked edge slides it away and finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * This stub draws no edge shadow and does not dim what lies behind the sliding content, while the
 * library's SwipeBackLayout paints both during a swipe.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
    public static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;

    private static final float SCROLL_THRESHOLD = 0.3f;

    private final ViewDragHelper mDragHelper;
    private Activity mActivity;
    private View mContent;
    private boolean mEnable = true;
    private int mEdge = EDGE_LEFT;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mContent && mDragHelper.isEdgeTouched(mEdge, pointerId);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return (mEdge & (EDGE_LEFT | EDGE_RIGHT)) != 0 ? getWidth() : 0;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                if ((mEdge & EDGE_LEFT) != 0) {
                    return Math.min(getWidth(), Math.max(left, 0));
                }
                if ((mEdge & EDGE_RIGHT) != 0) {
                    return Math.min(0, Math.max(left, -getWidth()));
                }
                // With EDGE_BOTTOM alone, nothing moves in this stub: it has no vertical clamp, so
                // ViewDragHelper keeps the top at 0. The library's SwipeBackLayout slides the
                // content vertically for that edge.
                return 0;
            }

            // This stub picks the settle target by distance alone and ignores xvel and yvel. The
            // library's SwipeBackLayout also finishes on a fling toward the open side, even below
            // the 0.3 threshold.
            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                int left = child.getLeft();
                int target = 0;
                if (Math.abs(left) > getWidth() * SCROLL_THRESHOLD) {
                    target = left > 0 ? getWidth() : -getWidth();
                }
                mDragHelper.settleCapturedViewAt(target, 0);
                invalidate();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (Math.abs(left) >= getWidth() && mActivity != null && !mActivity.isFinishing()) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                }
            }
        });
        mDragHelper.setEdgeTrackingEnabled(mEdge);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdge = edgeFlags;
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void scrollToFinishActivity() {
        if (mContent != null) {
            mDragHelper.smoothSlideViewTo(mContent, (mEdge & EDGE_RIGHT) != 0 ? -getWidth() : getWidth(), 0);
            invalidate();
        }
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        mContent = content;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        try {
            return mDragHelper.shouldInterceptTouchEvent(event);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }
}
