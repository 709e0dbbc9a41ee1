package com.garmeren.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.httpproxy.ServerTestBase;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.fragments.CreateProfileFragment;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.fragments.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * A new user on a 360 x 740 dp phone, by touch from the first screen: the welcome, the terms and the privacy policy
 * agreed to, the ways in and the sign-in form, the sign-up form, the profile form, the backup of the chain key, then
 * the main screen, two posts of its home list, and each of its tabs. On each screen, every shown control has a size, lies in the window (or in a
 * list or scroll view that brings it in) and takes a tap at its middle. -Dwalk.out=DIR prints each screen and saves
 * its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Test
    public void aNewUserReachesEveryControlOfTheFirstScreensByTouch() throws Exception {
        try (StartHost.StandIns standIns = new StartHost.StandIns()) {
            FragmentActivity login = (FragmentActivity) StartHost.launch();
            ScreenCheck.check("welcome", login.getWindow().getDecorView());
            // Each document opens from the welcome and its agree control leads back; both are
            // saved as "document", so with walk.out the second picture replaces the first.
            for (int document : new int[] {R.id.terms_service_btn, R.id.privacy_policy_btn}) {
                ScreenCheck.tap(login.findViewById(document));
                ScreenCheck.check("document", login.getWindow().getDecorView());
                ScreenCheck.tap(login.findViewById(R.id.tv_agree));
            }
            LinearLayout bar = login.findViewById(R.id.buttonBar);
            // The last button of the bar opens a dialog, which is checked in its own window
            // because check uses the list's root view.
            ScreenCheck.tap(bar.getChildAt(bar.getChildCount() - 1));
            ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            ScreenCheck.check("ways in", ways);
            ScreenCheck.tap(ways.getChildAt(ways.getChildCount() - 1));
            assertTrue(shown(login) instanceof LoginFragment);
            ScreenCheck.check("sign-in", login.getWindow().getDecorView());
            // idle(0) runs only the due tasks, which is enough for the welcome to come back before
            // its bar is looked up again.
            login.onBackPressed();
            StartHost.idle(0);

            // The bar is found again instead of reusing the earlier reference, since the view
            // shown after going back need not be the same object.
            bar = login.findViewById(R.id.buttonBar);
            ScreenCheck.tap(bar.getChildAt(0));
            assertTrue(shown(login) instanceof RegisterFragment);
            ScreenCheck.check("sign-up", login.getWindow().getDecorView());
            // Form fields are reached by position: 0 is the email, 1 the password and 4 the
            // control tapped to sign up, so reordering the layout breaks these lines.
            ViewGroup form = (ViewGroup) shown(login).getView();
            ((EditText) form.getChildAt(0)).setText("walk@example.com");
            ((EditText) form.getChildAt(1)).setText("secret12");
            ScreenCheck.tap(form.getChildAt(4));
            // getLatestDialog is not null here because the ways-in dialog was shown earlier; the
            // wait also needs the latest dialog closed.
            until("the profile form", () -> shown(login) instanceof CreateProfileFragment && !ShadowDialog.getLatestDialog().isShowing());
            ScreenCheck.check("profile", login.getWindow().getDecorView());
            ((EditText) login.findViewById(R.id.firstname_edit_box)).setText("Walt");
            ScreenCheck.tap(login.findViewById(R.id.female_radio));
            ScreenCheck.tap(login.findViewById(R.id.done_btn));

            Activity backUp = next(login);
            ScreenCheck.check("pin", backUp.getWindow().getDecorView());
            ((EditText) backUp.findViewById(R.id.edt_confirm_answer4)).setText("1234");
            // Delivers the action item the way the framework hands an options-menu choice to an
            // activity, using the menu that the shadow recorded.
            backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_next));
            StartHost.idle(500);
            ScreenCheck.check("backup", backUp.getWindow().getDecorView());
            ScreenCheck.tap(backUp.findViewById(R.id.check_album));
            backUp.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(backUp).getOptionsMenu().findItem(R.id.action_done));

            Activity main = next(backUp);
            assertTrue(main instanceof MainActivity);
            ViewGroup tabs = main.findViewById(R.id.main_tab_layout);
            // Both posts are created on the server before the refresh tap below, so one load
            // fetches them.
            for (String title : new String[] {"Sunrise", "Sunset"})
                ServerTestBase.chatApi(AppConfiguration.get().homeId, null, new NameValue("title", title));
            ScreenCheck.tap(tabs.getChildAt(0)); // a second tap on the shown tab loads its new posts
            RecyclerView home = ((ViewGroup) main.findViewById(R.id.fragment_container)).findViewById(R.id.list_view);
            // Waits until the adapter holds at least three items, not just two.
            until("the two posts at home", () -> home.getAdapter() != null && home.getAdapter().getItemCount() >= 3);
            for (int row = 0; row < 2; row++) {
                // Rows 0 and 1 each open an item screen, which is checked, finished, and given 300
                // ms so the main screen is back before the next row.
                ScreenCheck.tap(home.getChildAt(row));
                Activity item = next(main);
                ScreenCheck.check("item" + row, item.getWindow().getDecorView());
                item.finish();
                StartHost.idle(300);
            }
            for (int i = 0; i < tabs.getChildCount(); i++) {
                ScreenCheck.tap(tabs.getChildAt(i));
                StartHost.idle(500);
                // peek leaves the intent in place, so a tab that starts an activity is opened by
                // StartHost.next, while one that only swaps the main screen's content is checked
                // in place.
                Activity tab = shadowOf(main).peekNextStartedActivity() != null ? StartHost.next(main) : main;
                ScreenCheck.check("tab" + i, tab.getWindow().getDecorView());
                if (tab != main)
                    tab.finish();
            }
        }
    }

    /** Lets the app run, as StartHost.idle does, until the condition holds (at most 10 s). */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each step; each step idles about 100 ms, and the
        // assertion fails once 10 s of wall time have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); StartHost.idle(100))
            assertTrue(what + " within 10 s", System.currentTimeMillis() < end);
    }

    private static Fragment shown(FragmentActivity login) {
        // The sign-in activity's current page is whatever fragment sits in R.id.container.
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The screen that the given one opens next, once it has started one (at most 10 s); a request without a screen of the app (a permission's) is passed over. */
    private static Activity next(Activity from) throws Exception {
        // Started intents without a component are consumed so a later one can surface; a screen's
        // intent is only peeked, left for StartHost.next to take.
        until(from.getClass().getSimpleName() + " opening a screen", () -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            if (started != null && started.getComponent() == null)
                shadowOf(from).getNextStartedActivity();
            return started != null && started.getComponent() != null;
        });
        Activity next = StartHost.next(from);
        // The 500 ms lets the new screen finish its first posted work before it is checked.
        StartHost.idle(500);
        return next;
    }
}
