// Stand-in for the phone-number sign-in SDK's AuthUIConfig: texts, colours, sizes, offsets and privacy links of the sign-in screen (offsets below 0 mean "not set").
package com.mobile.auth.gatewayauth;

import android.graphics.Color;
import android.view.Gravity;

public class AuthUIConfig {
    private String sloganText;
    private int sloganTextColor = Color.GRAY;
    private int sloganTextSize = 12;
    private int sloganOffsetY = -1;
    private int sloganOffsetYBottom = -1;
    private String submitButtonText = "本机号码一键登录";
    private String loginButtonText = "本机号码一键登录";
    private int submitButtonTextColor = Color.WHITE;
    private int submitButtonTextSize = 16;
    private int submitButtonOffsetY = -1;
    private int submitButtonOffsetYBottom = -1;
    private String privacyOneName;
    private String privacyOneUrl;
    private int privacyOneColor = Color.BLUE;
    private String privacyTwoName;
    private String privacyTwoUrl;
    private int privacyTwoColor = Color.BLUE;
    private int privacyTextColor = Color.GRAY;
    private int privacyTextGravity = Gravity.CENTER;
    private int privacyOffsetY = -1;
    private int privacyOffsetYBottom = -1;
    private boolean checkboxHidden;
    private boolean privacyChecked;
    private String checkedImageName = "authsdk_checkbox_checked";
    private String uncheckedImageName = "authsdk_checkbox_unchecked";
    private String logoImgPath;

    public String getSloganText() {
        return sloganText;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public int getSloganTextSize() {
        return sloganTextSize;
    }

    public int getSloganOffsetY() {
        return sloganOffsetY;
    }

    public int getSloganOffsetYBottom() {
        return sloganOffsetYBottom;
    }

    public String getSubmitButtonText() {
        return submitButtonText;
    }

    public String getLoginButtonText() {
        return loginButtonText;
    }

    public int getSubmitButtonTextColor() {
        return submitButtonTextColor;
    }

    public int getSubmitButtonTextSize() {
        return submitButtonTextSize;
    }

    public int getSubmitButtonOffsetY() {
        return submitButtonOffsetY;
    }

    public int getSubmitButtonOffsetYBottom() {
        return submitButtonOffsetYBottom;
    }

    public String getPrivacyOneName() {
        return privacyOneName;
    }

    public String getPrivacyOneUrl() {
        return privacyOneUrl;
    }

    public int getPrivacyOneColor() {
        return privacyOneColor;
    }

    public String getPrivacyTwoName() {
        return privacyTwoName;
    }

    public String getPrivacyTwoUrl() {
        return privacyTwoUrl;
    }

    public int getPrivacyTwoColor() {
        return privacyTwoColor;
    }

    public int getPrivacyTextColor() {
        return privacyTextColor;
    }

    public int getPrivacyTextGravity() {
        return privacyTextGravity;
    }

    public int getPrivacyOffsetY() {
        return privacyOffsetY;
    }

    public int getPrivacyOffsetYBottom() {
        return privacyOffsetYBottom;
    }

    public boolean isCheckboxHidden() {
        return checkboxHidden;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public String getCheckedImageName() {
        return checkedImageName;
    }

    public String getUncheckedImageName() {
        return uncheckedImageName;
    }

    public String getLogoImgPath() {
        return logoImgPath;
    }

    /**
     * Only the privacy links, logo, privacy state and checkbox can be set, so every other field
     * keeps its default above, whereas the SDK's Builder also has setters for slogan, button,
     * offsets and colours.
     */
    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setAppPrivacyOne(String name, String url) {
            config.privacyOneName = name;
            config.privacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            config.privacyTwoName = name;
            config.privacyTwoUrl = url;
            return this;
        }

        public Builder setLogoImgPath(String path) {
            config.logoImgPath = path;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            config.privacyChecked = checked;
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            config.checkboxHidden = hidden;
            return this;
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}
