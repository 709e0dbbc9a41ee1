/*
 * Signs a signed-up account out locally, then reaches the ID sign-in form through the welcome
 * bar's list of other ways in. The account's numeric ID is submitted twice. With a wrong password
 * no host user is set and the login screen stays open. With the right one the main screen starts
 * and the host user's ID equals the account's.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.LoginFragment;
import com.garmeren.android.httpproxy.UserProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A signed-out user signs in again with the account's ID: a wrong password is refused, the right one opens the main screen. */
public class LoginActivitySignInTest extends AccountTestBase {

    @Test
    public void signInWithIdRefusesAWrongPasswordAndOpensMainWithTheRightOne() throws Exception {
        ActivityHelper.logoutLocal(signedUp("ann@example.com"));
        long ann = AppConfiguration.get().ACCOUNT_ID;
        LoginActivity login = (LoginActivity) started(startedOf(LoginActivity.class));

        // the welcome bar's last button lists the other ways in; "login with ID" is the last line
        LinearLayout bar = login.findViewById(R.id.buttonBar);
        // The bar's last child is clicked by position, so reordering the bar's buttons changes
        // which one opens the list.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list of ways sits in the latest AlertDialog, and the click goes to its last row.
        shadowOf(ways).performItemClick(ways.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        ((EditText) login.findViewById(R.id.email)).setText(String.valueOf(ann));
        ((EditText) login.findViewById(R.id.password)).setText("wrong12");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The wait ends once the latest dialog is no longer showing, which the test takes as the
        // sign-in attempt having answered.
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(UserProxy.getInstance().getHostUser());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // startedOf waits for MainActivity to be started, and the host-user checks below rely on
        // that having happened first.
        startedOf(MainActivity.class);
        assertEquals(ann, (long) UserProxy.getInstance().getHostUser().ID);
        assertTrue(login.isFinishing());
    }
}
