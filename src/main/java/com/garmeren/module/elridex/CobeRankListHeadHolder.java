/*
 * Binds the header row of a ranking list, which shows three places: the bound Event in the center,
 * and entries 1 and 2 of its relationItems on the left and right. For each place, setData fills
 * the name, avatar and points text, and calculateGradeNum chains two EventProxy commands whose
 * results set the grade badge on the UI thread. Taps go through clack, which opens an event page
 * or a profile. Every bind also sends a command whose totalUser result is written into
 * totalUserView. mActivity comes from BaseViewHolder.
 */
package com.garmeren.module.elridex;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CobeRankListHeadHolder extends BaseViewHolder<Event> {
    private View contentView;

    private RoundedImageView leftIcon;
    private RoundedImageView centerIcon;
    private RoundedImageView rightIcon;

    private FontTextView leftName;
    private FontTextView centerName;
    private FontTextView rightName;

    private RelativeLayout leftLayout;
    private RelativeLayout centerLayout;
    private RelativeLayout rightLayout;

    private FontTextView leftDiamondNum;
    private FontTextView centerDiamondNum;
    private FontTextView rightDiamondNum;

    private RoundedImageView leftGradeImage;
    private RoundedImageView centerGradeImage;
    private RoundedImageView rightGradeImage;

    private FontTextView leftGradeTxt;
    private FontTextView centerGradeTxt;
    private FontTextView rightGradeTxt;

    private LinearLayout leftGradeLayout;
    private LinearLayout centerGradeLayout;
    private LinearLayout rightGradeLayout;

    private FontTextView totalUserView;

    /**
     * The three bound events are kept as fields so the click lambdas read whatever the latest bind
     * assigned.
     */
    private Event centerEvent;
    private Event leftEvent;
    private Event rightEvent;

    public CobeRankListHeadHolder(final View view) {
        super(view);
        contentView = view;
        leftIcon = (RoundedImageView) contentView.findViewById(R.id.left_image);
        centerIcon = (RoundedImageView) contentView.findViewById(R.id.center_image);
        rightIcon = (RoundedImageView) contentView.findViewById(R.id.right_image);

        leftName = (FontTextView) contentView.findViewById(R.id.left_name_text);
        centerName = (FontTextView) contentView.findViewById(R.id.center_name_text);
        rightName = (FontTextView) contentView.findViewById(R.id.right_name_text);

        leftLayout = (RelativeLayout) contentView.findViewById(R.id.left_layout);
        centerLayout = (RelativeLayout) contentView.findViewById(R.id.center_layout);
        rightLayout = (RelativeLayout) contentView.findViewById(R.id.right_layout);

        leftDiamondNum = (FontTextView) contentView.findViewById(R.id.left_num_diamond);
        centerDiamondNum = (FontTextView) contentView.findViewById(R.id.center_num_diamond);
        rightDiamondNum = (FontTextView) contentView.findViewById(R.id.right_num_diamond);

        leftGradeImage = (RoundedImageView) contentView.findViewById(R.id.left_grade_image);
        centerGradeImage = (RoundedImageView) contentView.findViewById(R.id.center_grade_image);
        rightGradeImage = (RoundedImageView) contentView.findViewById(R.id.right_grade_image);

        leftGradeTxt = (FontTextView) contentView.findViewById(R.id.left_grade_text);
        centerGradeTxt = (FontTextView) contentView.findViewById(R.id.center_grade_text);
        rightGradeTxt = (FontTextView) contentView.findViewById(R.id.right_grade_text);

        leftGradeLayout = (LinearLayout) contentView.findViewById(R.id.left_grade_layout);
        centerGradeLayout = (LinearLayout) contentView.findViewById(R.id.center_grade_layout);
        rightGradeLayout = (LinearLayout) contentView.findViewById(R.id.right_grade_layout);

        totalUserView = (FontTextView) contentView.findViewById(R.id.people_num_text);
    }

    @Override
    public void bindData(Event event) {
        if (null != event) {
            centerEvent = event;
            // Left and right are cleared on every bind, so a shorter relationItems list from the
            // new data leaves those places inert instead of opening the previous bind's entries.
            leftEvent = null;
            rightEvent = null;

            setData(centerEvent, centerIcon, centerName, centerDiamondNum);
            calculateGradeNum(centerEvent, AppConfiguration.get().profileMenuId, centerGradeLayout, centerGradeTxt, centerGradeImage);

            if (centerEvent.relationItems != null && centerEvent.relationItems.size() > 0) {
                // Indexes 1 and 2 are read only when the list is long enough to hold them.
                if (centerEvent.relationItems.size() > 1 && centerEvent.relationItems.get(1) != null) {
                    leftEvent = (Event) centerEvent.relationItems.get(1);
                    setData(leftEvent, leftIcon, leftName, leftDiamondNum);
                    calculateGradeNum(leftEvent, AppConfiguration.get().profileMenuId, leftGradeLayout, leftGradeTxt,leftGradeImage);
                }
                if (centerEvent.relationItems.size() > 2 && centerEvent.relationItems.get(2) != null) {
                    rightEvent = (Event) centerEvent.relationItems.get(2);
                    setData(rightEvent, rightIcon, rightName, rightDiamondNum);
                    calculateGradeNum(rightEvent, AppConfiguration.get().profileMenuId, rightGradeLayout, rightGradeTxt, rightGradeImage);
                }
            }

            // Left and right clicks use the events assigned in this bind; a slot without an
            // event does nothing when tapped.
            leftLayout.setOnClickListener(v -> clack(leftEvent));
            centerLayout.setOnClickListener(v -> clack(centerEvent));
            rightLayout.setOnClickListener(v -> clack(rightEvent));
        }

        // This runs even when the bound event is null. The reply's totalUser is shown as plain
        // text on the UI thread.
        EventProxy.getInstance().command(Long.valueOf(2088567), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
                mActivity.runOnUiThread(() -> totalUserView.setText(totalUser+""));

            }
        });
    }

    /**
     * A null event does nothing. A place opens its event page; anything else opens a profile using
     * the absolute AccountID, so a negative ID -42 opens profile 42.
     */
    private void clack(Event ev){
        if (ev == null) {
            return;
        }
        if (ev.isPlace()) {
            ActivityHelper.goEvent(mActivity, ev);
        } else {
            ActivityHelper.goProfile(mActivity, Math.abs(ev.AccountID));
        }
    }

    /**
     * Tile width has no effect on this header.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * A user profile shows its account name, and anything else shows DeviceName. The icon comes
     * from FaceLoader with initials and a color from AccountID for profiles. A non-profile with a
     * CoverUrl loads that image through Picasso, cropped to a square of the icon's layout width;
     * without a CoverUrl it falls back to FaceLoader. The points text is Points followed by the
     * diamond string.
     */
    public void setData(Event ev, RoundedImageView icon, FontTextView name, FontTextView num){
        if (!ev.isUserProfile()) {
            name.setText(ev.DeviceName);
        } else {
            name.setText(ev.getAccountName());
        }

        if (ev.isUserProfile()) {
            FaceLoader.load(icon.getContext(), Math.abs(ev.AccountID), Util.getShortName(ev.FirstName,
                    ev.LastName), Util.getBackgroundColor(ev.AccountID), icon.getLayoutParams().width, icon);
        } else {
            if (!TextUtils.isEmpty(ev.CoverUrl)) {
                Picasso.with(mActivity).load(ev.CoverUrl).resize(icon.getLayoutParams().width, icon.getLayoutParams().width)
                        .centerCrop().into(icon);
            } else {
                FaceLoader.load(icon.getContext(), Math.abs(ev.AccountID), Util.getShortName(ev.FirstName,
                        ev.LastName), Util.getBackgroundColor(ev.AccountID), icon.getLayoutParams().width, icon);
            }
        }
        num.setText(ev.Points+mActivity.getString(R.string.cobe_daimond));
    }

    /**
     * The first command on menuId must return an Event as its first entry, or nothing happens.
     * That entry supplies the command prefix (its "iCMD" transfer info, else ":") and the count
     * limit. The second command asks for the prefix plus the account ID, and its Chat points
     * decide the badge. The views are updated only when both replies have ret 1. The views passed
     * in belong to one of the three places.
     */
    private void calculateGradeNum(final Event ev, Long menuId, LinearLayout gradeLayout, FontTextView gradeTxt, RoundedImageView gradeImage){
        EventProxy.getInstance().command(menuId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    List<Entry> entries = getAll();
                    if (entries == null || entries.size() <= 0 || !(entries.get(0) instanceof Event)) {
                        return;
                    }

                    Event data = (Event) entries.get(0);
                    String location = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
                    String cmd = ":";
                    if (((Event) entries.get(0)).hasTransferInfo("iCMD")) {
                        cmd = events.get(0).getTransferInfo("iCMD");
                    }

                    // qb stays null for a room, for Style 34 or 53, or for StartUp 83. Otherwise
                    // it is the event's QB count, or 20 when that is null.
                    Integer qb = null;
                    if (data.hasTransferInfo("room") || "34".equals(data.getTransferInfo("Style"))
                            || data.StartUp == 83 || "53".equals(data.getTransferInfo("Style"))) {
                        //do nothing;
                    } else {
                        qb = data.getQBCount() != null ? data.getQBCount() : 20;
                    }

                    // The query is the prefix directly followed by the account ID, so ":" with
                    // AccountID 42 sends ":42".
                    EventProxy.getInstance().command(events.get(0).ID, cmd + ev.AccountID, null, null, null, qb, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            super.callback();
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Entry> events = getAll();
                                        // The sum starts at 1 and adds the Points of each Chat
                                        // entry; entries of other types are skipped.
                                        int bottomNum = 1;
                                        for (int i = 0; i < events.size(); i++) {
                                            if (events.get(i) instanceof Chat) {
                                                Chat chat = (Chat) events.get(i);
                                                bottomNum += chat.Points.intValue();
                                            }
                                        }

                                        // one grade per 10000 points, capped at the highest grade
                                        int num = (bottomNum + ev.Points) / 10000;
                                        // For example, Chats of 4000 and 5999 give 10000, and with
                                        // ev.Points of 25000 the total is 35000, so num is 3. A
                                        // total of 120000 gives 12, which is capped to 9.
                                        if (num > 9) {
                                            num = 9;
                                        }

                                        // The shown grade is one-based, so num 3 displays "4" and
                                        // the cap of 9 displays "10". num indexes both resource
                                        // arrays, which are read at positions 0 to 9.
                                        gradeTxt.setText((num + 1) + "");
                                        gradeLayout.setBackgroundResource(StringUtil.gradeLayoutRes[num]);
                                        gradeImage.setImageResource(StringUtil.gradeImageRes[num]);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

    }

}
