/*
 * Sends, lists and deletes comments on one chat of the profile event through CommentProxy, with
 * each call made synchronous by a latch. The helpers send, list and delete fix the chat and type
 * arguments, so the tests vary only the event, the message and the refresh flag. The tests check
 * that a comment is listed until it is deleted and that a deleted comment is gone from the cached
 * list even after the server stops. They also check that another user's delete is refused with ret
 * 0.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class CommentProxyServerTest extends ServerTestBase {
    /**
     * send and list share this chat id, so listing finds exactly what was sent.
     */
    private static final Long CHAT = 5L;

    private Comment send(Long eventId, String message) throws InterruptedException {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue(CommentProxy.MESSAGE, message));
        AtomicReference<Comment> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The 2 and null are passed the same way in list, so sending and listing address the same
        // comments.
        CommentProxy.getInstance().sendComment(eventId, CHAT, 2, null, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                got.set(comment);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    private List<Comment> list(Long eventId, boolean refresh) throws InterruptedException {
        AtomicReference<List<Comment>> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // refresh is the only argument callers vary, and false is used where a test reads the list
        // without forcing a refresh.
        CommentProxy.getInstance().getList(eventId, CHAT, 2, null, refresh, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                got.set(comments);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    private int delete(Long eventId, Long cid) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The callback from counting releases the latch, and its ret is read after the wait: 1
        // when the delete went through, 0 when it was refused.
        BaseCallback callback = counting(done);
        CommentProxy.getInstance().deleteComment(eventId, cid, callback);
        await(done);
        return callback.ret;
    }

    @Test
    public void commentIsListedUntilDeleted() throws Exception {
        signUp("ann@example.com", "secret");
        Long eventId = AppConfiguration.get().PROFILE_ID;
        Comment comment = send(eventId, "nice");
        assertEquals("nice", comment.Message);
        List<Comment> comments = list(eventId, true);
        assertEquals(1, comments.size());
        assertEquals(comment.ID, comments.get(0).ID);

        // A ret of 1 means the delete went through, after which the refreshed list must be empty.
        assertEquals(1, delete(eventId, comment.ID));
        assertTrue(list(eventId, true).isEmpty());
    }

    @Test
    public void deletingDropsTheCachedCopy() throws Exception {
        signUp("ann@example.com", "secret");
        Long eventId = AppConfiguration.get().PROFILE_ID;
        Comment comment = send(eventId, "nice");
        assertEquals(1, list(eventId, false).size());
        delete(eventId, comment.ID);
        // With the server stopped, the second list can only come from the cache, so an empty
        // result shows that deleting removed the comment there too.
        server.stop();
        assertTrue(list(eventId, false).isEmpty());
    }

    @Test
    public void anotherUsersCommentIsNotDeleted() throws Exception {
        signUp("ann@example.com", "secret");
        Comment comment = send(AppConfiguration.get().PROFILE_ID, "nice");
        // Bob signs up after Ann has posted, so his delete of Ann's comment must return 0.
        signUp("bob@example.com", "secret");
        assertEquals(0, delete(AppConfiguration.get().PROFILE_ID, comment.ID));
    }
}
