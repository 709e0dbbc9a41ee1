/*
 * Binds an Event as a fundraising tile, taking the title from DeviceName, the goal from Points and
 * the raised amount from CashPoints, and opens the event through ActivityHelper on tap. The cover
 * is signed through TransferMgr and loaded with Picasso, with a grey fill when there is none.
 */
package com.garmeren.module.fund.holder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

/**
 * List tile of a fundraising event: cover, title, host, goal, amount raised and its progress.
 * A tap opens the event.
 */
public class FundViewHolder extends BaseViewHolder<Event> {
    private ImageView coverView;
    private TextView titleView;
    private TextView hostNameView;
    private TextView goalView;
    private TextView currentView;
    private ProgressBar progressBar;
    private Event event;

    public FundViewHolder(View itemView) {
        super(itemView);
        coverView = (ImageView) itemView.findViewById(R.id.cover_image_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        hostNameView = (TextView) itemView.findViewById(R.id.host_name_view);
        goalView = (TextView) itemView.findViewById(R.id.goal_text_view);
        currentView = (TextView) itemView.findViewById(R.id.current_text_view);
        progressBar = (ProgressBar) itemView.findViewById(R.id.goal_progress_bar);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps before the first bind.
                if (event != null) {
                    ActivityHelper.goEvent(mActivity, event);
                }
            }
        });
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        // Without a cover url the view is painted grey, so a recycled tile does not keep the
        // previous cover.
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            Picasso.with(itemView.getContext()).load(TransferMgr.signUrl(event.CoverUrl)).into(coverView);
        } else {
            coverView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        titleView.setText(!TextUtils.isEmpty(event.DeviceName) ? event.DeviceName : "");
        hostNameView.setText(event.getAccountName());
        // Amounts are formatted by Util.parseInt with the ",###" pattern and prefixed with a
        // dollar sign.
        goalView.setText("$" + Util.parseInt(event.Points, ",###"));
        currentView.setText("$" + Util.parseInt(event.CashPoints, ",###"));
        // Integer percentage of the goal reached: 250 raised of 1000 gives 25. A goal of 0 or less
        // shows 0 instead of dividing by zero.
        progressBar.setProgress(event.Points > 0 ? event.CashPoints * 100 / event.Points : 0);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
