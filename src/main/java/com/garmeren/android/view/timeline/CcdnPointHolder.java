/*
 * Shows one endpoint Comment with an avatar, account name, message and creation time. Tapping the
 * avatar opens the author's profile unless it is the signed-in user. Tapping the row passes 12 and
 * the endpoint's PageUrl to ContainerActivity.go. Both listeners read the endpoint field when
 * clicked, so they act on the most recently bound comment.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class CcdnPointHolder extends BaseViewHolder<Comment> {
    private ImageView headIconView;
    private TextView userNameView;
    private TextView infoView;
    private TextView timeView;

    private Comment endpoint;

    public CcdnPointHolder(View itemView) {
        super(itemView);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) itemView.findViewById(R.id.username_view);
        infoView = (TextView) itemView.findViewById(R.id.information_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the absolute account id, so -42 and 42 open the same profile. If that
                // value equals the signed-in ACCOUNT_ID, the tap does nothing.
                if (Math.abs(endpoint.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                    ActivityHelper.goProfile(v.getContext(), Math.abs(endpoint.AccountID));
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(mActivity, 12, endpoint.PageUrl);
            }
        });
    }

    @Override
    public void bindData(Comment data) {
        endpoint = data;
        // The avatar is keyed by account id, with initials from the first and last names and a
        // background colour derived from the same id. Its size is the width from the icon's layout
        // params.
        FaceLoader.load(ApplicationContext.getApplication(), endpoint.AccountID,
                Util.getShortName(endpoint.m_FirstName, endpoint.m_LastName),
                Util.getBackgroundColor(endpoint.AccountID),
                headIconView.getLayoutParams().width, headIconView);
        infoView.setText(endpoint.Message);
        userNameView.setText(endpoint.getAccountName());
        // Uses the same "yyyy-MM-dd HH:mm" pattern as the node rows.
        timeView.setText(DateUtil.formatTime(endpoint.CreateTime, "yyyy-MM-dd HH:mm"));
    }


    @Override
    public void setTileWidth(int width) {
    }

}
