/*
 * Fills an expert row with a name and a face. The ask button opens the AMA screen for the bound
 * expert, and tapping the row opens their profile. setTileWidth makes the row a third as high as
 * the tile width. bindData draws the face at the icon's current layout width, so the width should
 * be set first.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;

public class EventExpertHolder extends BaseViewHolder<Event>{
	private ImageView iconView;
	private TextView nameView;
	private View askBtn;
	private View seperatorView;

	private Event mEvent;
	private int width;
	private int style;

	public EventExpertHolder(View itemView,int style) {
		super(itemView);
		this.style = style;

		iconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
		nameView = (TextView) itemView.findViewById(R.id.user_name_view);
		askBtn = (TextView) itemView.findViewById(R.id.ask_button);
		askBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mEvent is set by bindData; a tap before any bind finds it null.
				AmaActivity.goActivity(itemView.getContext(), 16L, mEvent.getAccountId());
			}
		});

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ActivityHelper.goProfile(itemView.getContext(), mEvent.AccountID);
			}
		});
		seperatorView = itemView.findViewById(R.id.seperator_line);
	}

	@Override
	public void bindData(Event data){
		mEvent = data;

		nameView.setText(mEvent.DeviceName);

		// The face is keyed on the absolute account id and drawn at the icon's layout width, which
		// setTileWidth sets.
		FaceLoader.load(iconView.getContext(), Math.abs(mEvent.AccountID.longValue()), Util.getShortName(mEvent.FirstName, mEvent.LastName),
				Util.getBackgroundColor(mEvent.AccountID), iconView.getLayoutParams().width, iconView);
	}

	@Override
	public void setTileWidth(final int width) {
		this.width = width;
		// Row, icon and separator are each a third of the width, using integer division.
		itemView.getLayoutParams().height = this.width / 3;
		iconView.getLayoutParams().height = this.width / 3;
		seperatorView.getLayoutParams().height = this.width / 3;
		// The icon is 3:4: a width of 600 gives an icon 200 high and 150 wide.
		iconView.getLayoutParams().width = iconView.getLayoutParams().height * 3/4;
	}
}
