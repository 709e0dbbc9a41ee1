/*
 * Shows one member in a list as an avatar and a name, and opens that member's profile on tap.
 * bindData stores the Comment in member, and the click listener set up in the constructor reads
 * that field, so a tap goes to the Comment bound most recently.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class MemberViewHolder extends BaseViewHolder<Comment> {
    private ImageView iconView;
    public TextView nameView;
    private Comment member;
    public MemberViewHolder(final View itemView) {
        super(itemView);

        iconView = (ImageView)itemView.findViewById(R.id.icon_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(itemView.getContext(), member.AccountID);
            }
        });
    }

    /**
     * Empty override, so a width passed here is ignored.
     */
    @Override
    public void setTileWidth(int width){
    }

    @Override
    public void bindData(Comment comment) {
        this.member = comment;
        // Math.abs makes a negative AccountID pick the same background color as its positive
        // value.
        FaceLoader.load(ApplicationContext.getApplication(), comment.AccountID, Util.getShortName(comment.m_FirstName,comment.m_LastName),
                Util.getBackgroundColor(Math.abs(comment.AccountID)), iconView.getLayoutParams().width, iconView);

        nameView.setText(comment.getAccountName());
    }
}
