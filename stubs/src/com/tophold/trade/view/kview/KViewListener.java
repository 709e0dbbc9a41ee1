// Stand-in for the trade chart's KViewListener: touch callbacks of the main chart.
package com.tophold.trade.view.kview;

public interface KViewListener {
    interface MasterTouchListener {
        void needLoadMore();

        void onLongTouch(Quotes quotes, Quotes lastQuotes);

        void onUnLongTouch();
    }
}
