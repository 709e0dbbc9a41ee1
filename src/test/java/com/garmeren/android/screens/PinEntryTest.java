/*
 * Exercises ValidatePinActivity in both of its modes. When given an expected PIN, the screen
 * finishes only when four typed digits match, and it hands back the PIN with RESULT_OK. When given
 * null, it accepts any four digits and returns them only when the done menu item is chosen. The
 * type helper fills the four fields in order, and the second test checks that after a wrong PIN
 * the typing starts again at the first field.
 */
package com.garmeren.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Window;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.activities.ValidatePinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The PIN screen: checking a PIN (a room's passcode) takes only the right one; entering one (a new passcode) hands it back on done. */
public class PinEntryTest extends ScreenTestBase {
    /**
     * The four digit fields in typing order; type() indexes this array by each digit's position.
     */
    private static final int[] FIELDS = {R.id.phone_pin_view_1, R.id.phone_pin_view_2, R.id.phone_pin_view_3, R.id.phone_pin_view_4};

    @Test
    public void checkModeTakesOnlyTheRightPinAndEntryModeHandsTheTypedPinBack() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ValidatePinActivity.startValidate(caller, "1234", null, "passcode", false);
        ValidatePinActivity check = (ValidatePinActivity) started(shadowOf(caller).getNextStartedActivityForResult().intent);
        type(check, "1235");
        assertFalse(check.isFinishing());
        // After a wrong PIN the first field is empty again, ready for a new try.
        assertEquals("", ((EditText) check.findViewById(R.id.phone_pin_view_1)).getText().toString());
        type(check, "1234");
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals("1234", shadowOf(check).getResultIntent().getStringExtra("pin"));

        ValidatePinActivity.startValidate(caller, null, null, "new passcode", false);
        ValidatePinActivity entry = (ValidatePinActivity) started(shadowOf(caller).getNextStartedActivityForResult().intent);
        type(entry, "4321");
        assertFalse(entry.isFinishing());
        // The done item is selected directly through onMenuItemSelected with the options panel, as
        // a tap on the action bar would do.
        entry.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(entry).getOptionsMenu().findItem(R.id.action_done));
        assertTrue(entry.isFinishing());
        assertEquals("4321", shadowOf(entry).getResultIntent().getStringExtra("pin"));
    }

    @Test
    public void afterAWrongPinTheNextDigitsAreTypedFromTheFirstField() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ValidatePinActivity.startValidate(caller, "1234", null, "passcode", false);
        ValidatePinActivity check = (ValidatePinActivity) started(shadowOf(caller).getNextStartedActivityForResult().intent);
        type(check, "1235");
        assertFalse(check.isFinishing());
        // typed again as the keyboard does: each digit goes to the field that has the focus
        for (char digit : "1234".toCharArray())
            for (int id : FIELDS)
                if (check.findViewById(id).isFocused()) {
                    ((EditText) check.findViewById(id)).setText(String.valueOf(digit));
                    // The break stops at the first focused field, so each digit goes into exactly
                    // one field; a digit typed while no field has focus is dropped, and the final
                    // check then fails.
                    break;
                }
        // Finishing with the right PIN after this retry proves the focus went back to the first
        // field.
        assertTrue(check.isFinishing());
        assertEquals("1234", shadowOf(check).getResultIntent().getStringExtra("pin"));
    }

    /** A digit in each field, as a user types them: the focused field takes one and the focus moves on. */
    private static void type(ValidatePinActivity screen, String digits) {
        // digits must have at least four characters, or substring throws; each field is focused
        // before its text is set, so it is filled as typed input would be.
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = screen.findViewById(FIELDS[i]);
            field.requestFocus();
            field.setText(digits.substring(i, i + 1));
        }
    }
}
