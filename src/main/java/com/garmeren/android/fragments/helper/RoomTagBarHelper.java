/*
 * Builds a row of selectable tag chips for a room whose Type is 69 and whose "Bot_type" extra info
 * is one of three known values. Each chip shows a label and carries a query-parameter suffix as
 * its view tag. Clicking a chip restyles every chip and records that suffix, which getTag returns
 * to the caller. initView must be called before setRoom, because setRoom builds the chips inside
 * the container that initView looks up.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

public class RoomTagBarHelper {
    public static final String TAG = "RoomTagBarHelper";
    /**
     * Parallel tables: row i of TAGS holds chip labels and row i of PARAS holds the suffix for the
     * label at the same index, so each pair of rows must keep equal length.
     */
    private static final String[][] TAGS = {
            {"Search", "New", "Live", "Trend"},
            {"Ask","Reply","Discover"},
            {"Source Language", "Distination Language"}
    };
    private static final String[][] PARAS = {
            {"", "&order=date", "&eventType=live","&order=rating"},
            {"","",""},
            {"&target=en","&target=en"}
    };
    private Activity mActivity;
    private View mContentView;
    private Like mRoom;
    private LinearLayout mContainerLayout;
    private String selected;

    public RoomTagBarHelper(Activity activity) {
        mActivity = activity;
    }

    public void setRoom(Like room) {
        mRoom = room;
        // Rooms that fail this test get no chips, keep selected as null and leave the content
        // view's visibility unchanged.
        if (mRoom.Type.intValue() == 69 && mRoom.hasExtraInfo("Bot_type")) {
            String type = mRoom.getExtraInfo("Bot_type");
            if ("youtube".equals(type)) {
                addTagViews(TAGS[0], PARAS[0]);
                // The first chip is drawn as selected, so selected starts at that chip's suffix.
                selected = PARAS[0][0];
            } else if ("ama".equals(type)) {
                addTagViews(TAGS[1], PARAS[1]);
                selected = PARAS[1][0];
            } else if ("translation".equals(type)) {
                addTagViews(TAGS[2], PARAS[2]);
                selected = PARAS[2][0];
            }
        }
    }

    /**
     * Returns the suffix stored on the chip last clicked, or the first chip's suffix if none was
     * clicked, or null if setRoom added no chips.
     */
    public String getTag(){
        return selected;
    }

    private void addTagViews(String[] tags,String[] paras) {
        // Relies on initView having set mContentView, and shows the bar only when there are chips
        // to add.
        mContentView.setVisibility(View.VISIBLE);
        final int margin = Util.dip2px(mActivity, 16);
        int padding = Util.dip2px(mActivity, 8);
        // A single listener is shared by all chips and compares the clicked view against each
        // child to decide its style.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the suffix attached to the chip when it was created.
                selected = view.getTag().toString();
                // Casts every child to TextView, so the container must hold nothing but chips.
                for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
                    TextView tv = (TextView) mContainerLayout.getChildAt(i);
                    if (view == tv) {
                        // -1 is the ARGB int 0xFFFFFFFF, opaque white, used for the selected
                        // chip's text.
                        tv.setTextColor(-1);
                        tv.setBackgroundResource(R.drawable.rounder_fore);
                    } else {
                        tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
                        tv.setBackgroundResource(R.drawable.rounder_fore_border);
                    }
                }
            }
        };
        // One chip per label, for example four chips for a "youtube" bot.
        for (int i = 0; i < tags.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The same 16dp value is the gap to the next chip and the chip's left and right
            // padding.
            params.rightMargin = margin;
            FontTextView tv = new FontTextView(mActivity);
            tv.setText(tags[i]);
            tv.setTag(paras[i]);
            tv.setTextSize(16);
            tv.setFontTypeFace("MuseoSans-700.otf");
            tv.setPadding(margin, padding, margin, padding);
            // Styles the first chip as selected to match the initial value of selected.
            if (i == 0) {
                tv.setTextColor(-1);
                tv.setBackgroundResource(R.drawable.rounder_fore);
            } else {
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
                tv.setBackgroundResource(R.drawable.rounder_fore_border);
            }
            // Chips are appended and the container is never cleared, so calling setRoom twice adds
            // a second set of chips.
            mContainerLayout.addView(tv, params);
            tv.setOnClickListener(listener);
        }
    }

    /**
     * Returns this so setRoom can be chained after it.
     */
    public RoomTagBarHelper initView(View contentView) {
        mContentView = contentView;
        mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
        return this;
    }
}
