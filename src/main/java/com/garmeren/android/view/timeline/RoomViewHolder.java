package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RoomViewHolder extends BaseViewHolder<Like> {
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;
    private View unreadTag;
    public View checkbox;
    private Like like;

    public RoomViewHolder(View itemView) {
        super(itemView);
        unreadTag = itemView.findViewById(R.id.unread_tag_view);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        alertView = (ImageView) itemView.findViewById(R.id.alert_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Type 66 and 67 rows react to clicks; a negative AccountID means the target
                // account is the absolute value of OriginalID.
                if (like.Type == 66 || like.Type == 67){
                    UserInfoActivity.goActivity(mActivity, like.AccountID < 0L ? Math.abs(like.OriginalID) : like.AccountID,
                            true, like.ID);
                }
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (like.Type == 66 || like.Type == 67){
                    ActivityHelper.goProfile(mActivity, like.AccountID < 0L ? Math.abs(like.OriginalID) : like.AccountID);
                }
            }
        });
    }

    @Override
    public void bindData(Like like) {
        this.like = like;
        // A non-empty AudioUrl is used as the icon image and overrides every type-based avatar.
        if (!TextUtils.isEmpty(this.like.AudioUrl)) {
            Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(this.like.AudioUrl))
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop().into(iconView);
        } else if (this.like.Type == 64 || this.like.Type == 65) {
            // 群组头像：优先使用缓存，否则按成员拼合
            if (!FaceLoader.loadUpFace(itemView.getContext(), like.ID, iconView)) {
                // The member list is fetched only when no cached group face exists. The callback
                // writes into iconView even if the holder has since been rebound to another row.
                LikeProxy.getInstance().getMembers(like.FollowingID, like.ID, false, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && comments != null && comments.size() > 0) {
                                    if (comments.size() > 1) {
                                        // At most JoinLayout.max() members are combined, so with
                                        // 10 members and a max of 4, only the first 4 faces are
                                        // used.
                                        Long[] accountIds = new Long[Math.min(comments.size(), JoinLayout.max())];
                                        String[] accountNames = new String[Math.min(comments.size(), JoinLayout.max())];
                                        for (int i = 0; i < Math.min(comments.size(), JoinLayout.max()); i++) {
                                            accountIds[i] = comments.get(i).AccountID;
                                            accountNames[i] = comments.get(i).getAccountName();
                                            if (!TextUtils.isEmpty(accountNames[i])) {
                                                // Each member is shown by the first character of the
                                                // name, or "U" when the name is empty.
                                                accountNames[i] = accountNames[i].substring(0, 1);
                                            } else {
                                                accountNames[i] = "U";
                                            }
                                        }

                                        FaceLoader.loadMulti(ApplicationContext.getApplication(), like.ID, accountIds, accountNames, iconView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                            @Override
                                            public void handleBitmap(Bitmap bitmap) {
                                                iconView.setImageBitmap(bitmap);
                                            }
                                        });
                                        // These returns skip the fallback below: several members
                                        // give a combined face, and a single member gives the
                                        // group's own letter face.
                                        return;
                                    } else {
                                        Bitmap bitmap = Util.drawDefaultFace(TextUtils.isEmpty(like.getTitle()) ?
                                                "G" : like.getTitle().substring(0, 1), Util.getFontColor(Math.abs(like.ID)));
                                        iconView.setImageBitmap(bitmap);
                                        return;
                                    }
                                }

                                // When the request fails or the list is empty, the face shows the
                                // group title's first letter, or "G" when there is no title.
                                Bitmap bitmap = Util.drawDefaultFace(TextUtils.isEmpty(like.getTitle()) ?
                                        "G" : like.getTitle().substring(0, 1), Util.getFontColor(Math.abs(like.ID)));
                                iconView.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        } else {
            FaceLoader.load(ApplicationContext.getApplication(), this.like.AccountID < 0L ? Math.abs(this.like.OriginalID) : this.like.AccountID,
                    !TextUtils.isEmpty(this.like.Title) ? this.like.Title.substring(0, 1) : "T",
                    Util.getBackgroundColor(this.like.AccountID < 0L ? Math.abs(this.like.OriginalID) : this.like.AccountID),
                    iconView.getLayoutParams().width, iconView);
        }

        nameView.setText(this.like.Type != 66 && this.like.Type != 67 ? this.like.Title : this.like.getAccountName());
        if (this.like.Type == 65 || this.like.Type == 64 || this.like.Type == 68
                 || this.like.Type == 69) {
            // For group types, the fore colour is used when AccountID is not the negation of
            // OriginalID, and foreLight when it is.
            nameView.setTextColor(this.like.AccountID != -this.like.OriginalID ? mActivity.getResources().getColor(R.color.fore) : mActivity.getResources().getColor(R.color.foreLight));
        }

        messageView.setText(this.like.Content);
        timeView.setText(DateUtil.getDateTimeAgo12(timeView.getContext(), this.like.ModifyTime));

        // Every even Type shows the alert icon and every odd Type hides it, so 64 shows it and 65
        // does not.
        if (like.Type % 2 == 0) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.GONE);
        }

        // The unread tag appears only inside MainListAdapter and only when VoteNumber is positive.
        if (adapter instanceof MainListAdapter && like.VoteNumber > 0) {
            unreadTag.setVisibility(View.VISIBLE);
        } else {
            unreadTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    public void hideMore() {
        timeView.setVisibility(View.GONE);
    }
}
