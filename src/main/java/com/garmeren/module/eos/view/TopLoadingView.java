/*
 * Lets the loading spinner serve as a pull-down header by forwarding pull-down progress to its
 * pull-up handler and finishing at once.
 */
package com.garmeren.module.eos.view;

import android.content.Context;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;

/**
 * The refresh layout's loading spinner, used as the header for pull-down.
 */
public class TopLoadingView extends LoadingView implements IHeaderView {

    public TopLoadingView(Context context) {
        super(context);
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // Passes the same fraction and heights as a pull-up, so the spinner moves the same way in
        // both directions.
        onPullingUp(fraction, maxHeadHeight, headHeight);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        onFinish();
        // Called right after the spinner stops, so the layout never waits for an end animation.
        animEndListener.onAnimEnd();
    }
}
