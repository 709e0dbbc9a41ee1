/*
 * Shows an account as an icon and a first name, filled in asynchronously from the profile that
 * UserProxy returns for the bound Event's account. Until that profile arrives, the row is blank
 * and taps are ignored. After that, a tap opens the event screen for the fetched profile rather
 * than for the bound item.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class EosEventViewHolder extends BaseViewHolder<Event> {
    private Event mProfile;
    private ImageView iconView;
    private TextView nameView;
    private View maskView;
    private TextView moreView;
    private int width;

    public EosEventViewHolder(View view) {
        super(view);
        iconView = (ImageView) view.findViewById(R.id.icon);
        nameView = (TextView) view.findViewById(R.id.text);
        maskView = view.findViewById(R.id.mask_view);
        moreView = view.findViewById(R.id.tv_more);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null) {
                    ActivityHelper.goEvent(mActivity, mProfile);
                }
            }
        });
    }

    @Override
    public void bindData(Event eventItem) {
        // Clearing the profile, name and icon first keeps a rebound row from showing or opening
        // the previous account while the request is pending.
        mProfile = null;
        nameView.setText("");
        iconView.setImageDrawable(null);
        UserProxy.getInstance().getProfile(eventItem.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (ret == 1 && event != null) {
                            mProfile = event;
                            // The initial is the first character of DeviceName, FirstName and
                            // LastName joined together, with "U" when the joined text is empty,
                            // e.g. an empty device name with "Ann" gives "A".
                            String displayName = event.DeviceName + event.FirstName + event.LastName;
                            // A layout width of MATCH_PARENT (-1) or WRAP_CONTENT (-2) is not a
                            // pixel size, so the width from setTileWidth is used instead.
                            int width = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : EosEventViewHolder.this.width;
                            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), TextUtils.isEmpty(displayName) ? "U" : displayName.substring(0, 1),
                                    Util.getBackgroundColor(Math.abs(event.AccountID)), width, iconView);

                            nameView.setText(event.FirstName);

                            iconView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindDates(List<Entry> items) {
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
