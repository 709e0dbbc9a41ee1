/*
 * Checks that a photo and a file picked in a room are uploaded and posted as chat messages whose
 * URLs serve the same bytes. A room is created through the like API, and the room screen opens on
 * its ID. For each attachment, a small file is written into app storage and the picker is started
 * from the room. The base class hands the file back to the room, and the test polls the room's
 * chat list until the new message appears. It then checks the URL shape or title and fetches the
 * URL to compare bytes.
 */
package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.UploadTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class RoomUploadTest extends UploadTestBase {

    @Test
    public void pickedPhotoAndFileArePostedWithTheirUploadedUrls() throws Exception {
        signUp("ann@example.com", "secret");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Friends"));
        // Same reference-and-latch pattern as elsewhere: the callback's Like is stored, then the
        // latch releases await.
        AtomicReference<Like> room = new AtomicReference<>();
        CountDownLatch made = new CountDownLatch(1);
        LikeProxy.getInstance().likeApi(AppConfiguration.get().PROFILE_ID, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                room.set(like);
                made.countDown();
            }
        });
        await(made);
        Like friends = room.get();

        // The pickers are started as the room's chat bar tiles start them.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra("id", friends.ID);
        // The room ID goes in the intent extra the room screen reads, and the screen is brought up
        // to resumed before any picker is started.
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, open).create().start().resume();
        RoomActivity screen = controller.get();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        Files.write(photo.toPath(), "photo bytes".getBytes("UTF-8"));
        // The picker is started from the room screen so that the result comes back to the room.
        PickPhotoActivity.pickPhoto(screen, 9);
        pick(screen, photo);
        // Polls rather than asserts at once, because posting happens after an upload that finishes
        // later.
        until(() -> chatList(friends.FollowingID, friends.ID).size() == 1);
        Chat posted = chatList(friends.FollowingID, friends.ID).get(0);
        // The URL is also the failure message, so a mismatch shows what came back; only the host,
        // any port, the file path and the extension are fixed.
        assertTrue(posted.FileUrl, posted.FileUrl.matches("http://localhost:\\d+/file/.*\\.jpg"));
        assertArrayEquals("photo bytes".getBytes("UTF-8"), open(posted.FileUrl));

        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.pdf");
        Files.write(notes.toPath(), "pdf bytes".getBytes("UTF-8"));
        PickFileActivity.pickFile(screen, 1);
        pick(screen, notes);
        // Waiting for two messages shows that the file message is added after the photo one and
        // does not replace it.
        until(() -> chatList(friends.FollowingID, friends.ID).size() == 2);
        List<Chat> both = chatList(friends.FollowingID, friends.ID);
        // The list order is not relied on, so the file message is whichever entry has a different
        // ID from the photo message.
        Chat file = both.get(0).ID.equals(posted.ID) ? both.get(1) : both.get(0);
        assertEquals("notes.pdf", file.Title);
        assertArrayEquals("pdf bytes".getBytes("UTF-8"), open(file.FileUrl));
        controller.pause().stop().destroy();
    }
}
