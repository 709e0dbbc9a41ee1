/*
 * Drives ScreenRecordService through Robolectric with a start command and then a stop command, and
 * checks that a screen broadcast starts and then finishes for a post made on the server. The test
 * registers itself on the shared EventBus before starting the service. Its three subscriber
 * methods then append every initialized, finish and upload event to one list in arrival order. The
 * assertions depend on that order. The post is created first through ChatProxy so its JSON can
 * travel in the start intent.
 */
package com.garmeren.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.LaunchedScreenTestBase;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.event.ScreenRecordInitializedEvent;
import io.kickflip.sdk.event.UploadProgressEvent;

/** The screen broadcast of a live post, started and stopped as the screen recorder commands it. */
public class ScreenRecordServiceTest extends LaunchedScreenTestBase {
    /**
     * Shared by the three subscribers. Each event's index is its arrival order, which the size
     * waits and the casts below rely on.
     */
    private final List<Object> heard = new ArrayList<>();

    @Subscribe
    public void whenStarted(ScreenRecordInitializedEvent event) {
        heard.add(event);
    }

    @Subscribe
    public void whenFinished(FinishBroadcastEvent event) {
        heard.add(event);
    }

    @Subscribe
    public void whenUploaded(UploadProgressEvent event) {
        heard.add(event);
    }

    @Test
    public void stoppingAnRtmpScreenBroadcastFinishesItsPost() throws Exception {
        Chat live = livePost();
        // Registration has to come before the start command. Otherwise the initialized event
        // posted during start could be missed, and the wait for one event would time out.
        EventBus.getBus().register(this);
        // COMMAND 1 starts the broadcast and COMMAND 2, sent later, stops it. The post goes as
        // Gson JSON under CHAT_DATA, next to the screen size and STREAM_TYPE 2, which the service
        // reads from the intent.
        Intent start = new Intent(main, ScreenRecordService.class).putExtra("COMMAND", 1).putExtra("CHAT_DATA", new Gson().toJson(live))
                .putExtra("screenWidth", 1080).putExtra("screenHeight", 1920).putExtra("STREAM_TYPE", 2);
        // The same controller is reused for the stop, so the stop command reaches this running
        // instance with a new start id of 2.
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
        idleUntil("start of the broadcast", () -> heard.size() == 1);
        assertTrue(heard.get(0) instanceof ScreenRecordInitializedEvent);

        service.withIntent(new Intent(main, ScreenRecordService.class).putExtra("COMMAND", 2)).startCommand(0, 2);
        // the recorder screen closes on the finish, and the post is done once no upload is left
        idleUntil("finish and upload of the broadcast", () -> heard.size() == 3);
        assertEquals(live.ID, ((FinishBroadcastEvent) heard.get(1)).chat.ID);
        assertEquals(live.ID, ((UploadProgressEvent) heard.get(2)).chat.ID);
        // A null progress on the last upload event is what the test treats as nothing left to
        // upload.
        assertNull(((UploadProgressEvent) heard.get(2)).progress);
        service.destroy();
    }

    /**
     * Creates a post with a title under the signed-in profile and blocks until ChatProxy calls
     * back. A one-slot array carries the chat out, because the anonymous callback can only write
     * through an effectively final local.
     */
    private Chat livePost() throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(ChatProxy.TITLE, "My screen"));
        Chat[] made = new Chat[1];
        CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(AppConfiguration.get().PROFILE_ID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                made[0] = chat;
                done.countDown();
            }
        });
        // If no callback arrives within 10 seconds, the test fails here instead of going on with a
        // null post.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return made[0];
    }
}
