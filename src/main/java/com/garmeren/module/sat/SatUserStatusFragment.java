/*
 * Shows the signed-in user's practice score for a channel and lets them change the time window and
 * the section. onCreateView builds the views, starts load() and draws a result at once. load()
 * fetches up to 500 answer comments, keeps the user's own and hands them to the UI thread, where
 * answers is replaced and showResult() recounts. The two popups only change days or section and
 * then call showResult() again, so changing a filter never fetches again.
 */
package com.garmeren.module.sat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's practice results in one channel: how many answers were sent and how many were
 * correct, over the last 7, 30 or 90 days and for all sections or one. The results are the
 * practice answer comments (type 6/76) whose referenceid holds the grade and photoid the section.
 */
public class SatUserStatusFragment extends Fragment {
    private long eventId;
    private String title;
    private int type;
    private int days = 7;
    private String section = "all";
    private final List<Comment> answers = new ArrayList<>();
    private TextView resultView;
    private Button daysBtn;
    private Button sectionBtn;

    /**
     * Values go into the fields and also into the arguments Bundle, because onCreate reads them
     * back from the Bundle when the system recreates the fragment.
     */
    public static SatUserStatusFragment newInstance(long eventId, String title, int type) {
        SatUserStatusFragment fragment = new SatUserStatusFragment();
        fragment.eventId = eventId;
        fragment.title = title;
        fragment.type = type;
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        args.putString("title", title);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getLong("eventId");
            title = args.getString("title");
            type = args.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        daysBtn = new Button(getContext());
        sectionBtn = new Button(getContext());
        resultView = new TextView(getContext());
        layout.addView(titleView);
        layout.addView(daysBtn);
        layout.addView(sectionBtn);
        layout.addView(resultView);
        daysBtn.setOnClickListener(v -> {
            final SatStsatusPopupWindow popup = new SatStsatusPopupWindow(getActivity());
            popup.setOnItemClickListener(tag -> {
                // A tag that is not an integer leaves days as it was, but the popup still closes
                // and the result is redrawn.
                if (Util.isInteger(tag)) {
                    days = Integer.parseInt(tag);
                }
                popup.dismiss();
                popup.backgroundAlpha(getActivity(), 1);
                showResult();
            });
            // The window behind the popup is dimmed to half here and set back to full when an item
            // is clicked.
            popup.backgroundAlpha(getActivity(), 0.5f);
            popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        });
        sectionBtn.setOnClickListener(v -> {
            final SatStsatusTypePopupWindow popup = new SatStsatusTypePopupWindow(getActivity());
            popup.setOnItemClickListener(tag -> {
                // Any tag is accepted here; showResult decides whether it names one section.
                section = tag;
                popup.dismiss();
                popup.backgroundAlpha(getActivity(), 1);
                showResult();
            });
            popup.backgroundAlpha(getActivity(), 0.5f);
            popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        });
        load();
        // Drawn before the answers arrive, so it shows 0 / 0 until load's callback fills the list.
        showResult();
        return layout;
    }

    private void load() {
        CommentProxy.getInstance().getList(eventId, null, 6, 76, null, true, 500, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                final Activity activity = getActivity();
                // A failed call, a null list or a fragment no longer attached leaves the current
                // answers unchanged.
                if (ret != 1 || comments == null || activity == null) {
                    return;
                }
                final List<Comment> mine = new ArrayList<>();
                for (Comment comment : comments) {
                    // Compares the long values rather than the Long objects, because == on boxed
                    // ids would test object identity.
                    if (comment.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                        mine.add(comment);
                    }
                }
                // The list is filtered on the callback's thread but only changed on the UI thread,
                // where showResult reads it.
                activity.runOnUiThread(() -> {
                    answers.clear();
                    answers.addAll(mine);
                    showResult();
                });
            }
        });
    }

    /**
     * A section tag that is a number is matched against the photoid of the answers; any other tag
     * counts every section.
     */
    private void showResult() {
        // Null until onCreateView has built the views, so calls made before then do nothing.
        if (resultView == null) {
            return;
        }
        daysBtn.setText(days + " days");
        sectionBtn.setText(section);
        // The window start in milliseconds. 24L keeps the product in long arithmetic; for example,
        // 90 days gives 7,776,000,000, which is beyond int range.
        long from = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        // Decided once here, so the loop parses section only when it is a number.
        boolean oneSection = !TextUtils.isEmpty(section) && Util.isInteger(section);
        int total = 0;
        int correct = 0;
        for (Comment comment : answers) {
            if (comment.CreateTime < from || (oneSection && comment.PhotoID.longValue() != Long.parseLong(section))) {
                continue;
            }
            total++;
            // A referenceid of 1 marks a correct answer; any other value counts only toward total.
            if (comment.ReferenceID == 1) {
                correct++;
            }
        }
        // The percent is an integer rounded down, so 2 of 3 gives 66%. With no answers the percent
        // is left out, which avoids dividing by zero.
        resultView.setText(correct + " / " + total + (total > 0 ? "  (" + correct * 100 / total + "%)" : ""));
    }
}
