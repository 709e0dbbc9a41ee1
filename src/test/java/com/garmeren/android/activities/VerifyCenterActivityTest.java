/*
 * Sends a verification request as a user who is not yet verified, then checks how the verify
 * center looks on a second visit. The center opens from a plain host activity and must settle on
 * the request form. The form's two text fields are filled by position and its third child submits,
 * which finishes the center. A command query on the verify group then lists the requests, and the
 * first must carry the typed name and the signed-in account. Reopening must show the section view
 * instead of the form.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.fragments.RequestVerifyFragment;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class VerifyCenterActivityTest extends SignedInTestBase {

    @Test
    public void aUserOutsideTheManagersGroupSendsAVerifyRequest() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        VerifyCenterActivity.goCenter(home);
        FragmentActivity center = open(next(home));
        // The fragment appears after a lookup, so the test waits for the request form instead of
        // checking at once.
        waitUntil(() -> center.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RequestVerifyFragment);
        // The form's children are used by index: two EditTexts followed by the submit view, which
        // ties the test to that layout order.
        ViewGroup form = (ViewGroup) center.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) form.getChildAt(0)).setText("Ann Lee");
        ((EditText) form.getChildAt(1)).setText("Photographer");
        form.getChildAt(2).performClick();
        waitUntil(center::isFinishing);

        AtomicReference<List<Chat>> requests = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // Reads the requests back from the server; chats is the list the callback holds once it
        // runs, and the latch hands it to the test thread.
        EventProxy.getInstance().command(AppConfiguration.get().verifyId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                requests.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        assertEquals("Ann Lee", requests.get().get(0).Title);
        // The request must belong to the signed-in account, which is what lets the center find it
        // on the next visit.
        assertTrue(requests.get().get(0).AccountID.equals(AppConfiguration.get().ACCOUNT_ID));

        // opened again, the center finds the user's own request (":@") and shows it instead of the form
        VerifyCenterActivity.goCenter(home);
        FragmentActivity again = open(next(home));
        waitUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SectionFragment);
    }
}
