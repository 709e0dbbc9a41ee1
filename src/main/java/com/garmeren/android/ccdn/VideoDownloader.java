/*
 * Downloads shared videos into the served folder on a pool of three threads and reports each
 * finished chat through OnDownloadedListener. A URL ending in .m3u8 gets a DownloadM3u8Task, which
 * fetches the playlist and then each segment it names; any other URL gets a DownloadVideoTask for
 * one .mp4. preExecute resolves the real URL once and execute queues DownloadRunnable jobs. Each
 * job reports to postExecute from a pool thread, which may start a retry through preExecute. Files
 * already on disk count as done, so a retry fetches only what is missing.
 */
package com.garmeren.android.ccdn;

import android.content.Context;
import android.text.TextUtils;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDownloader {
    private static final String TAG = "VideoDownloader";
    /**
     * At most three files download at once; further jobs wait in the queue.
     */
    private ExecutorService downloadPool = Executors.newFixedThreadPool(3);
    private Context mContext;
    private File webFolder;
    private OnDownloadedListener onDownloadedListener;

    public interface OnDownloadedListener{
        void onDownloaded(Chat chat);
    }

    public VideoDownloader(Context context, File webFolder, OnDownloadedListener listener){
        this.mContext = context;
        this.webFolder = webFolder;
        this.onDownloadedListener = listener;
    }

    public void download(List<Chat> list){
        if(list != null && list.size() > 0){
            for (Chat chat:list) {
                download(chat);
            }
        }
    }

    public void download(final Chat item){
        DownloadTask task = createTask(item);
        task.preExecute();
    }

    private DownloadTask createTask(final Chat item){
        // Playlist or single-file handling is chosen by the URL suffix alone.
        if(item.PageUrl.endsWith(".m3u8")){
            return new DownloadM3u8Task(item);
        }else{
            return new DownloadVideoTask(item);
        }
    }

    public abstract class DownloadTask{
        public String mainUrl;
        protected Chat chat;
        public File itemFolder;
        /**
         * Failed rounds so far. A task makes at most three rounds, since a retry starts only while
         * the incremented count stays below 3.
         */
        public int count = 0;
        public DownloadTask(Chat item){
            chat = item;
            // Each item of a chat lands in webFolder/GID; mkdir creates only that last level, so
            // webFolder itself must already exist.
            itemFolder = new File(webFolder, ""+ AppConfiguration.get().GID);
            itemFolder.mkdir();
        }

        protected void preExecute(){
            // The playable URL is resolved only on the first round; retries reuse mainUrl.
            if(TextUtils.isEmpty(mainUrl)){
                if(chat.PageUrl.contains("://youtu.be/") || chat.PageUrl.contains("youtube.com/watch?v=")){
                    // YouTube links are resolved asynchronously. The download starts only when
                    // extraction reports ret 1; otherwise the task ends with no retry.
                    YoutubeUtil.extractUrl(mContext,chat.PageUrl,new BaseCallback() {
                        @Override
                        public void callback() {
                            if(ret == 1){
                                mainUrl = result;
                                CLog.i(TAG, "Start download : " + mainUrl);
                                execute();
                            }
                        }
                    });
                }else{
                    mainUrl = TransferMgr.signUrl(chat.PageUrl);
                    CLog.i(TAG, "Start download : " + mainUrl);
                    execute();
                }
            }else{
                execute();
            }

        }
        protected abstract void execute();
        protected abstract void postExecute(boolean success, String path);
    }

    public class DownloadM3u8Task extends DownloadTask{
        private List<String> fileNameList = new ArrayList<>();
        private int successCount = 0;
        private int failCount = 0;
        public DownloadM3u8Task(Chat item) {
            super(item);
        }
        @Override
        protected void execute() {
            File videoFile = new File(itemFolder, chat.ID + ".m3u8");
            // An existing playlist goes straight to postExecute on the thread that called execute;
            // this is how a retry re-reads it and re-queues its segments.
            if(videoFile.exists()){
                CLog.i(TAG, "Donwload " + chat.ID +".m3u8 exist" );
                postExecute(true, videoFile.getAbsolutePath());
            }else{
                downloadPool.submit(new DownloadRunnable(this, mainUrl, videoFile.getAbsolutePath()));
            }

        }

        private void secondExecute(String url, String path){
            downloadPool.submit(new DownloadRunnable(this, url, path));
        }

        @Override
        protected void postExecute(boolean success, String path) {
            // Segment jobs finish on different pool threads, so counting and the completion check
            // are serialised on the task.
            synchronized (this){
                if(success){
                    if(path.endsWith(".m3u8")){
                        CLog.i(TAG, "Donwload " + chat.ID+".m3u8" + " success" );
                        fileNameList = FileUtil.fetchSegmentInM3u8(new File(path));
                        // Segment names are resolved against the playlist's directory: for mainUrl
                        // a/b/list.m3u8 and segment s0.ts, the request goes to a/b/s0.ts.
                        String mainDir = mainUrl.substring(0, mainUrl.lastIndexOf("/") + 1);

                        for (String s: fileNameList) {
                            File segmentFile = new File(itemFolder, s);
                            // A name whose canonical path leaves itemFolder, such as one starting
                            // with ../, is not fetched and counts as a failure.
                            if(!isInsideFolder(itemFolder, segmentFile)){
                                CLog.i(TAG, "Donwload " + s + " skipped" );
                                failCount++;
                                continue;
                            }
                            secondExecute(mainDir + s, segmentFile.getAbsolutePath());
                        }
                        // Only skipped names need this check here; each queued segment calls
                        // handleResult when it finishes.
                        if(failCount > 0){
                            handleResult();
                        }

                    }else{
                        CLog.i(TAG, "Donwload " + path + " success" );
                        successCount++;
                        handleResult();
                    }
                }else{
                    CLog.i(TAG, "Donwload " + path + " failed" );
                    if(path.endsWith(".m3u8")){
                        // A failed playlist starts a new round directly, while a failed segment is
                        // counted toward the round's result.
                        retry();
                    }else{
                        failCount++;
                        handleResult();
                    }
                }
            }
        }

        private void handleResult(){
            // The round ends once every listed segment has succeeded or failed. For 5 segments, 4
            // successes and 1 failure start a retry, while 5 successes report the chat.
            if((successCount+failCount) >= fileNameList.size()){
                if(failCount == 0){
                    CLog.i(TAG, "Donwload " +mainUrl + " success" );
                    if(onDownloadedListener != null){
                        onDownloadedListener.onDownloaded(chat);
                    }
                }else{
                    retry();
                }
            }
        }

        private void retry(){
            count++;
            if(count<3){
                CLog.i(TAG, "Donwload " +mainUrl + " retry" );
                // a new round counts its segments afresh
                successCount = 0;
                failCount = 0;
                preExecute();
            }
        }
    }

    public class DownloadVideoTask extends DownloadTask{

        public DownloadVideoTask(Chat item){
            super(item);
        }
        @Override
        protected void execute() {
            // There is no existence check here; DownloadRunnable itself treats an existing file as
            // a success.
            File videoFile = new File(itemFolder, chat.ID + ".mp4");
            downloadPool.submit(new DownloadRunnable(this, mainUrl, videoFile.getAbsolutePath()));
        }

        @Override
        protected void postExecute(boolean success, String path) {
            if(success){
                CLog.i(TAG, "Donwload " +mainUrl + " success" );
                if(onDownloadedListener!=null){
                    onDownloadedListener.onDownloaded(chat);
                }
            }else{
                // A failure retries through preExecute until the third failed round, after which
                // the task stops without reporting.
                count++;
                if(count<3){
                    CLog.i(TAG, "Donwload " +mainUrl + " and retry " +count );
                    preExecute();
                }
            }
        }

    }

    private static boolean isInsideFolder(File folder, File file){
        try {
            // The separator is appended so that a sibling folder such as web/70 does not pass as
            // inside web/7; an IOException counts as outside.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    private class DownloadRunnable implements Runnable {
        private String url;
        private String path;
        private DownloadTask task;
        public DownloadRunnable(DownloadTask task, String url, String path){
            this.task = task;
            this.url = url;
            this.path = path;
        }
        @Override
        public void run() {
            CLog.i(TAG, "Donwload " + url + " in thread");
            boolean success = false;
            // A file already on disk is reported as a success without fetching, which lets retries
            // skip finished segments.
            File file = new File(path);
            if(file.exists()){
                success = true;
                CLog.i(TAG, "Donwload " + url + " no need");
            }else{
                CLog.i(TAG, "Donwload " + url + " ing");
                success = FileUtil.downloadBinary(url,path);
            }
            // postExecute runs on this pool thread, so the downloaded listener is called off the
            // main thread.
            task.postExecute(success,path);
        }
    }
}
