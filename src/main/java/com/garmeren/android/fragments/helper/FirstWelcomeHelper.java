/*
 * Builds a vertical welcome screen of full-width card login buttons from a list of numeric
 * login-type strings. The first two type slots get a colored card with icon and a localized
 * sign-in label. A "more" card is always added last and opens an OptionListDialog with the
 * remaining types plus an ID login. Each tap first checks the agreement flags and shows a tip
 * dialog if they are not met; otherwise it posts a LoginSwitchEvent. ButtonHolder inflates each
 * card and adds it to buttonBar immediately, so the order of loadView calls decides the on-screen
 * order.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class FirstWelcomeHelper extends BaseWelcomeHelper {

    public FirstWelcomeHelper(FragmentActivity activity, View rootView) {
        super(activity, rootView);
    }

    @Override
    public void configButtons(List<String> types) {
        // The orientation is switched to vertical so each card takes a full row instead of sharing
        // one row.
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        // Only indices 0 and 1 become buttons, and an empty entry still uses a slot; parseInt
        // throws on non-numeric text.
        for (int i = 0; i < types.size() && i < 2; i++) {
            String value = types.get(i);
            if (!TextUtils.isEmpty(value)) {
                final int type = Integer.parseInt(value);

                ButtonHolder holder = new ButtonHolder().loadView(mActivity);
                // Chinese locales join the type name and the signin string with no space, other
                // locales with one space.
                String lang = SystemUtil.isChinese(mActivity)?"":" ";
                holder.setLoginButton(mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[type]), ResConstant.WELCOME_ICONS[type], mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[type]) + lang + mActivity.getResources().getString(R.string.signin));
                holder.button.setOnClickListener(v -> {
                    // While agreeEnabled is 1 and termsFlag or policyFlag is false, the tap only
                    // shows agree_info.
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    } else {
                        EventBus.getBus().post(new LoginSwitchEvent(type));
                    }
                });
            }
        }

        // Created after the type buttons, so it always sits at the bottom of the bar.
        ButtonHolder moreButton = new ButtonHolder().loadView(mActivity);
        moreButton.setMoreButton(mActivity.getResources().getColor(R.color.back), R.string.more);
        moreButton.button.setOnClickListener(v -> {
            List<NameValue> others = NameValue.list();
            // Types from index 2 onward are labelled through login_with and offered in the dialog;
            // the ID entry with type 1 is always appended last.
            if (types.size() > 2) {
                for (int i = 2; i < types.size(); i++) {
                    String value = types.get(i);
                    if (!TextUtils.isEmpty(value)) {
                        int type = Integer.parseInt(value);
                        String title = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[type]);
                        String loginString = mActivity.getResources().getString(R.string.login_with, title);
                        others.add(new NameValue(loginString, type));
                    }
                }
            }
            others.add(new NameValue(mActivity.getResources().getString(R.string.login_with, "ID"), 1));

            OptionListDialog.show(mActivity, others, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int option) {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.agree_info).setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    } else {
                        // The chosen option is used directly as the login type.
                        EventBus.getBus().post(new LoginSwitchEvent(option));
                    }
                }
            });
        });
    }

    class ButtonHolder {
        CardView button;
        ImageView icon;
        TextView text;

        /**
         * Inflating with a null parent and adding the card here means every call puts a new card
         * in buttonBar with a 10dp bottom margin and 48dp side margins.
         */
        ButtonHolder loadView(Context context) {
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout, null, false);
            icon = button.findViewById(R.id.login_button_icon);
            text = button.findViewById(R.id.login_button_text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Util.dip2px(mActivity, 10);
            params.leftMargin = params.rightMargin = Util.dip2px(mActivity, 48);
            buttonBar.addView(button, params);
            return this;
        }

        void setLoginButton(int color, int res, String title) {
            button.setCardBackgroundColor(color);
            icon.setImageResource(res);
            text.setText(title);
        }

        /**
         * Hides the icon and applies the fore text color, so the label is the card's only content.
         */
        void setMoreButton(int color, int res) {
            button.setCardBackgroundColor(color);
            icon.setVisibility(View.GONE);
            text.setText(res);
            text.setTextColor(mActivity.getResources().getColor(R.color.fore));
        }
    }

}
