/*
 * Backs up an existing account again from the More page's backup screen. It skips the security
 * questions through a confirmation dialog, sets a new PIN and saves the QR code. It then checks
 * that the backup code stored on the profile changed. select and shown drive the single
 * ContainerActivity, whose current step is its latest fragment and whose menu changes with that
 * step.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.fragments.BackUpPassWordStepFragment;
import com.garmeren.android.fragments.BackUpQRcodeFragment;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** The More page's Back up: the security questions skipped, a new PIN, and the new backup code kept on the profile. */
public class BackUpFromMoreTest extends AccountTestBase {

    @Test
    public void backUpSkipsTheQuestionsAndKeepsANewCode() throws Exception {
        Activity main = signedUp("ann@example.com");
        // The code stored at sign-up, compared at the end.
        String first = barcode();
        ContainerActivity.go(main, ContainerActivity.FRAGMENT_BACK_UP_ACCOUNT);
        ContainerActivity backUp = (ContainerActivity) started(shadowOf(main).getNextStartedActivity());
        // The questions step counts as shown once more than one fragment is attached.
        waitFor("the questions", () -> backUp.getSupportFragmentManager().getFragments().size() > 1);
        select(backUp, R.id.action_skip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the PIN step", () -> shown(backUp) instanceof BackUpPassWordStepFragment);
        ((EditText) backUp.findViewById(R.id.edt_confirm_answer4)).setText("5678");
        select(backUp, R.id.action_next);
        waitFor("the QR code step", () -> shown(backUp) instanceof BackUpQRcodeFragment);
        ((CheckBox) backUp.findViewById(R.id.check_album)).setChecked(true);
        select(backUp, R.id.action_done);
        // The screen finishes once the new backup is kept, and only then is the profile read
        // again.
        waitFor("the backup kept", backUp::isFinishing);
        assertNotEquals(first, barcode());
    }

    private static Object shown(ContainerActivity screen) {
        // The last attached fragment is taken as the step on screen.
        return screen.getSupportFragmentManager().getFragments().get(screen.getSupportFragmentManager().getFragments().size() - 1);
    }

    /** Selects the item of the menu that the screen shows now. */
    private static void select(ContainerActivity screen, int item) {
        // The menu is rebuilt and the looper idled so that the menu matches the current step
        // before the item is looked up. The idle after the click lets the step's work run.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String barcode() throws InterruptedException {
        Event profile = profile();
        // The profile must carry the AccountSecurityBarcode entry before its value is read.
        assertTrue(profile.hasTransferInfo("AccountSecurityBarcode"));
        return profile.getTransferInfo("AccountSecurityBarcode");
    }
}
