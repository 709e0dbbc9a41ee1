/*
 * Creates a like on the signed-up user's profile event with LikeProxy.likeApi and reads it back
 * with getLike. The first test reads it straight from the server, and the second reads it after a
 * rename. into adapts a reference and a latch to LikeCallback, so each call can be awaited.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Like;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class LikeProxyServerTest extends ServerTestBase {

    /**
     * The callback stores whatever like it receives, null included, before releasing the latch, so
     * once done is awaited the reference has always been written.
     */
    private static LikeCallback into(AtomicReference<Like> got, CountDownLatch done) {
        return new LikeCallback() {
            @Override
            public void callback(Like like) {
                got.set(like);
                done.countDown();
            }
        };
    }

    @Test
    public void addedLikeIsReadBackFromTheServer() throws Exception {
        signUp("ann@example.com", "secret");
        Long eventId = AppConfiguration.get().PROFILE_ID;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Fans"));
        AtomicReference<Like> added = new AtomicReference<>();
        CountDownLatch sent = new CountDownLatch(1);
        // A null like id makes a new like titled Fans.
        LikeProxy.getInstance().likeApi(eventId, null, params, into(added, sent));
        await(sent);
        // The new like's FollowingID must be the event it was made on.
        assertEquals(eventId, added.get().FollowingID);

        AtomicReference<Like> read = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // This longer getLike form takes the extra ':?' and true arguments, and must return the
        // same id and title.
        LikeProxy.getInstance().getLike(eventId, added.get().ID, ":?", true, into(read, loaded));
        await(loaded);
        assertEquals(added.get().ID, read.get().ID);
        assertEquals("Fans", read.get().Title);
    }

    @Test
    public void renamedLikeIsServedRenamedFromTheCache() throws Exception {
        signUp("bea@example.com", "secret");
        Long eventId = AppConfiguration.get().PROFILE_ID;
        AtomicReference<Like> added = new AtomicReference<>();
        CountDownLatch sent = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Fans"));
        LikeProxy.getInstance().likeApi(eventId, null, params, into(added, sent));
        await(sent);
        CountDownLatch renamed = new CountDownLatch(1);
        params = NameValue.list();
        params.add(new NameValue(LikeProxy.TITLE, "Friends"));
        // Passing the like's id renames it in place, and the like the callback returns is not
        // kept.
        LikeProxy.getInstance().likeApi(eventId, added.get().ID, params, into(new AtomicReference<>(), renamed));
        await(renamed);

        AtomicReference<Like> read = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // The shorter getLike form must already return the new title, so the rename updated the
        // copy it serves.
        LikeProxy.getInstance().getLike(eventId, added.get().ID, into(read, loaded));
        await(loaded);
        assertEquals("Friends", read.get().Title);
    }
}
