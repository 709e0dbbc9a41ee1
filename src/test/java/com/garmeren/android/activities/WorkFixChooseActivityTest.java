/*
 * Covers the user-type picker on the profile form that a user with no name gets at launch. The
 * test picks the work option, goes through the chooser screen it starts, and checks that the typed
 * work returns to the form. It then picks the technician option, which must set its text without
 * starting any screen. The pick helper clears pending started screens, opens the option dialog and
 * clicks a line, idling the main looper around each step.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.fragments.CreateProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The user type of the profile form that the launcher opens for a user with no name: a kind of work, or a technician. */
public class WorkFixChooseActivityTest extends LaunchedScreenTestBase {

    /**
     * An empty first name is what sends the launcher to the profile form, not the main screen.
     */
    @Override
    protected String firstName() {
        return "";
    }

    @Test
    public void aTypedWorkOrTheTechnicianShowsOnTheProfileForm() throws Exception {
        // The launched screen is expected to be the login screen hosting the profile fragment.
        LoginActivity login = (LoginActivity) screen;
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateProfileFragment);
        TextView type = (TextView) login.findViewById(R.id.enter_show_type);

        pick(type, 0); // offer a service
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(WorkFixChooseActivity.class.getName(), asked.getComponent().getClassName());
        // The chooser is built from the intent the form started, so its title and extras come from
        // the form.
        WorkFixChooseActivity chooser = Robolectric.buildActivity(WorkFixChooseActivity.class, asked).setup().get();
        assertEquals("Offer service", ((TextView) ((ViewGroup) chooser.getSupportActionBar().getCustomView()).getChildAt(1)).getText());
        // With no text typed, done must leave the chooser open.
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        assertFalse("an empty work is taken", chooser.isFinishing());
        ((EditText) chooser.findViewById(android.R.id.content).getRootView().findFocus()).setText("Plumber");
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        assertTrue(chooser.isFinishing());
        // Feeds the chooser's result back to the login screen as the system would, so the form can
        // show the typed work.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("Plumber", type.getText().toString());

        pick(type, 1); // a machine technician needs no more
        // Null here relies on pick having cleared older started screens, so it shows that the
        // technician line starts nothing.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals("Machine technician", type.getText().toString());
    }

    /** Picks a line of the type's options, with no screen asked for before it (the start asks for permissions). */
    private static void pick(TextView type, int line) {
        // Pops every pending started-for-result intent, such as the permission requests made at
        // start, so later checks see only what the pick starts.
        while (shadowOf((Activity) type.getContext()).getNextStartedActivityForResult() != null)
            ;
        type.performClick();
        // Idling lets the click's dialog be shown before the helper reads its list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(options).performItemClick(line);
        // Runs the item-click handler's posted work so the field's text is updated before the
        // caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
