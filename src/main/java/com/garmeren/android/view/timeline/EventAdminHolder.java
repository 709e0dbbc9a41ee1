/*
 * Fills an event card that shows a name, an id in brackets, a description and a cover image or
 * face. It shows transfer info and an edit button only when the event's account id, taken as an
 * absolute value, equals the current account. setTileWidth sets the cover to a 5:3 shape and
 * places the edit button near the cover's bottom edge. bindData sizes the cover from that stored
 * width, so the width must be set before binding. Tapping the row, icon or name opens the event.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EditEventActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class EventAdminHolder extends BaseViewHolder<Event> {

	private ImageView iconView;
	private TextView nameView;
	private TextView transferView;
	private TextView idView;
	private TextView descriptionView;
	private View editView;
	private Event event;
	private int width;
	private int style;

	public EventAdminHolder(View v,int style) {
		super(v);
		this.style = style;
		iconView = (ImageView) v.findViewById(R.id.icon_view);
		nameView = (TextView) v.findViewById(R.id.title_view);
		idView = (TextView) v.findViewById(R.id.id_view);
		transferView = (TextView) v.findViewById(R.id.transfer_view);
		descriptionView = (TextView) v.findViewById(R.id.description_view);
		editView = v.findViewById(R.id.edit_button);
		editView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the event field at click time, so it uses whichever event was bound last.
				EditEventActivity.goEdit(editView.getContext(), event.ID);
			}

		});
	}

	@Override
	public void bindData(Event data) {
		event = data;
		nameView.setText(data.DeviceName);
		if (!TextUtils.isEmpty(event.Description)) {
			descriptionView.setText(event.Description);
		} else {
			descriptionView.setText("");
		}

		// Transfer info is private to the owner; any other viewer sees an empty field.
		if (!TextUtils.isEmpty(event.TransferInfo) && Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
			transferView.setText(event.TransferInfo);
		} else {
			transferView.setText("");
		}

		idView.setText("(" + event.ID + ")");

        // The edit button shows only when the absolute value of the event's account id equals the
        // current account.
        editView.setVisibility(Math.abs(data.AccountID) == AppConfiguration.get().ACCOUNT_ID ? View.VISIBLE : View.GONE);
		String coverUrl = event.CoverUrl;
		if (!TextUtils.isEmpty(coverUrl)) {
			// Uses the width from setTileWidth, e.g. 500 gives a 500 by 300 cover; the URL is
			// passed through TransferMgr.signUrl first.
			Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(coverUrl)).resize(width, width * 3 / 5).into(iconView);
		} else if (event.isUserProfile()){
			// A profile event with no cover gets a face whose letter is the first character of
			// DeviceName joined to FirstName.
			FaceLoader.load(iconView.getContext(),Math.abs(event.AccountID),TextUtils.isEmpty(data.DeviceName + data.FirstName) ? "A" : (data.DeviceName + data.FirstName).substring(0, 1),Util.getBackgroundColor(Math.abs(data.AccountID)),width * 3 / 5,iconView);
		} else {
			// With no cover and no profile, the icon gets a random background color, so it may
			// differ on each bind.
			iconView.setBackgroundColor(Util.getRandomColor());
		}

		// One listener serves the row, icon and name, and it is rebuilt on each bind so it holds
		// the current data.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityHelper.goEvent(mActivity,data);
			}
		};

		itemView.setOnClickListener(listener);

		iconView.setOnClickListener(listener);

		nameView.setOnClickListener(listener);
	}

	@Override
	public void setTileWidth(final int width) {
		this.width = width;
		// The icon height is three fifths of the width, e.g. a width of 500 gives 300.
		iconView.getLayoutParams().height = width * 3 / 5;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)editView.getLayoutParams();
		// Puts the edit button 40dp above the bottom of the cover: with a width of 500 and 40dp
		// equal to 80px, the top margin is 220.
		lp.topMargin = width * 3 / 5 - Util.dip2px(itemView.getContext(),40);
	}
}
