/*
 * Binds one ranking-list row after the header: the name, avatar and points of an Event, its rank
 * number, and a grade badge. The rank is found by looking up the event's ID in the entry list
 * shared from the constructor. The badge comes from the same two-step EventProxy command chain as
 * the header, applied on the UI thread only if the holder still shows the same event. Tapping the
 * row opens an event page or a profile.
 */
package com.garmeren.module.elridex;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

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

public class CobeRankListHolder extends BaseViewHolder<Event> {
    private RoundedImageView iconView;
    private FontTextView nameView;
    private FontTextView numberView;
    private FontTextView diamondView;
    private View contentView;
    private Event mEvent;
    private int num;
    /**
     * The caller's list is kept by reference and searched on every bind, so later changes to it
     * affect the ranks shown.
     */
    private List<Entry> entryList;

    private LinearLayout gradeLayout;
    private FontTextView infoView;
    private FontTextView gradeTxt;
    private RoundedImageView gradeImage;


    public CobeRankListHolder(View contentView, List<Entry> events) {
        super(contentView);
        this.contentView = contentView;
        this.entryList = events;
        iconView = (RoundedImageView) this.contentView.findViewById(R.id.icon);
        nameView = (FontTextView) this.contentView.findViewById(R.id.name_view);
        numberView = (FontTextView) this.contentView.findViewById(R.id.number);
        diamondView = (FontTextView) this.contentView.findViewById(R.id.num_diamond);
        gradeImage = (RoundedImageView) this.contentView.findViewById(R.id.grade_image);
        gradeTxt = (FontTextView) this.contentView.findViewById(R.id.grade_text);
        gradeLayout = (LinearLayout) this.contentView.findViewById(R.id.grade_layout);

    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Event event) {
        if (null != event) {
            mEvent = event;
            if (!mEvent.isUserProfile()) {
                nameView.setText(mEvent.DeviceName);
            } else {
                nameView.setText(mEvent.getAccountName());
            }

            // The grade is filled in asynchronously. A late result from an earlier bind of a
            // recycled holder is ignored.
            calculateGradeNum(mEvent, AppConfiguration.get().profileMenuId);

            if (mEvent.isUserProfile()) {

                FaceLoader.load(iconView.getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent.FirstName,
                        mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iconView.getLayoutParams()
                        .width, iconView);
            } else {
                if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
                    Picasso.with(mActivity).load(mEvent.CoverUrl).resize(iconView.getLayoutParams().width, iconView
                            .getLayoutParams().width).centerCrop().into(iconView);
                } else {
                    FaceLoader.load(iconView.getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent
                            .FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iconView
                            .getLayoutParams().width, iconView);

                }
            }

            // The points text is Points followed by the diamond string, for example 25000 and that
            // suffix.
            diamondView.setText(mEvent.Points + mActivity.getString(R.string.cobe_daimond));



            // click() reads mEvent when the tap happens, so it always follows the latest bind.
            contentView.setOnClickListener(v -> click());

            // The shown rank is the list index plus 3, since the first three places appear in the
            // header, which is index 0. For example, index 1 shows as 4. If the ID is not found, the
            // previous text stays.
            if (entryList != null && entryList.size() > 0) {
                // The loop does not stop at a match, so if an ID appears twice, the later index
                // decides the rank.
                for (int i = 0; i < entryList.size(); i++) {
                    if (entryList.get(i) instanceof Event) {
                         Event event1 = (Event) entryList.get(i);
                         if (event1.ID == mEvent.ID){
                             numberView.setText("" + (i+3));
                         }
                    }
                }
            }

        }
    }


    /**
     * Relies on bindData having set mEvent. A place opens its event page; otherwise the profile of
     * the absolute AccountID opens.
     */
    private void click() {
        if (mEvent.isPlace()) {
            ActivityHelper.goEvent(mActivity, mEvent);
        } else {
            ActivityHelper.goProfile(mActivity, Math.abs(mEvent.AccountID));
        }
    }

    /**
     * The first command on menuId must return an Event first entry, whose "iCMD" transfer info
     * (default ":") becomes the prefix. qb is null for a room, Style 34 or 53, or StartUp 83, else
     * the QB count or 20. The second command queries the prefix plus the account ID and sums the
     * returned Chat points.
     */
    private void calculateGradeNum(final Event event, Long menuId){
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

                    Integer qb = null;
                    if (data.hasTransferInfo("room") || "34".equals(data.getTransferInfo("Style"))
                            || data.StartUp == 83 || "53".equals(data.getTransferInfo("Style"))) {
                        //do nothing;
                    } else {
                        qb = data.getQBCount() != null ? data.getQBCount() : 20;
                    }

                    // For example, prefix ":" and AccountID 42 send the query ":42".
                    EventProxy.getInstance().command(events.get(0).ID, cmd + event.AccountID, null, null, null, qb, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            super.callback();
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Entry> events = getAll();
                                        // The sum starts at 1 and adds each Chat entry's Points;
                                        // other entry types are skipped.
                                        int bottomNum = 1;
                                        for (int i = 0; i < events.size(); i++) {
                                            if (events.get(i) instanceof Chat) {
                                                Chat chat = (Chat) events.get(i);
                                                bottomNum += chat.Points.intValue();
                                            }
                                        }

                                        // one grade per 10000 points, capped at the highest grade
                                        int num = (bottomNum + event.Points) / 10000;
                                        // For example, 1 plus Chats of 3000 and 6999 gives 10000,
                                        // and with event.Points 5000 the total is 15000, so num is
                                        // 1 and the text shows "2". Totals of 100000 or more stay
                                        // at 9.
                                        if (num > 9) {
                                            num = 9;
                                        }

                                        // The identity check compares the event this request was
                                        // made for with the holder's current event, which is how a
                                        // stale reply is dropped.
                                        if (mEvent != event) {
                                            return;
                                        }
                                        gradeTxt.setText((num + 1) + "");
                                        // num picks the background and image from matching arrays
                                        // at indexes 0 to 9.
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
