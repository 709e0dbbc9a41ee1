/*
 * Binds a profile row from a Chat: it keeps the Chat, loads its author's profile asynchronously to
 * fill the avatar, a "FirstName@LastName" label and the description, and opens that author's
 * profile when the row is tapped.
 */
package com.garmeren.module.businesscardcircle;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class MplinkProfileHolder extends BaseViewHolder<Chat> {
    public View actionLayout;
    public ImageView headView;
    public TextView nameView;
    public TextView infoView;
    public Chat chat;

    public MplinkProfileHolder(View itemView) {
        super(itemView);
        // The whole item view doubles as the click target.
        actionLayout = itemView;
        headView = actionLayout.findViewById(R.id.head_view);
        nameView = actionLayout.findViewById(R.id.name_view);
        infoView = actionLayout.findViewById(R.id.info_view);
    }

    @Override
    public void bindData(Chat data) {
        // Kept so the click handler uses the Chat most recently bound; data must be non-null
        // because AccountID is read without a check.
        chat = data;
        UserProxy.getInstance().getProfile(this.chat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        FaceLoader.load(headView.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), headView.getLayoutParams().width, headView);
                        // First name "Ann" and last name "Lee" give "Ann@Lee"; a null last name
                        // shows as "Ann@null" through string concatenation.
                        nameView.setText(event.FirstName + "@" + event.LastName);
                        infoView.setText(event.Description);
                    });
                }
            }
        });
        actionLayout.setOnClickListener(view -> ActivityHelper.goProfile(mActivity, chat.AccountID));
    }

    @Override
    public void setTileWidth(int width) {
    }
}
