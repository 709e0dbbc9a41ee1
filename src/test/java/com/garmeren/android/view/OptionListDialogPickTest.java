/*
 * Shows OptionListDialog with three NameValue options. It checks that a line valued -1 is
 * disabled, that clicking a line reports that line's value, not its position, exactly once, and
 * that the dialog closes afterwards.
 */
package com.garmeren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.garmeren.android.httpproxy.NameValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionListDialogPickTest {

    @Test
    public void pickedLineReportsItsNumberAndMinusOneLinesAreDisabled() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<NameValue> options = NameValue.list();
        // Value -1 marks a header line that cannot be picked.
        options.add(new NameValue("Pick one", -1));
        options.add(new NameValue("Login with ID", 1));
        options.add(new NameValue("Login with mail", 9));
        List<Integer> picked = new ArrayList<>();
        OptionListDialog.show(activity, options, picked::add);
        // Idling lets the dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertFalse(list.getAdapter().isEnabled(0));
        // Position 2 holds value 9, so the callback must receive 9, not 2.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, picked.size());
        assertEquals(9, (int) picked.get(0));
        assertFalse(dialog.isShowing());
    }
}
