/*
 * Builds, once and in the constructor, the views of a consent screen from the shared AuthUIConfig:
 * a slogan TextView, a transparent submit Button, and a RelativeLayout holding an optional
 * checkbox beside a clickable agreement message. Each view's vertical position follows the same
 * precedence: a non-negative top offset, else a non-negative bottom offset, else a fixed default.
 * The message is assembled from an app-name prefix, up to two configured privacy names and a fixed
 * terms title, and clickable spans are then placed by searching the finished message for each of
 * those names. The static accessors let other classes in the package read the context, config and
 * checkbox, and the remaining public methods are native.
 */
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.utils.UiUtils;

public final class AgreementLayout {
    /**
     * Number of non-empty privacy names appended to the message, so 0 to 2; it selects which
     * privacy spans are set.
     */
    private int linkCount = 0;
    private Context context;
    private TextView titleView;
    private Button submitButton;
    private RelativeLayout contractLayout;
    private AuthUIConfig uiConfig;
    private TextView agreementText;
    private CheckBox checkBox;
    /**
     * Full agreement text; every span range is found by indexOf within this string, so it must be
     * complete before spans are set.
     */
    private String agreementMessage;
    private String contractUrl;
    /**
     * Must match the literal appended to agreementMessage exactly, or its indexOf lookup below
     * returns -1.
     */
    private String authContractText;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    /**
     * Package-level read access to private state; AgreementLayout.access$9900 returns null when
     * the checkbox is hidden.
     */
    static Context access$9700(AgreementLayout layout) {
        return layout.context;
    }

    static AuthUIConfig access$9800(AgreementLayout layout) {
        return layout.uiConfig;
    }

    static CheckBox access$9900(AgreementLayout layout) {
        return layout.checkBox;
    }

    /**
     * All views are built here from the config values current at construction.
     */
    public AgreementLayout(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Every later step reads this config, so a null result fails with a NullPointerException
        // on the next line.
        uiConfig = PhoneNumberAuthHelper.getAuthUIConfig();

        titleView = new TextView(context);
        // TextUtils.isEmpty is true for both null and "", so either falls back to the built-in
        // slogan text.
        titleView.setText(TextUtils.isEmpty(uiConfig.getSloganText()) ? "中国移动提供认证服务" : uiConfig.getSloganText());
        titleView.setTextColor(uiConfig.getSloganTextColor());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getSloganTextSize());
        LayoutParams titleLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // A top offset of 0 or more wins; otherwise a bottom offset of 0 or more is used; if both
        // are negative the slogan sits 150dp from the top. Example: top -1, bottom 20 gives bottom
        // alignment with a 20dp bottom margin.
        if (uiConfig.getSloganOffsetY() >= 0) {
            titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLp.setMargins(0, UiUtils.dp2px(context, uiConfig.getSloganOffsetY()), 0, 0);
        } else if (uiConfig.getSloganOffsetYBottom() >= 0) {
            titleLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleLp.setMargins(0, 0, 0, UiUtils.dp2px(context, uiConfig.getSloganOffsetYBottom()));
        } else {
            titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleLp.setMargins(0, UiUtils.dp2px(context, 150.0f), 0, 0);
        }

        // Horizontal centering is added in all three placement cases.
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setLayoutParams(titleLp);

        submitButton = new Button(context);
        submitButton.setText(uiConfig.getSubmitButtonText());
        submitButton.setTextColor(uiConfig.getSubmitButtonTextColor());
        submitButton.setBackgroundColor(Color.TRANSPARENT);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiConfig.getSubmitButtonTextSize());
        LayoutParams submitLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Same precedence as the slogan, but the fallback is 400dp from the top.
        if (uiConfig.getSubmitButtonOffsetY() >= 0) {
            submitLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            submitLp.setMargins(0, UiUtils.dp2px(context, uiConfig.getSubmitButtonOffsetY()), 0, 0);
        } else if (uiConfig.getSubmitButtonOffsetYBottom() >= 0) {
            submitLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            submitLp.setMargins(0, 0, 0, UiUtils.dp2px(context, uiConfig.getSubmitButtonOffsetYBottom()));
        } else {
            submitLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            submitLp.setMargins(0, UiUtils.dp2px(context, 400.0f), 0, 0);
        }
        submitLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        submitButton.setLayoutParams(submitLp);

        if (uiConfig.isCheckboxHidden()) {
            agreementMessage = String.format("点击（%s）表示您已阅读并同意（%s）", uiConfig.getLoginButtonText(), UiUtils.getAppName(context));
        } else {
            agreementMessage = String.format("我已阅读并同意（%s）", UiUtils.getAppName(context));
        }

        // Each non-empty name adds one link and is appended as 《name》 followed by a 、 separator,
        // so the terms title always comes last.
        if (!TextUtils.isEmpty(uiConfig.getPrivacyOneName())) {
            linkCount++;
            agreementMessage = agreementMessage + String.format("《%s》、", uiConfig.getPrivacyOneName());
        }
        if (!TextUtils.isEmpty(uiConfig.getPrivacyTwoName())) {
            linkCount++;
            agreementMessage = agreementMessage + String.format("《%s》、", uiConfig.getPrivacyTwoName());
        }

        // The terms title is always appended, so the terms span below is always set.
        authContractText = "《中国移动认证服务条款》";
        agreementMessage = agreementMessage + "《中国移动认证服务条款》";
        contractUrl = "https://wap.cmpassport.com/resources/html/contract.html";

        contractLayout = new RelativeLayout(context);
        LayoutParams contractLp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The contract area keeps 28dp side margins in every case; when both privacy offsets are
        // negative it sits 12dp above the parent bottom.
        if (uiConfig.getPrivacyOffsetY() >= 0) {
            contractLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contractLp.setMargins(UiUtils.dp2px(context, 28.0f), UiUtils.dp2px(context, uiConfig.getPrivacyOffsetY()), UiUtils.dp2px(context, 28.0f), 0);
        } else if (uiConfig.getPrivacyOffsetYBottom() >= 0) {
            contractLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contractLp.setMargins(UiUtils.dp2px(context, 28.0f), 0, UiUtils.dp2px(context, 28.0f), UiUtils.dp2px(context, uiConfig.getPrivacyOffsetYBottom()));
        } else {
            contractLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            contractLp.setMargins(UiUtils.dp2px(context, 28.0f), 0, UiUtils.dp2px(context, 28.0f), UiUtils.dp2px(context, 12.0f));
        }
        contractLayout.setLayoutParams(contractLp);

        // When the checkbox is hidden, checkBox stays null and only the text is added to the
        // contract layout.
        if (!uiConfig.isCheckboxHidden()) {
            checkBox = new CheckBox(context);
            LayoutParams checkboxLp = new LayoutParams(
                    UiUtils.dp2px(context, 18.0f), UiUtils.dp2px(context, 18.0f));
            checkboxLp.addRule(RelativeLayout.ALIGN_LEFT);
            checkBox.setLayoutParams(checkboxLp);
            // Removing the button drawable leaves the background image as the only sign of the
            // check state; the initial image matches isPrivacyChecked.
            checkBox.setButtonDrawable(null);
            if (uiConfig.isPrivacyChecked()) {
                checkBox.setChecked(true);
                checkBox.setBackgroundResource(UiUtils.getDrawableId(context, uiConfig.getCheckedImageName()));
            } else {
                checkBox.setChecked(false);
                checkBox.setBackgroundResource(UiUtils.getDrawableId(context, uiConfig.getUncheckedImageName()));
            }
            // The id must be set before the text's RIGHT_OF rule reads it below.
            checkBox.setOnCheckedChangeListener(new AgreementCheckListener(this));
            checkBox.setId(UiUtils.getViewId(context, "authsdk_checkbox_view"));
        }

        agreementText = new TextView(context);
        LayoutParams agreementLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Text is placed 9dp to the right of the checkbox only when one exists; otherwise it
        // starts at the layout's left edge.
        if (!uiConfig.isCheckboxHidden()) {
            agreementLp.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
            agreementLp.setMargins(UiUtils.dp2px(context, 9.0f), 0, 0, 0);
        }
        agreementText.setLayoutParams(agreementLp);
        agreementText.setGravity(uiConfig.getPrivacyTextGravity());
        agreementText.setTextColor(uiConfig.getPrivacyTextColor());

        // Makes the configured privacy names and the carrier terms clickable inside the message
        SpannableString agreementSpan = new SpannableString(agreementMessage);
        // The terms span is built with the first privacy link's color, not a color of its own.
        ClickableSpan contractSpan = a(contractUrl, uiConfig.getPrivacyOneColor());
        // Each range starts at the first indexOf of the name and ends start + length. Example: if
        // "A" is found at index 20, the span covers 20 to 21. If a name also occurs earlier in the
        // message, such as inside the app name, the span lands on that earlier occurrence.
        if (linkCount == 1) {
            agreementSpan.setSpan(a(uiConfig.getPrivacyOneUrl(), uiConfig.getPrivacyOneColor()),
                    agreementMessage.indexOf(uiConfig.getPrivacyOneName()),
                    agreementMessage.indexOf(uiConfig.getPrivacyOneName()) + uiConfig.getPrivacyOneName().length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (linkCount == 2) {
            ClickableSpan privacyOneSpan = a(uiConfig.getPrivacyOneUrl(), uiConfig.getPrivacyOneColor());
            ClickableSpan privacyTwoSpan = a(uiConfig.getPrivacyTwoUrl(), uiConfig.getPrivacyTwoColor());
            agreementSpan.setSpan(privacyOneSpan,
                    agreementMessage.indexOf(uiConfig.getPrivacyOneName()),
                    agreementMessage.indexOf(uiConfig.getPrivacyOneName()) + uiConfig.getPrivacyOneName().length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            agreementSpan.setSpan(privacyTwoSpan,
                    agreementMessage.indexOf(uiConfig.getPrivacyTwoName()),
                    agreementMessage.indexOf(uiConfig.getPrivacyTwoName()) + uiConfig.getPrivacyTwoName().length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // Added in every case, after any privacy spans.
        agreementSpan.setSpan(contractSpan,
                agreementMessage.indexOf(authContractText),
                agreementMessage.indexOf(authContractText) + authContractText.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        agreementText.setText(agreementSpan);
        agreementText.setLineSpacing(10.0f, 1.0f);
        agreementText.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; the transparent
        // highlight keeps a tapped link from flashing a colored background.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);

        if (!uiConfig.isCheckboxHidden()) {
            // The checkbox is added before the text.
            contractLayout.addView(checkBox);
        }
        contractLayout.addView(agreementText);
    }

    /**
     * Native helper returning the ClickableSpan for a link URL and color; every link in the
     * message is built through it.
     */
    private native ClickableSpan a(String url, int color);

    public final native TextView a();

    public final native Button b();

    public final native RelativeLayout c();

    public final native void d();
}
