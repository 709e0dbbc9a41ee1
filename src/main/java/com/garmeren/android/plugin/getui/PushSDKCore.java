/*
 * Adapts the push SDK to the app's PushCore interface, with the client id read back from local
 * preferences.
 */
package com.garmeren.android.plugin.getui;

import android.content.Context;

import com.garmeren.android.common.push.PushCore;
import com.igexin.sdk.PushManager;

public class PushSDKCore implements PushCore{

	@Override
	public void register(Context context) {
		PushManager.getInstance().initialize(context, GetuiPushService.class);
		PushManager.getInstance().registerPushIntentService(context, GetuiIntentService.class);
	}

	@Override
	public void unregister(Context context) {
		// This clears only the locally stored id while the SDK stays initialized, so getPushId
		// returns null until the SDK reports a client id again.
		PreferenceState.saveClientID(context, null);
	}

	@Override
	public String getPushId(Context context) {
		return PreferenceState.getClientID(context);
	}
}
