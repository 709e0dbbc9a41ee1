/*
 * Binds an Event to a small tile with an icon and a name. Profiles get their account name and a
 * FaceLoader avatar. Other events get their DeviceName and signed cover, with the avatar as a
 * fallback when the cover URL is empty. A click opens the event when it is a place and the
 * account's profile otherwise. setTileWidth only sets the width, and bindDates does nothing with
 * its list.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventProfileHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private TextView nameView;
    private Event mEvent;

    public EventProfileHolder(View view) {
        super(view);
        iconView = view.findViewById(R.id.icon);
        nameView = view.findViewById(R.id.name);
    }

    @Override
    public void bindData(final Event event) {
        mEvent = event;
        if ( !mEvent.isUserProfile()) {
            nameView.setText(event.DeviceName);
        } else {
            nameView.setText(event.getAccountName());
        }

        // The cover is center-cropped to a square, using the icon width for both sides.
        if (mEvent.isUserProfile()) {
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        } else if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
            Picasso.with(mActivity)
                    .load(TransferMgr.signUrl(mEvent.CoverUrl)).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop()
                    .into(iconView);
        } else {
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        }

        // The listener is replaced on every bind and reads mEvent when clicked.
        itemView.setOnClickListener(view -> {
            if (mEvent.isPlace()) {
                ActivityHelper.goEvent(mActivity, mEvent);
            } else {
                // Passes the absolute value of AccountID, the same key the avatar uses.
                ActivityHelper.goProfile(mActivity, Math.abs(mEvent.AccountID));
            }
        });
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // Only the width is set, so the height comes from the layout.
        itemView.getLayoutParams().width = tileWidth;
    }

    @Override
    public void bindDates(List<Entry> Entrys) {

    }
}
