/*
 * Binds a Chat row to a title, a message and an edit icon. bindData stores the item in mItem,
 * which the icon's click handler reads later. It also passes the message through formatMessage, so
 * subclasses can change only the text.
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

/**
 * Profile section shown as its title and text. The owner's edit icon opens ChangeItemActivity
 * for the section's PhotoID.
 */
public class WeproProfileNormalHolder extends BaseViewHolder<Chat> {
    private ImageView ivChange;
    private TextView tvTitle;
    private TextView tvMessage;
    protected Chat mItem;

    public WeproProfileNormalHolder(View itemView) {
        super(itemView);
        ivChange = itemView.findViewById(R.id.iv_write_icon);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvMessage = itemView.findViewById(R.id.tv_message);
        ivChange.setColorFilter(Color.GRAY);
        ivChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the item bound most recently; the section is passed as PhotoID converted to
                // an int.
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(), mItem.getId(), mItem.PhotoID.intValue());
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        this.mItem = item;
        // The edit icon shows only when the row belongs to the signed-in account. Setting it to
        // GONE also frees the space it would take.
        ivChange.setVisibility(mItem.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() ? View.VISIBLE : View.GONE);
        tvTitle.setText(mItem.getTitle());
        tvMessage.setText(formatMessage(mItem.Message));
    }

    /**
     * A hook for subclasses; by default the message is shown as it is.
     */
    protected CharSequence formatMessage(String message) {
        return message;
    }

    @Override
    public void setTileWidth(int width) {

    }
}
