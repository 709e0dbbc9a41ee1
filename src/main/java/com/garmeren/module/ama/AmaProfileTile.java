/*
 * Shows the header profile for an Event: avatar, name, total item count and description. It also
 * has a button that opens the AmaActivity list for that account, visible only when the profile
 * belongs to the current user; the adapter uses this tile only for the Event at position 0.
 */
package com.garmeren.module.ama;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaProfileTile extends BaseViewHolder<Event> {
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView itemCountView;
    private TextView descriptionView;
    private View myListBtn;

    /**
     * Last bound event; the list button reads its AccountID at click time, so it always opens the
     * most recently bound account.
     */
    private Event profile;

    public AmaProfileTile(View itemView) {
        super(itemView);
        userHeadView = (ImageView) itemView.findViewById(R.id.user_head_view);
        userNameView = (TextView) itemView.findViewById(R.id.user_name_view);
        itemCountView = (TextView) itemView.findViewById(R.id.item_count_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        myListBtn = itemView.findViewById(R.id.question_list_btn);
        myListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmaActivity.goActivity(myListBtn.getContext(), 161L, profile.AccountID);
            }
        });
    }

    @Override
    public void bindData(Event data) {
        this.profile = data;
        String accountName = Util.getShortName(profile.FirstName, profile.LastName);
        FaceLoader.load(userHeadView.getContext(), Math.abs(profile.AccountID), accountName, Util.getBackgroundColor(Math.abs(profile.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        // Prints m_TotalAMA followed by the items string.
        itemCountView.setText(profile.m_TotalAMA + " " + itemView.getContext().getString(R.string.items));
        userNameView.setText(profile.getAccountName());
        // An empty description leaves the view's current text as it is, including text from an
        // earlier bind of a recycled holder.
        if (!TextUtils.isEmpty(profile.Description)) {
            descriptionView.setText(profile.Description);
        }
        // Compares exact values without stripping the sign, unlike the adapter's choice between
        // the set and ask tiles.
        if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            myListBtn.setVisibility(View.VISIBLE);
        } else {
            myListBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The header keeps its layout size; the adapter's width is ignored.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
