/*
 * Plays an ended broadcast in HLSPlayerActivity, picks a new cover and checks that the cover is
 * saved on the broadcast's chat. The test registers itself on the EventBus for the test body, and
 * whenChatChanged collects every ChatChangedEvent, which the assertions read once the screen is
 * finishing. The broadcast is made from a chat with an empty pageurl whose followingid is then set
 * to the negated event ID.
 */
package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.UploadTestBase;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/** The screen an ended broadcast opens on: its owner may give it a new cover. */
public class BroadcastFinishFragmentTest extends UploadTestBase {
    /**
     * A Vector, so additions made by the bus and reads made by the test go through synchronized
     * methods.
     */
    private final List<ChatChangedEvent> changes = new Vector<>();

    /**
     * Receives events only between the register and unregister calls of the test.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent event) {
        changes.add(event);
    }

    @Test
    public void ownersNewCoverIsSavedOnTheChatBeforeTheScreenCloses() throws Exception {
        signUp("ann@example.com", "secret12");
        Event event = addEvent("Live");
        Chat ended = chatApi(event.ID, null, new NameValue("message", "On air"), new NameValue("pageurl", ""));
        // Negating the event ID marks the broadcast as ended; an event 42 gets followingid -42.
        chatApi(null, ended.ID, new NameValue("followingid", -event.ID)); // the broadcast has ended
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HLSPlayerActivity.play(caller, event.ID, ended.ID, null, 0, null);
        ActivityController<HLSPlayerActivity> controller = Robolectric.buildActivity(HLSPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        HLSPlayerActivity player = controller.get();
        EventBus.getBus().register(this);
        try {
            // The finish fragment fills the play UI container only when the broadcast has ended,
            // so it must be there before the cover is picked.
            until(() -> player.getSupportFragmentManager().findFragmentById(R.id.play_ui_container) instanceof BroadcastFinishFragment);
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.jpg");
            Files.write(photo.toPath(), "cover bytes".getBytes("UTF-8"));
            // The picker is started as the cover button starts it for an account older than two days.
            PickPhotoActivity.pickPhoto(player, 1);
            pick(player, photo);
            // The screen finishes after the cover is saved, so the wait comes before the events
            // are checked.
            until(player::isFinishing);
            shadowOf(Looper.getMainLooper()).idle(); // the bus hands an event posted off the main thread over to it
            assertEquals(1, changes.size());
            assertEquals(ended.ID, changes.get(0).chat.ID);
            // The new file URL carries the chat ID; chat 88 must give a FileUrl containing
            // "/sc88-".
            assertTrue(changes.get(0).chat.FileUrl, changes.get(0).chat.FileUrl.contains("/sc" + ended.ID + "-"));
        } finally {
            // Unregistering in finally keeps a failed run from leaving this instance subscribed;
            // the controller then takes the player through pause, stop and destroy.
            EventBus.getBus().unregister(this);
            controller.pause().stop().destroy();
        }
    }
}
