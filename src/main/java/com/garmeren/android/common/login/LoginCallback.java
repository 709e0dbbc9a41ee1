/*
 * A login plugin uses these callbacks to report either the provider's account details or an error
 * message.
 */
package com.garmeren.android.common.login;

/**
 * Result of a provider login: loginType is the provider's own code (3 twitter, 4 weibo, 5 wechat,
 * ...), openid the account id at the provider.
 */
public interface LoginCallback {

    void onSuccess(int loginType, String openid, String nickname, String headicon, String extra);

    void onError(String error);
}
