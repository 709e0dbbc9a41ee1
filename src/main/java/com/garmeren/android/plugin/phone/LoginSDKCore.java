/*
 * Runs phone-number sign-in through FirebaseUI with request code 31257 and a default country code
 * of "us". The host activity must forward its result to onActivityResult, and only after login,
 * because that method reports through the callback stored there. Success is reported as provider
 * id 31257 with the phone number plus "@facebook.com" as the identifier. logout signs out and only
 * logs the result, and authorize does nothing.
 */
package com.garmeren.android.plugin.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

/**
 * Phone sign-in through FirebaseUI; the activity and callback are kept, and onActivityResult
 * uses the callback.
 */
public class LoginSDKCore implements LoginCore {
	private Activity mActivity;
	/**
	 * This is null until login runs, and onActivityResult dereferences it.
	 */
	private LoginCallback mCallback;
	private static final String TAG = "FCMPhoneLoginSDKCore";
	@Override
	public void login(Activity activity, LoginCallback callback) {
		// logout uses the activity passed to it, not this stored one.
		mActivity = activity;
		mCallback = callback;
		Bundle params = new Bundle();
		// This preselects the country for the phone provider's number entry.
		params.putString("extra_country_code", "us");
		List<AuthUI.IdpConfig> providers = Collections.singletonList(
				new AuthUI.IdpConfig.Builder("phone").setParams(params).build());

		// Create and launch sign-in intent
		activity.startActivityForResult(
				AuthUI.getInstance()
						.createSignInIntentBuilder()
						.setTheme(AuthUI.getDefaultTheme())
						.setLogo(-1)
						.setAvailableProviders(providers)
						.setIsSmartLockEnabled(false, false)
						.build(),
				31257);
	}

	@Override
	public void logout(Activity activity) {
		// Any failure to start sign-out, including a null or non-FragmentActivity activity, is
		// only printed.
		try {
			AuthUI.getInstance()
					.signOut((FragmentActivity)activity)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							// Success and failure are both only logged, and nothing tells the
							// caller.
							if(task.isSuccessful()){
								CLog.i(TAG, "logout success");
							}else{
								CLog.i(TAG, "logout fail");
							}
						}
					});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The requestCode is not checked, so every forwarded result is parsed as a sign-in
		// response. A result intent without an IdpResponse ends as "Error: no response".
		IdpResponse response = IdpResponse.fromResultIntent(data);

		if (response == null) {
			mCallback.onError("Error: no response");
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			String phoneNumber = response.getPhoneNumber();
			Log.i(TAG, "Phone Number: "+phoneNumber);

			// The first argument reuses the request code 31257 as the provider id, and the last
			// three values are passed as null.
			mCallback.onSuccess(31257, phoneNumber+"@facebook.com", null, null, null);
		}else{
			// Any non-OK result code carries the FirebaseUI error code in the message.
			mCallback.onError("Error Code: "+ response.getErrorCode());
		}
	}

	@Override
	public void authorize(Activity activity, LoginCallback callback) {
	}

}
