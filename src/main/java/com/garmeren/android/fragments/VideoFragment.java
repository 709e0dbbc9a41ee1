/*
 * Plays one full-screen video chosen by url, picking the source by its form. YouTube links are
 * resolved through YoutubeUtil. HLS playlists ending in .m3u8 are signed by TransferMgr and
 * streamed. Anything else is played from a local file, and an http address not yet cached is first
 * downloaded into the app's video directory. Local and downloaded files reach the player through
 * uiHandler, while DownloadThread writes on its own thread. onDestroy stops the download and nulls
 * videoView, which is why the callbacks check mActivity and videoView before touching the player.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultPlayerUI;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class VideoFragment extends Fragment {
    /**
     * Set by newInstance and read by onViewCreated to choose between YouTube, HLS and local
     * playback; DownloadThread also opens it as the download address.
     */
    public String url;
    private Activity mActivity;
    private ProgressBar progressBar;
    private IjkVideoView videoView;
    /**
     * Kept so onDestroy can ask the download to stop; it stays null when the file was already on
     * disk or the source is YouTube or HLS.
     */
    private DownloadThread downloadThread;
    /**
     * Local file last handed to the player by uiHandler; the completion listener reloads it to
     * play again from the start.
     */
    private String path;
    private boolean isMute = false; // 是否静音

    /**
     * Plays url with isMute left at false; both factories write straight into fields instead of an
     * arguments Bundle.
     */
    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        fragment.url = url;
        return fragment;
    }

    public static VideoFragment newInstance(String url, boolean isMute) {
        VideoFragment fragment = new VideoFragment();
        fragment.url = url;
        fragment.isMute = isMute;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this.getActivity();

        // 隐藏系统底部控制栏和顶部导航栏
        SystemUtil.hideSystemStatusBar(mActivity);
        SystemUtil.hideSystemNavBar(mActivity);
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreate, so mActivity is set from the context here, and onCreate
        // later sets it again from getActivity.
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the screen on for as long as this window is showing the video.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View mView = inflater.inflate(R.layout.fragment_video_play, container, false);

        progressBar = mView.findViewById(R.id.progress_view);
        final ImageView iv_back = mView.findViewById(R.id.iv_back);
        videoView = mView.findViewById(R.id.video_view);

        // The controller draws its controls through DefaultPlayerUI and is then attached to the
        // video view.
        AndroidMediaController mc = new AndroidMediaController(mActivity, mActivity);

        DefaultPlayerUI playerUI = new DefaultPlayerUI(mActivity);
        playerUI.init("");
        mc.setPlayerUI(playerUI);

        videoView.setMediaController(mc);
        videoView.setAndroidPlayer();
        // Passes the isMute flag from newInstance unchanged to the view.
        videoView.setVolume(isMute);
        // Any playback error shows both error codes and closes the whole activity, not only this
        // fragment.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Toast.makeText(mActivity, "Error: " + what + " " + extra, Toast.LENGTH_SHORT).show();
                mActivity.finish();
                return false;
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mActivity) {
                    mActivity.finish();
                }
            }
        });

        // Hides the progress bar once the source is ready, then starts playback and asks the
        // player to loop; the null checks cover the view being cleared in onDestroy.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (videoView != null && mActivity != null) {
                    progressBar.setVisibility(View.GONE);
                    mp.start();
                    mp.setLooping(true);
                }
            }
        });

        // On completion the view is pointed at path again and restarted, so a finished local video
        // begins again from the start.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer player) {
                if (videoView != null && mActivity != null) {
                    videoView.setVideoPath(path);
                    videoView.start();
                }
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null or empty url closes the activity at once, and nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            mActivity.finish();
        } else {
            // 解析在线youtube视频源
            if (url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")) {
                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                    @Override
                    public void callback() {
                        // When ret is 1, result is used as the playback address; the view is
                        // touched only inside runOnUiThread. Any other ret shows a toast and
                        // finishes the activity.
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity != null && videoView != null) {
                                        videoView.setVideoPath(result);
                                        videoView.start();
                                        videoView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }
                            });
                            return;
                        }

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity != null) {
                                        Toast.makeText(mActivity, "unknow error", Toast.LENGTH_SHORT).show();
                                        mActivity.finish();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // 解析hls协议视频流
            else if (url.endsWith(".m3u8")) {
                // The HLS address is signed by TransferMgr.signUrl before it is played; onPrepared
                // hides the progress bar later.
                if (mActivity != null && videoView != null) {
                    String serverUrl = TransferMgr.signUrl(url);
                    videoView.setVideoPath(serverUrl);
                    videoView.start();
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // 下载或读取本地视频源
            else {
                // For a cache name N from Util.parseFileName, a download is written to N.tmp and
                // renamed to N.video, so opening the same url again finds N.video and skips the
                // network.
                String name = Util.parseFileName(url);

                File dir = FileUtil.getDirectory("video");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File videoFile;
                // Only addresses starting with "http" (so https too) map into the cache directory;
                // any other url is taken as a file path as it stands.
                if (url.startsWith("http")) {
                    videoFile = new File(dir, name + ".video");
                } else {
                    videoFile = new File(url);
                }
                // An existing file goes through uiHandler as a what-0 message, the same route a
                // finished download takes, so both start playback the same way.
                if (videoFile.exists()) {
                    Message msg = uiHandler.obtainMessage(0, videoFile.getAbsolutePath());
                    uiHandler.sendMessage(msg);
                } else {
                    // corePath has no suffix; DownloadThread appends .tmp while writing and .video
                    // once the download is complete.
                    downloadThread = new DownloadThread(new File(dir, name).getAbsolutePath());
                    downloadThread.start();
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Stops the download first; the thread sees running false after its current read and
        // deletes its partial file.
        if (downloadThread != null) {
            downloadThread.triggerStop();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // With videoView null, late handler messages, YouTube callbacks and player listeners skip
        // playback.
        videoView = null;
        super.onDestroy();
    }

    /**
     * Built with the default constructor, so messages run on the looper of the thread that created
     * the fragment; DownloadThread sends here instead of touching views itself.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 carries an absolute file path in obj and starts playback from it; what 1
            // carries a value in arg1 for the progress bar.
            if (msg.what == 0) {
                // If the fragment has been torn down, playback is stopped instead of started.
                if (null == mActivity || null == videoView) {
                    if (null != videoView) {
                        videoView.stopPlayback();
                    }
                    return;
                }

                path = msg.obj.toString();
                progressBar.setVisibility(View.GONE);
                videoView.setVideoPath(path);
                videoView.start();
                videoView.setBackgroundColor(Color.TRANSPARENT);
            } else if (msg.what == 1) {
                if (null == mActivity) {
                    if (null != videoView) {
                        videoView.stopPlayback();
                    }
                    return;
                }
                progressBar.setProgress(msg.arg1);
            }
        }
    };

    /**
     * Streams url into a temporary file in 128-byte reads, then renames it to the .video name and
     * sends its path to uiHandler; a stop or an exception deletes the temporary file.
     */
    class DownloadThread extends Thread {

        /**
         * running is cleared by triggerStop and checked before each read; finished records whether
         * the file was fully written and renamed.
         */
        public boolean running = true;
        public boolean finished = false;

        private String corePath;

        public DownloadThread(String corePath) {
            this.corePath = corePath;
        }

        public void triggerStop() {
            running = false;
        }

        @Override
        public void run() {
            File tmpFile = new File(corePath + ".tmp");

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // FileOutputStream below truncates the file, so bytes left from an earlier attempt
                // are overwritten.
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }

                URL url = new URL(VideoFragment.this.url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // A connect timeout of 0 means the connection waits with no time limit.
                httpURLConnection.setConnectTimeout(0);
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();

                byte[] bytes = new byte[128];
                int len = 0;
                inputStream = httpURLConnection.getInputStream();
                outputStream = new FileOutputStream(tmpFile);
                // If triggerStop lands during a read, that read still completes and is written;
                // the loop then exits on the next check of running.
                while (running && (len = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }
                outputStream.flush();
                httpURLConnection.disconnect();

                // running still being true here means the stream reached its end and was not
                // stopped, so the file is renamed to N.video and counts as cached.
                if (running) {
                    finished = true;
                    tmpFile.renameTo(new File(corePath + ".video"));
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
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                // Only a finished download notifies uiHandler; after a stop or an exception the
                // partial N.tmp is deleted and no message is sent.
                if (finished) {
                    Message msg = uiHandler.obtainMessage(0, new File(corePath + ".video").getAbsolutePath());
                    uiHandler.sendMessage(msg);
                } else {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
        }
    }
}
