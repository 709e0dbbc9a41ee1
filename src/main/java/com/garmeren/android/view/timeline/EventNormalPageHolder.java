/*
 * Builds and binds one page of a paged event view. The constructor inflates the page layout and
 * keeps the card, cover image and text views. bind shows the event's name and signed cover and
 * keeps the event for the page click, which opens it. The playback hooks release and pause do
 * nothing, and start returns false.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

public class EventNormalPageHolder extends BasePageHolder<Event> {
    private Event mEvent;
    private ImageView imageView;
    private TextView nameView;
    private TextView descView;
    private CardView cardView;

    public EventNormalPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;
        mChannelId = channelId;
        // Inflates with attachToRoot false, so the container supplies layout params but the view
        // is not added to it here.
        View view = LayoutInflater.from(activity).inflate(R.layout.event_normal_page_item_view, container, false);
        cardView = view.findViewById(R.id.fund_card_view);
        // Tags the card with this holder, so code that has only the card can get back to the
        // holder.
        cardView.setTag(this);
        imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        nameView = view.findViewById(R.id.name_view);
        descView = view.findViewById(R.id.desc_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    @Override
    public void bind(Event event, int position, int total) {
        mEvent = event;
        // When DeviceName is empty, the name view keeps whatever text it already had.
        if (!TextUtils.isEmpty(event.DeviceName)) {
            nameView.setText(event.DeviceName);
        }

        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // The cover loads at full size with no resize or crop. When CoverUrl is empty, the
            // image view is left as it was.
            Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl))
                    .into(imageView);
        }
    }

    /**
     * Returns the card found inside the inflated layout, not the inflated root itself.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void release() {

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean start() {
        return false;
    }
}
