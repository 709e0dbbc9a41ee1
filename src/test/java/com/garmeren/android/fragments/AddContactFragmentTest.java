/*
 * Gives the contacts screen a fake contacts provider and checks how it lists rows. A contact that
 * has only a phone is listed first, and a named contact shows its name with its number. The screen
 * is opened through ContainerActivity.goContact from a plain activity, and the test waits for the
 * list because it fills asynchronously.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.activities.ContainerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddContactFragmentTest extends SignedInTestBase {

    /** The device's contacts: Ann with her name and phone, and a second one with only a phone. */
    public static class DeviceContacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds an id, a MIME type, a value and the contact it belongs to. Rows 1 and
            // 2 make contact 1, and row 3 alone makes contact 2. The cursor takes whatever
            // projection is asked for, so these four values must line up with the screen's
            // columns.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{1, StructuredName.CONTENT_ITEM_TYPE, "Ann", 1});
            rows.addRow(new Object[]{2, Phone.CONTENT_ITEM_TYPE, "5550101", 1});
            rows.addRow(new Object[]{3, Phone.CONTENT_ITEM_TYPE, "5550102", 2});
            return rows;
        }
    }

    @Test
    public void listsAContactWithOnlyAPhoneUnderTheHashSign() throws Exception {
        // Registering under the contacts authority routes the screen's queries to this provider.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goContact(home);
        Activity contacts = open(next(home));
        RecyclerView list = contacts.findViewById(R.id.list_view);
        // Two rows are expected: the phone-only 5550102 at position 0, and Ann with 5550101 at
        // position 1.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("5550102", ((TextView) row(list, 0).findViewById(R.id.info_view)).getText().toString());
        assertEquals("Ann", ((TextView) row(list, 1).findViewById(R.id.name_view)).getText().toString());
        assertEquals("5550101", ((TextView) row(list, 1).findViewById(R.id.info_view)).getText().toString());
    }
}
