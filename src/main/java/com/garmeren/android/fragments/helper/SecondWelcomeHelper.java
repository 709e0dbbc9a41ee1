/*
 * Lays out the welcome screen's login buttons in a vertical column: at most two provider buttons
 * chosen by a list of index strings, followed by one extra sign-in button. Each button is inflated
 * from a card layout and added to the inherited buttonBar as soon as it is created. A click either
 * shows an agreement reminder dialog or posts a LoginSwitchEvent carrying the chosen index on the
 * app event bus.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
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
import com.garmeren.android.utils.ResConstant;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.util.List;

public class SecondWelcomeHelper extends BaseWelcomeHelper {

	/**
	 * Inner rather than static class so it can reach the outer helper's mActivity and buttonBar.
	 */
	class ButtonHolder {
		CardView	button;
		ImageView	icon;
		TextView	text;
		CardView	cardView;

		/**
		 * Adding to buttonBar happens here, so every loadView call puts a card on screen even
		 * before its color, icon and text are set.
		 */
		ButtonHolder loadView(Context context){
            button = (CardView) LayoutInflater.from(context).inflate(R.layout.login_option_layout,null,false);
            cardView = (CardView) button.findViewById(R.id.card_login);
            icon = (ImageView) button.findViewById(R.id.login_button_icon);
            text = (TextView) button.findViewById(R.id.login_button_text);

            cardView.setRadius(Util.dip2px(context, 6));

            // Display width in pixels, read through the older Display.getWidth call.
            int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Util.dip2px(mActivity, 10);
            params.leftMargin = Util.dip2px(mActivity, 100);
            // Replaces the MATCH_PARENT width with half the display width minus 20dp, so on a
            // 1080-pixel-wide display the card is 540 pixels less the pixel value of 20dp.
            params.width = width/2 - Util.dip2px(mActivity, 20);
            params.rightMargin = Util.dip2px(mActivity, 15);
            buttonBar.addView(button, params);

            return this;
		}
		/**
		 * Takes the label as a ready string, because the login label is built from two resources.
		 */
		void setLoginButton(int color, int imgId, String txt) {
			button.setCardBackgroundColor(color);
			icon.setImageResource(imgId);
			text.setText(txt);
		}

		/**
		 * Takes the label as a string resource id.
		 */
		void setMoreButton(int color, int imgId, int txtId) {
			button.setCardBackgroundColor(color);
			icon.setImageResource(imgId);
			text.setText(txtId);
		}
	}

	public SecondWelcomeHelper(FragmentActivity activity, View contentView) {
		super(activity, contentView);
	}

	@Override
	public void configButtons(List<String> orders) {
		buttonBar.setOrientation(LinearLayout.VERTICAL);
		// Only the first two entries are read and blank ones are skipped without being replaced,
		// so ["", "3", "5"] yields a single button for index 3.
		for (int i = 0; i < orders.size() && i < 2; i++) {
			String idx = orders.get(i);
			if (TextUtils.isEmpty(idx)) {
				continue;
			}
            // The parsed value indexes the three ResConstant arrays; a non-numeric entry throws
            // NumberFormatException and an index past their end throws
            // ArrayIndexOutOfBoundsException.
            int buttonIndex = Integer.parseInt(idx);
            ButtonHolder button = new ButtonHolder().loadView(mActivity);
            // A space joins the provider text and the sign-in text, except when
            // SystemUtil.isChinese reports true.
            button.setLoginButton(mActivity.getResources().getColor(ResConstant.WELCOME_COLORS[buttonIndex]), ResConstant.WELCOME_ICONS[buttonIndex], mActivity.getResources().getString(ResConstant.WELCOME_TEXTS[buttonIndex]) +
                    (SystemUtil.isChinese(mActivity) ? "" : " ") + mActivity.getResources().getString(R.string.signin));
            button.button.setOnClickListener(v -> {
                // With agreeEnabled set to 1 and either the terms or the policy flag unset, the
                // click only shows a tips dialog and posts no event.
                if (AppConfiguration.get().agreeEnabled == 1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)){
                    new android.app.AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.agree_info)
                            .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss())
                            .show();
                } else {
                    EventBus.getBus().post(new LoginSwitchEvent(buttonIndex));
                }
            });
		}

        // Created after the loop so it always sits below the provider buttons; it reuses the icon
        // at index 0.
        ButtonHolder more = new ButtonHolder().loadView(mActivity);
		more.setMoreButton(mActivity.getResources().getColor(R.color.id_blue), ResConstant.WELCOME_ICONS[0], R.string.id_signin);
        more.button.setOnClickListener(v -> {
            if (AppConfiguration.get().agreeEnabled ==1 && (!AppConfiguration.get().termsFlag || !AppConfiguration.get().policyFlag)){
                new android.app.AlertDialog.Builder(mActivity,R.style.GarmerenDialog)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.agree_info)
                        .setPositiveButton(R.string.know, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                // Always posts index 1, whatever indexes the provider buttons carry.
                EventBus.getBus().post(new LoginSwitchEvent(1));
            }
        });
	}
}
