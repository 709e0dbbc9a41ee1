// Stand-in for TwinklingRefreshLayout: pull the content down to refresh or up to load more, with header/bottom views.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private IHeaderView mHeader;
    private IBottomView mBottom;
    private RefreshListenerAdapter mListener;
    private final float mHeadHeight;
    private final float mMaxHeight;
    private final int mTouchSlop;
    private float mDownY;
    private float mOffset;
    private boolean mRefreshing;
    private boolean mLoadingMore;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mHeadHeight = 60 * density;
        mMaxHeight = 120 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(IHeaderView header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, (int) mHeadHeight, Gravity.TOP));
        header.getView().setVisibility(INVISIBLE);
    }

    public void setBottomView(IBottomView bottom) {
        if (mBottom != null) {
            removeView(mBottom.getView());
        }
        mBottom = bottom;
        addView(bottom.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, (int) mHeadHeight, Gravity.BOTTOM));
        bottom.getView().setVisibility(INVISIBLE);
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void startRefresh() {
        // This jumps straight to the refreshing position, without the library's animation.
        setOffset(mHeadHeight);
        beginRefresh();
    }

    public void startLoadMore() {
        setOffset(-mHeadHeight);
        beginLoadMore();
    }

    public void finishRefreshing() {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        if (mHeader != null) {
            mHeader.onFinish(new OnAnimEndListener() {
                @Override
                public void onAnimEnd() {
                    setOffset(0);
                }
            });
        } else {
            setOffset(0);
        }
        if (mListener != null) {
            mListener.onFinishRefresh();
        }
    }

    public void finishLoadmore() {
        if (!mLoadingMore) {
            return;
        }
        mLoadingMore = false;
        if (mBottom != null) {
            mBottom.onFinish();
        }
        setOffset(0);
        if (mListener != null) {
            mListener.onFinishLoadMore();
        }
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((mHeader == null || child != mHeader.getView()) && (mBottom == null || child != mBottom.getView())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both directions are always on, since this stub has no setEnableRefresh or
        // setEnableLoadmore as the library does.
        if (mRefreshing || mLoadingMore) {
            return false;
        }
        View content = getContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && (content == null || !content.canScrollVertically(-1))) {
                    return true;
                }
                if (dy < -mTouchSlop && (content == null || !content.canScrollVertically(1))) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing || mLoadingMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is half the finger's travel, capped at plus or minus mMaxHeight, and
                // it is applied at once, whereas TwinklingRefreshLayout eases the drag and
                // animates offset changes.
                float offset = Math.max(-mMaxHeight, Math.min(mMaxHeight, (ev.getY() - mDownY) / 2));
                setOffset(offset);
                if (offset > 0 && mHeader != null) {
                    mHeader.onPullingDown(offset / mHeadHeight, mMaxHeight, mHeadHeight);
                    if (mListener != null) {
                        mListener.onPullingDown(this, offset / mHeadHeight);
                    }
                } else if (offset < 0 && mBottom != null) {
                    mBottom.onPullingUp(-offset / mHeadHeight, mMaxHeight, mHeadHeight);
                    if (mListener != null) {
                        mListener.onPullingUp(this, -offset / mHeadHeight);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the view jumps to the refresh or load position or back to 0, and
                // onPullReleasing is never called on the header or bottom, unlike in the library.
                if (mOffset >= mHeadHeight) {
                    setOffset(mHeadHeight);
                    beginRefresh();
                } else if (-mOffset >= mHeadHeight) {
                    setOffset(-mHeadHeight);
                    beginLoadMore();
                } else {
                    setOffset(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void beginRefresh() {
        mRefreshing = true;
        if (mHeader != null) {
            mHeader.startAnim(mMaxHeight, mHeadHeight);
        }
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    private void beginLoadMore() {
        mLoadingMore = true;
        if (mBottom != null) {
            mBottom.startAnim(mMaxHeight, mHeadHeight);
        }
        if (mListener != null) {
            mListener.onLoadMore(this);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        View content = getContent();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeader != null) {
            mHeader.getView().setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            mHeader.getView().setTranslationY(offset - mHeadHeight);
            if (offset == 0) {
                mHeader.reset();
            }
        }
        if (mBottom != null) {
            mBottom.getView().setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            mBottom.getView().setTranslationY(offset + mHeadHeight);
            if (offset == 0) {
                mBottom.reset();
            }
        }
    }
}
