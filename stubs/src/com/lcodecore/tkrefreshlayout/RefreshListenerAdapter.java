// Stand-in for TwinklingRefreshLayout's RefreshListenerAdapter: callbacks for pull-to-refresh and load-more.
package com.lcodecore.tkrefreshlayout;

/**
 * This adapter lacks the release and cancel callbacks of TwinklingRefreshLayout's adapter.
 */
public abstract class RefreshListenerAdapter {
    public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    public void onPullingUp(TwinklingRefreshLayout refreshLayout, float fraction) {
    }

    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }

    public void onFinishRefresh() {
    }

    public void onFinishLoadMore() {
    }
}
