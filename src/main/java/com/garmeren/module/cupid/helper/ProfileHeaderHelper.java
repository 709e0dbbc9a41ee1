/*
 * Fills a profile header inside a supplied content view with an avatar, a display name and a gray
 * share icon. Call initView first, because bindData writes into the views that initView looks up.
 */
package com.garmeren.module.cupid.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

public class ProfileHeaderHelper {
    private Activity mActivity;
    private Event mUser;
    private final View mContentView;

    private ImageView headIconView;
    private TextView tvName;
    private ImageView ivShare;

    public ProfileHeaderHelper(Activity activity, View contentView) {
        this.mActivity = activity;
        this.mContentView = contentView;
    }

    public void initView() {
        headIconView = (ImageView) mContentView.findViewById(R.id.iv_head_icon);
        tvName = (TextView) mContentView.findViewById(R.id.tv_name);
        ivShare = (ImageView) mContentView.findViewById(R.id.iv_share);
        // The share icon is tinted gray once, here, and bindData never changes it.
        ivShare.setColorFilter(Color.GRAY);
    }

    public void bindData(Event user) {
        mUser = user;

        // The avatar is requested at the image view's layout width, with initials from the first
        // and last name and a background color from the account id.
        FaceLoader.load(headIconView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util.getBackgroundColor(mUser.AccountID), headIconView.getLayoutParams().width, headIconView);

        tvName.setText(mUser.getAccountName());
    }
}
