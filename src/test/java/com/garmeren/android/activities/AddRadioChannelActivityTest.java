package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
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

public class AddRadioChannelActivityTest extends SignedInTestBase {

    @Test
    public void aNewRadioChannelJoinsTheProfileMenu() throws Exception {
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        AddRadioChannelActivity.goAdd(profile); // the add tile of the profile's kMenu
        Activity add = open(next(profile));
        ViewGroup form = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Night Jazz");
        ((EditText) form.getChildAt(1)).setText("http://localhost/jazz.m3u8");
        shadowOf(add).clickMenuItem(R.id.action_done);
        waitUntil(add::isFinishing);

        AtomicReference<List<Chat>> menu = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().command(AppConfiguration.get().profileMenuId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                menu.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        assertEquals("Night Jazz", menu.get().get(0).Title);
        assertEquals(AppConfiguration.get().profileMenuId, menu.get().get(0).FollowingID);
        assertEquals(14, (int) menu.get().get(0).Type);
    }
}
