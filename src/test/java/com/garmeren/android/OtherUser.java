/*
 * Plays a second account in the app's tests. It signs the account up through the app's proxy, can
 * record it as the app's signed-in user, and puts it on the chat server through an IRCConnection
 * whose callbacks all feed one queue. Joins, parts, quits and messages land in heard as text, and
 * hear and next drain that queue from the test thread. onMessage first reassembles numbered parts,
 * so a long message is queued only when it is whole. Sign up every other user before calling
 * signIn, because each sign-up takes over the proxy's session.
 */
package com.garmeren.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.irc.IRCCallback;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.irc.IRCConstants;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user of the stand-in other than the app's own: signed up through the app's proxy (its session is the app's until
 * the next sign-up), and on the chat server as a second device through the app's IRCConnection, under the kind of nick
 * IMService gives ("A" + account id + "t" + five characters).
 */
class OtherUser implements IRCCallback {
    final User user;
    final Event profile;
    /** Connects as the app's IRCConnection does, but leaves alone its connecting flag, which is the app's (IMService skips an attempt while it is set). */
    final IRCConnection irc = new IRCConnection(this) {
        @Override
        public void connect(String host) {
            // The override declares no checked exceptions, so any failure of the host-and-port
            // connect is rethrown as a test failure.
            try {
                connect(host, IRCConstants.IRC_PORT);
            } catch (Exception e) {
                throw new AssertionError("not on the chat server", e);
            }
        }

        @Override
        public void onConnect() {
        }
    };
    /**
     * Events in arrival order: "join:", "part:" or "quit:" plus the sender's nick, or a message's
     * whole text.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Long messages still missing parts, keyed by message id, with one slot per index; an entry is
     * removed once it is complete.
     */
    private final Map<String, String[]> parts = new HashMap<>();

    private OtherUser(User user, Event profile) {
        this.user = user;
        this.profile = profile;
    }

    static OtherUser signUp(String name) throws InterruptedException {
        // Slots for the callback's user and profile event; they are filled before the latch is
        // released, so the code after await sees them.
        final Object[] got = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // The lower-cased name gives both the e-mail address and the fifth argument.
        UserProxy.getInstance().regitster(name.toLowerCase() + "@example.com", "secret", name, "Lee", name.toLowerCase(), "en", "", "", "", "0",
                new LoginCallback() {
                    @Override
                    public void callback(Event node, User user, String fname, String lname, String iconurl, String pwd) {
                        got[0] = user;
                        got[1] = node;
                        done.countDown();
                    }
                });
        // Fails the test if the callback has not come within 10 s; a callback that brings a null
        // user fails on the next line.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull("sign-up of " + name, got[0]);
        return new OtherUser((User) got[0], (Event) got[1]);
    }

    /** Signs up the app's own user and stores it as signed in, as StartTest does; the next launch opens the main screen. */
    static OtherUser signIn(String name) throws InterruptedException {
        // Must come after every other user's sign-up: the proxy's session belongs to whoever
        // signed up last, and the app has to act as this user.
        OtherUser me = signUp(name);
        // Stores the user locally and points the configuration at its account and profile; save
        // persists both, so the next launch finds them.
        DaoCore.save(me.user);
        AppConfiguration.get().ACCOUNT_ID = me.user.ID;
        AppConfiguration.get().PROFILE_ID = me.profile.ID;
        AppConfiguration.save();
        return me;
    }

    String nick() {
        // "tother" fills the five characters after "t", so the account with ID 12 is "A12tother".
        return "A" + user.ID + "tother";
    }

    void connect() throws InterruptedException {
        irc.setNickname(nick());
        irc.setIdent(nick());
        irc.connect("localhost");
        assertTrue("on the chat server", irc.isConnected());
    }

    /** Waits (at most 10 s, the app's looper going on) for the next message, join or part heard that holds part. */
    String hear(String part) throws InterruptedException {
        // Lines that don't hold part are polled and dropped, so an earlier join that did not match
        // is gone for later calls.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Short polls let StartHost.idle run the app between them.
            String line = heard.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.contains(part))
                return line;
            StartHost.idle(0);
        }
        throw new AssertionError("heard nothing with " + part);
    }

    /** The next message, join or part heard, or null. */
    String next() {
        return heard.poll();
    }

    public void onConnect(boolean success) {
    }

    public void onRegister() {
    }

    public void onDisonnect() {
    }

    public void onJoin(String sender) {
        // The sender keeps its full nick, so hear("join:A" + id + "t") matches the app's user
        // whatever its five-character tail is.
        heard.add("join:" + sender);
    }

    public void onPart(String sender) {
        heard.add("part:" + sender);
    }

    public void onQuit(String sender) {
        heard.add("quit:" + sender);
    }

    /** Parts of a long message ("id|count|index|text", as IMService sends them) are heard once all have come. */
    public void onMessage(String message) {
        // DOTALL lets the text part span newlines.
        Matcher part = Pattern.compile("(\\d+)\\|(\\d+)\\|(\\d+)\\|(.*)", Pattern.DOTALL).matcher(message);
        // Anything not shaped like a part is queued as it is.
        if (!part.matches()) {
            heard.add(message);
            return;
        }
        // The first part seen for an id sizes the array from its count, and later parts reuse that
        // array. For example, "7|2|1|world" followed by "7|2|0|hello " fills slot 1 and then slot
        // 0, and queues "hello world".
        String[] texts = parts.computeIfAbsent(part.group(1), id -> new String[Integer.parseInt(part.group(2))]);
        texts[Integer.parseInt(part.group(3))] = part.group(4);
        // The message is queued only when no slot is still null; a repeated index just overwrites
        // its slot.
        if (!Arrays.asList(texts).contains(null)) {
            parts.remove(part.group(1));
            heard.add(String.join("", texts));
        }
    }
}
