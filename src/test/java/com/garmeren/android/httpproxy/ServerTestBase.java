/*
 * Gives each server-backed proxy test a fresh app state: before it, the cached configuration is
 * cleared, a WebServiceStub server is started and its configuration JSON is fetched synchronously
 * and parsed into AppConfiguration; after it, the server is stopped, calls still in flight are
 * waited out and the ActiveAndroid database is disposed. The helpers wrap the app's asynchronous
 * proxy calls the same way: each hands over a callback that stores the answer and counts down a
 * latch, then await blocks for at most 10 seconds and idles the Robolectric main looper. signUp
 * has to come before helpers that act as a user, since it sets ACCOUNT_ID and PROFILE_ID.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.CacheStub;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stub.WebServiceStub;

/**
 * Runs the app (ApplicationContext.onCreate has opened the database and the http client) against
 * the server stand-in, with the config json fetched from its hotfix path and applied as the splash
 * screen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Set anew in startApp for every test; its port goes into the configuration URL.
     */
    protected WebServiceStub server;

    @Before
    public void startApp() throws Exception {
        // Sets the cache's configuration to null before a new one is parsed, so each test starts
        // from the server's JSON.
        CacheStub.getInstance().setAppConfiguration(null);
        // Port 0 is passed and the real port is read back with getPort, so the URL below always
        // points at this test's server.
        server = WebServiceStub.start(0);
        // callSync waits for the body, so the configuration is applied before any test code runs.
        String json = CommonProxy.getInstance().callSync("http://localhost:" + server.getPort() + "/hotfix/garmeren.json");
        AppConfiguration.get().parseInitData(json);
    }

    @After
    public void stopApp() throws InterruptedException {
        // The order matters: the server stops first, then the client's running calls are waited
        // out, and only then is the database disposed, so no late answer writes while it is being
        // torn down.
        server.stop();
        awaitCalls();
        ActiveAndroid.dispose();
    }

    /** Waits (at most 10 s) until the app's calls in flight have ended: an answer coming later would write into the next test's database. */
    public static void awaitCalls() throws InterruptedException {
        // Polls every 20 ms; a null client means nothing was ever sent, and after 10000 ms it
        // returns without failing, so teardown goes on.
        for (long end = System.currentTimeMillis() + 10000; BaseProxy.client != null && BaseProxy.client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }

    /** Shown with a size and wholly inside the screen's window. */
    public static boolean onScreen(Activity screen, View view) {
        // getGlobalVisibleRect returns only the visible part, so equal width and height mean
        // nothing is clipped; a 100-px-high view with 60 px visible gives a rect height of 60 and
        // false.
        Rect rect = new Rect();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(rect)
                && rect.height() == view.getHeight() && rect.width() == view.getWidth() && rect.bottom <= screen.getWindow().getDecorView().getHeight();
    }

    /** A finger's tap on the middle of view, which is shown wholly inside the screen's window. */
    public static void tap(Activity screen, View view) {
        Rect at = new Rect();
        // The assert both checks visibility and fills at with the view's screen rectangle, whose
        // centre is then tapped.
        assertTrue("on screen", onScreen(screen, view) && view.getGlobalVisibleRect(at));
        // Down at time 0 and up at 10 ms at the same point make a short tap rather than a drag;
        // both go through the decor view, so the hierarchy routes them as it would a real touch.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
        // Idling the main looper runs the click handlers and anything they post before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A comment of the given type with its message, sent through the app's proxy to a chat of the event (within 10 s). */
    public static void comment(Long eventId, Long chatId, int type, String message) throws InterruptedException {
        List<NameValue> values = NameValue.list();
        // The comment's text is sent as the message field.
        values.add(new NameValue("message", message));
        CountDownLatch sent = new CountDownLatch(1);
        CommentProxy.getInstance().sendComment(eventId, chatId, type, 1, values, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // The comment handed back is not kept; the latch only signals that the send has
                // finished.
                sent.countDown();
            }
        });
        await(sent);
    }

    protected static void await(CountDownLatch latch) throws InterruptedException {
        // latch.await returns false on timeout, so a server that never answers fails with this
        // message instead of hanging.
        assertTrue("no answer within 10 s", latch.await(10, TimeUnit.SECONDS));
        // Idling afterwards runs work the callback posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the latch opens: the chain's answers are posted to the main thread. */
    protected static void awaitOnMain(CountDownLatch latch) throws InterruptedException {
        // Blocking in latch.await here would never see the answer, because the looper that
        // delivers it runs on this thread only when idle() is called; so it idles, sleeps 20 ms
        // and checks again until the count is 0 or 10000 ms pass.
        for (long end = System.currentTimeMillis() + 10000; latch.getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        // The count is checked rather than the loop's exit reason, so a latch opened on the last
        // idle still passes.
        assertEquals("no answer within 10 s", 0, latch.getCount());
    }

    /**
     * Lets a test pass a lambda that starts a call with the callback that id() supplies.
     */
    protected interface Call<T> {
        void run(T callback);
    }

    /** The id a chain call (ChainUtil with an IDCallback) answers with: not empty, within 10 s. */
    protected static String id(Call<IDCallback> call) throws InterruptedException {
        String[] id = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        call.run(new IDCallback() {
            @Override
            public void callback(boolean success, String newId, String info) {
                // A failed call is stored as null, so the assert below fails both on failure and
                // on an empty id; info is ignored.
                id[0] = success ? newId : null;
                done.countDown();
            }
        });
        awaitOnMain(done);
        assertFalse(id[0] == null || id[0].isEmpty());
        return id[0];
    }

    /** The chats of an event (of its room, when one is given), newest first, as the app's list loads them from the stand-in. */
    protected static List<Chat> chatList(Long eventId, Long roomId) {
        AtomicReference<List<Chat>> got = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        ChatProxy.getInstance().getList(eventId, roomId, null, true, new ChatListCallback() {
            @Override
            public void callback(List<Chat> chatList) {
                got.set(chatList);
                listed.countDown();
            }
        });
        // await throws InterruptedException, which this method does not declare, so it is rethrown
        // as an AssertionError that fails the test.
        try {
            await(listed);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return got.get();
    }

    /** An event of the signed-in user, made through the app's proxy. */
    public static Event addEvent(String title, NameValue... fields) throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        // The title goes first, then the extra fields in the order given.
        params.addAll(Arrays.asList(fields));
        // The list is turned back into the array that eventApi's varargs take, with a null id for
        // a new event.
        return eventApi(null, params.toArray(new NameValue[0]));
    }

    /** Event id (a new one when null) with the given fields, saved through the app's proxy, as the server has it then. */
    public static Event eventApi(Long id, NameValue... fields) throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.addAll(Arrays.asList(fields));
        AtomicReference<Event> added = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(id, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                added.set(event);
                done.countDown();
            }
        });
        await(done);
        return added.get();
    }

    /** Chat id of event eventId (a new one when id is null) with the given fields, saved through the app's proxy, as the server answers it. */
    public static Chat chatApi(Long eventId, Long id, NameValue... fields) throws InterruptedException {
        List<NameValue> params = NameValue.list();
        params.addAll(Arrays.asList(fields));
        AtomicReference<Chat> added = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Comments delivered with the chat are dropped; only the chat is returned.
        ChatProxy.getInstance().chatApi(eventId, id, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                added.set(chat);
                done.countDown();
            }
        });
        await(done);
        return added.get();
    }

    /** The stand-in's answer to an sns command that the app's EventProxy.snsApi sends for a subscriber. */
    public static String sns(String command, String subscriber, String keywords) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The callback only counts down; the answer text is read from its result field once await
        // returns.
        CommandCallback answer = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        EventProxy.getInstance().snsApi(command, subscriber, keywords, answer);
        await(done);
        return answer.result;
    }

    /** The stand-in's answer to an iCMD that the app's EventProxy.command sends on event id. */
    public static CommandCallback command(long id, String command) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CommandCallback answer = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        EventProxy.getInstance().command(id, command, null, null, true, answer);
        await(done);
        // The whole callback is returned, so tests can read ret, error and filled lists such as
        // likes.
        return answer;
    }

    /** The keywords that a subscriber (a device's endpoint) is subscribed to, read back with the app's sns "get". */
    public static List<String> subscriptions(String endpoint) throws InterruptedException {
        List<String> keywords = new ArrayList<>();
        // Expects an object whose result object holds a subscriptions array of objects with a
        // keyword string; another shape throws and fails the test. For example
        // {"result":{"subscriptions":[{"keyword":"a"}]}} gives [a].
        for (JsonElement subscription : new JsonParser().parse(sns("get", endpoint, null)).getAsJsonObject()
                .getAsJsonObject("result").getAsJsonArray("subscriptions"))
            keywords.add(subscription.getAsJsonObject().get("keyword").getAsString());
        return keywords;
    }

    /**
     * A callback that only counts the latch down, for calls whose ret and error the test reads off
     * the callback afterwards.
     */
    protected static BaseCallback counting(CountDownLatch done) {
        return new BaseCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
    }

    /**
     * Signs up through UserProxy and keeps the user and profile as LoginActivity does on success.
     */
    protected User signUp(String email, String password) throws InterruptedException {
        AtomicReference<User> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Every account gets the names Ann and Lee whatever the email, which later name checks
        // compare against.
        UserProxy.getInstance().regitster(email, password, "Ann", "Lee", null, null, null, null, null, null, new LoginCallback() {
            @Override
            public void callback(Event profile, User user, String account, String mail, String pwd, String token) {
                // On a refused sign-up user is null: nothing is saved, the ids keep their old
                // values, and null is returned; profile is read only when a user came back.
                if (user != null) {
                    // Saving the user and setting ACCOUNT_ID and PROFILE_ID are the steps that the
                    // later calls of a test rely on.
                    DaoCore.save(user);
                    AppConfiguration.get().ACCOUNT_ID = user.ID;
                    AppConfiguration.get().PROFILE_ID = profile.ID;
                }
                got.set(user);
                done.countDown();
            }
        });
        await(done);
        return got.get();
    }

    /** A device's content provider that the screens only query: the rest answers nothing. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates report zero rows and store nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
