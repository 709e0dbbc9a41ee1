/*
 * Lets a broadcaster put a pre-recorded video in front of a live broadcast and then start it. When
 * preRoll is a channel ID, the fragment lists that channel's chats and plays whichever one a
 * PreRollSelectEvent picks. On Go Live it creates a new chat, downloads the picked chat's playlist
 * and segments, renames them to the new chat's ID, uploads them and sets the new chat's page URL.
 * When preRoll is an http(s) URL, it downloads the video, creates a chat, compresses the video,
 * cuts it into an m3u8 playlist with segments and uploads them. Both paths end by posting a
 * GoLiveEvent with the new chat ID and prerollpos, the playlist's total duration in milliseconds,
 * after worker and network callbacks hand back to the UI through runOnUiThread or ProgressHandler.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.ccdn.VideoDownloader;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ClosePreRollSelectEvent;
import com.garmeren.android.events.GoLiveEvent;
import com.garmeren.android.events.PreRollSelectEvent;
import com.garmeren.android.events.PreRollSelectVis;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.adapter.PrerollHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.CircleProgressBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrivo.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * The two pipelines share nChat, prerollpos and progressDialog, and initView picks which one runs
 * from the form of preRoll.
 */
public class PrerollSelectFragment extends Fragment {

    private static String TAG = PrerollSelectFragment.class.getSimpleName();

    private View progressLayout;
    private CircleProgressBar progressBarView;
    private TextView progressTipView;

    private PrerollAdapter adapter;
    private RecyclerView listView;
    private Activity mActivity;
    /**
     * True while a selected preroll is playing. The Go Live click uses it to choose between
     * copying that preroll and posting startEvent unchanged.
     */
    private boolean isSelect = false;
    /**
     * mChat is the chat picked in the list, the source of the preroll. nChat is the chat created
     * for this broadcast, and the copied or cut files are renamed to its ID and uploaded under it.
     */
    private Chat mChat ,nChat;
    private RoundedImageView back;
    private IjkVideoView videoView;
    private Button goLive;
    private String preRoll;
    private RelativeLayout preRollSelect;
    /**
     * Root of external storage. MyAsyncTask writes the downloaded video here as test.mp4, the same
     * path that onPostExecute rebuilds.
     */
    public static final String VIDEO_DOWNLOAD_FOLDER = Environment.getExternalStorageDirectory().toString();
    private ProgressDialog progressDialog;
    private Long channelId;
    private StartBroadcastEvent startEvent;
    private Long eventId;
    private File vodFile;
    private Long chatId;
    private final String VOD_FILENAME = "vod.m3u8";
    private VideoDownloader videoDowloader;
    private File webFolder, uploadFolder;
    private String upPath;

    /**
     * Total duration of the preroll playlist in milliseconds, sent with GoLiveEvent. It is set in
     * parseM3u8 or after cutting in postVideoResource.
     */
    private Integer prerollpos;

    /**
     * All values go into fields, and the arguments Bundle stays empty. preRoll must be non-null
     * before onCreateView, because initView calls startsWith on it. mActivity is used for every
     * dialog, toast and UI-thread hop.
     */
    public static PrerollSelectFragment newInstance(Activity activity, String url,StartBroadcastEvent mEvent, Long eventId) {
        Bundle args = new Bundle();
        PrerollSelectFragment fragment = new PrerollSelectFragment();
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.preRoll = url;
        fragment.startEvent = mEvent;
        fragment.eventId = eventId;
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preroll_select, container, false);
        // Registered here and unregistered in onDestroy, so selectVideo receives
        // PreRollSelectEvent only between these two points.
        EventBus.getBus().register(this);
        initView(view);
        // The downloader is given this folder. parseM3u8 later looks for the downloaded playlist
        // and segments in its GID subfolder.
        webFolder = FileUtil.getDirectory("m3u8");
        if (!webFolder.exists()) {
            webFolder.mkdirs();
        }
        // onDownloaded may arrive off the UI thread, so the renaming and upload are started from
        // the UI thread.
        videoDowloader = new VideoDownloader(mActivity, webFolder, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(final Chat chat) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "onDownloaded: =========="+chat.PageUrl );
                        parseM3u8(chat);
                    }
                });
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new ClosePreRollSelectEvent());
            }
        });
        goLive.setText("Go Live");
        goLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected, playing preroll is first copied into a new chat: createChat(null),
                // then download, rename and upload. The dialog shown here is closed later by
                // reportUploadFailed or by the page URL callback. With nothing selected, the
                // original StartBroadcastEvent is posted unchanged.
                if (isSelect){
                    createChat(null);
                    progressDialog = new ProgressDialog(mActivity);
                    progressDialog.setMessage(getString(R.string.preparing));
                    progressDialog.show();
                } else {
                    EventBus.getBus().post(startEvent);
                }
            }
        });
        return view;
    }

    /**
     * Turns the downloaded copy of mChat into files of nChat. Example with chat.ID 42 and nChat.ID
     * 77: every 42 in the playlist text becomes 77, so its segment references match the renamed
     * segments. The playlist 42.m3u8 is then renamed 77-vod.m3u8, and every other file whose name
     * starts with 42 gets 77 in place of 42. The replacement runs over each whole absolute path.
     */
    private void parseM3u8(Chat chat) {
        File dirFile = new File(FileUtil.getDirectory("m3u8"), AppConfiguration.get().GID.toString());
        File file = new File(dirFile, chat.ID + ".m3u8");
        String content = FileUtil.readAllText(file.getAbsoluteFile());
        // Duration in seconds times 1000, truncated; a 12.5 second playlist gives prerollpos
        // 12500.
        Float f = FileUtil.statisticDurationTimeInM3u8(file);
        prerollpos = new Float(f*1000).intValue();
        // Written back in place before the rename loop, so the playlist that gets renamed already
        // carries nChat's IDs.
        FileUtil.writeStringToFile(content.replaceAll(chat.ID.toString(), nChat.ID.toString()), file, false);
        // Matches the playlist and the segments whose names begin with the old chat ID, leaving
        // files of other chats in the folder alone.
        File[] files = dirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(chat.ID.toString());
            }
        });
        List<File> list = new ArrayList<>();
        for (File f1 : files) {
            String oldpath;
            // Only the playlist gets the -vod suffix, which matches the remote name
            // updateChatPageUrl builds for the page URL.
            if(f1.getName().endsWith("m3u8")) {
                oldpath = f1.getAbsolutePath().replaceAll(chat.ID.toString(), nChat.ID.toString() + "-vod");
            } else {
                oldpath = f1.getAbsolutePath().replaceAll(chat.ID.toString(), nChat.ID.toString());
            }
            File newFile = new File(oldpath);
            f1.renameTo(newFile);
            list.add(newFile);
        }
        uploadFiles(list);
    }

    private void uploadFiles(final List<File> files) {
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        final TransferMgr transMgr = new TransferMgr(mActivity);
        transMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public synchronized void onSuccess(String task, String local, String remote, Long size) {
                CLog.e(TAG,"Start upload : " + local +  "  ---  " + remote);
                successCount.set(successCount.get() + 1);
                // The page URL update is triggered only by the success that brings the count to
                // files.size(). If any upload fails, the failure is reported once every upload has
                // finished.
                if (successCount.get() == files.size()) {
                    if (failedCount.get() == 0) {
                        // task, local and remote come from the last file to finish, which need not
                        // be the playlist. The page URL is therefore built from the playlist's
                        // remote name.
                        updateChatPageUrl(task, local, remote, transMgr);
                    }else {
                        CLog.e(TAG, "upload failed count = " + failedCount.get());
                    }
                } else if (successCount.get() + failedCount.get() == files.size()) {
                    reportUploadFailed();
                }
            }

            @Override
            public synchronized void onFailure() {
                failedCount.set(failedCount.get() + 1);
                if (successCount.get() + failedCount.get() == files.size()) {
                    reportUploadFailed();
                }
            }

            @Override
            public void onProgress(int took, int remaining) {

            }
        });
        for (File file : files) {
            CLog.e(TAG,"Start upload : flash" +
                    "/" + AppConfiguration.get().ACCOUNT_ID +
                    "/" + file.getName() +  "  ---  " + file.getAbsolutePath());
            transMgr.enqueue(nChat.ID, "flash" + "/" +
                    AppConfiguration.get().ACCOUNT_ID +
                    "/" + file.getName(), file.getAbsolutePath(), 1);
        }
    }

    /**
     * Runs on the UI thread and relies on progressDialog having been set by the Go Live click.
     */
    private void reportUploadFailed() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(mActivity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Points nChat at its uploaded playlist. With TransferMgr.mOss set, the URL comes from the
     * transfer manager for the key flash/<ACCOUNT_ID>/<nChat.ID>-vod.m3u8. Otherwise it is a plain
     * http URL on the configured S3 domain with the same key. On ret 1 the preview stops, the
     * dialog closes and GoLiveEvent starts the broadcast with prerollpos.
     */
    private void updateChatPageUrl(String taskId, String local, String remote, TransferMgr transMgr) {
        List<NameValue> params = NameValue.list();
        String pageUrl;
        if (TransferMgr.mOss != null) {
            pageUrl = transMgr.getDownloadUrl("flash" + "/" + AppConfiguration.get().ACCOUNT_ID +
                    "/" + nChat.ID + "-vod.m3u8");
        } else {
            pageUrl = "http://" + TransferConfig.get().getS3Domain() +
                    "/flash" + "/" + AppConfiguration.get().ACCOUNT_ID +
                    "/" + nChat.ID + "-vod.m3u8";
        }
        params.add(new NameValue("pageurl", pageUrl));
        if (nChat != null) {
            ChatProxy.getInstance().chatApi(eventId, nChat.getId(), params, new ChatCallback() {
                @Override
                public void callback(final Chat chat) {
                    if (ret == 1&&mActivity!=null) {
                        Log.e(TAG, "callback:========= "+chat.PageUrl );
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopVideo();
                                progressDialog.dismiss();
                                EventBus.getBus().post(new GoLiveEvent(chat.ID ,prerollpos));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the new chat's creation parameters from startEvent. extrainfo joins tags with single
     * spaces: recordMode 1 and passcode abc give "#audio #passcode=abc #allowcallin=0
     * #callaccountid=0". Because #allowcallin is always appended, extrainfo is always sent. A
     * non-null path hands everything to the local-video pipeline; null creates the chat here and
     * copies mChat.
     */
    private void createChat(final String path) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", startEvent.title));
        params.add(new NameValue("type", 14));
        // subtype 0 lets viewers comment and 1 does not; pf below is 12 for public broadcasts and
        // 11 for private ones.
        params.add(new NameValue("subtype", startEvent.canComment ? "0" : "1"));
        if (startEvent.withLocation) {
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        } else {
            params.add(new NameValue("geocode", "0,0"));
        }
        String msg = "";
        if (startEvent.recordMode == 1) {
            msg += "#audio";
        }
        if (!TextUtils.isEmpty(startEvent.shopUrl)) {
            msg += (TextUtils.isEmpty(msg) ? "" : " ") + "#shopurl=" + startEvent.shopUrl;
        }
        if (!TextUtils.isEmpty(startEvent.passcode)) {
            msg += (TextUtils.isEmpty(msg) ? "" : " ") + "#passcode=" + startEvent.passcode;
        }
        msg += (TextUtils.isEmpty(msg) ? "" : " ") + "#allowcallin=" + 0;
        long accountId = 0;
        msg += (TextUtils.isEmpty(msg) ? "" : " ") + "#callaccountid=" + accountId;
        if (!TextUtils.isEmpty(msg)) {
            params.add(new NameValue("extrainfo", msg));
        }
        if (!TextUtils.isEmpty(startEvent.content)) {
            params.add(new NameValue("message", startEvent.content));
        }
        if (!TextUtils.isEmpty(startEvent.cashpoint)) {
            params.add(new NameValue("cashpoints", startEvent.cashpoint));
        }

        params.add(new NameValue("pf", !startEvent.isPrivate ? "12" : "11"));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        if (path != null) {
            // postVideoResource creates the chat itself through submit.
            postVideoResource(params, path);
            return;
        }
        // Creates nChat (no chat ID, the given eventId) and then downloads the picked chat mChat.
        // nChat is assigned on the UI thread before the download starts, because parseM3u8 renames
        // files to its ID.
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                // mChat must be non-null here. A non-null path returns before this request.
                if (ret == 1 && mActivity != null && mChat != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nChat = chat;
                            videoDowloader.download(mChat);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the channel's chats in a horizontal list. The command request fills it asynchronously.
     * Nothing is added unless ret is 1 and the result is non-empty, and the append runs on the UI
     * thread, where adapter changes must happen.
     */
    private void initListView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false);
        listView.setLayoutManager(layoutManager);
        adapter = new PrerollAdapter();
        listView.setAdapter(adapter);
        EventProxy.getInstance().command(channelId, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chats != null && chats.size() > 0) {
                                adapter.appendData(chats);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * isPlay both marks the chat as selected for Go Live and starts its preview. When it is false,
     * the preview stops and isSelect clears, but mChat still takes event.chat. The URL is
     * re-posted as PreRollSelectVis either way.
     */
    @Subscribe
    public void selectVideo(PreRollSelectEvent event) {
        if (event!=null) {
            mChat = event.chat;
            isSelect = event.isPlay;
            if (event.isPlay) {
                playVideo(event.url);
            } else {
                stopVideo();
            }
            EventBus.getBus().post(new PreRollSelectVis(event.url));
        }
    }

    /**
     * Stops and releases the player only while it is playing; the view is hidden in both cases.
     */
    private void stopVideo() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.GONE);
    }


    /**
     * Stops any current preview first, so only one stream plays. loadLibrariesOnce loads the
     * ijkplayer native libraries on its first call only, so calling it on every selection does not
     * reload them.
     */
    private void playVideo(String url) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        videoView.setVisibility(View.VISIBLE);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        videoView.setVideoPath(url);
        videoView.start();
    }

    /**
     * Backing list for PrerollAdapter. appendData adds to it, and the adapter reads positions from
     * it.
     */
    private List<Chat> chats = new ArrayList<>();

    private void initView(View view) {
        back = (RoundedImageView) view.findViewById(R.id.back_fragment_preroll);
        goLive = (Button) view.findViewById(R.id.go_live);
        videoView = (IjkVideoView) view.findViewById(R.id.ijk_video_view);
        listView = (RecyclerView) view.findViewById(R.id.listview_preroll);
        preRollSelect = (RelativeLayout) view.findViewById(R.id.preroll_seslect);
        progressLayout = view.findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) view.findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) view.findViewById(R.id.progress_tip_view);
        if (preRoll.startsWith("http://")||preRoll.startsWith("https://")) {
            back.setVisibility(View.GONE);
            goLive.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            new MyAsyncTask().execute(preRoll);
        } else {
            preRollSelect.setBackgroundResource(R.mipmap.bg_qrcode);
            channelId = Long.parseLong(preRoll);
            initListView();
        }
    }

    /**
     * adapter stays null in URL mode, because initListView never runs there, hence the null check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
        if (adapter != null) {
            adapter.unBind();
        }
    }

    /**
     * Downloads the URL in preRoll to test.mp4 at the root of external storage, then starts the
     * local-video pipeline through createChat(path). Its progress dialog spans the download only.
     */
    class MyAsyncTask extends AsyncTask<String, Double, Boolean> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(getString(R.string.preparing));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection conn;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect timeout 5 s, read timeout 10 s. A failure while connecting returns false
                // before any file is created; a failure while reading falls into the second catch.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            conn.getContentLength();
            File file = new File(VIDEO_DOWNLOAD_FOLDER, "test.mp4");
            try {
                InputStream is = conn.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                byte[] data = new byte[1024 * 4];
                int count;
                while ((count = is.read(data)) != -1) {
                    fileOutputStream.write(data, 0, count);
                }
                fileOutputStream.close();
                is.close();
            } catch (Exception e) {
                // A partial download is deleted, so a failed run leaves no truncated test.mp4.
                if (file.exists()) {
                    file.delete();
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failure is only logged: the dialog closes and no chat is created.
            progressDialog.dismiss();
            if (result == true) {
                Log.i(TAG, "下载文件成功");
                // Same file as VIDEO_DOWNLOAD_FOLDER/test.mp4 written in doInBackground.
                String path = Environment.getExternalStorageDirectory().toString()+"/test.mp4";
                createChat(path);
            } else {
                Log.i(TAG, "下载文件失败");
            }
        }
    }

    /**
     * holder keeps only the most recently created view holder, so unBind unregisters that one
     * alone.
     */
    private class PrerollAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        BaseViewHolder holder = null;

        public void unBind() {
            if (holder != null) {
                holder.unregister();
            }
        }

        /**
         * Adds to the fragment's chats list and refreshes the whole list; an empty list only
         * triggers the refresh.
         */
        public void appendData(List<Chat> chats) {
            if (chats.size() > 0) {
                PrerollSelectFragment.this.chats.addAll(chats);
            }
            notifyDataSetChanged();
        }
        public Long getLastItemTime() {
            if (chats.size() > 0) {
                Entry lastItem = chats.get(chats.size() - 2);
                if (lastItem instanceof Comment) {
                    return lastItem.getTakenTime();
                }
            }
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PrerollHolder preRollHolder = new PrerollHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_layout, parent, false));
            holder = preRollHolder;
            return preRollHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry entry = chats.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
    /**
     * One step of the local-video pipeline. nChat carries the created chat from step to step:
     * submit assigns it before the first nextStep, and each later step is built with new
     * NextStepTask(nChat) so it sees the same chat. Inside these tasks the field shadows the
     * fragment's own nChat.
     */
    private abstract class NextStepTask {
        Chat nChat;

        public NextStepTask() {

        }

        public NextStepTask(Chat chat) {
            nChat = chat;
        }
        abstract void nextStep();
    }

    /**
     * Chains submit, compressVideo, cutVideo and uploadBroadcast. submit creates the chat,
     * compression writes cache/compress.mp4, and cutting writes the playlist <ID>-.m3u8 and its
     * segments into cache/<ID>/. The last step sets prerollpos from that playlist and uploads the
     * folder. A failed step reports through ProgressHandler or a toast, and the chain stops there.
     */
    private void postVideoResource(List<NameValue> params, final String filePath) {
        final File cacheDir = FileUtil.getDirectory("cache");
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // One fixed temporary name reused by every run; cutVideo deletes it once cutting
                // ends.
                File tempFile = new File(cacheDir, "compress.mp4");
                final String compressPath = tempFile.getAbsolutePath();

                compressVideo(filePath, compressPath, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        File tempFolder = new File(cacheDir, "" + nChat.ID);
                        if (!tempFolder.exists()) {
                            tempFolder.mkdirs();
                        }
                        // The bare dash before .m3u8 is what uploadBroadcast matches to give the
                        // playlist its -vod remote name.
                        final File m3u8File = new File(tempFolder, nChat.ID + "-" + ".m3u8");
                        cutVideo(compressPath, m3u8File.getAbsolutePath(), true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                // Seconds to milliseconds, truncated; 30.4 seconds gives 30400.
                                prerollpos = new Float(FileUtil.statisticDurationTimeInM3u8(m3u8File) * 1000).intValue();
                                uploadBroadcast(nChat, m3u8File.getParentFile());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Uploads every file in cacheFolder to flash/<ACCOUNT_ID>/. As each upload succeeds, a .jpg
     * sets nChat's fileurl and the playlist sets its pageurl. Each uploaded file is deleted
     * locally, so a retry from the failure dialog lists and sends only the files that did not
     * upload.
     */
    private void uploadBroadcast(final Chat nChat, final File cacheFolder) {
        progressHandler.execute(0, 0, "Uploading");
        final File[] itemFiles = cacheFolder.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        final String ossFolder = "flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/";
        final TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String task, String local, String remote, Long size) {
                CLog.i(TAG, "Upload success : " + remote);
                successCount.set(successCount.get() + 1);
                // Integer percentage of this batch: with 12 files, the third success gives
                // 3*100/12 = 25.
                progressHandler.execute(1, successCount.get() * 100 / itemFiles.length, "");
                File itemFile = new File(local);
                if (itemFile.exists()) {
                    itemFile.delete();
                }
                // Only .jpg and .m3u8 files change the chat; segments upload without a chat
                // update.
                List<NameValue> params = NameValue.list();
                if (local.endsWith(".jpg")) {
                    params.add(new NameValue("fileurl", transferMgr.getDownloadUrl(remote)));
                } else if (local.endsWith(".m3u8")) {
                    params.add(new NameValue("pageurl", transferMgr.getDownloadUrl(remote)));
                }
                if (params.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, nChat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            int rc = ret;
                        }
                    });
                }
                // All successes end the batch with completed(true). When successes plus failures
                // cover every file with at least one failure, completed(false) offers a retry.
                if (successCount.get() == itemFiles.length) {
                    progressHandler.execute(2, 100, "Upload completed");
                    completed(true);
                } else if (successCount.get() + failedCount.get() == itemFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onFailure() {
                failedCount.set(failedCount.get() + 1);
                if (successCount.get() + failedCount.get() == itemFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onProgress(int took, int remaining) {

            }

            // On success the whole cache folder is removed, ChatChangedEvent announces nChat, and
            // GoLiveEvent starts the broadcast with prerollpos. On failure a dialog shows the
            // failed count: Retry calls uploadBroadcast again on the same folder, and Cancel just
            // closes it.
            public void completed(final boolean result) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            FileUtil.deleteDirectory(cacheFolder);
                            EventBus.getBus().post(new ChatChangedEvent(2, nChat));
                            progressDialog.dismiss();
                            EventBus.getBus().post(new GoLiveEvent(nChat.ID ,prerollpos));
                        } else {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setMessage(failedCount.get() + " segments upload failed.\nDo you want to try again?")
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadBroadcast(nChat, cacheFolder);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });

        // The playlist <ID>-.m3u8 is sent as <ID>-vod.m3u8, so 77-.m3u8 becomes
        // flash/<ACCOUNT_ID>/77-vod.m3u8, the key form updateChatPageUrl also uses. Other files
        // keep their names.
        for (File file : itemFiles) {
            if(file.getName().endsWith("-" + ".m3u8")) {
                transferMgr.enqueue(nChat.ID, ossFolder + file.getName().replaceAll("-" + ".m3u8", "-vod.m3u8"), file.getAbsolutePath(), 0);
            }else {
                transferMgr.enqueue(nChat.ID, ossFolder + file.getName(), file.getAbsolutePath(), 0);
            }
        }
    }

    /**
     * Recompresses videoPath into videoTarget on a new thread. Progress goes through
     * ProgressHandler: action 1 with the percentage, 2 when done, and 3 on failure, which hides
     * the overlay and shows a toast. nextTask runs only after a successful compression, on
     * whichever thread calls onCompleted.
     */
    private void compressVideo(final String videoPath, final String videoTarget, final NextStepTask nextTask) {
        CLog.i(TAG, "Compress " + videoPath);
        final CompressWrapper compressWrapper = new CompressWrapper(mActivity);
        compressWrapper.setBitrate(512);
        compressWrapper.setPath(videoPath, videoTarget);
        compressWrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int percentage) {
                progressHandler.execute(1, percentage, "");
            }

            @Override
            public void onCompleted(boolean result, int sampleRate) {
                if (result) {
                    progressHandler.execute(2, 0, "Compress completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                compressWrapper.startCompress();
            }
        }.start();
        // Posted after the worker thread starts. Action 0 shows the overlay with the Compressing
        // tip and resets the bar to 0.
        progressHandler.execute(0, 0, "Compressing");
    }

    /**
     * Splits videoFile on a new thread into a playlist at segmentFile plus its segments, with
     * setDuration(1) given to the segmenter. The input video is deleted once cutting completes,
     * success or not, so a failed cut cannot be retried without compressing again. nextTask must
     * be non-null, because its nChat.ID is read on the worker thread before cutting.
     */
    private void cutVideo(final String videoFile, final String segmentFile, final boolean hasDependentTask, final NextStepTask nextTask) {
        CLog.i(TAG, "Cut " + videoFile);
        final SegmentWrapper segmentWrapper = new SegmentWrapper();
        segmentWrapper.setDuration(1);
        segmentWrapper.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int percentage) {
                progressHandler.execute(1, percentage, "");
            }

            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    progressHandler.execute(2, 0, "Cut completed");
                    if (nextTask != null) {
                        nextTask.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
                File compressFile = new File(videoFile);
                if (compressFile.exists()) {
                    compressFile.delete();
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                List<NameValue> params = NameValue.list();
                // photoid is media property 9 of the video divided by 10000, with 0 raised to 1:
                // 25000 gives 2, and 5000 gives 0 and then 1.
                int photoid = MediaUtil.getMediaProperty(videoFile, 9, 0) / 10000;
                photoid = photoid == 0 ? 1 : photoid;
                params.add(new NameValue("photoid", photoid));
                // Sets photoid on the chat. The reply only records chatId and does not hold up the
                // cut, which starts without waiting for it.
                ChatProxy.getInstance().chatApi(null, nextTask.nChat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                            chatId = chat.ID;
                            Log.e(TAG, "callback: ======"+chat.ID );
                        }
                    }
                });

                // With a dependent task, waits 300 ms before cutting. An interrupt ends the wait
                // early, and cutting starts anyway.
                if (hasDependentTask) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                segmentWrapper.cutSegment(videoFile, segmentFile);
            }
        }.start();
        progressHandler.execute(0, 0, "Cutting");
    }

    /**
     * Creates a chat (no chat ID, eventId as given) and continues on the UI thread. On ret 1 with
     * a chat, the chat becomes task.nChat before task.nextStep runs; without a task,
     * ChatChangedEvent is posted instead. Any other outcome shows a submit-failed toast and the
     * chain stops.
     */
    private void submit(final List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> list) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Built with the fragment, so its messages are handled on the looper of the thread that
     * constructed the fragment. Worker threads post progress here instead of touching views.
     */
    private ProgressHandler progressHandler = new ProgressHandler();

    /**
     * Message codes: 0 shows the overlay, zeroes the bar and sets the tip; 1 shows it and sets the
     * bar to arg1; 2 fills the bar and sets the tip; 3 hides it with a failure toast; 4 hides it.
     * Codes 0 and 2 need a non-null message, since toString is called on it.
     */
    private class ProgressHandler extends Handler {
        /**
         * action becomes Message.what and message becomes obj; arg2 is always 0.
         */
        public void execute(int action, int arg1, String message) {
            sendMessage(obtainMessage(action, arg1, 0, message));
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                progressBarView.setProgress(100);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 3) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }
}
