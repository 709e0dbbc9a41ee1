/*
 * Runs the chat connection as a started service. Static helpers turn each request into an explicit
 * intent, and onStartCommand dispatches it by action to a handle method on the main thread, which
 * moves network work onto short-lived threads. Incoming IRC events arrive through ServiceCallback;
 * chat lines pass through ParseTool, which reassembles numbered fragments, and every event ends up
 * on postHandler, which posts it to the EventBus. isActive, isKeepAlive, mChannel, mIRCConn and
 * mReconnThread are shared by the handlers, the callbacks and the reconnection paths. A lost
 * connection is retried by a one-second ReconnectionThread when online, or by a connectivity
 * receiver when offline.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.IMQuitEvent;
import com.garmeren.android.irc.IRCCallback;
import com.garmeren.android.irc.IRCConnection;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
    public static final String TAG = "IMService";

    /**
     * Action strings select the handler in onStartCommand; the extras below carry each action's
     * arguments.
     */
    private static final String ACTION_CONNECT = "com.garmeren.android.im.action.connect";
    private static final String ACTION_DISCONNECT = "com.garmeren.android.im.action.disconnect";
    private static final String ACTION_JOIN = "com.garmeren.android.im.action.join";
    private static final String ACTION_PART = "com.garmeren.android.im.action.part";
    private static final String ACTION_SEND = "com.garmeren.android.im.action.send";
    private static final String ACTION_KEEPALIVE = "com.garmeren.android.im.action.keepalive";
    private static final String EXTRA_TARGET = "com.garmeren.android.im.extra.target";
    private static final String EXTRA_CHANNEL = "com.garmeren.android.im.extra.channel";
    private static final String EXTRA_MESSAGE = "com.garmeren.android.im.extra.message";
    private static final String EXTRA_KEEPALIVE_FLAG = "com.garmeren.android.im.extra.keepalive.flag";
    /**
     * the string of user
     */
    private String userName;
    /**
     * the string of channel
     */
    private String mChannel;
    private ParseTool mParseTool;
    private NetworkBroadcastReceiver mNetReceiver;
    /**
     * True from any connect request until an accepted disconnect. It decides whether a dropped
     * connection is retried or disposed, and whether onConnect joins mChannel.
     */
    private boolean isActive = false;
    /**
     * While true, disconnect and part requests are ignored, so the connection and channel outlive
     * them.
     */
    private boolean isKeepAlive = false;
    /**
     * irc connection
     */
    private IRCConnection mIRCConn;
    private ServiceCallback mCallback;
    /**
     * Non-null while a retry is pending; handleConnect and handleJoin start no connection while it
     * is set.
     */
    private ReconnectionThread mReconnThread;
    /**
     * Built on the thread that creates the service, so every event below is posted to the EventBus
     * from the main thread, whichever thread the IRC callbacks run on.
     */
    private Handler postHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The what code 0 carries a completed IMPacket whose segments are joined with no
            // separator; codes 1, 2 and 3 carry a nick for join, part and quit.
            if (msg.what == 0) {
                String content = Util.joinString(((IMPacket) msg.obj).segments, "");
                EventBus.getBus().post(new IMMessageEvent(content));
            } else if (msg.what == 1) {
                // The first argument is 1 for a join and -1 for a part; the account id is
                // recovered from the nick by parseAccountId.
                EventBus.getBus().post(new IMJoinPartEvent(1, msg.obj
                        .toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 2) {
                EventBus.getBus().post(new IMJoinPartEvent(-1, msg.obj
                        .toString(), parseAccountId(msg.obj.toString())));
            } else if (msg.what == 3) {
                EventBus.getBus().post(new IMQuitEvent(msg.obj
                        .toString(), parseAccountId(msg.obj.toString())));
            }
        }
    };

    /**
     * Set in onCreate and cleared in onDestroy; getIMID and isConnected read through it and give
     * null or false while no service exists.
     */
    private static IMService instance;

    public IMService() {
    }

    /**
     * Connects unless connected or connecting already (LoginActivity reconnects on sign-in, then MainActivity connects).
     */
    public static void connect(Context context) {
        if (!isConnected() && !IRCConnection.isConnecting())
            start(context, new Intent(ACTION_CONNECT));
    }

    /**
     * Unlike connect, always sends the request; handleConnect then disposes the current connection
     * unless one is being opened.
     */
    public static void reconnect(Context context) {
        start(context, new Intent(ACTION_CONNECT));
    }

    /**
     * Only sets the flag; it neither connects nor disconnects.
     */
    public static void keepAlive(Context context, boolean keepalive) {
        start(context, new Intent(ACTION_KEEPALIVE).putExtra(EXTRA_KEEPALIVE_FLAG, keepalive));
    }

    public static void disconnect(Context context) {
        start(context, new Intent(ACTION_DISCONNECT));
    }

    public static void joinChannel(Context context, String channel) {
        start(context, new Intent(ACTION_JOIN).putExtra(EXTRA_CHANNEL, channel));
    }

    public static void partChannel(Context context) {
        start(context, new Intent(ACTION_PART));
    }

    public static void sendMessage(Context context, String message) {
        start(context, new Intent(ACTION_SEND).putExtra(EXTRA_MESSAGE, message));
    }

    public static void sendMessage(Context context, String target, String message) {
        start(context, new Intent(ACTION_SEND).putExtra(EXTRA_TARGET, target).putExtra(EXTRA_MESSAGE, message));
    }

    /**
     * setClass makes the intent explicit, and each call reaches onStartCommand, creating the
     * service first if needed.
     */
    private static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, IMService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The nick is A, the account id, t and the last five characters of the UDID, e.g. account
        // 42 with a UDID ending in 9f3c1 gives A42t9f3c1, from which parseAccountId reads 42 back.
        this.userName = "A" + AppConfiguration.get().ACCOUNT_ID + "t" + AppConfiguration.get().UDID.substring(AppConfiguration.get().UDID.length() - 5);
        this.mCallback = new ServiceCallback();
        this.mParseTool = new ParseTool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, has no action and matches no
        // branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            handleConnect();
        } else if (ACTION_DISCONNECT.equals(action)) {
            handleDisconnect();
        } else if (ACTION_JOIN.equals(action)) {
            handleJoin(intent.getStringExtra(EXTRA_CHANNEL));
        } else if (ACTION_PART.equals(action)) {
            handlePart();
        } else if (ACTION_SEND.equals(action)) {
            handleSend(intent.getStringExtra(EXTRA_TARGET), intent.getStringExtra(EXTRA_MESSAGE));
        } else if (ACTION_KEEPALIVE.equals(action)) {
            handleKeepAlive(intent.getBooleanExtra(EXTRA_KEEPALIVE_FLAG, false));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private void handleKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    private void handleConnect() {
        // Set even when no connection is started below, so a later onDisonnect or reconnection
        // still treats the service as wanted.
        isActive = true;
        // An existing connection is discarded unless an attempt is in flight, so a reconnect
        // replaces a live connection with a fresh one.
        if (mIRCConn != null && !IRCConnection.isConnecting()) {
            mIRCConn.dispose();
            mIRCConn = null;
        }

        // A connection is made only for a positive account id, with no retry pending and no
        // attempt in progress; otherwise the request ends after the dispose above.
        if (null != AppConfiguration.get().ACCOUNT_ID && AppConfiguration.get().ACCOUNT_ID > 0 && null == mReconnThread && !IRCConnection.isConnecting()) {
            mIRCConn = createConnection();
            // Connecting blocks on the network, which Android does not allow on the main thread.
            // The check is repeated inside because another attempt may have begun in the meantime.
            new Thread() {

                @Override
                public void run() {
                    if (!IRCConnection.isConnecting()) {
                        String host = AppConfiguration.get().ircHost;
                        mIRCConn.connect(TextUtils.isEmpty(host) ? "irc.chat-service.example" : host);
                    }
                }
            }.start();
        }
    }

    private void handleDisconnect() {
        // In keep-alive mode the whole request is dropped, including the reconnection cleanup.
        if (!isKeepAlive) {
            // Cleared first so that a later onDisonnect disposes the connection instead of
            // reconnecting, and a running ReconnectionThread does nothing.
            isActive = false;
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                mIRCConn.quitServer();
            }
            // Stops waiting for the network, so a connectivity change can no longer reconnect.
            if (mNetReceiver != null) {
                getApplicationContext().unregisterReceiver(mNetReceiver);
                mNetReceiver = null;
            }
            // Interrupting the sleeping retry makes it end without connecting.
            if (mReconnThread != null) {
                mReconnThread.interrupt();
                mReconnThread = null;
            }
        }
    }

    /**
     * @param channel the name of channel
     */
    private void handleJoin(String channel) {
        // Stored before any check, so onConnect joins this channel once a pending or new
        // connection comes up.
        mChannel = channel;
        // While a retry is pending nothing else happens here; the join follows the reconnection.
        if (null == mReconnThread) {
            if (null != mIRCConn && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                new Thread() {
                    @Override
                    public void run() {
                        mIRCConn.joinChannel(mChannel);
                    }
                }.start();
            } else {
                // When not connected, this connects instead, and onConnect joins mChannel because
                // isActive is now set.
                handleConnect();
            }
        }

    }

    /**
     * leave the channel
     */
    private void handlePart() {
        // Ignored in keep-alive mode, so the channel is kept.
        if (!isKeepAlive) {
            if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
                new Thread() {
                    @Override
                    public void run() {
                        mIRCConn.partChannel(mChannel);
                        mChannel = null;
                    }
                }.start();
            }
        }
    }

    private void handleSend(final String target, final String message) {
        // Messages are dropped, not queued, when no connection is up or no channel is set, even if
        // a target is given.
        if (mIRCConn != null && mIRCConn.isConnected() && !IRCConnection.isConnecting()) {
            if (!TextUtils.isEmpty(mChannel)) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The message must be JSON text. Anything else throws JSONException,
                            // which is only logged, so nothing is sent.
                            JSONObject json = new JSONObject(message);
                            if (json.has("ID")) {
                                String id = json.getString("ID");
                                // An ID without [ sends the message in numbered fragments; an ID
                                // containing [, or no ID at all, sends it whole.
                                if (!id.contains("[")) {
                                    sendMessagePart(id, target, message);
                                    return;
                                }
                            }
                            // An empty or null target means the current channel.
                            mIRCConn.sendMessage(TextUtils.isEmpty(target) ? mChannel : target, message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    private void sendMessagePart(String id, String target, final String message) {
        int len = message.length();
        // Number of 300-character fragments, rounded up. For example, 650 characters give 2 + 1 =
        // 3 fragments of 300, 300 and 50, and an empty message gives 0 and sends nothing.
        int count = len / 300 + (len % 300 > 0 ? 1 : 0);
        for (int x = 0; x < count; x++) {
            String part;
            if (x < count - 1) {
                // Every fragment except the last is exactly 300 characters; the last takes the
                // remainder.
                part = message.substring(x * 300, (x + 1) * 300);
            } else {
                part = message.substring(x * 300);
            }
            // Each line has the form id|count|index|text, the shape that ParseTool.check
            // recognises and parseMultiple splits.
            mIRCConn.sendMessage(TextUtils.isEmpty(target) ? mChannel : target, id + "|" + count + "|" + x + "|" + part);
        }
    }

    private IRCConnection createConnection() {
        // Nick, ident and real name are all userName, with no alternative nicks, no SSL and UTF-8
        // text.
        IRCConnection conn = new IRCConnection(mCallback);
        conn.setNickname(userName);
        conn.setAliases(new ArrayList<String>());
        conn.setIdent(userName);
        conn.setRealName(userName);
        conn.setUseSSL(false);
        try {
            conn.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * the Reconnection of service
     */
    private void reconnect() {
        // With internet, one retry thread is started unless one is already pending. Without it, a
        // receiver waits for connectivity and connects then.
        if (SystemUtil.hasInternet(getApplicationContext())) {
            if (null == mReconnThread) {
                mReconnThread = new ReconnectionThread();
                mReconnThread.start();
            }
        } else {
            mNetReceiver = new NetworkBroadcastReceiver();
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(mNetReceiver, filter);
            CLog.i(TAG, "Listen the network state");
        }
    }

    public static Long parseAccountId(String response) {
        // Takes the first A followed by a non-zero digit, plus the digits after it, e.g. A42t9f3c1
        // gives 42; a string with no such run gives 0.
        Pattern pattern = Pattern.compile("A[1-9]\\d*");
        Matcher matcher = pattern.matcher(response);
        if (matcher.find()) {
            String account = matcher.group();
            return Long.parseLong(account.substring(1));
        }
        return 0L;
    }

    public static String getIMID() {
        return instance != null ? instance.userName : null;
    }

    public static boolean isConnected() {
        // True only while the service exists and holds a connection that reports itself connected.
        return instance != null && instance.mIRCConn != null && instance.mIRCConn.isConnected();
    }

    private final class ParseTool {

        public final int PACKET_SINGLE = 0;
        public final int PACKET_MULTIPLE = 1;
        /**
         * Partial messages keyed by fragment id, held until every index has arrived.
         */
        Map<Long, IMPacket> packetMap = new HashMap<>();

        private ParseTool() {

        }

        /**
         * Synchronized so that lines delivered concurrently cannot interleave their updates to
         * packetMap.
         */
        public synchronized void put(String packet) {
            // A line not in id|total|index|text form is posted at once as a one-segment packet.
            int type = check(packet);
            if (type == PACKET_SINGLE) {
                post(parseSingle(packet));
                return;
            }
            IMPacket newIm = parseMultiple(packet);
            if (newIm == null) {
                return;
            }
            IMPacket im;
            // A later fragment whose total differs from the first one seen for this id is
            // discarded.
            if (packetMap.containsKey(newIm.id)) {
                im = packetMap.get(newIm.id);
                if (im.total != newIm.total) {
                    return;
                }
                // Fragments may arrive in any order; each is stored under its own index.
                im.count++;
                im.parts.put(newIm.index, newIm.parts.get(newIm.index));
            } else {
                im = newIm;
                packetMap.put(newIm.id, newIm);
                im.count = 1;
            }
            // Once complete, parts are laid out by index. For example, 7|2|1|world then
            // 7|2|0|hello yields the segments hello and world, shown as helloworld.
            if (im.count >= im.total) {
                im.segments = new String[im.total];
                for (Map.Entry<Integer, String> entry : im.parts.entrySet()) {
                    im.segments[entry.getKey()] = entry.getValue();
                }
                post(im);
            }
        }

        private int check(String packet) {
            // The whole line must be optional letters, then three digit runs each followed by |,
            // then any text. Since . matches no line terminator, a line that contains one is
            // treated as single.
            Pattern pattern = Pattern.compile("[a-zA-Z]*[0-9]+(\\|)[0-9]+(\\|)[0-9]+(\\|)(.*?)");
            Matcher m = pattern.matcher(packet);
            if (m.matches())
                return PACKET_MULTIPLE;

            return PACKET_SINGLE;
        }

        private IMPacket parseSingle(String packet) {
            IMPacket newIm = new IMPacket();
            newIm.id = 0;
            newIm.total = 1;
            newIm.index = 0;
            newIm.segments = new String[]{packet};
            return newIm;
        }

        private IMPacket parseMultiple(String packet) {
            IMPacket newIm = new IMPacket();
            String content = packet;
            // check has already matched the shape, so the first three finds return the id, total
            // and index runs, each ending in a | that is cut off.
            Pattern p = Pattern.compile("[0-9]+(\\|)");
            Matcher m = p.matcher(content);
            // A run too long for long or int throws NumberFormatException, and the line is
            // dropped.
            try {
                m.find();
                String st = m.group();
                newIm.id = Long.parseLong(st.substring(0, st.length() - 1));
                m.find();
                st = m.group();
                newIm.total = Integer.parseInt(st.substring(0, st.length() - 1));
                m.find();
                st = m.group();
                newIm.index = Integer.parseInt(st.substring(0, st.length() - 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // A non-positive total or an index outside 0 to total-1 drops the fragment, which
            // keeps the segments array in bounds later.
            if (newIm.total <= 0 || newIm.index < 0 || newIm.index >= newIm.total) {
                return null;
            }
            // The text is everything after the third |, kept even if it contains further |
            // characters.
            content = packet.substring(m.end());
            newIm.parts.put(newIm.index, content);
            return newIm;
        }

        private void post(IMPacket im) {
            // Removing the id lets a later message reuse it.
            packetMap.remove(im.id);
            Message msg = postHandler.obtainMessage(0, im);
            postHandler.sendMessage(msg);
        }
    }

    final private class IMPacket {
        long id;
        int total;
        int count;
        int index;
        String[] segments;
        Map<Integer, String> parts = new HashMap<>();
    }

    private class ServiceCallback implements IRCCallback {

        @Override
        public void onConnect(boolean result) {
            // A successful connection ends any pending retry.
            if (result) {
                if (mReconnThread != null) {
                    mReconnThread.interrupt();
                    mReconnThread = null;
                }
                // joined here, not in onRegister: a join asked for until now (IRCConnection.isConnecting) left it to this connection
                if (isActive && mChannel != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            mIRCConn.joinChannel(mChannel);
                        }
                    }.start();
                }
            } else
                reconnect();
        }

        @Override
        public void onRegister() {
        }

        @Override
        public void onDisonnect() {
            // A drop while the service is wanted is retried; after a disconnect request the
            // connection is released.
            if (isActive) {
                reconnect();
            } else if (mIRCConn != null) {
                mIRCConn.dispose();
                mIRCConn = null;
            }
        }

        @Override
        public void onQuit(String nick) {
            // Callbacks hand nicks to postHandler with what codes 3, 1 and 2 instead of posting
            // directly, so subscribers run on the main thread.
            Message msg = postHandler.obtainMessage(3, nick);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onJoin(String nick) {
            Message msg = postHandler.obtainMessage(1, nick);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onPart(String nick) {
            Message msg = postHandler.obtainMessage(2, nick);
            postHandler.sendMessage(msg);
        }

        @Override
        public void onMessage(String message) {
            // Every chat line goes through reassembly before it is posted.
            mParseTool.put(message);
        }

    }

    private class ReconnectionThread extends Thread {
        @Override
        public void run() {
            // Does nothing if a disconnect was accepted before it started.
            if (isActive) {
                CLog.i(TAG, "Reconnection thread");
                try {
                    // A one-second pause before retrying. An interrupt here ends the thread
                    // without connecting and without clearing mReconnThread.
                    sleep(1000);
                    // cleared first: handleConnect connects only while no reconnection is pending
                    mReconnThread = null;
                    if (SystemUtil.hasInternet(getApplicationContext())) {
                        handleConnect();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connectivity change that still leaves no internet keeps the receiver registered
            // for the next change.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtil.hasInternet(getApplicationContext())) {
                    CLog.i(TAG, "Receive network state and reconnect");
                    // Unregistered before connecting, so this retry fires only once.
                    if (mNetReceiver != null) {
                        getApplicationContext().unregisterReceiver(mNetReceiver);
                        mNetReceiver = null;
                    }
                    handleConnect();
                }
            }
        }
    }
}
