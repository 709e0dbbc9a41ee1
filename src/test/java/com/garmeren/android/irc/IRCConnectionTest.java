/*
 * Runs IRCConnection against a minimal IRC server that the test runs on a background thread, and
 * records every IRCCallback call as a string in a queue. serve() accepts one client, reads the
 * nick from the first line and skips the second, either refuses the nick once with a 433 reply or
 * hangs up at once, then sends the 001 and 004 lines. After that the test reads and writes the
 * peer's socket directly, and next() takes callback events in order, waiting up to 5 seconds for
 * each.
 */
package com.garmeren.android.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * IRCConnection against a tiny IRC server on this machine, at the port the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class IRCConnectionTest {
    /**
     * Filled from the connection's threads and drained by next(), so a blocking queue hands events
     * over safely and keeps their order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServerSocket server;
    /**
     * These are volatile because the server thread sets them and the test thread reads them once
     * the callbacks show the exchange got that far.
     */
    private volatile Socket peer;
    private volatile BufferedReader in;
    private volatile Writer out;
    private IRCConnection conn;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket();
        // Lets the fixed port be bound again straight after the previous test closed it, where a
        // socket in TIME_WAIT could otherwise block the bind.
        server.setReuseAddress(true);
        // The fixed IRC_PORT is used because connect takes only a host; setup fails if something
        // else already listens there.
        server.bind(new InetSocketAddress("localhost", IRCConstants.IRC_PORT));
        conn = new IRCConnection(new IRCCallback() {
            public void onConnect(boolean success) { events.add("connect:" + success); }
            public void onRegister() { events.add("register"); }
            public void onDisonnect() { events.add("disconnect"); }
            public void onJoin(String sender) { events.add("join:" + sender); }
            public void onPart(String sender) { events.add("part:" + sender); }
            public void onQuit(String sender) { events.add("quit:" + sender); }
            public void onMessage(String message) { events.add("message:" + message); }
        });
        conn.setNickname("alice");
        conn.setIdent("alice");
    }

    @After
    public void tearDown() throws Exception {
        // The connection is disposed before the server socket closes; peer stays null when no
        // accept happened.
        conn.dispose();
        server.close();
        if (peer != null) {
            peer.close();
        }
    }

    /** Accepts the client and answers its registration, first refusing the nick when asked. */
    private void serve(final boolean nickTaken, final boolean hangUp) {
        new Thread() {
            @Override
            public void run() {
                try {
                    peer = server.accept();
                    // A 5-second read timeout keeps readLine from blocking forever if the client
                    // stops sending.
                    peer.setSoTimeout(5000);
                    if (hangUp) {
                        peer.close();
                        return;
                    }
                    in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
                    out = new OutputStreamWriter(peer.getOutputStream(), "UTF-8");
                    // substring(5) cuts a five-character prefix off the first line to get the
                    // nick; the next line is read and ignored.
                    String nick = in.readLine().substring(5);
                    in.readLine();
                    if (nickTaken) {
                        // Reply 433 refuses the nick; the client must then send a new one, whose
                        // line is read the same way.
                        send(":srv 433 * " + nick + " :Nickname is already in use");
                        nick = in.readLine().substring(5);
                    }
                    // The welcome lines use the nick the client ended up with; the tests then
                    // expect the register event.
                    send(":srv 001 " + nick + " :Welcome");
                    send(":srv 004 " + nick + " srv v1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void send(String line) throws Exception {
        out.write(line + "\r\n");
        out.flush();
    }

    private String next() throws Exception {
        // Returns null after 5 seconds, so an assertEquals on it fails instead of hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsJoinsAndChannelMessageReachesCallback() throws Exception {
        serve(false, false);
        conn.connect("localhost");
        // register is expected before connect:true, so the callback order is part of what is
        // tested.
        assertEquals("register", next());
        assertEquals("connect:true", next());

        conn.joinChannel("#pir1");
        // in is set once serve has got past registration, which the register event already shows.
        assertEquals("JOIN #pir1", in.readLine());
        send(":alice!alice@local JOIN :#pir1");
        assertEquals("join:alice", next());
        // currentTarget must follow the channel that was joined.
        assertEquals("#pir1", conn.currentTarget);

        // The client must answer PING with PONG and the same token.
        send("PING :srv");
        assertEquals("PONG :srv", in.readLine());
        // The message text, here a JSON string, must reach onMessage unchanged, without the sender
        // and channel.
        send(":bob!bob@local PRIVMSG #pir1 :{\"action\":3}");
        assertEquals("message:{\"action\":3}", next());
        conn.sendMessage("#pir1", "hi there");
        assertEquals("PRIVMSG #pir1 :hi there", in.readLine());

        // quitServer sends QUIT; disconnect is reported only after the peer closes the socket.
        conn.quitServer();
        assertEquals("QUIT :Goodbye", in.readLine());
        peer.close();
        assertEquals("disconnect", next());
    }

    @Test
    public void takenNickIsReplacedAndMentionsFollowTheNewNick() throws Exception {
        serve(true, false);
        conn.connect("localhost");
        assertEquals("register", next());
        // The new nick is the old one with 1 appended: alice becomes alice1.
        assertEquals("alice1", conn.getNick());
        assertTrue(conn.isMentioned("hey alice1, look"));
        // alice10 must not count as a mention of alice1, so a longer word that merely starts with
        // the nick is not a mention.
        assertFalse(conn.isMentioned("hey alice10"));
    }

    @Test
    public void serverHangingUpBeforeRegistrationReportsFailedConnect() throws Exception {
        serve(false, true);
        conn.connect("localhost");
        // Hanging up before registration must report connect:false and leave isConnecting false.
        assertEquals("connect:false", next());
        assertFalse(IRCConnection.isConnecting());
    }
}
