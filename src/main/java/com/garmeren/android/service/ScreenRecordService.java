/*
 * Records the device screen from the static MediaProjection and sends it out by one of two paths:
 * a RESClient2 that streams straight to an RTMP address, or a Kickflip Broadcaster that writes HLS
 * or FLV output and uploads it through TransferMgr. Callers drive it with start intents whose
 * COMMAND extra is 1 (start), 2 (stop) or 3 (cancel uploads and detach). The chat record, the
 * static totalDuration and the stopFlag/uploadedFlag pair are shared between the intent handler,
 * the broadcaster callbacks, the delayed stop runnable and SyncThread. Progress and results go
 * back to the server as ChatProxy updates (pageurl, fileurl, photoid) and to the UI as EventBus
 * events.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;

import io.kickflip.sdk.av.BroadcastListener;
import io.kickflip.sdk.av.Broadcaster;
import io.kickflip.sdk.av.SessionConfig;
import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.event.ScreenRecordInitializedEvent;
import io.kickflip.sdk.event.UploadProgressEvent;
import io.kickflip.sdk.exception.KickflipException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.lake.librestreaming.client.RESClient2;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class ScreenRecordService extends Service {
    private static final String TAG = "ScrreenRecordService";
    /**
     * Stays null on the RESClient path and when Broadcaster construction throws, so every use
     * checks for null first.
     */
    protected Broadcaster mBroadcaster;
    protected TransferMgr mTransferMgr;
    protected String outputLocation;
    private boolean canDownload = false;
    /**
     * A value of 2 makes setup write index.flv instead of index.m3u8, and the file extension later
     * decides how stopping finishes.
     */
    private int streamType = 0;
    private String mRtmpDomain;
    private String mRtmpVhost;
    private String mRtmpReplayDomain;
    private SyncThread thread;
    private Chat chat;
    private String coverPath;
    /**
     * Set only by the delayed runnable in stopBroadcasting; endRecord acts only once both this and
     * uploadedFlag are true.
     */
    private boolean stopFlag = false;
    /**
     * Becomes true when the broadcaster reports zero uploads remaining.
     */
    private boolean uploadedFlag = false;
    private File vodFile;
    private File indexFile;
    private boolean isLive;
    /**
     * Created while the service is constructed, so it posts to the main thread's looper.
     */
    private Handler postHandler = new Handler();
    private int recordMode;
    /**
     * Elapsed recording seconds, counted by SyncThread; reset on each start command and possibly
     * seeded from an existing vod playlist in setup.
     */
    public static int totalDuration;
    private boolean screenSharing;
    /**
     * Must be assigned by the caller before command 1, since both streaming paths take it from
     * here.
     */
    public static MediaProjection mMediaProjection;

    /**
     * Read from the intent, then replaced in setup by a fixed 360x640 or 640x360 that keeps the
     * orientation.
     */
    private int screenWidth;
    private int screenHeight;
    private int thirdStreamPlatform;

    private RESClient2 resClient;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getBus().post(new ScreenRecordInitializedEvent());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a COMMAND extra, including a null restart intent, are ignored.
        if (intent != null && intent.hasExtra("COMMAND")) {
            int command = intent.getIntExtra("COMMAND", 0);
            isLive = intent.getBooleanExtra("NOTREPALY", false);
            // These two flags are read for every command, not only for start; screen sharing
            // defaults to on.
            screenSharing = intent.getBooleanExtra("screensharing", true);
            if (command == 1) {
                screenWidth = intent.getIntExtra("screenWidth", 0);
                screenHeight = intent.getIntExtra("screenHeight", 0);
                streamType = intent.getIntExtra("STREAM_TYPE", 0);
                canDownload = intent.getBooleanExtra("CAN_DOWNLOAD", false);
                if (intent.hasExtra("coverPath")) {
                    coverPath = intent.getStringExtra("coverPath");
                }
                mRtmpDomain = intent.getStringExtra("RTMP_DOMAIN");
                mRtmpVhost = intent.getStringExtra("RTMP_VHOST");
                mRtmpReplayDomain = intent.getStringExtra("RTMP_REPLAYDOMAIN");
                // Later code reads chat.ID for upload keys and server updates, so CHAT_DATA has to
                // carry a chat.
                chat = new Gson().fromJson(intent.getStringExtra("CHAT_DATA"), Chat.class);
                // Reset before setup, which may raise it again when resuming a recording.
                totalDuration = 0;
                recordMode = intent.getIntExtra("RECORD_MODE", 0);
                int accreditType = intent.getIntExtra("ACCREDIT_TYPE", 1);
                // Accredited third-party platforms stream directly to the RTMP address
                if(accreditType == 2||accreditType==9){
                    // Domain and vhost are joined with no separator, so the domain string must
                    // already end where the vhost begins.
                    setupClient(mRtmpDomain+mRtmpVhost);
                }else {
                    setup();
                    // The key prefix flash/<ACCOUNT_ID>/ becomes the cover directory for the
                    // broadcaster's uploads.
                    startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", coverPath);
                }
            } else if (command == 2) {
                stopBroadcasting();
                // The RESClient path has no upload phase, so its finish event and the null-message
                // upload event that signals completion are posted right away.
                if (resClient != null) {
                    resClient.stopStreaming();
                    postEvent(new FinishBroadcastEvent(chat));
                    postEvent(new UploadProgressEvent(chat, null));
                }
            } else if (command == 3) {
                // Abort path: drops queued and running uploads and detaches the listener so no
                // more callbacks update the chat.
                if (mTransferMgr != null) {
                    mTransferMgr.finishQueue();
                    mTransferMgr.cancelAll(TransferType.UPLOAD);
                }
                if (mBroadcaster != null) {
                    mBroadcaster.setBroadcastListener(null);
                }
                if (resClient != null) {
                    resClient.destroy();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Streams at a fixed 360x640 target, 30 fps and 56000 + 806400 = 862400 bits per second. If
     * prepare fails, the method returns before any listener is set or streaming starts, but
     * resClient stays non-null, so stop and destroy are still called on it later.
     */
    private void setupClient(String rtmpAddress){
        resClient = new RESClient2();
        RESConfig config = RESConfig.obtain();
        config.setFilterMode(1);
        config.setTargetVideoSize(new Size(360, 640));

        Float f = 806400f;
        config.setBitRate(56000 + f.intValue());
        config.setVideoFPS(30);
        config.setRenderingMode(2);
        config.setRtmpAddr(rtmpAddress);
        if (!resClient.prepare(config)) {
            return;
        }
        resClient.setMediaProjection(mMediaProjection);
        resClient.setConnectionListener(new RESConnectionListener() {
            @Override
            public void onOpenConnectionResult(int result) {
                if (result == 0) {
                    CLog.i(TAG, "server IP = " + resClient.getServerIpAddr());
                } else {
                    CLog.e(TAG, "startfailed");
                }
            }

            @Override
            public void onWriteError(int error) {
                // Only error code 9 triggers an in-place restart of the stream; every other write
                // error is ignored.
                if(error==9) {
                    resClient.stopStreaming();
                    resClient.startStreaming();
                    CLog.e(TAG, "errno==9,restarting");
                }
            }

            @Override
            public void onCloseConnectionResult(int result) {
                CLog.e(TAG, "close=" + result);
            }
        });

        resClient.setVideoChangeListener(new RESVideoChangeListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
            }
        });

        resClient.startStreaming();
    }
    @Override
    public void onDestroy() {
        // Both paths are torn down here, but the broadcaster is released only when it is no longer
        // recording.
        super.onDestroy();
        if (resClient != null) {
            resClient.stopStreaming();
            resClient.destroy();
        }
        if (mBroadcaster != null && !mBroadcaster.isRecording()) {
            mBroadcaster.release();
        };
        stopForeground(true);
    }

    /**
     * Builds the Kickflip path: a TransferMgr, the per-chat playlist paths, an optional resume
     * from an earlier vod playlist, the output file and the Broadcaster with its listener. It must
     * run before startBroadcasting, which returns early when mBroadcaster is null.
     */
    public void setup() {
        mTransferMgr = new TransferMgr(this);
        File cache = FileUtil.getDirectory("cache");
        cache.mkdirs();
        // Per-chat folder cache/<chatId> holds vod.m3u8 and index.m3u8, which endRecord closes and
        // uploads.
        File outputDirectory = new File(cache, chat.getId().toString());
        vodFile = new File(outputDirectory, "vod.m3u8");
        indexFile = new File(outputDirectory, "index.m3u8");

        // A leftover vod playlist means a resumed session. Its end marker is stripped so segments
        // can be appended, its summed durations seed totalDuration, and the server gets the
        // position. Example: segments summing 125.7 s give 125, sent as
        // "#contpos=125#conttime=<now ms>".
        if (vodFile.exists()) {
            FileUtil.deleteEndListFromVod(vodFile);
            totalDuration = FileUtil.statisticDurationTimeInM3u8(vodFile).intValue();
            List<NameValue> nameValues = NameValue.list();
            nameValues.add(new NameValue("extrainfo", "#contpos=" + totalDuration + "#conttime=" + System.currentTimeMillis()));

            ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> list) {
                    if (ret == 1) {
                        ScreenRecordService.this.chat = ScreenRecordService.this.chat;
                    }
                }
            });
        }

        // The output file sits in the cache root, not the per-chat folder; its extension is
        // checked again in stopBroadcasting.
        if (streamType == 2) {
            outputLocation = new File(cache, "index.flv").getAbsolutePath();
        } else {
            outputLocation = new File(cache, "index.m3u8").getAbsolutePath();
        }
        // Equal width and height count as landscape. Example: 1080x2340 is portrait and becomes
        // 360x640.
        if (screenWidth < screenHeight) {
            screenWidth = 360;
            screenHeight = 640;
        } else {
            screenWidth = 640;
            screenHeight = 360;
        }
        // 100 * 1000 * 10 gives a starting bitrate of 1,000,000 bps, which adaptive bitrate may
        // change.
        SessionConfig config = new SessionConfig
                .Builder(outputLocation)
                .withVideoBitrate(100 * 1000 * 10).withPrivateVisibility(false)
                .withLocalFile(canDownload)
                .withFilter(0)
                .withRecordMode(0)
                .withVerticalVideoCorrection(true)
                .withVideoResolution(screenWidth, screenHeight)
                .withUseAdaptiveBit(true)
                .withRtmpDomain(mRtmpDomain)
                .withRtmpVhost(mRtmpVhost)
                .withMediaSource(1)
                .build();

        try {
            mBroadcaster = new Broadcaster(this, config, mTransferMgr);
            mBroadcaster.setScreenSharing(screenSharing);
            mBroadcaster.setMediaProjection(mMediaProjection);
            mBroadcaster.setBroadcastListener(new BroadcastListener() {
                int mTotal;
                int mCount;

                @Override
                public void onBroadcastStart() {
                }

                @Override
                public void onBroadcastLive(String s) {

                }

                @Override
                public void onSegmentUpload() {

                }

                @Override
                public void onBroadcastStop() {
                }

                @Override
                public void onUploadProgress(int count, int total) {
                    // count is the number of uploads left out of total, and the division is
                    // integer. Example: count 3 of 8 gives 300/8 = 37, shown as 63%; count 0 shows
                    // 100% and sets uploadedFlag. endRecord runs on every report but does nothing
                    // until stopping has also happened.
                    postEvent(new UploadProgressEvent(chat, "Uploading: " + (100 - count * 100 / total) + "%"));
                    uploadedFlag = (count == 0);
                    endRecord();
                }

                @Override
                public void onBroadcastComplete() {
                }

                @Override
                public void onBroadcastError(KickflipException e) {
                }

                @Override
                public void onThumbnailUploaded(String key) {
                    // The uploaded thumbnail key is stored as the chat's fileurl.
                    List<NameValue> nameValues = new ArrayList<NameValue>();
                    nameValues.add(new NameValue("fileurl", key));
                    ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            if (chat != null && ret == 1) {
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }

                @Override
                public void onBitrate(int bitrate) {
                }

                @Override
                public void onM3u8Uploaded(String m3u8staticUrl) {
                    if (m3u8staticUrl.contains("vod")) {
                        List<NameValue> nameValues = new ArrayList<NameValue>();
                        nameValues.add(new NameValue("pageurl", m3u8staticUrl));
                        // Each update carries a current millisecond timestamp as tmp.
                        nameValues.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> list) {
                                ScreenRecordService.this.chat = chat;
                                mBroadcaster.deleteCache();
                            }
                        });
                        postEvent(new UploadProgressEvent(chat, null));
                    } else {
                        List<NameValue> nameValues = new ArrayList<NameValue>();
                        if(m3u8staticUrl.startsWith("rtmp://")){
                            nameValues.add(new NameValue("pageurl", Util.parseRtmpVhost(m3u8staticUrl,mRtmpDomain)));
                        }else {
                            nameValues.add(new NameValue("pageurl", m3u8staticUrl));
                        }

                        nameValues.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> list) {
                                ScreenRecordService.this.chat = chat;
                            }
                        });
                    }
                }
            });
        } catch (IOException ioe) {
            // With mBroadcaster null, the following startBroadcasting call returns without
            // starting anything.
            mBroadcaster = null;
            CLog.e(TAG, "broadcaster setup failed: " + ioe.getMessage());
        }
    }

    /**
     * Starts recording, starts the duration counter, and uploads the cover to
     * flash/<ACCOUNT_ID>/<chatID>.jpg, storing its download URL as fileurl. When the broadcaster
     * is missing, none of this happens, including the counter.
     */
    public void startBroadcasting(Long id, String coverDir, String coverPath) {
        if (mBroadcaster == null) {
            return;
        }
        mBroadcaster.coverPath = coverPath;
        mBroadcaster.startRecording(id, coverDir, coverPath);
        thread = new SyncThread();
        thread.start();
        if (coverPath != null) {
            mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + ".jpg", coverPath, new TransferUploadListener() {
                @Override
                public void onSuccess(Long id, String field, String key) {
                    List<NameValue> nameValues = new ArrayList<NameValue>();
                    nameValues.add(new NameValue("fileurl", mTransferMgr.getDownloadUrl(key)));
                    nameValues.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            ScreenRecordService.this.chat = chat;
                        }
                    });
                }

                @Override
                public void onFailure(Long id) {

                }
            });
        }
    }

    /**
     * A FinishBroadcastEvent is posted only when recording was actually active. Clearing running
     * stops SyncThread after its current sleep. After 500 ms, stopFlag is set: FLV output has no
     * playlists, so completion is posted directly; otherwise endRecord runs. On the RESClient path
     * outputLocation is empty, so endRecord is reached, but it does nothing because uploadedFlag
     * is never set there.
     */
    public void stopBroadcasting() {
        if (mBroadcaster != null && mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            postEvent(new FinishBroadcastEvent(chat));
        }
        if(thread!=null) {
            thread.running = false;
        }
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScreenRecordService.this.stopFlag = true;
                if(!TextUtils.isEmpty(outputLocation)&&outputLocation.endsWith("flv")){
                    postEvent(new UploadProgressEvent(chat, null));
                }else {
                    endRecord();
                }
            }
        }, 500);
    }

    /**
     * Synchronized because it is called both from broadcaster upload callbacks and from the
     * main-thread stop runnable. Once both flags hold, it appends "#EXT-X-ENDLIST" to each
     * playlist that exists and uploads it: index as <chatID>-.m3u8, vod as <chatID>-vod.m3u8. Only
     * a successful vod upload updates pageurl, deletes cache and temp files and posts completion.
     */
    private synchronized void endRecord() {
        if (stopFlag && uploadedFlag) {
            if (indexFile.exists()) {
                FileUtil.writeStringToFile("\n" + "#EXT-X-ENDLIST", indexFile, true);
                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-" + ".m3u8",
                        indexFile.getAbsolutePath(), new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, String field, String key) {

                            }

                            @Override
                            public void onFailure(Long id) {

                            }
                        });
            }

            if (vodFile.exists()) {
                FileUtil.writeStringToFile("\n" + "#EXT-X-ENDLIST", vodFile, true);
                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-" + "vod.m3u8",
                        vodFile.getAbsolutePath(), new TransferUploadListener() {

                            @Override
                            public void onSuccess(Long id, String field, String key) {
                                List<NameValue> nameValues = new ArrayList<NameValue>();
                                nameValues.add(new NameValue("pageurl", mTransferMgr.getDownloadUrl(key)));
                                nameValues.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                                ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat, List<Comment> list) {
                                        ScreenRecordService.this.chat = chat;
                                        mBroadcaster.deleteCache();
                                        mBroadcaster.deleteTemp();
                                        postEvent(new UploadProgressEvent(chat, null));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Long id) {

                            }
                        });
            }
        }
    }

    private void postEvent(final Object event) {
        // Events are posted through the handler so subscribers receive them on the main thread,
        // even when they come from SyncThread or upload callbacks.
        postHandler.obtainMessage(0, event);
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getBus().post(event);
            }
        });
    }

    /**
     * Ticks once per second while running is true. Every tenth second it sends photoid =
     * totalDuration / 10; for example, a session resumed at 125 s reaches 130 after five ticks and
     * sends photoid 13.
     */
    public class SyncThread extends Thread {
        public boolean running = true;

        public void run() {
            while (running) {
                try {
                    // An interrupted sleep is only logged, and the tick is still counted.
                    Thread.sleep(1000);// sleep 1 sec
                } catch (Exception e) {
                    e.printStackTrace();
                }
                totalDuration++;
                if (totalDuration % 10 == 0) {
                    List<NameValue> nameValues = new ArrayList<NameValue>();
                    nameValues.add(new NameValue("photoid", totalDuration / 10));
                    nameValues.add(new NameValue("tmp", System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, chat.ID, nameValues, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            if (ret == 1&&chat!=null) {
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }
            }
        }
    }
}
