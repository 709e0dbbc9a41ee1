/*
 * Stores and reads app settings in one private SharedPreferences file. The typed accessor is
 * picked from the runtime type of the value or the default. put writes with apply, and get must be
 * given a default of the same type the key was stored with.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the app settings, stored by their type.
 */
public class PreferencesUtil {

    private static final String FILE_NAME = "app_preferences";
    private static final String KEY_FIRST = "is_first";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, and null, is stored as its String.valueOf text, so a Double or a
            // null can be read back only as a string.
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        editor.apply();
    }

    /**
     * The stored value, of the type of the default.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        // A default whose type differs from the stored one makes SharedPreferences throw
        // ClassCastException, for example reading an int key with a String default.
        SharedPreferences sp = getPreferences(context);
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        // A null or other-typed default reads the key as a string and returns null when the key is
        // absent.
        return sp.getString(key, null);
    }

    public static void setFirst(Context context, boolean first) {
        getPreferences(context).edit().putBoolean(KEY_FIRST, first).apply();
    }
}
