/*
 * Pull-to-refresh container: the user drags a ProgressBar out from the left edge (horizontal) or
 * top edge (vertical) once the content child cannot scroll further toward its start. init adds the
 * bar, and the first layout picks it as the indicator and the first other child as the target.
 * onInterceptTouchEvent claims a drag along the chosen axis, and onTouchEvent moves the bar with
 * the finger. On release the bar either animates back out of view, or parks at standardPosition
 * and the listener is called. While isRefreshing is set, touches go to default handling until
 * setRefreshing(false) animates the bar back; a custom drawing order keeps the bar on top.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

public class HVRefreshLayout extends RelativeLayout {
	
	private static final String TAG = "RefreshLayout";

	public static enum Orient {
		VERTICAL,
		HORIZONTAL
	}
	
	private Orient orient = Orient.HORIZONTAL;

	private View mTargetView;
	private ProgressBar mProgressView;
	
	private OnRefreshListener mListener;
	private int measureWidth, measureHeight;
	private int progressIndex = -1;
	private int touchSlop;
	/**
	 * Pixel offsets from Util.dip2px of 150 and 80. The first is the farthest drag that is still
	 * applied; the second is both the release threshold and the resting offset while refreshing.
	 */
	private int maxPosition, standardPosition;
	/**
	 * Raw screen coordinates of the last down event, reset to 0 on up or cancel; the intercept
	 * checks treat 0 as no recorded down. downTranslate holds the bar's translation at that down.
	 */
	private float startX, startY, downTranslate;
	private boolean isRefreshing = false;
	
	/**
	 * Last translation set on the progress view along the active axis; on release it is compared
	 * with standardPosition.
	 */
	private float mTargetTranslation;

	/**
	 * Swaps which centering rule the bar uses and moves it just outside the start edge; an anchor
	 * of 0 clears the rule for the other axis. Before the first layout only the field changes, and
	 * ensureProgress applies it then.
	 */
	public void setOrient(Orient orient) {
		this.orient = orient;
		if (mProgressView != null) {
			LayoutParams params = (LayoutParams) mProgressView.getLayoutParams();
			if (orient == Orient.HORIZONTAL) {
				params.addRule(CENTER_HORIZONTAL, 0);
				params.addRule(CENTER_VERTICAL);
				mProgressView.setLeft(-mProgressView.getMeasuredWidth());
			} else {
				params.addRule(CENTER_VERTICAL, 0);
				params.addRule(CENTER_HORIZONTAL);
				mProgressView.setTop(-mProgressView.getMeasuredHeight());
			}
		}
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public HVRefreshLayout(Context context) {
		super(context);
		init(context, null);
	}

	public HVRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HVRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Movement smaller than the touch slop is not taken as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		standardPosition = Util.dip2px(getContext(), 80);
		maxPosition = Util.dip2px(getContext(), 150);
		// Without this, getChildDrawingOrder below is not consulted.
		ViewCompat.setChildrenDrawingOrderEnabled(HVRefreshLayout.this, true);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setBackgroundResource(R.mipmap.oval_white_btn_bg);
		int padding = Util.dip2px(context, 13);
		int progressBarSize = Util.dip2px(context, 50);
		progressBar.setPadding(padding, padding, padding, padding);
		LayoutParams params = new LayoutParams(progressBarSize, progressBarSize);
		// Added during construction, so it comes before any children inflated from XML.
		addView(progressBar, params);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Index of the first ProgressBar child, found again on each measure for the drawing order.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ProgressBar) {
				progressIndex = i;
				break;
			}
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Draws the bar last and shifts the children after it forward by one. With three children
		// and the bar at index 0, drawing steps 0, 1, 2 map to children 1, 2, 0.
		if (progressIndex < 0)
			return i;
		else if (i == childCount - 1)
			return progressIndex;
		else if (i >= progressIndex)
			return i + 1;
		return i;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() == 0)
			return;
		// Both views are looked up once, at the first layout that has children.
		if (mTargetView == null)
			ensureTarget();
		if (mProgressView == null)
			ensureProgress();
	}

	private void ensureProgress() {
		if (mProgressView != null)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ProgressBar) {
				mProgressView = (ProgressBar) child;
				mProgressView.setVisibility(View.INVISIBLE);
				LayoutParams params = (LayoutParams) mProgressView.getLayoutParams();
				if (orient == Orient.HORIZONTAL) {
					params.addRule(CENTER_VERTICAL);
					// Starts past the left edge by the bar's width, so it stays hidden until
					// pulled.
					mProgressView.setLeft(-mProgressView.getMeasuredWidth());
				} else {
					params.addRule(CENTER_HORIZONTAL);
					mProgressView.setTop(-mProgressView.getMeasuredHeight());
				}
				break;
			}
		}
	}

	private void ensureTarget() {
		if (mTargetView != null)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof ProgressBar)) {
				mTargetView = child;
				break;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, drags are left to default handling, so the bar stays parked.
		if (mTargetView == null || isRefreshing)
			return super.onInterceptTouchEvent(event);
		float diffX, diffY;
		final int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getRawX();
			startY = event.getRawY();
			// Remembered so that a drag on a disabled target continues from where the bar already
			// is.
			if (orient == Orient.HORIZONTAL)
				downTranslate = mProgressView.getTranslationX();
			else
				downTranslate = mProgressView.getTranslationY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (orient == Orient.HORIZONTAL) {
				// Claims the gesture only when the target cannot scroll left, the finger has moved
				// right by more than the slop, and it has drifted less than half the slop on the
				// other axis. With a slop of 16, that means more than 16 px to the right and under
				// 8 px vertically.
				if (!canChildScrollLeft()) {
					diffX = startX - event.getRawX();
					// A startX of 0 means no down was recorded, so nothing is claimed.
					if (startX != 0 && diffX < -touchSlop) {
						diffY = startY - event.getRawY();
						if (startY != 0 && Math.abs(diffY) < touchSlop / 2) {
							return true;
						}
					}
				}
			} else {
				if (!canChildScrollDown()) {
					diffY = startY - event.getRawY();
					if (startY != 0 && diffY < -touchSlop) {
						diffX = startX - event.getRawX();
						if (startX != 0 && Math.abs(diffX) < touchSlop / 2) {
							return true;
						}
					}
				}
			}
			// A disabled target gets no moves at all; this layout takes them.
			if (!mTargetView.isEnabled())
				return true;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Clearing the start points keeps a later move that has no fresh down from being
			// claimed.
			startX = 0;
			startY = 0;
			break;
		case MotionEvent.ACTION_UP:
			startX = 0;
			startY = 0;
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTargetView == null || isRefreshing)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The bar is shown on the first move handled here.
			if (mProgressView.getVisibility() != View.VISIBLE) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			if (orient == Orient.HORIZONTAL) {
				if (mTargetView.isEnabled()) {
					// Moves the bar by the finger's offset from the down point; when the target is
					// disabled, the offset is added to downTranslate instead. Offsets of
					// maxPosition or more are not applied, the move is reported as unhandled, and
					// the bar stays where it was. With maxPosition 300, an offset of 320 changes
					// nothing.
					if (event.getRawX() - startX < maxPosition) {
						setTargetTranslationX(event.getRawX() - startX);
						return true;
					}
				} else {
					if (event.getRawX() - startX < maxPosition) {
						setTargetTranslationX(downTranslate + (event.getRawX() - startX));
						return true;
					}
				}
			} else {
				if (mTargetView.isEnabled()) {
					if (event.getRawY() - startY < maxPosition) {
						setTargetTranslationY(event.getRawY() - startY);
						return true;
					}
				} else {
					if (event.getRawY() - startY < maxPosition) {
						setTargetTranslationY(downTranslate + (event.getRawY() - startY));
						return true;
					}
				}
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A release below standardPosition snaps the bar back; at or past it, the bar parks at
			// standardPosition and the listener is told. With standardPosition 160, a release at
			// 170 refreshes and one at 150 does not.
			if (mTargetTranslation < standardPosition) {
				if (orient == Orient.HORIZONTAL)
					smoothToZeroX();
				else
					smoothToZeroY();
			} else {
				if (orient == Orient.HORIZONTAL)
					smoothToMarginX();
				else
					smoothToMarginY();
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			return false;
		default:
			return super.onTouchEvent(event);
		}
	}
	
	/**
	 * Clears the refreshing state at once, then moves the bar back to minus its width over 200 ms.
	 * When the animation ends it hides the bar, copies the final translation into
	 * mTargetTranslation and re-enables the target.
	 */
	private void smoothToZeroX() {
		isRefreshing = false;
		mProgressView.animate().translationX(-mProgressView.getMeasuredWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressView.setVisibility(View.INVISIBLE);
				setTargetTranslationX(mProgressView.getTranslationX());
				mTargetView.setEnabled(true);
			}

		}).start();
	}

	private void smoothToZeroY() {
		isRefreshing = false;
		mProgressView.animate().translationY(-mProgressView.getMeasuredHeight()).setDuration(200).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressView.setVisibility(View.INVISIBLE);
				setTargetTranslationY(mProgressView.getTranslationY());
				mTargetView.setEnabled(true);
			}

		}).start();
	}

	private void smoothToMarginX() {
		// Set before the animation starts, so touch handling stops immediately; the listener is
		// not called here.
		isRefreshing = true;
		mProgressView.animate().translationX(standardPosition).setDuration(200).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// Keeps mTargetTranslation equal to the parked offset once the animation ends.
				setTargetTranslationX(mProgressView.getTranslationX());
				mTargetView.setEnabled(true);
			}

		}).start();
	}

	private void smoothToMarginY() {
		isRefreshing = true;
		mProgressView.animate().translationY(standardPosition).setDuration(200).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				setTargetTranslationY(mProgressView.getTranslationY());
				mTargetView.setEnabled(true);
			}

		}).start();
	}

	private void setTargetTranslationX(float translation) {
		mTargetTranslation = translation;
		mProgressView.setTranslationX(mTargetTranslation);
	}

	private void setTargetTranslationY(float translation) {
		mTargetTranslation = translation;
		mProgressView.setTranslationY(mTargetTranslation);
	}
	
	public boolean canChildScrollLeft() {
		// True while the target can still scroll toward its left edge.
		return ViewCompat.canScrollHorizontally(mTargetView, -1);
	}
	
	public boolean canChildScrollDown() {
		// Direction -1 checks scrolling toward the top of the content.
		return ViewCompat.canScrollVertically(mTargetView, -1);
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}

	/**
	 * Drives the same animations as a release, without calling the listener, and does nothing when
	 * the state already matches. It needs the bar that the first layout finds.
	 */
	public void setRefreshing(boolean refreshing) {
		if (refreshing) {
			if (!isRefreshing) {
				mProgressView.setVisibility(View.VISIBLE);
				if (orient == Orient.HORIZONTAL)
					smoothToMarginX();
				else
					smoothToMarginY();
			}
		} else {
			if (isRefreshing) {
				if (orient == Orient.HORIZONTAL)
					smoothToZeroX();
				else
					smoothToZeroY();
			}
		}
	}

	public interface OnRefreshListener {

		void onRefresh();

	}
}
