/*
 * Wraps IRCClient to pass connection, membership and message events to a single IRCCallback,
 * logging each one. connect raises a static connecting flag that onConnect or a failed connect
 * clears. quitServer runs the quit on a new thread, and a lock-guarded flag makes dispose wait: a
 * dispose asked for during a quit is carried out in onDisconnect. A case-insensitive pattern of
 * the current nick, rebuilt when the nick is set and on registration, lets isMentioned find the
 * nick as a separate word.
 */
package com.garmeren.android.irc;

import com.garmeren.android.irc.socket.IRCClient;
import com.garmeren.android.irc.socket.NickAlreadyInUseException;
import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IRCConnection extends IRCClient {
    private static final String TAG = "IRCConnection";
    /**
     * Static, so every instance shares it and one connection's attempt overwrites another's state.
     */
    private static boolean isConnecting = false;
    private IRCCallback mCallback;
    /**
     * While true, MOTD start (375) and body (372) replies are skipped; end of MOTD (376) clears
     * it.
     */
    private boolean ignoreMOTD = true;
    /**
     * Both flags are only read and written while holding isQuittingLock.
     */
    private boolean isQuitting = false;
    private boolean disposeRequested = false;
    public String currentTarget;
    private final Object isQuittingLock = new Object();
    private String userName;
    private Pattern mNickMatch;

    public IRCConnection(IRCCallback callback) {
        setAutoNickChange(true);
        mCallback = callback;
        setFinger("Confuse");
        // Built from getNick() at construction, so the pattern begins with whatever nick the
        // client holds before setNickname.
        updateNickMatchPattern();
    }

    // connect to server
    @Override
    public void connect(String host) {
        try {
            isConnecting = true;
            // Failure resets the flag and reports onConnect(false) to the callback; the
            // onConnect() override clears the flag on success.
            super.connect(host, IRCConstants.IRC_PORT);
        } catch (Exception e) {
            e.printStackTrace();
            isConnecting = false;
            if (mCallback != null)
                mCallback.onConnect(false);
        }
    }

    public static boolean isConnecting() {
        return isConnecting;
    }

    @Override
    protected void handleLine(String line)
            throws NickAlreadyInUseException, IOException {
        super.handleLine(line);
    }

    public void setNickname(String username) {
        // The pattern is rebuilt from getNick() after setName; userName is what onQuit compares
        // against to tell this client's quit from others'.
        setName(username);
        updateNickMatchPattern();
        userName = username;
    }

    public void setRealName(String realName) {
        setVersion(realName);
    }

    public void setIdent(String ident) {
        setLogin(ident);
    }

    @Override
    public void onConnect() {
        isConnecting = false;
        CLog.i(TAG, "On connect");
        if (mCallback != null)
            mCallback.onConnect(true);
    }

    @Override
    public void onRegister() {
        super.onRegister();
        CLog.i(TAG, "On register");
        // Rebuilt because auto nick change, turned on in the constructor, may have given the
        // client a different nick.
        updateNickMatchPattern();
        try {
            // The interrupt is swallowed, so the callback below still runs after an interrupted
            // pause.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        if (mCallback != null)
            mCallback.onRegister();
    }

    @Override
    protected void onJoin(String target, String sender, String login, String hostname) {
        CLog.i(TAG, "On join:\ntarget:" + target + " sender:" + sender);
        // Overwritten on every join event, whoever joined, so it holds the channel of the latest
        // join seen.
        currentTarget = target;
        if (mCallback != null)
            mCallback.onJoin(sender);
    }

    @Override
    protected void onPart(String target, String sender, String login, String hostname) {
        CLog.i(TAG, "On part:\ntarget: " + target + " sender: " + sender);
        if (mCallback != null)
            mCallback.onPart(sender);
    }

    @Override
    protected void onMessage(String target, String sender, String login,
                             String hostname, String text) {
        CLog.i(TAG, "On message:" + "\ntarget:" + target
                + " sender:" + sender + " login:" + login
                + " hostname:" + hostname + " text:" + text);
        if (mCallback != null)
            mCallback.onMessage(text);
    }

    @Override
    protected void onPrivateMessage(String sender, String login,
                                    String hostname, String target, String text) {
        CLog.i(TAG, "On private : " + sender + " to "
                + target + " say: " + text);
        // Routed to the same onMessage as channel messages, so the callback cannot tell them
        // apart.
        if (mCallback != null)
            mCallback.onMessage(text);
    }

    @Override
    protected void onQuit(String sourceNick, String sourceLogin,
                          String sourceHostname, String reason) {
        CLog.i(TAG, "On quit : " + sourceNick + " because : " + reason);
        // sourceNick must be non-null. userName stays null until setNickname, so before then every
        // quit goes to onQuit, including this client's own.
        if (sourceNick.equals(userName)) {
            if (mCallback != null)
                mCallback.onDisonnect();
        } else {
            if (mCallback != null)
                mCallback.onQuit(sourceNick);
        }
    }

    @Override
    protected void onUnknown(String line) {
        CLog.e(TAG, "onUnknown : " + line);
    }

    @Override
    protected void onServerResponse(int code, String response) {
        // Reply 4 is treated as finished registration and runs the onRegister override, which
        // notifies the callback; other codes are not acted on.
        if (code == 4) {
            onRegister();
        } else if (((code == 375) || (code == 372))
                && ignoreMOTD) {
            // ignore MOTD by default
        } else if ((code == 376) && ignoreMOTD) {
            ignoreMOTD = false;
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        CLog.i(TAG, "on disconnect");
        // Ends the quit state and carries out a dispose that was deferred while the quit ran;
        // disposeRequested is left set.
        synchronized (isQuittingLock) {
            isQuitting = false;
            if (disposeRequested)
                super.dispose();
        }
        if (mCallback != null)
            mCallback.onDisonnect();
    }

    @Override
    public void quitServer() {
        quitServer("Goodbye");
    }

    @Override
    public void quitServer(final String reason) {
        synchronized (isQuittingLock) {
            // Set before the thread starts, so a dispose() that comes during the quit is deferred
            // to onDisconnect instead of running at once.
            isQuitting = true;
        }
        // The caller returns at once; the quit itself runs on this new thread.
        Thread quitThread = new Thread() {
            @Override
            public void run() {
                superClassQuitServer(reason);
            }
        };
        quitThread.start();
    }

    /**
     * Gives the anonymous thread a route to the base quitServer, bypassing this class's override,
     * which would start yet another thread.
     */
    private final void superClassQuitServer(String reason) {
        super.quitServer(reason);
    }

    public boolean isMentioned(String message) {
        // Case-insensitive match of the nick bounded by start, end, whitespace or the listed
        // punctuation: nick bob matches "Bob, hi" and "hi bob!" but not "bobby".
        Matcher matcher = mNickMatch.matcher(message);
        return matcher.find();
    }

    private void updateNickMatchPattern() {
        // Pattern.quote keeps regex characters in a nick, such as [ or |, literal.
        mNickMatch = Pattern.compile("(?:^|[\\s?!'\ufffd:;,.])" + Pattern.quote(getNick())
                + "(?:[\\s?!'\ufffd:;,.]|$)", Pattern.CASE_INSENSITIVE);
    }

    @Override
    public void dispose() {
        synchronized (isQuittingLock) {
            // During a quit this only records the request; onDisconnect then disposes.
            if (isQuitting)
                disposeRequested = true;
            else
                super.dispose();
        }
    }
}
