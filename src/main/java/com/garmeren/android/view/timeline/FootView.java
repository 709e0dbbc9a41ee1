/*
 * Lazily inflates a list footer and switches it between a busy layout and a free layout that shows
 * a tip text. getContentView must be called before setLoading, because the child views are only
 * looked up there.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

public class FootView {
    private Context context;
    private View contentView;

    private View busyLayout;
    private View freeLayout;
    private TextView tipView;

    /**
     * State codes accepted by setLoading. Any other value leaves the footer unchanged.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_NOMORE = 2;
    public static final int STATE_NORMAL = 3;
    public static final int STATE_NOCOMMENT = 4;


    public FootView(Context context) {
        this.context = context;
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.list_foot_view, null, false);

            busyLayout = contentView.findViewById(R.id.load_busy_layout);
            freeLayout = contentView.findViewById(R.id.load_free_layout);
            tipView = (TextView) contentView.findViewById(R.id.foot_tip_view);
        }
        return contentView;
    }

    public void setLoading(int state) {
        if (state == STATE_LOADING) {
            busyLayout.setVisibility(View.VISIBLE);
            freeLayout.setVisibility(View.GONE);
        } else if (state == STATE_NORMAL) {
            busyLayout.setVisibility(View.GONE);
        } else if (state == STATE_NOMORE) {
            // Each end state shows the free layout with its own fixed tip text.
            tipView.setText("已经到底了客官");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        } else if (state == STATE_ERROR) {
            tipView.setText("小的也不知道发生了什么");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        } else if (state == STATE_NOCOMMENT) {
            tipView.setText("暂无评论");
            busyLayout.setVisibility(View.GONE);
            freeLayout.setVisibility(View.VISIBLE);
        }
    }
}
