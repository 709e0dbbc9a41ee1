package com.garmeren.android.plugin.sms;

import android.Manifest;

import com.garmeren.android.plugin.fak.FacebookAccountKitCore;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.ui.LoginType;

/**
 * SMS login via Account Kit phone flow; it needs SMS-receive and phone-state permissions,
 * requested with code 32.
 */
public class LoginSDKCore extends FacebookAccountKitCore {
	private static final String TAG = "FAK-SMS-LOGIN";
	@Override
	protected LoginType getLoginType() {
		return LoginType.PHONE;
	}

	@Override
	protected String[] getNeedPermission() {
		return new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};
	}

	@Override
	protected void executeCallback(Account account) {
		mLoginCallback.onSuccess(6,account.getPhoneNumber()+"@facebook.com", null, null, null);
	}

	@Override
	protected int getRequestPermission() {
		return 32;
	}

}
