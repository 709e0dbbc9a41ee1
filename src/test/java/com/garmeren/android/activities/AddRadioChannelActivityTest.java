package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The add tile of a profile's kMenu: a radio stream joins the profile menu. */
public class AddRadioChannelActivityTest extends SignedInTestBase {

    @Test
    public void aStreamWithItsUrlJoinsTheProfileMenu() throws Exception {
        // A plain activity only supplies the context for goAdd; it is not in the opened list, so
        // closeScreens does not tear it down.
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        AddRadioChannelActivity.goAdd(profile);
        Activity add = open(next(profile));
        // The form is the first child of the content frame and is reached by position: field 0 is
        // the title, field 1 the URL.
        ViewGroup form = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Night Jazz");
        shadowOf(add).clickMenuItem(R.id.action_done);
        // With only a title filled, done leaves the screen open.
        assertFalse("a stream without its url is taken", add.isFinishing());
        ((EditText) form.getChildAt(1)).setText("http://localhost/jazz.m3u8");
        shadowOf(add).clickMenuItem(R.id.action_done);
        // Finishing is the sign that the save went through; waitUntil gives it up to 10 s.
        waitUntil(add::isFinishing);

        // the user's own items of the menu, as the kMenu lists them
        AtomicReference<List<Chat>> menu = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().command(AppConfiguration.get().profileMenuId, ":@", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                menu.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        // The new stream is expected as the first entry of the listing.
        assertEquals("Night Jazz", menu.get().get(0).Title);
        assertEquals("http://localhost/jazz.m3u8", menu.get().get(0).PageUrl);
        assertEquals(14, (int) menu.get().get(0).Type);
    }
}
