/*
 * Builds a row of four tag buttons in the room's tag container and remembers which one was tapped,
 * so getTags returns the query suffix of the active tag. TAGS and PARAS are parallel arrays:
 * button i shows TAGS[i] and carries PARAS[i] as its view tag. The click listener copies that tag
 * into selected and then restyles every child.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

/**
 * Bot bar of a YouTube bot room: the chosen tag (Search, New, Live, Trend) orders the results.
 */
public class YoutubeBotBarHelper extends RoomBotBarHelper {
    /**
     * Must keep the same length and order as PARAS, because initView pairs the two arrays by
     * index.
     */
    private static final String[] TAGS = {"Search", "New", "Live", "Trend"};
    private static final String[] PARAS = {"", "&order=date", "&eventType=live", "&order=rating"};
    /**
     * Starts as PARAS[0], which matches the first button that initView styles as selected.
     */
    private String selected = PARAS[0];

    public YoutubeBotBarHelper(FragmentActivity activity, View view, Like like) {
        this.mActivity = activity;
        this.mContentView = view;
        this.mRoom = like;
    }

    @Override
    protected void initView() {
        mContentView.setVisibility(View.VISIBLE);
        mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
        // The 16 dp value is used both as the right margin between buttons and as the horizontal
        // padding inside each one.
        int margin = Util.dip2px(mActivity, 16f);
        int padding = Util.dip2px(mActivity, 8f);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the PARAS entry set when the button was built, so tapping "Live"
                // stores "&eventType=live".
                selected = view.getTag().toString();
                // Every child is restyled, not just the tapped one, so exactly one button looks
                // selected; the cast assumes the container holds only the TextViews added here.
                for (int i = 0; i < mContainerLayout.getChildCount(); i++)
                    select((TextView) mContainerLayout.getChildAt(i), mContainerLayout.getChildAt(i) == view);
            }
        };
        for (int i = 0; i < TAGS.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            FontTextView tv = new FontTextView(mActivity);
            tv.setText(TAGS[i]);
            tv.setTag(PARAS[i]);
            tv.setTextSize(16);
            tv.setFontTypeFace("MuseoSans-700.otf");
            tv.setPadding(margin, padding, margin, padding);
            select(tv, i == 0);
            tv.setOnClickListener(listener);
            mContainerLayout.addView(tv, params);
        }
    }

    private void select(TextView tv, boolean selected) {
        // -1 is the ARGB int with all bits set, which is opaque white, drawn on the filled
        // background.
        tv.setTextColor(selected ? -1 : mActivity.getResources().getColor(R.color.fore));
        tv.setBackgroundResource(selected ? R.drawable.rounder_fore : R.drawable.rounder_fore_border);
    }

    @Override
    public String getTags() {
        return selected;
    }
}
