/*
 * Builds the welcome screen's login buttons from a list of numeric login-type strings and routes
 * taps to login events. The first four type slots become tinted icon buttons in the inherited
 * buttonBar. A "more" button is added only when one of the chain domains is unconfigured; it opens
 * an OptionListDialog listing the remaining types plus an ID login. quickButton gets its own
 * option list for the synchronous-account, QR-code and input logins. Every path repeats the same
 * agreement check before posting a LoginSwitchEvent, starting ContainerActivity or posting a
 * LoginWithSynchroEvent.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class DefaultWelcomeHelper extends BaseWelcomeHelper {

    public DefaultWelcomeHelper(FragmentActivity activity, View rootView) {
        super(activity, rootView);
    }

    @Override
    public void configButtons(List<String> types) {
        // Only indices 0 to 3 are considered, and an empty entry still uses one of those four
        // slots. For example, ["3","5","","7","2"] yields buttons for 3, 5 and 7, and 2 is left
        // for the more dialog.
        for (int i = 0; i < types.size() && i < 4; i++) {
            String value = types.get(i);
            if (!TextUtils.isEmpty(value)) {
                // A non-numeric entry makes parseInt throw. The parsed type indexes
                // ResConstant.WELCOME_ICONS and WELCOME_COLORS, so it must lie inside both arrays.
                final int type = Integer.parseInt(value);

                ImageView backView = new ImageView(mActivity);
                Bitmap icon = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), ResConstant.WELCOME_ICONS[type]), mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[type]));
                backView.setImageBitmap(icon);
                // The button height is 40dp passed through Util.dip2px. Weight 1 on every button
                // gives each one an equal share of the bar.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
                params.weight = 1;
                buttonBar.addView(backView, params);
                backView.setOnClickListener(v -> {
                    // While agreeEnabled is 1 and either termsFlag or policyFlag is still false, a
                    // tap only shows the agree_info dialog and no login event is posted.
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    } else {
                        EventBus.getBus().post(new LoginSwitchEvent(type));
                    }
                });
            }
        }
        // The more button exists only when chainDomain or cybchainapiDomain is empty, so with both
        // set, types from index 4 onward get no entry point here.
        if (TextUtils.isEmpty(AppConfiguration.get().chainDomain) || TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
            ImageView moreButton = new ImageView(mActivity);
            Bitmap moreIcon = Util.drawOverIcon(BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.dots_white), mActivity.getResources().getColor(R.color.live_yellow));
            moreButton.setImageBitmap(moreIcon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity, 40));
            params.weight = 1;
            buttonBar.addView(moreButton, params);
            moreButton.setOnClickListener(v -> {
                List<NameValue> others = NameValue.list();
                // The list is rebuilt on every tap from types at index 4 and up, each labelled
                // through the login_with format string with its WELCOME_TEXTS title.
                if (types.size() > 4) {
                    for (int i = 4; i < types.size(); i++) {
                        String value = types.get(i);
                        if (!TextUtils.isEmpty(value)) {
                            int type = Integer.parseInt(value);
                            String title = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[type]);
                            String loginString = mActivity.getResources().getString(R.string.login_with, title);
                            others.add(new NameValue(loginString, type));
                        }
                    }
                }
                // The ID entry always comes last and carries type 1, whatever types contained.
                others.add(new NameValue(mActivity.getResources().getString(R.string.login_with, "ID"), 1));
                OptionListDialog.show(mActivity, others, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                        } else {
                            // The selected option is posted directly as the login type.
                            EventBus.getBus().post(new LoginSwitchEvent(option));
                        }
                    }
                });
            });
        }
        // This listener is installed whether or not any type buttons or the more button were
        // created.
        quickButton.setOnClickListener(v -> {
            List<NameValue> others = NameValue.list();
            others.add(new NameValue(mActivity.getString(R.string.synchronous_account), 4));
            others.add(new NameValue(mActivity.getString(R.string.qr_code), 2));
            others.add(new NameValue(mActivity.getString(R.string.input), 3));
            OptionListDialog.show(mActivity, others, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int option) {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    } else {
                        if (option == 1) {
                            EventBus.getBus().post(new LoginSwitchEvent(4));
                        } else if (option == 2) {
                            ContainerActivity.go(mActivity, 46);
                        } else if (option == 3) {
                            EventBus.getBus().post(new LoginSwitchEvent(19));
                        } else if (option == 4) {
                            EventBus.getBus().post(new LoginWithSynchroEvent());
                        }
                    }

                }
            });
        });

    }

}
