/*
 * Stores small per-account values in SharedPreferences. Each group of values uses its own file,
 * named by a fixed prefix followed by AppConfiguration's GID, so a different GID reads a separate
 * set of files. Every writer saves synchronously with commit(). Lookups test either presence or a
 * stored value, and the monster and in-group entries expire by their timestamps.
 */
package com.garmeren.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.Constant;

public class CacheMap {
    public static void setPreTeamId(Context context, long teamId) {
        // If GID is null, string concatenation ends the file name with the text null.
        SharedPreferences preference = context.getSharedPreferences("team" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("pre_team_id", teamId);
        editor.commit();
    }

    public static long getPreTeamId(Context context) {
        SharedPreferences packageName = context.getSharedPreferences("team" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        // Returns 0 when no team has been saved.
        return packageName.getLong("pre_team_id", 0);
    }

    public static void setWaitSendMessage(Context context, Long roomId, String content) {
        SharedPreferences preference = context.getSharedPreferences("config" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // A null roomId is concatenated as the text null, giving the key room_null.
        editor.putString("room_" + roomId, content);
        editor.commit();
    }

    public static String getWaitSendMessage(Context context, Long roomId) {
        SharedPreferences packageName = context.getSharedPreferences("config" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        // Returns null when no pending text exists for that room.
        return packageName.getString("room_" + roomId, null);
    }

    public static void saveFavItemId(Context context, long itemId) {
        SharedPreferences preference = context.getSharedPreferences("favorites" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The id is both key and value; hasFavItemId tests value > 0, so ids of 0 or below always
        // read as not saved.
        editor.putLong("" + itemId, itemId);
        editor.commit();
    }

    public static boolean hasFavItemId(Context context, long itemId) {
        SharedPreferences packageName = context.getSharedPreferences("favorites" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        return packageName.getLong("" + itemId, 0) > 0;
    }

    public static void saveLikeItemId(Context context, long itemId) {
        SharedPreferences preference = context.getSharedPreferences("likes" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("" + itemId, itemId);
        editor.commit();
    }

    public static boolean hasLikeItemId(Context context, long itemId) {
        SharedPreferences packageName = context.getSharedPreferences("likes" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        return packageName.getLong("" + itemId, 0) > 0;
    }

    /**
     * Removes the like entry, so hasLikeItemId then reads 0 and returns false.
     */
    public static void dislikeItemId(Context context, long itemId) {
        SharedPreferences preference = context.getSharedPreferences("likes" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove("" + itemId);
        editor.commit();
    }

    /**
     * True while the stored time is under five minutes (300000 ms) old: saved at T, a check at T+4
     * min is true and one at T+6 min is false. An unsaved id reads 0, so it gives false.
     */
    public static boolean hasMonster(Context context, long id) {
        SharedPreferences packageName = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        long cts = packageName.getLong("" + id, 0);
        return System.currentTimeMillis() - cts < 5 * 60 * 1000;
    }

    public static void saveMonster(Context context, long id, long cts) {
        SharedPreferences preference = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("" + id, cts);
        editor.commit();
    }

    public static void clearMonster(Context context) {
        SharedPreferences preference = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        preference.edit().clear().commit();
    }

    public static void saveInGroup(Context context, long groupId, long userId, int role) {
        SharedPreferences preference = context.getSharedPreferences("ingroup" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Role and save time go under paired keys, groupId-userId and t-groupId-userId, and
        // isInGroup needs both.
        editor.putInt(groupId + "-" + userId, role);
        editor.putLong("t-" + groupId + "-" + userId, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns the saved role, or -1 when it is older than Constant.TIME_ONE_DAY ms. A missing
     * entry has time 0 and so also yields -1.
     */
    public static int isInGroup(Context context, long groupId, long userId) {
        SharedPreferences packageName = context.getSharedPreferences("ingroup" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        int r = packageName.getInt(groupId + "-" + userId, -1);
        long ts = packageName.getLong("t-" + groupId + "-" + userId, 0);
        if (System.currentTimeMillis() - ts > Constant.TIME_ONE_DAY) {
            return -1;
        } else {
            return r;
        }
    }

    public static void blockUser(Context context, Long groupId, Long userId, String myAccount) {
        SharedPreferences preference = context.getSharedPreferences("block" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // isBlocked checks only whether the key exists; the stored account string is not read
        // here.
        editor.putString(groupId + "-" + userId, myAccount);
        editor.commit();
    }

    public static boolean isBlocked(Context context, Long groupId, Long userId) {
        SharedPreferences packageName = context.getSharedPreferences("block" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        return packageName.contains(groupId + "-" + userId);
    }

    public static void savePaid(Context context, Long itemId, Long accountId) {
        SharedPreferences preference = context.getSharedPreferences("paid" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // hasPaid tests only key presence; the stored value is not read here.
        editor.putString(itemId + "-" + accountId, "" + accountId);
        editor.commit();
    }

    public static boolean hasPaid(Context context, Long itemId, Long accountId) {
        SharedPreferences packageName = context.getSharedPreferences("paid" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        return packageName.contains(itemId + "-" + accountId);
    }

    public static void clearPaid(Context context) {
        SharedPreferences preference = context.getSharedPreferences("paid" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        preference.edit().clear().commit();
    }

    public static void savePasscode(Context context, Long itemId, Long accountId) {
        SharedPreferences preference = context.getSharedPreferences("passcode" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Same layout as the paid file, with its own passcode file.
        editor.putString(itemId + "-" + accountId, "" + accountId);
        editor.commit();
    }

    public static boolean hasPasscode(Context context, Long itemId, Long accountId) {
        SharedPreferences packageName = context.getSharedPreferences("passcode" + AppConfiguration.get().GID, context.MODE_PRIVATE);
        return packageName.contains(itemId + "-" + accountId);
    }
}
