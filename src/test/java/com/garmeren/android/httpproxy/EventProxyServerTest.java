/*
 * Exercises EventProxy against the server that ServerTestBase runs. The tests add an event, find
 * it in the local cache and by keyword, refuse an unknown event id, serve a loaded list after the
 * server stops, and clear a command. Every proxy call answers through a callback, so the helpers
 * wait on a one-count latch that the callback releases, then hand back what it delivered.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class EventProxyServerTest extends ServerTestBase {

    /**
     * Returns the callback itself so a test can read its ret field, which these tests expect to be
     * 1 when the server accepts the event and 0 when it refuses.
     */
    private EventCallback addEvent(Long id, String title, AtomicReference<Event> got) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        EventCallback callback = new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(event);
                done.countDown();
            }
        };
        // With a null id the server creates the event; with an id it has no record of, it refuses
        // it.
        EventProxy.getInstance().eventApi(id, params, callback);
        await(done);
        return callback;
    }

    private List<Event> list(String keywords, boolean force) throws InterruptedException {
        AtomicReference<List<Event>> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().getList(keywords, 0, force, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                got.set(events);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    @Test
    public void addedEventIsStoredAndListed() throws Exception {
        signUp("ann@example.com", "secret");
        AtomicReference<Event> added = new AtomicReference<>();
        assertEquals(1, addEvent(null, "Picnic by the lake", added).ret);
        // The title comes back in DeviceName, both in the server's answer and in the cached copy
        // looked up by the new ID.
        assertEquals("Picnic by the lake", added.get().DeviceName);
        assertEquals("Picnic by the lake", EventProxy.getInstance().getEventInCache(added.get().ID).DeviceName);

        // The lower-case keyword still matches the capitalised title.
        List<Event> found = list("picnic", true);
        assertEquals(1, found.size());
        assertEquals(added.get().ID, found.get(0).ID);
    }

    @Test
    public void unknownEventIsRefused() throws Exception {
        signUp("ann@example.com", "secret");
        // Starts non-null, so the null asserted below shows the callback ran and delivered null
        // for the refusal.
        AtomicReference<Event> got = new AtomicReference<>(new Event());
        assertEquals(0, addEvent(99999L, "Nowhere", got).ret);
        assertNull(got.get());
    }

    @Test
    public void loadedListIsServedWhenTheServerIsGone() throws Exception {
        signUp("ann@example.com", "secret");
        addEvent(null, "Picnic by the lake", new AtomicReference<>());
        list("picnic", true);
        // With the server stopped, the same forced query is still answered, from what the first
        // load stored.
        server.stop();
        assertEquals(1, list("picnic", true).size());
    }

    @Test
    public void clearedCommandLeavesNoCacheRow() throws Exception {
        signUp("ann@example.com", "secret");
        assertEquals(1, command(1037556L, Entry.COMMAND_BELONG_2_SOMEONE).ret);
        EventProxy.getInstance().clearCommand(1037556L, Entry.COMMAND_BELONG_2_SOMEONE, null, null);
        // The cleared command's cache row is the one whose key holds the iCMD action; none may
        // remain.
        assertNull(new Select().from(Cache.class).where("key like ?", "&action=iCMD%").executeSingle());
    }
}
