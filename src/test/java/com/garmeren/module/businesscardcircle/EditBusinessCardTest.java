/*
 * Checks the business-card editor through both ways the app opens it: from the settings menu row,
 * and directly through goEdit for the configured profile id. The first test fills and saves a
 * whole card, sees a save refused while the phone is empty, then reopens the editor and expects
 * every field back from the server. The second test fills and saves the form before the profile's
 * answer reaches the main thread, and expects the editor to stay open and later show the loaded
 * name. profileStyle is global configuration, so the @After hook puts it back to 0 whatever a test
 * set.
 */
package com.garmeren.module.businesscardcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.module.MiniAppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EditBusinessCardTest extends MiniAppTestBase {

    @After
    public void plainProfiles() {
        // AppConfiguration.get() is shared by every test in the run, so a leftover style would
        // change how later tests' settings screens are built.
        AppConfiguration.get().profileStyle = 0;
    }

    @Test
    public void theCardSavedFromSettingsComesBackInTheEditor() throws Exception {
        AppConfiguration.get().profileStyle = 99; // an app whose profile is a business card
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_MORE);
        // next and open come from MiniAppTestBase: the first takes the intent the given activity
        // started, the second builds the screen from it.
        ContainerActivity settings = open(next(home));
        RecyclerView menu = settings.findViewById(R.id.menu_view);
        // The menu adapter is set after the screen loads, so the row scan must wait for it.
        waitUntil(() -> menu.getAdapter() != null);
        // Clicks every row whose text_view reads the change_userinfo string; rows without a
        // text_view are skipped, and if no row matches, the next(settings) below finds no started
        // editor.
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View row = row(menu, i);
            if (row.findViewById(R.id.text_view) != null && settings.getString(R.string.change_userinfo).equals(((TextView) row.findViewById(R.id.text_view)).getText().toString()))
                row.performClick();
        }
        EditBusinessCardActivity card = open(next(settings));
        // The name is loaded from the signed-in profile, so this wait also proves the editor has
        // its data before the other fields are overwritten.
        waitUntil(() -> "Ann".equals(text(card, R.id.edit_name)));
        fill(card, R.id.edit_company, "Acme");
        fill(card, R.id.edit_job, "Designer");
        fill(card, R.id.edit_industry, "Print");
        fill(card, R.id.edit_email, "ann@acme.example");
        fill(card, R.id.edit_address, "1 Main St");
        fill(card, R.id.edit_web_address, "acme.example");
        card.findViewById(R.id.btn_save).performClick(); // no phone yet: refused
        // With an empty phone the save is refused and the editor stays open; only the second tap,
        // after the phone is filled, is allowed to finish it.
        assertFalse(card.isFinishing());
        fill(card, R.id.edit_phone, "555-0100");
        card.findViewById(R.id.btn_save).performClick();
        waitUntil(card::isFinishing);

        // Reopened directly rather than through the menu; the values below can only come from what
        // the first save stored.
        EditBusinessCardActivity.goEdit(settings, AppConfiguration.get().PROFILE_ID);
        EditBusinessCardActivity again = open(next(settings));
        // The phone is waited for as a sign that the saved card has loaded; the remaining fields
        // are then asserted at once, on the assumption that they are bound together.
        waitUntil(() -> "555-0100".equals(text(again, R.id.edit_phone)));
        assertEquals("Acme", text(again, R.id.edit_company));
        assertEquals("Designer", text(again, R.id.edit_job));
        assertEquals("Print", text(again, R.id.edit_industry));
        assertEquals("ann@acme.example", text(again, R.id.edit_email));
        assertEquals("acme.example", text(again, R.id.edit_web_address));
        assertEquals("1 Main St", text(again, R.id.edit_address));
    }

    @Test
    public void aSaveTappedBeforeTheProfileArrivesKeepsTheEditorOpen() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EditBusinessCardActivity.goEdit(home, AppConfiguration.get().PROFILE_ID);
        // Built with create() only, so the later lifecycle steps have not run and the form can be
        // filled before the profile's answer is delivered.
        ActivityController<EditBusinessCardActivity> controller = Robolectric.buildActivity(EditBusinessCardActivity.class, next(home)).create();
        try {
            EditBusinessCardActivity card = controller.get();
            // the whole form filled and saved before the profile's answer has reached the main thread
            int[] fields = {R.id.edit_name, R.id.edit_phone, R.id.edit_company, R.id.edit_job, R.id.edit_industry, R.id.edit_email, R.id.edit_address, R.id.edit_web_address};
            for (int field : fields)
                fill(card, field, "x");
            card.findViewById(R.id.btn_save).performClick();
            // A save tapped before the profile arrives must not close the editor.
            assertFalse(card.isFinishing());
            // The late answer still fills the name field, replacing the "x" typed above.
            waitUntil(() -> "Ann".equals(text(card, R.id.edit_name)));
        } finally {
            // Destroyed in finally because this controller never went through setup and would
            // otherwise outlive the test.
            controller.destroy();
        }
    }

    private static void fill(FragmentActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(FragmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
