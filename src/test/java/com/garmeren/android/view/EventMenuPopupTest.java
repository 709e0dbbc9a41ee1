/*
 * Opens EventMenuPopup on an event of the signed-in user and works its dialog lists by position.
 * The first pass adds the event to recommendations and confirms through EventProxy that the first
 * chat in the recommend list refers to it. The second pass goes through forward and then copy url,
 * and checks the clipboard holds a share link on the server's port with the account id. pick
 * assumes each step shows its list as the latest dialog.
 */
package com.garmeren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class EventMenuPopupTest extends SignedInTestBase {

    @Test
    public void addsTheEventToRecommendationsAndCopiesItsShareUrl() throws Exception {
        Event made = addEvent("Picnic");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        new EventMenuPopup(activity, made).popupMenu();
        pick(1); // add into recommends
        // The success toast is the sign that the server call behind the menu item has returned.
        waitUntil(() -> activity.getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));
        AtomicReference<List<Chat>> recommended = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        // Lists the chats under recommendId. The callback reads the chats the CommandCallback
        // carries and releases the latch.
        EventProxy.getInstance().command(AppConfiguration.get().recommendId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                recommended.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        // Assumes the newest recommendation comes first.
        assertEquals(made.ID, recommended.get().get(0).ReferenceID);

        new EventMenuPopup(activity, made).popupMenu();
        pick(2); // forward
        // Position 4 is in the forward list that pick(2) opened, not in the first menu.
        pick(4); // copy url
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        waitUntil(clipboard::hasPrimaryClip);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The i parameter may be any digits. u must be the signed-in account and a is fixed.
        assertTrue(url, url.matches("http://localhost:" + server.getPort() + "/share\\?i=\\d+&u=" + AppConfiguration.get().ACCOUNT_ID + "&a=garmeren"));
    }

    /**
     * Idles before reading the latest dialog so it has been shown, clicks the given row, then
     * idles again so the click's handlers run.
     */
    private static void pick(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
