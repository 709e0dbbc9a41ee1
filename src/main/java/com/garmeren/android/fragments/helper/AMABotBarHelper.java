/*
 * Fills a bar inside the content view with three equally weighted buttons, Recall, Reject and
 * Close, and each one posts an AmaBotActionEvent on the shared event bus when tapped. configState
 * then shows at most one of them, chosen from the given chat's Points and SubType, and hides all
 * three in every other case. initView creates the buttons, so it must run before configState, or
 * the button fields are still null.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ama.AmaBotActionEvent;

public class AMABotBarHelper extends RoomBotBarHelper {
    private View recallBtn;
    private View rejectBtn;
    private View closeBtn;

    /**
     * Fills the fields inherited from RoomBotBarHelper; building the buttons is left to initView.
     */
    public AMABotBarHelper(FragmentActivity activity, View view, Like like) {
        this.mActivity = activity;
        this.mContentView = view;
        this.mRoom = like;
    }

    @Override
    protected void initView() {
        mContentView.setVisibility(View.VISIBLE);
        mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
        // The container is widened to the full parent width so the weighted buttons can spread
        // across it.
        mContainerLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        recallBtn = addButton("Recall");
        rejectBtn = addButton("Reject");
        closeBtn = addButton("Close");
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers can tell the buttons apart only by this integer: Reject posts 1,
                // Close 2 and Recall 0.
                EventBus.getBus().post(new AmaBotActionEvent(1));
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(2));
            }
        });
        recallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(0));
            }
        });
    }

    private View addButton(String title) {
        // 16dp serves as the horizontal padding and also as the right margin, and 8dp as the
        // vertical padding; Util.dip2px converts both to pixels for the current screen.
        int padding = Util.dip2px(mActivity, 16f);
        int margin = Util.dip2px(mActivity, 8f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = padding;
        // Giving every button weight 1 makes the LinearLayout give each the same share of space.
        layoutParams.weight = 1f;
        FontTextView button = new FontTextView(mActivity);
        button.setText(title);
        button.setTextSize(16f);
        button.setFontTypeFace("MuseoSans-700.otf");
        button.setPadding(padding, margin, padding, margin);
        button.setTextColor(mActivity.getResources().getColor(R.color.backLight));
        button.setBackgroundResource(R.drawable.rounder_accent_solid_15);
        mContainerLayout.addView(button, layoutParams);
        return button;
    }

    public void configState(Chat chat) {
        if (chat != null) {
            // The first branch applies when Points is non-null, nonzero and its absolute value
            // differs from the configured account id; there, subtypes 101 and 102 show only
            // Reject. Otherwise, including when Points is null or 0, only subtype 102 shows
            // Recall. For example, Points -5 with account id 5 takes the second branch, so subtype
            // 102 shows Recall.
            if (chat.Points != null && chat.Points.intValue() != 0 && Math.abs(chat.Points) != AppConfiguration.get().ACCOUNT_ID) {
                // SubType must be non-null whenever chat is, because both branches unbox it.
                if (chat.SubType.intValue() == 102 || chat.SubType.intValue() == 101) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                } else if (chat.SubType.intValue() == 103) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                } else {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                if (chat.SubType.intValue() == 102) {
                    recallBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                } else if (chat.SubType.intValue() == 103) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                } else {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A null chat hides all three buttons.
            recallBtn.setVisibility(View.INVISIBLE);
            rejectBtn.setVisibility(View.INVISIBLE);
            closeBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getTags() {
        return null;
    }
}
