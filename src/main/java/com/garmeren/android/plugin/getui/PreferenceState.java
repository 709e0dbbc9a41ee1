/*
 * Persists the push client id under PUSH_CLIENT_ID in the private preferences file push, written
 * synchronously with commit. getClientID returns null until an id is saved, or after null is
 * saved.
 */
package com.garmeren.android.plugin.getui;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceState {
	public static void saveClientID(Context context, String id){
		SharedPreferences sp = context.getSharedPreferences("push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PUSH_CLIENT_ID", id);
		editor.commit();
	}
	
	public static String getClientID(Context context){
		SharedPreferences sp = context.getSharedPreferences("push", Context.MODE_PRIVATE);
		return sp.getString("PUSH_CLIENT_ID", null);
	}
}
