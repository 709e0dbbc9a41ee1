/*
 * Shared welcome screen setup: initView finds the views, picks the anonymous or normal layout from
 * the configuration and wires the fixed buttons to post LoginSwitchEvents on the EventBus. It then
 * passes the filtered list of configured login types to a subclass's configButtons. The protected
 * bar and card fields are set only by initView, so subclasses can use them in configButtons but
 * not in their constructors.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class BaseWelcomeHelper {

    private View normalLayout, anonymousLayout, anonymousSignInBtn, anonymousSignUpBtn;
    protected LinearLayout topButtonBar;
    protected CardView cardview_guest;
    protected TextView guestSignInBtn;
    protected CardView quickBar;
    protected TextView quickButton;
    protected LinearLayout buttonBar;
    private View mContentView;
    public FragmentActivity mActivity;

    public BaseWelcomeHelper(FragmentActivity activity, View contentView) {
        mActivity = activity;
        mContentView = contentView;
    }

    /**
     * Call once after construction; configButtons runs last, after buttonBar, quickBar and
     * topButtonBar have been assigned.
     */
    public void initView() {
        normalLayout = mContentView.findViewById(R.id.normal_layout);
        if (AppConfiguration.get().homeStyle == 101) {
            normalLayout.setBackgroundResource(android.R.color.transparent);
        }
        anonymousLayout = mContentView.findViewById(R.id.anonymous_layout);
        anonymousSignInBtn = mContentView.findViewById(R.id.anonymous_sign_in_btn);
        anonymousSignUpBtn = mContentView.findViewById(R.id.anonymous_sign_up_btn);
        topButtonBar = mContentView.findViewById(R.id.topbuttonBar);
        cardview_guest = mContentView.findViewById(R.id.cardview_guest);
        guestSignInBtn = mContentView.findViewById(R.id.guest_sign_in_btn);
        quickButton = mContentView.findViewById(R.id.quickButton);

        guestSignInBtn.setOnClickListener(v -> {
            EventBus.getBus().post(new LoginSwitchEvent(24));
        });
        // The guest card is only ever made visible here, never hidden.
        if (AppConfiguration.get().enableGuestLogin == 1) {
            cardview_guest.setVisibility(View.VISIBLE);
        }

        TextView tvSign = mContentView.findViewById(R.id.tv_sign);
        TextView tvSign1 = mContentView.findViewById(R.id.tv_sign_1);
        // Both sign texts get the same agree_info text, one for each layout variant below.
        if (AppConfiguration.get().agreeEnabled == 1) {
            tvSign.setText(mActivity.getText(R.string.agree_info));
            tvSign1.setText(mActivity.getText(R.string.agree_info));
        }

        buttonBar = mContentView.findViewById(R.id.buttonBar);
        quickBar = mContentView.findViewById(R.id.quickBar);

        // A non-empty zorroDomain shows the anonymous layout and hides the normal one; otherwise
        // the reverse.
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
            anonymousLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
        // The quick bar needs both a non-empty chainDomain and chainAccountAutoEnabled equal to 1.
        if (!TextUtils.isEmpty(AppConfiguration.get().chainDomain)
                && AppConfiguration.get().chainAccountAutoEnabled == 1) {
            quickBar.setVisibility(View.VISIBLE);
        } else {
            quickBar.setVisibility(View.GONE);
        }
        anonymousSignInBtn.setOnClickListener(v -> {
            EventBus.getBus().post(new LoginSwitchEvent(1));
        });
        anonymousSignUpBtn.setOnClickListener(v -> {
            EventBus.getBus().post(new LoginSwitchEvent(20));
        });
        mContentView.findViewById(R.id.terms_service_btn).setOnClickListener(v -> {
            goTerms();
        });
        mContentView.findViewById(R.id.privacy_policy_btn).setOnClickListener(v -> {
            goPolicy();
        });
        mContentView.findViewById(R.id.terms_service_btn1).setOnClickListener(v -> {
            goTerms();
        });
        mContentView.findViewById(R.id.privacy_policy_btn1).setOnClickListener(v -> {
            goPolicy();
        });
        // welbuttons is a comma-separated list of login type numbers. For example, "1,2,5" gives
        // [2, 5] after removing 1, and in a release build in China it also loses 2, leaving [5].
        String bs = AppConfiguration.get().welbuttons;
        String[] bbs = bs.split(",");
        // Copied into an ArrayList because the Arrays.asList view cannot remove elements.
        List<String> bl = new ArrayList<>();
        bl.addAll(Arrays.asList(bbs));
        bl.remove("1");// 1 is the sign-in button, not a login type
        if (!SystemUtil.isDebuggable(mActivity)) { // in release builds, drop types 2, 3, 6 and 7 when in China
            Iterator<String> iterator = bl.iterator();
            while (iterator.hasNext()) {
                String b = iterator.next();
                // Empty entries are kept and passed on; AutoWelcomeHelper skips them when making
                // buttons.
                if (TextUtils.isEmpty(b)) {
                    continue;
                }
                // A non-numeric entry makes parseInt throw here, before configButtons is reached.
                int act = Integer.parseInt(b);

                if (TransferConfig.get().isInChina && (act == 2 || act == 3 || act == 6 || act == 7)) {
                    iterator.remove();
                }
            }
        }

        configButtons(bl);
    }

    private void goPolicy() {
        EventBus.getBus().post(new LoginSwitchEvent(21));
    }

    private void goTerms() {
        EventBus.getBus().post(new LoginSwitchEvent(22));
    }

    /**
     * Receives the filtered login type strings in configured order, possibly including empty
     * entries.
     */
    protected abstract void configButtons(List<String> buttons);
}
