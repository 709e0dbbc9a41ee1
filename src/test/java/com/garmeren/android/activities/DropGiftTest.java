/*
 * Drops a gift from a map screen at a fixed pin, supplying a photo as the picker's result, then
 * lists the geo channel to check that the gift landed at that spot with the expected type.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.SignedInTestBase;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class DropGiftTest extends SignedInTestBase {

    @Test
    public void aGiftIsDroppedOnTheGiftsChannelAtThePin() throws Exception {
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        DropGiftActivity.goEdit(map, 31.2, 121.5);
        Activity drop = open(next(map));
        drop.findViewById(R.id.select_photo_view).performClick();
        // The picked photo is a three-byte file named after the current time, so it does not reuse
        // a file left by an earlier run.
        File photo = new File(drop.getCacheDir(), System.currentTimeMillis() + ".img");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The picker's result is delivered directly, with the photo path in the photos extra.
        shadowOf(drop).receiveResult(next(drop), Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getPath()}));
        ((EditText) drop.findViewById(R.id.point_edit_box)).setText("10");
        ((EditText) drop.findViewById(R.id.cashpoint_edit_box)).setText("0");
        ((EditText) drop.findViewById(R.id.max_count_edit_box)).setText("3");
        // The form is filled with 10 points, 0 cash points and a max count of 3 before finish is
        // tapped.
        shadowOf(drop).clickMenuItem(R.id.action_finish);
        waitUntil(drop::isFinishing);

        AtomicReference<List<Chat>> gifts = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        EventProxy.getInstance().command(AppConfiguration.get().geoId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                gifts.set(chats);
                listed.countDown();
            }
        });
        await(listed);
        // The first gift listed in the geo channel must sit at the pin's latitude of 31.2, within
        // 0.01.
        assertEquals(31.2, gifts.get().get(0).Lat, 0.01);
        assertEquals(21, (int) gifts.get().get(0).Type);
    }
}
