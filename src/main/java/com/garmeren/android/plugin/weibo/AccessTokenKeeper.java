/*
 * Saves a Weibo OAuth token in a private SharedPreferences file and rebuilds it on request. The
 * writer and the reader must use the same four keys, and the presence of access_token alone
 * decides whether a token counts as stored.
 */
package com.garmeren.android.plugin.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token between runs, for silent shares. Writing null clears it; reading
 * gives null when none is stored.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (token == null) {
            // Clears every key in the file, not only the four token keys.
            editor.clear().apply();
            return;
        }
        // apply writes to disk in the background, but a read right after still sees the new values
        // through the in-memory preferences.
        editor.putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .putLong("expires_in", token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (!pref.contains("access_token"))
            return null;
        Oauth2AccessToken token = new Oauth2AccessToken();
        // A missing uid or refresh token reads back as empty text, and a missing expiry reads back
        // as 0.
        token.setUid(pref.getString("uid", ""));
        token.setToken(pref.getString("access_token", ""));
        token.setRefreshToken(pref.getString("refresh_token", ""));
        token.setExpiresTime(pref.getLong("expires_in", 0));
        return token;
    }
}
