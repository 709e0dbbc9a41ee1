/*
 * Shows a member's name and avatar for an account id string, fetching the profile asynchronously
 * and ignoring answers for ids the row no longer shows. setActivity must be called before
 * bindData, because the answer is posted to that activity's main thread and the avatar is loaded
 * with it. Clicks are ignored until the profile arrives; after that they reach
 * OnRecyclerViewItemClickListener with a checked flag, the account id and FirstName.
 */
package com.garmeren.module.eos.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

/**
 * Row of a member given by account id. Style 1 shows a check box that a click toggles; other
 * styles report every click as checked.
 */
public class ProhibitedItemHolder extends RecyclerView.ViewHolder {
    private final ImageView userIcon;
    private final TextView tvUserName;
    private final CheckBox ckCheck;
    private final int style;
    private Activity mActivity;
    private Event mProfile;
    private String mAccountId;

    public ProhibitedItemHolder(View view, final OnRecyclerViewItemClickListener onItemClick, int style) {
        super(view);
        this.style = style;
        userIcon = (ImageView) view.findViewById(R.id.user_icon);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        ckCheck = (CheckBox) view.findViewById(R.id.ck_check);
        // The box is visible only in style 1; in other styles it stays hidden and unused.
        ckCheck.setVisibility(style == 1 ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null && onItemClick != null) {
                    if (ProhibitedItemHolder.this.style == 1) {
                        ckCheck.setChecked(!ckCheck.isChecked());
                    }
                    // Style 1 reports the box state after toggling it; any other style always
                    // reports true.
                    onItemClick.click(ProhibitedItemHolder.this.style != 1 || ckCheck.isChecked(), mProfile.getAccountId(), mProfile.FirstName);
                }
            }
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void bindData(final String accountId) {
        // Remembered so that a late profile answer can be matched against the current binding.
        mAccountId = accountId;
        // Reset, together with the box, so that clicks are ignored until the new member's profile
        // arrives; otherwise a recycled row would act for the previous member.
        mProfile = null;
        ckCheck.setChecked(false);
        // accountId must be a decimal number, since Long.valueOf throws NumberFormatException
        // otherwise.
        UserProxy.getInstance().getProfile(Long.valueOf(accountId), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ids are compared as strings, so an answer for the same id bound
                            // again still applies.
                            if (!accountId.equals(mAccountId)) {
                                return;
                            }
                            mProfile = event;
                            tvUserName.setText(event.FirstName);
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                        }
                    });
                }
            }
        });
    }
}
