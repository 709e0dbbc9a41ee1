/*
 * Opens the signed-in user's own profile through UserInfoActivity, reaches the more page by its
 * settings button, and checks the profile rows, where each menu item leads, that signing out
 * clears the device's push subscriptions, and that leaving the page before its data arrives is
 * handled. Menu items are reached through click, which finds an item by title, creates and binds a
 * holder directly and clicks its view; flagAfterClicking reads the flag extra of the intent that
 * click started. The @After method resets the push settings that the sign-out test puts on the
 * shared AppConfiguration.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileMorePageTest extends SignedInTestBase {

    /**
     * Clears awstopic and endpoint after every test, so a later test does not run with the
     * sign-out test's push settings.
     */
    @After
    public void noPushEndpoint() {
        AppConfiguration.get().awstopic = null;
        AppConfiguration.get().endpoint = null;
    }

    @Test
    public void ownProfileListsItsMenuAndVerifyRowsAndItsMorePageReachesTheAccountScreens() throws Exception {
        // a module of the profile menu, made from the menu event as the server keeps them
        addEvent("Radio", new NameValue("originalid", AppConfiguration.get().profileMenuId));

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.goActivity(home, AppConfiguration.get().ACCOUNT_ID, true);
        Activity profile = open(next(home));
        UserInfoFragment.OptionAdapter rows = (UserInfoFragment.OptionAdapter) ((RecyclerView) profile.findViewById(R.id.list_view)).getAdapter();
        waitUntil(() -> rows.getItemCount() > 1);
        List<String> names = new ArrayList<>();
        // Only Event rows are collected, by DeviceName; the expected order is the menu module
        // first, then the verify row.
        for (Entry row : rows.entries)
            if (row instanceof Event)
                names.add(((Event) row).DeviceName);
        assertEquals(List.of("Radio", profile.getString(R.string.verify)), names);

        profile.findViewById(R.id.setting_btn).performClick();
        Activity more = open(next(profile));
        RecyclerView menu = more.findViewById(R.id.menu_view);
        waitUntil(() -> menu.getAdapter() != null);
        MoreFragment.MenuAdapter items = (MoreFragment.MenuAdapter) menu.getAdapter();
        // Each of these items starts a ContainerActivity, and the flag extra names its screen; -1
        // means the intent carried no flag.
        assertEquals(ContainerActivity.FRAGMENT_UPDATE_USERINFO, flagAfterClicking(more, items, R.string.change_userinfo));
        assertEquals(ContainerActivity.FRAGMENT_SETTING, flagAfterClicking(more, items, R.string.action_settings));
        assertEquals(ContainerActivity.FRAGMENT_BACK_UP_ACCOUNT, flagAfterClicking(more, items, R.string.back_up_account));
        // Log out is only checked for presence, since clicking it would sign the account out.
        assertTrue(items.items.stream().anyMatch(item -> more.getString(R.string.log_out).equals(item.title)));
    }

    @Test
    public void signingOutFromTheMorePageClearsTheDevicesSubscriptions() throws Exception {
        // a build with SNS push, on a device whose endpoint is subscribed to the user's keywords
        AppConfiguration.get().awstopic = "topic";
        // The endpoint includes the account id, so each account gets its own subscribed device.
        AppConfiguration.get().endpoint = "signed-out-device-" + AppConfiguration.get().ACCOUNT_ID;
        // Subscribes the endpoint to two keywords; account 7 gives "receiver-7,group-77".
        sns("add", AppConfiguration.get().endpoint, "receiver-" + AppConfiguration.get().ACCOUNT_ID + ",group-77");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.goActivity(home, AppConfiguration.get().ACCOUNT_ID, true);
        Activity profile = open(next(home));
        profile.findViewById(R.id.setting_btn).performClick();
        Activity more = open(next(profile));
        RecyclerView menu = more.findViewById(R.id.menu_view);
        waitUntil(() -> menu.getAdapter() != null);
        click(more, (MoreFragment.MenuAdapter) menu.getAdapter(), R.string.log_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(more::isFinishing);
        // After signing out, the endpoint must have no subscriptions left.
        assertEquals(List.of(), subscriptions(AppConfiguration.get().endpoint));
    }

    @Test
    public void leavingTheMorePageBeforeItsMenuArrives() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.goActivity(home, AppConfiguration.get().ACCOUNT_ID, true);
        Activity profile = open(next(home));
        profile.findViewById(R.id.setting_btn).performClick();
        Intent more = next(profile);
        // The whole lifecycle runs inside the block, so the page is destroyed before any answer
        // that needs this lock is sent.
        synchronized (server) { // the user goes back before the stand-in answers the profile and the collections
            Robolectric.buildActivity(ContainerActivity.class, more).setup().pause().stop().destroy();
        }
        // Once the lock is released the answers can go out; the test passes if handling them after
        // the page is gone throws nothing.
        awaitCalls();
        shadowOf(Looper.getMainLooper()).idle(); // what the answers left for the main thread runs on the page that is gone
    }

    /**
     * Clicks the titled item and returns the flag extra of the intent it started, or -1 when the
     * intent has none.
     */
    private int flagAfterClicking(Activity more, MoreFragment.MenuAdapter items, int title) throws InterruptedException {
        click(more, items, title);
        return next(more).getIntExtra("flag", -1);
    }

    /**
     * Finds the first item with this title, creates a holder with the menu view as parent, binds
     * it at that position and clicks it, so the item need not be on screen; throws AssertionError
     * when no item has the title.
     */
    private static void click(Activity more, MoreFragment.MenuAdapter items, int title) {
        for (int i = 0; i < items.getItemCount(); i++)
            if (more.getString(title).equals(items.items.get(i).title)) {
                MoreFragment.OptionItemViewHolder holder = items.onCreateViewHolder(more.findViewById(R.id.menu_view), items.getItemViewType(i));
                items.onBindViewHolder(holder, i);
                holder.itemView.performClick();
                return;
            }
        throw new AssertionError("no item " + more.getString(title));
    }
}
