/*
 * Plays, downloads and speech-recognizes voice files for the app. Each start command names a url
 * that is either streamed directly (m3u8), downloaded into an audio cache directory and then
 * played or recognized, or opened as a local path. onStartCommand stops whatever job is running
 * and, 100 ms later on uiHandler, starts a DownloadThread, a VoicePlayer or a RecognizeThread.
 * These share state, fileName, path and url as the service's current request. Worker threads hand
 * their results back through uiHandler, so state changes and EventBus posts are made from the
 * handler's thread rather than the workers.
 */
package com.garmeren.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.RefreshVoiceProgressEvent;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.speech.RecognizerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Service that downloads, plays (including m3u8 streams) and recognizes voice files.
 */
public class VoicePlayService extends Service {

    /**
     * Set by the constructor, so other code can reach the running service through getInstance; it
     * holds the most recently constructed instance.
     */
    private static VoicePlayService instance;

    public static final int ACTION_PLAY = 0;
    public static final int ACTION_RECOGNIZE = 1;

    private static final int STATE_FREE = 0;
    private static final int STATE_DOWNLOAD = 1;
    private static final int STATE_PLAYING = 2;
    /**
     * Which job is running. The start methods, stop paths and worker callbacks update it, and
     * onStartCommand reads it to choose between cancelling a download and stopping playback.
     */
    private int state = STATE_FREE;

    /**
     * Name parsed from the current url. It is compared with the next request's name to detect a
     * repeat, and it is carried in the stop and recognize events.
     */
    private String fileName;
    private VoicePlayer voicePlayer;
    private DownloadThread downloadThread;
    /**
     * Bound to the looper of the constructing thread, which is the main thread for a service;
     * every hand-off from a worker thread goes through it.
     */
    private Handler uiHandler;
    /**
     * The progress polling thread and mHandler only keep working while this is true.
     */
    boolean loop = true;

    private String url;
    /**
     * Source of the current request: the m3u8 url itself, the cache file for an http url, or the
     * absolute local path.
     */
    private String path;

    public VoicePlayService() {
        instance = this;
        uiHandler = new Handler();
    }

    public static VoicePlayService getInstance() {
        return instance;
    }

    public String getCurrent() {
        return fileName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing action extra means play.
            final int action = intent.getIntExtra("action", ACTION_PLAY);
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    final String newFileName = Util.parseFileName(url);
                    // Checked before fileName is overwritten, so a second request for the same
                    // name is known to be a repeat.
                    final boolean isSamefile = newFileName.equals(fileName);
                    fileName = newFileName;
                    File dir = FileUtil.getDirectory("audio");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // An m3u8 url is handed to MediaPlayer as a stream and never downloaded; other
                    // http urls map to a file in the audio directory, and anything else is taken
                    // as a local file path.
                    if (url.endsWith("m3u8")) {
                        path = url;
                    } else if (url.startsWith("http")) {
                        path = new File(dir, newFileName).getAbsolutePath();
                    } else {
                        path = new File(url).getAbsolutePath();
                    }
                    // A repeated request for the current file only stops the running download or
                    // playback and starts nothing, so sending the same url twice acts as a toggle.
                    if (isSamefile) {
                        if (state == STATE_DOWNLOAD) {
                            stopDownload();
                        } else if (state == STATE_PLAYING) {
                            stopPlay();
                        }
                    } else {
                        if (state == STATE_DOWNLOAD) {
                            stopDownload();
                        } else if (state == STATE_PLAYING) {
                            stopPlay();
                        }

                        // The new job starts 100 ms later on uiHandler, after the stop calls above
                        // have run in this call.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (newFileName.endsWith("m3u8")) {
                                    startPlay(path);
                                } else {
                                    File file = new File(path);
                                    // A file at path means a finished download, because a download
                                    // only reaches path by renaming its .tmp file; otherwise the
                                    // file is fetched first and the same action runs once it
                                    // finishes.
                                    if (file.exists()) {
                                        if (action == ACTION_RECOGNIZE) {
                                            startRecognize(fileName, path);
                                        } else if (action == ACTION_PLAY) {
                                            startPlay(path);
                                        }
                                    } else {
                                        startDownload(action);
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            } else {
                // An intent with no url extra stops playback; a download in progress is left
                // running.
                stopPlay();
            }
        }
        // Start mode is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownload(int action) {
        state = STATE_DOWNLOAD;
        downloadThread = new DownloadThread(action, url, path);
        downloadThread.start();
    }

    private void startRecognize(String fname, String path) {
        // The service is marked free and its current name cleared before recognition starts, so a
        // new request is not seen as a repeat while the thread runs.
        state = STATE_FREE;
        fileName = null;
        RecognizeThread thread = new RecognizeThread(fname, path);
        thread.start();
    }

    private void startPlay(String path) {
        state = STATE_PLAYING;
        voicePlayer = new VoicePlayer();
        voicePlayer.start(path);
    }

    private void stopDownload() {
        if (downloadThread != null) {
            // Cancellation is cooperative: the thread sees the flag before its next read and then
            // takes the not-finished path.
            downloadThread.running = false;
        }
    }

    private void stopPlay() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    public class RecognizeThread extends Thread {
        private String fname;
        private String path;

        public RecognizeThread(String fname, String path) {
            this.fname = fname;
            this.path = path;
        }

        @Override
        public void run() {
            // Recognition runs off the main thread; only non-empty text is posted, on uiHandler,
            // with the file name it came from.
            final String text = RecognizerProxy.recognize(getApplicationContext(), path, null);
            if (!TextUtils.isEmpty(text)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new SpeechRecognizeEvent(fname, text));
                    }
                });
            }
        }
    }

    class DownloadThread extends Thread {
        int action;
        String url;
        String path;
        /**
         * Cleared by stopDownload; the read loop and the rename both check it.
         */
        boolean running = true;
        boolean finished = false;

        public DownloadThread(int action, String url, String path) {
            this.action = action;
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            // Bytes go to path plus .tmp and are renamed to path only on success, so a partial
            // download is never found by the file.exists check in onStartCommand.
            File tmpFile = new File(path + ".tmp");
            InputStream in = null;
            OutputStream fos = null;
            try {
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
                URL tmpURL = new URL(url);
                HttpURLConnection tmpConnection = (HttpURLConnection) tmpURL.openConnection();
                // A timeout of zero means the connect waits with no limit.
                tmpConnection.setConnectTimeout(0);
                tmpConnection.setDoInput(true);
                tmpConnection.connect();
                byte[] buf = new byte[128];
                in = tmpConnection.getInputStream();
                fos = new FileOutputStream(tmpFile);
                int tmp = 0;
                // Reads 128 bytes at a time until end of stream or until running is cleared;
                // cancellation takes effect between reads.
                while (running) {
                    if ((tmp = in.read(buf)) == -1) {
                        break;
                    }
                    fos.write(buf, 0, tmp);
                }
                fos.flush();
                tmpConnection.disconnect();

                // only a download that was not cancelled becomes the real file
                if (running) {
                    finished = true;
                    tmpFile.renameTo(new File(path));
                } else {
                    finished = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                finished = false;
            } catch (IOException e) {
                e.printStackTrace();
                finished = false;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }

                // On success, the service is freed on uiHandler and the action captured when the
                // download began is run on the finished file.
                if (finished) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            state = STATE_FREE;
                            downloadThread = null;
                            if (action == ACTION_RECOGNIZE) {
                                startRecognize(fileName, path);
                            } else if (action == ACTION_PLAY) {
                                startPlay(path);
                            }
                        }
                    });
                } else {
                    // The partial temp file is only scheduled for deletion at VM exit, not removed
                    // now.
                    tmpFile.deleteOnExit();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a download that is still the service's current request frees
                            // it; one stopped for a newer request leaves that request's state.
                            if (downloadThread != DownloadThread.this || !path.equals(VoicePlayService.this.path)) {
                                return;
                            }
                            state = STATE_FREE;
                            downloadThread = null;
                            // Listeners learn the request ended without playback, then the current
                            // request fields are cleared.
                            EventBus.getBus().post(new VoiceStopEvent(fileName));
                            fileName = null;
                            path = null;
                            url = null;
                        }
                    });
                }
            }
        }
    }

    class VoicePlayer {
        private MediaPlayer mediaPlayer;
        String path;

        /**
         * Each call creates a new MediaPlayer; stop or completion must release it, and after
         * either one mediaPlayer is null, which ends the polling thread.
         */
        public void start(final String path) {
            this.path = path;
            mediaPlayer = new MediaPlayer();
            try {
                // The same call serves both local file paths and m3u8 urls.
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion releases the player, frees the service, detaches this
                        // VoicePlayer and reports the stop, as stop() does but without calling
                        // stop on the player.
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        state = STATE_FREE;
                        voicePlayer = null;

                        EventBus.getBus().post(new VoiceStopEvent(fileName));
                        fileName = null;
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
                // polls the playback progress every 100 ms until this player is stopped or completes
                new Thread() {
                    @Override
                    public void run() {
                        // The loop ends once completion, an open failure or stop() has set
                        // mediaPlayer to null.
                        while (loop && mediaPlayer != null) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be opened or prepared frees the player as completion does.
                mediaPlayer.release();
                mediaPlayer = null;
                state = STATE_FREE;
                voicePlayer = null;
                EventBus.getBus().post(new VoiceStopEvent(fileName));
                fileName = null;
            }
        }

        public void stop() {
            if (mediaPlayer != null) {
                // The player is stopped, reset and released in that order, and a second call does
                // nothing because mediaPlayer is then null.
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                state = STATE_FREE;
                voicePlayer = null;

                EventBus.getBus().post(new VoiceStopEvent(fileName));
                fileName = null;
            }
        }

        @SuppressLint("HandlerLeak")
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && mediaPlayer != null && loop) {
                    final int position = mediaPlayer.getCurrentPosition();
                    final int duration = mediaPlayer.getDuration();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is keyed by the service's current url, not the file name,
                            // with position and duration in the units MediaPlayer reports.
                            EventBus.getBus().post(new RefreshVoiceProgressEvent(url, position, duration));
                        }
                    });
                }
            }
        };
    }
}
