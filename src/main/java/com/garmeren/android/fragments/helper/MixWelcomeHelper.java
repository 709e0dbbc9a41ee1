/*
 * Builds the login controls of a welcome screen. Three stacked card buttons go into topButtonBar,
 * a row of up to four site icons goes into buttonBar, and a trailing icon opens a list with the
 * remaining sites plus an ID login. mActivity, buttonBar and topButtonBar come from
 * BaseWelcomeHelper. Every control runs the same agreement check from AppConfiguration before
 * acting. If the check fails it shows a tips dialog; otherwise it posts a login event on the
 * shared EventBus bus.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.events.LoginWithSynchroEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;

import java.util.List;

public class MixWelcomeHelper extends BaseWelcomeHelper {

    public MixWelcomeHelper(FragmentActivity activity, View contentView){
        super(activity, contentView);
    }

    @Override
    public void configButtons(final List<String> welcomeLogins) {
        // The icon row is laid out horizontally and filled below, but it is set to GONE here, so
        // it is not shown by this method.
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setVisibility(View.GONE);
        topButtonBar.setOrientation(LinearLayout.VERTICAL);

        // The loop runs exactly three times and the index picks the button. Each loadView call
        // appends its card to topButtonBar, so from top to bottom the order is login, input, then
        // synchronous account.
        for(int i=0; i<3; i++){
            ButtonHolder holder1 = new ButtonHolder().loadView(mActivity);
            if(i ==0){
                holder1.setLoginButton(mActivity.getResources().getColor(R.color.next_green), R.string.login);
                holder1.button.setOnClickListener(v -> {
                    // The dialog appears only when agreeEnabled is 1 and either termsFlag or
                    // policyFlag is false. For example, agreeEnabled 1 with termsFlag true and
                    // policyFlag false shows the dialog and posts nothing. With agreeEnabled 0,
                    // the event is posted whatever the flags are.
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    }else {
                        // Posts a LoginSwitchEvent carrying the fixed value 12; the subscriber
                        // decides what it means.
                        EventBus.getBus().post(new LoginSwitchEvent(12));
                    }
                });
            }else if(i == 1){
                holder1.setLoginButton(mActivity.getResources().getColor(R.color.facebook_blue), R.string.input);
                holder1.button.setOnClickListener(v -> {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    }else {
                        EventBus.getBus().post(new LoginSwitchEvent(19));
                    }
                });
            }else{
                holder1.setLoginButton(mActivity.getResources().getColor(R.color.instagram_green), R.string.synchronous_account);
                holder1.button.setOnClickListener(v -> {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    }else {
                        // This button posts a LoginWithSynchroEvent with no arguments instead of a
                        // LoginSwitchEvent.
                        EventBus.getBus().post(new LoginWithSynchroEvent());
                    }
                });
            }
        }

        // Only indexes 0 to 3 become icons, and later entries go to the overflow list. An empty
        // entry is skipped but still uses up a slot. For example, ["", "3", "5", "7", "9"] shows
        // icons for 3, 5 and 7, and 9 goes to the list. Each non-empty entry must parse as an int
        // and index WELCOME_ICONS and WELCOME_COLORS, or parseInt or the array lookup throws.
        for(int i=0; i<welcomeLogins.size() && i<4; i++) {
            String login = welcomeLogins.get(i);
            if(!TextUtils.isEmpty(login)) {
                // The value is final so the click lambda can capture it, and it is also the site
                // value sent in the event.
                final int loginSite = Integer.parseInt(login);
                ImageView newShow = new ImageView(mActivity);
                Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), ResConstant.WELCOME_ICONS[loginSite]);
                newShow.setImageBitmap(Util.drawOverIcon(bitmap, mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[loginSite])));
                // The height is 40dp converted by Util.dip2px. Weight 1 makes the icons share the
                // row width equally.
                LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity,40));

                layoutParams.weight = 1;
                buttonBar.addView(newShow, layoutParams);
                newShow.setOnClickListener(v -> {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    }else {
                        EventBus.getBus().post(new LoginSwitchEvent(loginSite));
                    }
                });
            }
        }

        // The overflow icon is always appended after the site icons, with the same 40dp, weight 1
        // layout.
        ImageView newShow = new ImageView(mActivity);
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),R.mipmap.dots_white);
        newShow.setImageBitmap(Util.drawOverIcon(bitmap,mActivity.getResources().getColor(R.color.live_yellow)));
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(mActivity,40));

        layoutParams.weight = 1;
        buttonBar.addView(newShow,layoutParams);

        newShow.setOnClickListener(v -> {
            // The list is built at click time from the captured welcomeLogins. It uses entries
            // from index 4 onward with the same skip and parse rules. Each label is login_with
            // formatted with the site name from WELCOME_TEXTS.
            List<NameValue> list = NameValue.list();
            if(welcomeLogins.size()>4) {
                for (int i = 4; i < welcomeLogins.size(); i++) {
                    String login = welcomeLogins.get(i);
                    if(!TextUtils.isEmpty(login)) {
                        final int loginSite = Integer.parseInt(login);
                        String name = mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[loginSite]);
                        String text = mActivity.getResources().getString(R.string.login_with, name);
                        list.add(new NameValue(text, loginSite));
                    }
                }
            }
            // The ID option, valued 1, is always added last, so the dialog has at least one choice
            // even with four or fewer logins.
            list.add(new NameValue(mActivity.getResources().getString(R.string.login_with, "ID"), 1));

            OptionListDialog.show(mActivity, list, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int loginSite) {
                    if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)) {
                        new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips)
                                .setMessage(R.string.agree_info)
                                .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss()).show();
                    }else {
                        EventBus.getBus().post(new LoginSwitchEvent(loginSite));
                    }
                }
            });
        });
    }

    /**
     * ButtonHolder is an inner class, so it uses the outer mActivity and topButtonBar. loadView
     * must run before setLoginButton, because it assigns button and text.
     */
    class ButtonHolder{
        CardView button;
        ImageView icon;
        TextView text;

        ButtonHolder loadView(Context context){
            // The view is inflated with no parent, so the layout params built below are the ones
            // used when it is added to topButtonBar.
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout, null, false);
            icon = (ImageView) button.findViewById(R.id.login_button_icon);
            text = (TextView) button.findViewById(R.id.login_button_text);
            icon.setVisibility(View.GONE);

            // The card fills the width with 30dp side margins and a 10dp bottom margin between
            // stacked buttons.
            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = Util.dip2px(mActivity, 10);
            layoutParams.leftMargin = Util.dip2px(mActivity, 30);
            layoutParams.rightMargin = Util.dip2px(mActivity, 30);
            topButtonBar.addView(button, layoutParams);
            return this;
        }

        /**
         * color is an already resolved color int, not a resource id, while strID is a string
         * resource id.
         */
        void setLoginButton(int color, int strID){
            button.setCardBackgroundColor(color);
            text.setText(strID);
        }
    }
}
