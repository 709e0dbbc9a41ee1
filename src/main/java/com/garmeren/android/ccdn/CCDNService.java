/*
 * Shares a local web folder as a node reachable from outside. It maps a router port over UPnP,
 * serves the folder on that port with an embedded HTTP server, and posts comments that advertise
 * the node and each downloaded video. Bound clients use CCDNBinder: startup follows the ccdnStat
 * setting, open maps the port and starts the server, start advertises a channel and queues its
 * videos, and close removes the mapping and wipes the folder. A connectivity receiver restarts or
 * closes the server as wifi comes and goes. The channel comment's ids stay in ccdn_status
 * preferences until the server closes.
 */
package com.garmeren.android.ccdn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpserver.FileRequestHandler;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.upnp.MiniupnpWrapper;
import com.garmeren.android.upnp.UpnpEntry;
import com.garmeren.android.upnp.UpnpInfo;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.StorageWebsite;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CCDNService extends Service {
    private static final String TAG = "CCDNService";
    /**
     * Bounds for a new mapped port; the search takes the first free one from 51000 up to 57999.
     */
    private static final int CCDN_PORT_MIN = 51000;
    private static final int CCDN_PORT_MAX = 58000;

    private CCDNBinder mBinder;
    private BroadcastReceiver mWifiReceiver;
    private Server httpServer;
    private MiniupnpWrapper upnpWrapper;
    /**
     * Device address on the local network, read once in onCreate and used to recognise this
     * device's own UPnP mappings.
     */
    private String localIP;
    /**
     * Kept as text because it is both a UPnP mapping field and part of advertised URLs; it is
     * parsed to an int only when the server is built.
     */
    private String localPort;
    /**
     * Description written on the mapping, APP plus _ccdn, so that a later run can find the mapping
     * again to reuse or remove it.
     */
    private String upnpDesc;
    private File webFolder;

    private ServiceListener mListener;
    private VideoDownloader videoDowloader;

    public CCDNService() {
        this.upnpWrapper = new MiniupnpWrapper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new CCDNBinder();
        upnpDesc = AppConfiguration.get().APP + "_ccdn";
        localIP = SystemUtil.getIPAddress(this);

        // The folder and a placeholder index page must exist before the server serves them and
        // before downloads add item folders inside.
        webFolder = FileUtil.getDirectory("web");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        File indexFile = new File(webFolder, "index.html");
        if (!indexFile.exists()) {
            FileUtil.writeStringToFile("GARMEREN CCDN SERVICE", indexFile, false);
        }

        // Each finished video is advertised with a comment that points at its copy on this node.
        videoDowloader = new VideoDownloader(this, webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat chat) {
                addCommentToItem(chat);
            }
        });

        // Registered here and unregistered in onDestroy, so wifi changes are followed for the
        // service's whole life.
        mWifiReceiver = new WifiBroadcastReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiReceiver, wifiFilter);
    }

    @Override
    public void onDestroy() {
        // Stops the server but leaves the UPnP mapping and the stored comment ids in place.
        if (httpServer != null) {
            httpServer.stop();
        }
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void openUPNP(final boolean open) {
        // UPnP discovery runs only on wifi; each failure is reported to the listener and nothing
        // is started.
        if (!SystemUtil.isWifi(this)) {
            reportError("Need wifi");
            return;
        }
        UpnpInfo upnpInfo = upnpWrapper.getInfo();
        if (upnpInfo == null) {
            reportError("Can't open UPNP Service");
            return;
        }
        UpnpEntry upnpEntry = null;
        Set<Integer> entryPorts = new HashSet<>();
        // Collects every exported port already mapped on the router. A mapping with this service's
        // description and this device's IP supplies the port to reuse instead of adding another.
        for (UpnpEntry entry : upnpInfo.entries) {
            entryPorts.add(new Integer(entry.export));
            if (upnpDesc.equalsIgnoreCase(entry.desc) && localIP.equals(entry.address)) {
                upnpEntry = entry;
                localPort = entry.export;
            }
        }

        if (upnpEntry == null) {
            // Picks the lowest port in range that no mapping uses; with 51000 and 51001 taken,
            // localPort becomes 51002.
            for (int i = CCDN_PORT_MIN; i < CCDN_PORT_MAX; i++) {
                if (!entryPorts.contains(new Integer(i))) {
                    localPort = "" + i;
                    break;
                }
            }

            // A non-zero result from addRedirect counts as failure, and the server is then not
            // started.
            if (upnpWrapper.addRedirect(localIP, localPort, localPort, "TCP", upnpDesc) != 0) {
                reportError("Can't open UPNP port.");
                return;
            }
        }
        CLog.i(TAG, "UPNP Info: TCP " + localIP + ":" + localPort);
        // The server starts only after a port is known, because it listens on localPort.
        startHTTP(open);
    }

    private void startHTTP(final boolean open) {
        // The server is built with the port current at that time; later starts reuse it, even if
        // localPort changed, until closeServer drops it.
        if (httpServer == null) {
            // 1.创建HttpHandler对象，并绑定URI和RequestHandler的关系。
            FileRequestHandler httpHandler = new FileRequestHandler(webFolder.getAbsolutePath(), new FileRequestHandler.NeedDownloadCallback() {
                @Override
                public void needDownLoad(String fileName) {
                    // When the handler reports a needed file whose name parses as a long, that
                    // name is taken as a chat id. The chat is fetched and, when the lookup
                    // succeeds, downloaded into the served folder.
                    if(Util.isLong(fileName)){
                        ChatProxy.getInstance().getChat(Long.parseLong(fileName), new ChatCallback() {
                            @Override
                            public void callback(Chat chat) {
                                if(ret == 1 && chat!=null){
                                    videoDowloader.download(chat);
                                }
                            }
                        });
                    }
                }
            });
            // 2.创建Server。
            httpServer = new AndServer.Build().port(Integer.parseInt(localPort)).timeout(10 * 1000)
                    .registerHandler("/flash*", httpHandler)
                    .website(new StorageWebsite(webFolder.getAbsolutePath()))
                    .listener(new Server.Listener() {
                        @Override
                        public void onStarted() {
                            CLog.i(TAG, "-----HTTP Server Startup-----");
                            // Only an explicit open reports onOpened; startup and wifi-triggered
                            // starts pass false and stay silent.
                            if (open && mListener != null) {
                                mListener.onOpened();
                            }
                        }

                        @Override
                        public void onStopped() {
                            CLog.i(TAG, "-----HTTP Server Stop-----");

                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            reportError("Can't open HTTP server");
                        }
                    })
                    .build()
                    .createServer();
        }
        httpServer.start();
    }

    /**
     * Dropping the server reference lets the next start build a fresh server on the current port.
     * The stored channel and comment ids are read and cleared, then that comment is deleted; both
     * ids are 0 when nothing was stored.
     */
    private void closeServer() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
            Long channelId = getCCDNChannelAndRemove();
            Long commentId = getCCDNCommentAndRemove();

            CommentProxy.getInstance().deleteComment(channelId, commentId, new BaseCallback() {
                @Override
                public void callback() {

                }
            });
        }
    }

    private void closeUPNP() {
        // When the port is unknown, as in a new service instance, it is recovered from the router
        // mapping that matches this service's description and IP.
        if (TextUtils.isEmpty(localPort)) {
            UpnpInfo upnpInfo = upnpWrapper.getInfo();
            if (upnpInfo != null) {
                for (UpnpEntry entry : upnpInfo.entries) {
                    if (upnpDesc.equalsIgnoreCase(entry.desc) && localIP.equals(entry.address)) {
                        localPort = entry.export;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(localPort)) {
            upnpWrapper.removeRedirect(localPort, "TCP");
        }
        closeServer();
        // Closing wipes the whole web folder, so downloaded videos are lost; the folder and its
        // index page are written again, as in onCreate, for the next open.
        FileUtil.deleteDirectory(webFolder);
        FileUtil.writeStringToFile("GARMEREN CCDN SERVICE", new File(webFolder, "index.html"), false);

        // onClosed is sent even when no mapping was found to remove.
        if (mListener != null) {
            mListener.onClosed();
        }
    }

    /**
     * The channel is advertised at once; each video is advertised separately when its download
     * completes.
     */
    private void startDownload(Event channel, List<Chat> chatList) {
        addCommentToItem(channel);
        videoDowloader.download(chatList);
    }

    private void toggleServer() {
        // A ccdnStat of 1 opens without reporting onOpened; any other value closes the HTTP server
        // and its comment but leaves the UPnP mapping.
        if (AppConfiguration.get().ccdnStat == 1) {
            openUPNP(false);
        } else {
            closeServer();
        }
    }

    private void reportError(String msg) {
        if (mListener != null) {
            mListener.onError(msg);
        }
    }

    /**
     * Builds and sends a share comment. A channel shares the node's root URL and a chat shares the
     * URL of its file under /flash; other entry types are ignored.
     */
    private void addCommentToItem(final Entry entry) {
        List<NameValue> customs = NameValue.list();
        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        Long itemId, pid;
        Integer type;
        String message;
        String pageUrl;
        if (entry instanceof Event) {
            Event channel = (Event) entry;
            itemId = channel.ID;
            pid = channel.ID;
            type = 1;
            message = profile.getAccountName() + " shared ccdn Node";
            // Advertised URLs use the configured st_ip with the mapped port, not localIP.
            pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort;
        } else if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            itemId = chat.FollowingID;
            pid = chat.ID;
            type = 6;
            message = profile.getAccountName() + " shared " + chat.Title + " video";
            if (chat.PageUrl.endsWith(".m3u8")) {
                // The path mirrors where VideoDownloader writes, webFolder/GID/ID. With GID 7,
                // chat 42 and port 51002, the URL is st_ip:51002/flash/7/42.m3u8.
                pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + chat.ID + ".m3u8";
            } else {
                pageUrl = "http://" + AppConfiguration.get().st_ip + ":" + localPort + "/flash/" + AppConfiguration.get().GID + "/" + chat.ID + ".mp4";
            }
        } else {
            return;
        }

        customs.add(new NameValue("referenceid", AppConfiguration.get().GID));
        customs.add(new NameValue("message", message));
        customs.add(new NameValue("pageurl", pageUrl));

        CommentProxy.getInstance().sendComment(itemId, pid, type, 90, customs, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                // Only a channel comment's ids are stored, so closeServer deletes that comment;
                // video comments are left.
                if (ret == 1 && comment != null) {
                    if (entry instanceof Event) {
                        saveCCDNChannel(entry.getId());
                        saveCCDNComment(comment.getId());
                    }
                }
            }
        });
    }

    /**
     * Entry points for bound clients; each forwards to the matching private step.
     */
    public class CCDNBinder extends Binder {
        public void startup() {
            toggleServer();
        }

        public void open() {
            openUPNP(true);
        }

        public void start(Event channel, List<Chat> chatList) {
            startDownload(channel, chatList);
        }

        public void close() {
            closeUPNP();
        }

        public void setListener(ServiceListener listener) {
            mListener = listener;
        }
    }

    public interface ServiceListener {
        void onOpened();

        void onClosed();

        void onError(String msg);
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // On wifi the server is restarted only while sharing is on; losing wifi closes the
            // server and deletes its comment, but the mapping stays.
            if (intent.getAction()
                    .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SystemUtil.isWifi(context)) {
                    if (AppConfiguration.get().ccdnStat == 1) {
                        // A wifi change starts the server only if none is built, as at first or
                        // after closeServer.
                        if (httpServer == null) {
                            openUPNP(false);
                        }
                    }
                } else {
                    closeServer();
                }
            }
        }
    }

    /**
     * The ccdn_status preferences hold the advertised node's channel and comment ids, so they
     * outlive a restart until closeServer removes them.
     */
    private void saveCCDNComment(Long commentId) {
        SharedPreferences sharedPreferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("comment_id", commentId);
        editor.commit();
    }

    private synchronized void saveCCDNChannel(Long channelId) {
        SharedPreferences sharedPreferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("channel_id", channelId);
        editor.commit();
    }

    private Long getCCDNChannelAndRemove() {
        SharedPreferences sharedPreferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        // Reads with a default of 0 and removes the key at once, so a second close finds nothing
        // stored.
        Long channelId = sharedPreferences.getLong("channel_id", 0);
        sharedPreferences.edit().remove("channel_id").commit();

        return channelId;
    }

    private Long getCCDNCommentAndRemove() {
        SharedPreferences sharedPreferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        Long commentId = sharedPreferences.getLong("comment_id", 0);
        sharedPreferences.edit().remove("comment_id").commit();

        return commentId;
    }

    private Long getCCDNComment() {
        SharedPreferences sharedPreferences = getSharedPreferences("ccdn_status", MODE_PRIVATE);
        return sharedPreferences.getLong("comment_id", 0);
    }
}
