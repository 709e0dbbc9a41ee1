/*
 * Repairs a recorded broadcast by uploading its cached HLS files and pointing the chat at the
 * uploaded playlist. executeFix finds the segment and playlist files in the chat's cache folder,
 * appends an end-list tag to the playlist when needed, and starts one upload per file with this
 * object as listener. onSuccess and onFailure count completions, and whichever brings the count to
 * the number of files finishes the job. It finishes either by sending the page URL through
 * ChatProxy or by reporting failure. Results reach the caller's ChatCallback and, through a
 * Handler, a toast and, on success, a ChatChangedEvent.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class BroadcastFixer implements TransferUploadListener {
    private int successCount = 0;
    private int failCount = 0;
    private Context mContext;
    private Chat chat;
    private ChatCallback callback;
    private TransferMgr transferMgr;
    /**
     * Set by executeFix; its length is the completion target in both listener methods, so those
     * rely on executeFix having run first.
     */
    private File[] files;
    private File cacheFolder;
    private String keyPath;
    private Handler handler;

    public BroadcastFixer(Context context, Chat chat, ChatCallback callback) {
        this.mContext = context;
        this.chat = chat;
        this.callback = callback;
        cacheFolder = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
        transferMgr = new TransferMgr(context);
        // Remote key prefix: for chat ID 42 it is flash/<account id>/42-, and every uploaded file
        // name is appended to it.
        keyPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-";
        // Messages with what 0 carry the updated Chat as obj; what 1 signals failure.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Toast.makeText(mContext, R.string.fixed, Toast.LENGTH_SHORT).show();
                    Chat item = (Chat) msg.obj;
                    EventBus.getBus().post(new ChatChangedEvent(0, item));

                } else if (msg.what == 1) {
                    Toast.makeText(mContext, R.string.fixed_failed, Toast.LENGTH_SHORT).show();
                }
            }

        };
    }

    public void executeFix() {
        // listFiles gives null when the cache folder does not exist; that is reported as a failure.
        files = cacheFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches segments by the .ts suffix and the playlist by any name ending in
                // vod.m3u8.
                return name.endsWith(".ts") || name.endsWith("vod.m3u8");
            }
        });
        if (files == null) {
            callback.ret = 0;
            callback.callback();
            handler.sendEmptyMessage(1);
            return;
        }
        // An empty array starts no uploads, so no listener method runs and neither the caller's
        // callback nor a toast fires.
        for (File file : files) {
            if (file.getName().endsWith("vod.m3u8")) {
                int insertIndex = FileUtil.validateEndList(file);
                // When validateEndList returns a negative value, #EXT-X-ENDLIST is written to the
                // playlist before its upload starts, so the uploaded copy carries it.
                if (insertIndex < 0) {
                    FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", file, true);
                }
            }
            // The playlist keeps its full name while segments lose their first five characters, so
            // a segment named abcdeX.ts uploads as keyPath plus X.ts.
            String fileName = file.getName().substring(file.getName().endsWith("vod.m3u8") ? 0 : 5);
            transferMgr.upload(keyPath + fileName, file.getAbsolutePath(), this);
        }
    }

    /**
     * synchronized keeps the two counters and the completion check consistent when several upload
     * results arrive.
     */
    @Override
    public synchronized void onSuccess(Long tag, final String path, String url) {
        this.successCount++;
        if (path.endsWith(".ts")) {
            // Only segments are deleted locally after upload; the playlist stays in the cache
            // folder.
            new File(path).delete();
        }
        // True only on the last result, so the chat update runs at most once; if the last result
        // is a failure, onFailure finishes instead and no page URL is sent.
        if (this.successCount + this.failCount == files.length) {
            final String pageUrl;
            // Page URL depends on the configured storage: the OSS download URL for the prefix plus
            // vod.m3u8, otherwise the S3 domain plus prefix and vod.m3u8.
            if (TransferMgr.mOss != null) {
                pageUrl = transferMgr.getDownloadUrl(keyPath + "vod.m3u8");
            } else {
                pageUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + keyPath + "vod.m3u8";
            }
            List<NameValue> list = NameValue.list();
            list.add(new NameValue("pageurl", pageUrl));
            ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), list, new ChatCallback() {
                @Override
                public void callback(Chat item, List<Comment> comments) {
                    if (this.ret == 1) {
                        // File.delete removes a directory only when it is empty.
                        cacheFolder.delete();
                        // ret is 1 only when no upload failed; with earlier failures the chat is
                        // still updated and the fixed toast still shows.
                        callback.ret = failCount == 0 ? 1 : 0;
                        callback.callback(item, comments);
                        Message msg = handler.obtainMessage(0, item);
                        handler.sendMessage(msg);
                    } else {
                        callback.ret = 0;
                        callback.callback();
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onFailure(Long tag) {
        this.failCount++;
        // failCount is at least one here, so ret is set to 0 and the failure toast shows.
        if (this.successCount + this.failCount == files.length) {
            callback.ret = failCount==0? 1 : 0;
            callback.callback();
            handler.sendEmptyMessage(1);
        }

    }
}
