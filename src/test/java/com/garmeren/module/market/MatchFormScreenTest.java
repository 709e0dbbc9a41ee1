package com.garmeren.module.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.R;
import com.garmeren.android.fragments.MatchStepThreeFragment;
import com.garmeren.android.fragments.MatchStepTwoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MatchFormScreenTest extends LaunchedScreenTestBase {

    @Test
    public void theMatchFormTakesATypedAmountAndMovesOn() throws Exception {
        MatchFormActivity.doMarchForm(main, AppConfiguration.get().PROFILE_ID, "Matches", false);
        MatchFormActivity form = follow(main, MatchFormActivity.class);

        // step one: a title and a cover picked from the photo picker
        ViewGroup stepOne = (ViewGroup) form.getSupportFragmentManager().findFragmentByTag("one").getView();
        ((EditText) stepOne.getChildAt(0)).setText("Final");
        stepOne.getChildAt(2).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{"/tmp/cover.jpg"}));
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();

        MatchStepTwoFragment stepTwo = (MatchStepTwoFragment) form.getSupportFragmentManager().findFragmentByTag("two");
        TextView amount = stepTwo.getView().findViewById(R.id.cash_edit_box);
        assertTrue(amount instanceof EditText);
        amount.setText("25");
        ((EditText) stepTwo.getView().findViewById(R.id.match_content_edit_box)).setText("Chess");
        ((EditText) stepTwo.getView().findViewById(R.id.match_earn_edit_box)).setText("A cup");
        for (int picker : new int[]{R.id.start_date_edit_box, R.id.start_time_edit_box}) {
            stepTwo.getView().findViewById(picker).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("25", amount.getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.getSupportFragmentManager().findFragmentByTag("three") instanceof MatchStepThreeFragment);
    }
}
