/*
 * Shows one editable profile field, held in a Chat, as text with a pencil icon. Tapping the icon
 * opens ChangeItemActivity for the chat's following id, id and PhotoID. The icon is hidden when
 * the chat belongs to an account other than the current one.
 */
package com.garmeren.module.wepro.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class WeproProfileBioHolder extends BaseViewHolder<Chat>{
    public TextView contentView;
    private ImageView ivChange;
    private TextView tvMessage;
    private Chat mItem;

    public WeproProfileBioHolder(View itemView) {
        super(itemView);
        ivChange = itemView.findViewById(R.id.iv_write_icon);
        tvMessage = itemView.findViewById(R.id.tv_message);
        ivChange.setColorFilter(Color.GRAY);
        ivChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mItem when tapped, so bindData must have run first.
                ChangeItemActivity.newInstance(mActivity,mItem.getFollowingId(), mItem.getId(), mItem.PhotoID.intValue());
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        this.mItem = item;
        // Compares the chat owner's id as int with the current account id as long, so only the
        // owner keeps the edit icon.
        if (mItem.getAccountId().intValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
            ivChange.setVisibility(View.GONE);
        }
        tvMessage.setText(mItem.Message);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
