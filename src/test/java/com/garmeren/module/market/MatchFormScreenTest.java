/*
 * Runs MatchFormActivity, opened from the launched main screen, through its first two steps. The
 * shared helper stepThree types a title, hands back a cover as the photo picker's result, fills
 * the amount, content and reward, and accepts both date and time pickers before moving on. One
 * test only checks that the third step's fragment is reached. The other sets the configuration's
 * APP to "poollive", fills the third step and presses done. It restores APP in finally so later
 * tests see the default.
 */
package com.garmeren.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.fragments.MatchStepThreeFragment;
import com.garmeren.android.fragments.MatchStepTwoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class MatchFormScreenTest extends LaunchedScreenTestBase {

    /** The match form opened from the main screen, with a title, the cover and a typed amount, moved to its third step. */
    private MatchFormActivity stepThree(String cover) throws Exception {
        MatchFormActivity.doMarchForm(main, AppConfiguration.get().PROFILE_ID, "Matches", false);
        MatchFormActivity form = follow(main, MatchFormActivity.class);

        // step one: a title and a cover picked from the photo picker
        ViewGroup stepOne = (ViewGroup) form.getSupportFragmentManager().findFragmentByTag("one").getView();
        ((EditText) stepOne.getChildAt(0)).setText("Final");
        stepOne.getChildAt(2).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker's result is a "photos" string array holding only the cover's path.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{cover}));
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();

        MatchStepTwoFragment stepTwo = (MatchStepTwoFragment) form.getSupportFragmentManager().findFragmentByTag("two");
        TextView amount = stepTwo.getView().findViewById(R.id.cash_edit_box);
        // The amount must be editable: a plain TextView here would take setText but could not be
        // typed into by a user.
        assertTrue(amount instanceof EditText);
        amount.setText("25");
        ((EditText) stepTwo.getView().findViewById(R.id.match_content_edit_box)).setText("Chess");
        ((EditText) stepTwo.getView().findViewById(R.id.match_earn_edit_box)).setText("A cup");
        // Each picker opens a dialog whose positive button accepts its preset value. The looper is
        // idled so the dialog exists before it is read and its result is applied after.
        for (int picker : new int[]{R.id.start_date_edit_box, R.id.start_time_edit_box}) {
            stepTwo.getView().findViewById(picker).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Accepting the date and time must not overwrite the typed amount.
        assertEquals("25", amount.getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    @Test
    public void theMatchFormTakesATypedAmountAndMovesOn() throws Exception {
        assertTrue(stepThree("/tmp/cover.jpg").getSupportFragmentManager().findFragmentByTag("three") instanceof MatchStepThreeFragment);
    }

    @Test
    public void thePoolliveAppsDoneItemPostsTheMatch() throws Exception {
        AppConfiguration.get().APP = "poollive"; // as the poollive app's config names it
        try {
            File cover = new File(main.getFilesDir(), "1.img"); // as the photo picker names its copy
            Files.write(cover.toPath(), "cover".getBytes());
            MatchFormActivity form = stepThree(cover.getPath());
            View three = form.getSupportFragmentManager().findFragmentByTag("three").getView();
            ((EditText) three.findViewById(R.id.eggs_content_edit_box)).setText("Gold");
            ((EditText) three.findViewById(R.id.link_content_edit_box)).setText("rtmp://localhost/live/1");
            // Dispatches the done item taken from the options menu the activity actually built,
            // through the activity's own menu handler.
            form.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(form).getOptionsMenu().findItem(R.id.action_done));
            // The form finishes only once the match has been posted.
            idleUntil("the match posted", form::isFinishing);
        } finally {
            // APP is shared configuration, so it is put back even when the test fails.
            AppConfiguration.get().APP = "garmeren";
        }
    }
}
