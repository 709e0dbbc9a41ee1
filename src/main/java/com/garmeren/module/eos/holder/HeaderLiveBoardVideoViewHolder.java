/*
 * Binds a chat entry whose Message holds a JSON hot-news item into a video card that shows the
 * post time, a cover frame, the poster's name and avatar, plus tap actions. bindData parses the
 * JSON into eosHotNewsBean and takes the first comma-separated video URL. For YouTube links it
 * resolves a stream URL and grabs a frame on a ThumbLoader thread; for other URLs it uses
 * VideoThumbLoader. Both routes hand images to uiHandler, so the ImageView is updated on the
 * handler's thread. The click handlers read mData, eosHotNewsBean and pvk as set by bindData, so
 * they expect bindData to have run first.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.ccdn.VideoDownloader;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderLiveBoardVideoViewHolder extends BaseViewHolder<Chat>{
    /**
     * Message what 0 carries a Bitmap that is set directly; what 1 carries a cached File that
     * Picasso decodes, sized to the cover's layout params and centre-cropped. The no-argument
     * Handler binds to the looper of the thread that builds the holder.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                Picasso.with(itemView.getContext())
                        .load(file)
                        .resize(videoCoverView.getLayoutParams().width, videoCoverView.getLayoutParams().height)
                        .centerCrop()
                        .into(videoCoverView);
            }
        }
    };
    private ImageView videoCoverView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    /**
     * Built once per holder and writing into the shared "video" directory; its listener posts the
     * success toast through runOnUiThread, so it works whichever thread onDownloaded runs on.
     */
    private final VideoDownloader videoDowloader;
    private Chat mData;
    /**
     * Re-read on every bind from storage named by the md5 of "eos_keys_" plus the app id, keyed by
     * account id; an empty string when nothing is stored.
     */
    private String pvk;
    private Event mProfile;
    private EosHotNewsBean eosHotNewsBean;
    /**
     * The VideoThumbLoader in flight for this holder: set through initial(), cleared in finish(),
     * and stopped at the start of the next bind.
     */
    private VideoThumbLoader loader;
    /**
     * The ThumbLoader thread for YouTube covers; it is stopped only when a newer YouTube result
     * replaces it.
     */
    private ThumbLoader youtubeLoader;

    public HeaderLiveBoardVideoViewHolder(final View itemView) {
        super(itemView);
        videoCoverView = (ImageView) itemView.findViewById(R.id.cover_video_view);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ImageView ivUserMore = (ImageView) itemView.findViewById(R.id.iv_more);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);

        // Creates the download directory up front so VideoDownloader gets a directory that exists.
        File officialHomeDir = FileUtil.getDirectory("video");
        if (!officialHomeDir.exists()) {
            officialHomeDir.mkdirs();
        }
        videoDowloader = new VideoDownloader(mActivity, officialHomeDir, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat chat) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity,mActivity.getString(R.string.tip_save_success),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        videoCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing without a bean or a video URL. With "a.mp4,b.mp4" only "a.mp4" is
                // opened, signed by TransferMgr, in container screen 12.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    String videoUrl=eosHotNewsBean.getVideo_url();
                    if (eosHotNewsBean.getVideo_url().contains(",")) {
                        videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
                    }
                    ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(videoUrl));
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mData without a null check, so this handler depends on bindData having
                // run.
                ActivityHelper.goProfile(mActivity, mData.getAccountId());
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        ivUserMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    final List<NameValue> items = NameValue.list();
                    // The save option is offered only when the bean has a non-empty image URL; its
                    // value 1 is the one checked in onOptionSelected below.
                    if (eosHotNewsBean!=null&&!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        items.add(new NameValue(itemView.getContext().getString(R.string.save), 1));
                    }
                    OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int option) {
                            if (option == 1) {
                                saveVideo();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects eosHotNewsBean to be non-null with a video URL. It downloads only the first
     * comma-separated entry, in a Chat that has nothing set but PageUrl; the success toast comes
     * from the downloader's listener.
     */
    private void saveVideo() {
        Chat chat = new Chat();
        String videoUrl=eosHotNewsBean.getVideo_url();
        if (eosHotNewsBean.getVideo_url().contains(",")) {
            videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
        }
        chat.PageUrl=videoUrl;
        videoDowloader.download(chat);
    }

    /**
     * Re-parses the raw mData.Message rather than reusing eosHotNewsBean, so the cached bean keeps
     * its own time and style. The copy is stamped with the current time in seconds (123456789 ms
     * becomes 123456 s) and style 0, then sent to the favorites bot, signed with pvk.
     */
    private void sendFavorite() {
        String favorite = mData.Message;
        Gson gson = new Gson();
        EosHotNewsBean newsBean=gson.fromJson(favorite, EosHotNewsBean.class);
        newsBean.setCreate_time(System.currentTimeMillis()/1000L);
        newsBean.setStyle(0);
        String message= gson.toJson(newsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String blockNum, String transId) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Tile width plays no part in this layout, so this is left empty.
     */
    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat data) {
        mData=data;
        // Loaded before the JSON check, so sendFavorite always has the current key, even when the
        // message is not JSON.
        pvk=PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // When Message is not JSON, the bean, the time text and the cover keep whatever the
        // earlier bind set; only the profile below is refreshed.
        if(ChainUtil.isJson(mData.Message)){
            Gson gson=new Gson();
            eosHotNewsBean =gson.fromJson(mData.Message, EosHotNewsBean.class);
            // create_time is stored in seconds; multiplying by 1000 gives the milliseconds
            // DateUtil expects, so 1500 becomes 1500000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity,eosHotNewsBean.getCreate_time()*1000L));
            // Drops the previous non-YouTube loader before starting a new one, so a recycled
            // holder does not keep feeding frames from an old video.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            String videoUrl=eosHotNewsBean.getVideo_url();
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
            }
            // YouTube is recognised only by these two prefixes; any other host form, such as a
            // mobile link, falls through to VideoThumbLoader.
            if(videoUrl.startsWith("https://youtu.be/")||videoUrl.startsWith("https://www.youtube.com/watch")){
                YoutubeUtil.extractUrl(mActivity, videoUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret == 1 is taken as a successful extraction, and result is used
                                // as the URL the frame is grabbed from.
                                if (ret == 1) {
                                    if (youtubeLoader != null) {
                                        youtubeLoader.triggerStop();
                                        youtubeLoader = null;
                                    }
                                    youtubeLoader = new ThumbLoader(result);
                                    youtubeLoader.load();
                                }
                            }
                        });
                    }
                });

            }else {
                // Only http(s) URLs are signed; local paths reach VideoThumbLoader unchanged.
                if (videoUrl.startsWith("http")) {
                    videoUrl = TransferMgr.signUrl(videoUrl);
                }
                // The callbacks run wherever the loader calls them and forward to uiHandler;
                // initial() stores the loader so the next bind can stop it.
                VideoThumbLoader videoThumbLoader = new VideoThumbLoader(videoUrl, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        HeaderLiveBoardVideoViewHolder.this.loader = loader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        Message message = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void callback(File file) {
                        Message message = uiHandler.obtainMessage(1, file);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void finish() {
                        loader = null;
                    }

                });
                videoThumbLoader.load();

            }

        }
        // Runs on every bind, JSON or not. The result is applied on the UI thread only when ret ==
        // 1 and the event is non-null, setting the first name and an avatar that FaceLoader draws
        // from the account id, with initials from the account name.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null) {
                            mProfile=event;
                            tvUserName.setText(mProfile.FirstName);
                            FaceLoader.load(ivUserIcon.getContext(), mProfile.getAccountId(), Util.getShortName(mProfile.getAccountName(), ""), Util.getBackgroundColor(mProfile.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * A worker thread that pulls one frame from the signed video URL with MediaMetadataRetriever,
     * caches it as a ".thumb" file and posts it as a what-0 message unless it has been stopped.
     */
    private class ThumbLoader extends Thread {

        private MediaMetadataRetriever retriever;
        private boolean running = true;
        private final String videoUrl;
        /**
         * Set by load() before start(); run() writes the cached frame to this path.
         */
        String mPath;

        ThumbLoader(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void run() {
            retriever = new MediaMetadataRetriever();
            // Signs the URL here, so callers pass it unsigned.
            String path = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                Map<String, String> headers = new HashMap<String, String>();
                retriever.setDataSource(path, headers);
                // With no time argument, MediaMetadataRetriever picks a representative frame; a
                // failure leaves bitmap null, so nothing is saved or shown.
                bitmap = retriever.getFrameAtTime();
            } catch (Exception img) {
                img.printStackTrace();
            } finally {
                // Releases the retriever whether or not the grab succeeded; errors during release
                // are ignored.
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
            if (bitmap != null) {
                // The frame is cached even if the thread was stopped, so a later bind of the same
                // URL finds it through load().
                FileUtil.saveBitmap(bitmap, new File(mPath));
                // A stopped loader still saves the file but no longer updates the cover, which may
                // by now belong to another row.
                if (running) {
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            loader = null;
        }

        /**
         * Clears running and releases the retriever from the calling thread, without waiting for
         * run() to finish.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The cache key is the file name parsed from the URL plus ".thumb" in the "video"
         * directory. On a hit Glide fills the cover at screen width by cover height, with a
         * placeholder on error; on a miss it records the path, starts the thread and registers
         * itself as youtubeLoader.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File officialHomeDir = FileUtil.getDirectory("video");
            File file = new File(officialHomeDir, fileName + ".thumb");
            if (!officialHomeDir.exists()) {
                officialHomeDir.mkdirs();
            }
            if (file.exists()) {
                Glide.with(videoCoverView.getContext())
                        .load(file)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity),videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            } else {
                mPath = file.getAbsolutePath();
                start();
                youtubeLoader=this;
            }
        }
    }
    /**
     * The holder frees nothing here; loaders are stopped only when a later bind replaces them.
     */
    @Override
    public void onDestroy() {

    }
}
