/*
 * Drives each card's elevation, and optionally its scale, from the pager's scroll callbacks. The
 * constructor registers this object with the pager, so onPageScrolled runs on every scroll frame.
 * Each frame it works out which of the two visible cards is leaving and which is arriving, then
 * sets both from how far the swipe has gone. mLastOffset carries the previous frame's offset
 * between calls so that the swipe direction can be inferred. enableScaling animates the current
 * card into or out of the enlarged state only when the flag actually changes.
 */
package com.garmeren.android.widget;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;

/**
 * Raises the card being swiped in and lowers the one being swiped out; with scaling on, the
 * current card also grows by a tenth.
 */
public class ShadowPagerEffect implements ViewPager.OnPageChangeListener {

    private HVViewPager mViewPager;
    private CardAdapter mAdapter;
    /**
     * Offset from the previous onPageScrolled call. It starts at 0, so the first frame always
     * counts as moving forward.
     */
    private float mLastOffset;
    private boolean mScalingEnabled;

    public ShadowPagerEffect(HVViewPager viewPager, CardAdapter adapter) {
        mViewPager = viewPager;
        mAdapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        if (mScalingEnabled && !enable) {
            CardView currentCard = mAdapter.getCardViewAt(mViewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1);
                currentCard.animate().scaleX(1);
            }
        } else if (!mScalingEnabled && enable) {
            CardView currentCard = mAdapter.getCardViewAt(mViewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.1f);
                currentCard.animate().scaleX(1.1f);
            }
        }
        mScalingEnabled = enable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int realCurrentPosition;
        int nextPosition;
        float baseElevation = mAdapter.getBaseElevation();
        float realOffset;
        // Direction comes from comparing this offset with the last frame's: a shrinking offset
        // means the swipe is heading back. Equal offsets count as going forward.
        boolean goingLeft = mLastOffset > positionOffset;

        // A swipe back toward the previous card reports the previous position with a falling
        // offset, so the two cards swap roles.
        if (goingLeft) {
            realCurrentPosition = position + 1;
            nextPosition = position;
            realOffset = 1 - positionOffset;
        } else {
            nextPosition = position + 1;
            realCurrentPosition = position;
            realOffset = positionOffset;
        }

        // Stops at the end of the list. With a count of 5 and position 4, the next position is 5,
        // so nothing changes, and mLastOffset is not updated on this frame either.
        if (nextPosition > mAdapter.getCount() - 1 || realCurrentPosition > mAdapter.getCount() - 1) {
            return;
        }

        CardView currentCard = mAdapter.getCardViewAt(realCurrentPosition);
        if (currentCard != null) {
            if (mScalingEnabled) {
                // Scale runs from 1.1 at realOffset 0 down to 1 at realOffset 1. At 0.25 the
                // current card gets 1.075 and the next card 1.025, so the two scales always add up
                // to 2.1.
                currentCard.setScaleX((float) (1 + 0.1 * (1 - realOffset)));
                currentCard.setScaleY((float) (1 + 0.1 * (1 - realOffset)));
            }
            // Elevation falls linearly from baseElevation times MAX_ELEVATION_FACTOR, when the
            // card is fully current, to baseElevation when it has fully left; the next card runs
            // the same line in reverse.
            currentCard.setCardElevation(baseElevation + baseElevation
                    * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * (1 - realOffset));
        }

        CardView nextCard = mAdapter.getCardViewAt(nextPosition);
        if (nextCard != null) {
            if (mScalingEnabled) {
                nextCard.setScaleX((float) (1 + 0.1 * (realOffset)));
                nextCard.setScaleY((float) (1 + 0.1 * (realOffset)));
            }
            nextCard.setCardElevation(baseElevation + baseElevation
                    * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * (realOffset));
        }

        // Saved only after both cards are updated, so the next frame compares against this one.
        mLastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
