/*
 * Static helpers classify a chat's breeding state and show the matching dialog, and the instance
 * method buy runs a confirmed purchase. buy chains a confirmation dialog, a fresh profile fetch
 * for the configured account and a comment sent on the chat. Every path that stops early
 * re-enables the view on the UI thread, and success posts a ChatChangedEvent so other screens can
 * update.
 */
package com.garmeren.module.zodiac.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.module.zodiac.ZodiacBreedIncubator;

import java.util.List;

/**
 * Breeding state and purchase of zodiac items. A chat paired with another (PhotoID set) is
 * breeding; an unpaired one whose TakenTime lies ahead is cooling down; any other is single.
 */
public class ZodiacUtils {
    /**
     * The three values singleFlag returns, compared by value.
     */
    public static final int FLAG_COOLDOWN = 1;
    public static final int FLAG_SINGLE = 2;
    public static final int FLAG_BREEDING = 3;

    public static int singleFlag(Chat chat) {
        // Any non-zero PhotoID counts as breeding whatever TakenTime says, so a paired item is
        // never reported as cooling down.
        if (chat.PhotoID != 0) {
            return FLAG_BREEDING;
        }
        // Strictly later than now: a TakenTime equal to the current millisecond already counts as
        // single.
        return chat.TakenTime > System.currentTimeMillis() ? FLAG_COOLDOWN : FLAG_SINGLE;
    }

    /**
     * Unlike singleFlag it ignores TakenTime, so an item that is cooling down still counts as
     * single here.
     */
    public static boolean isSingle(Chat chat) {
        return chat.PhotoID == 0;
    }

    /**
     * Tells how long the item still cools down.
     */
    public static void showDialag(Chat chat, Activity activity) {
        // Clamped at zero so an ended cooldown shows no negative time; 125,000 ms left gives 125
        // seconds.
        long seconds = Math.max(0, (chat.TakenTime - System.currentTimeMillis()) / 1000);
        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                .setTitle(R.string.cooldowning)
                .setMessage("\uD83D\uDD52 " + DateUtil.getDurationTime(seconds))
                .setPositiveButton(R.string.sure, null)
                .show();
    }

    /**
     * Opens the status of the breeding the item takes part in with its partner.
     */
    public static void showBreadingDialog(Chat chat, Activity activity) {
        ZodiacBreedIncubator.showCurrentStatus(activity, chat.PhotoID.longValue(), chat.ID, 0L);
    }

    /**
     * Buys the item at its price once the user confirms. The balance is read fresh first; when it
     * is short nothing is sent. The view stays disabled while the purchase runs.
     */
    public void buy(final Chat chat, final Activity activity, final View view) {
        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                .setMessage("\uD83C\uDFF7 " + chat.Points)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Disabled before any request so a second tap cannot start a parallel
                    // purchase.
                    view.setEnabled(false);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(Event profile) {
                            // A failed profile fetch sends nothing and re-enables the view so the
                            // user can try again.
                            if (ret != 1 || profile == null) {
                                activity.runOnUiThread(() -> view.setEnabled(true));
                                return;
                            }
                            // An equal balance is enough: 100 points buys an item priced 100.
                            if (profile.Points < chat.Points) {
                                activity.runOnUiThread(() -> {
                                    view.setEnabled(true);
                                    new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                            .setMessage(R.string.monster_point_more)
                                            .setPositiveButton(R.string.sure, null)
                                            .show();
                                });
                                return;
                            }
                            List<NameValue> list = NameValue.list();
                            // The purchase request carries one parameter, photoid set to "0".
                            list.add(new NameValue("photoid", "0"));
                            CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 78, list, new CommentCallback() {
                                @Override
                                public void callback(Comment item) {
                                    // On success the view stays disabled since the item is bought;
                                    // on failure it is enabled for another try.
                                    final boolean bought = ret == 1;
                                    activity.runOnUiThread(() -> {
                                        view.setEnabled(!bought);
                                        if (bought) {
                                            EventBus.getBus().post(new ChatChangedEvent(1, chat));
                                        }
                                    });
                                }
                            });
                        }
                    });
                })
                .show();
    }
}
