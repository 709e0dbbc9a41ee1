/*
 * Shows a chat message whose body is JSON describing a news item with a video as a list row:
 * title, description, relative time, cover thumbnail, and the sender's name and avatar. bindData
 * parses the JSON into EosHotNewsBean and picks a thumbnail path. YouTube links are resolved by
 * YoutubeUtil and then read by the inner ThumbLoader thread; other URLs go to VideoThumbLoader.
 * Both paths send bitmaps or cached files to uiHandler, which draws them on the main thread. Click
 * handlers forward, play, like (via a bot comment), open the sender's profile or repost the item,
 * and the like and repost calls need the pvk value read from PersistStorage.
 */
package com.garmeren.module.eos.holder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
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
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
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
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

/**
 * 头条视频观察者
 */
public class HeaderBotVideoViewHolder extends BaseViewHolder<Chat> {
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final ImageView ivForwardView;
    private final ImageView ivUserLike;
    private ImageView videoCoverView;
    /**
     * Set by bindData only when the message body is JSON; the play button reads its video URL from
     * here.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Read again from storage on every bind, and again on a repost click if still empty;
     * sendFavorite and the repost call pass it to ChainUtil.
     */
    private String pvk;
    private Event mProfile;
    private Chat mData;
    private VideoThumbLoader loader;
    /**
     * Keeps the running YouTube thumbnail thread so a later bind can stop it before starting
     * another.
     */
    private ThumbLoader youtubeLoader;
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built the holder. what 0 carries a Bitmap that is set directly; what 1 carries a cached
     * thumbnail File.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap thumb = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(thumb);
            } else if (msg.what == 1) {
                File thumbIcon = (File) msg.obj;
                // Picasso decodes the file at screen width by the cover view's layout height,
                // center-cropped, so the image fills the slot.
                Picasso.with(itemView.getContext()).load(thumbIcon).resize(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height).centerCrop().into(videoCoverView);
            }
        }
    };

    public HeaderBotVideoViewHolder(View itemView) {
        super(itemView);
        ImageView videoPlayBtn = itemView.findViewById(R.id.video_play_btn);
        videoCoverView = itemView.findViewById(R.id.cover_video_view);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        userIcon = itemView.findViewById(R.id.user_icon);
        titleView = itemView.findViewById(R.id.title_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        textContentView = itemView.findViewById(R.id.message_view);
        ivForwardView = itemView.findViewById(R.id.iv_forward_view);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        itemView.findViewById(R.id.iv_more).setVisibility(View.GONE);
        ImageView shareItem = itemView.findViewById(R.id.share_item);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData == null) return;
                // Forwarding happens only when a group chat id is configured; otherwise the click
                // does nothing.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, mData, 65);
                }
            }
        });
        videoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getVideo_url()))
                    return;
                String realUrl = eosHotNewsBean.getVideo_url();
                // The field can hold several comma-separated URLs and only the first is played,
                // e.g. "a.mp4,b.mp4" gives "a.mp4", which is then signed.
                if (eosHotNewsBean.getVideo_url().contains(",")) {
                    String[] split = eosHotNewsBean.getVideo_url().split(",");
                    realUrl = split[0];
                }
                ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(realUrl));
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like needs a bound message and a configured bot id, because sendFavorite reads
                // both without checking.
                if (mData == null || TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    return;
                }
                sendFavorite();
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        // Decided once when the holder is built, so a contract id configured later does not show
        // the forward row on existing holders.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pvk can be empty if the key was stored after the last bind, so it is read again
                // before giving up.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage privateStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = privateStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }

                // Reposting needs a key, a bound message with a JSON body and a contract id; if
                // any is missing, the click is ignored silently.
                if (TextUtils.isEmpty(pvk) || mData == null || !ChainUtil.isJson(mData.Message) || TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    return;
                }
                Gson gson = new Gson();
                EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                // The creation time is reset to now in whole seconds (5000 ms becomes 5), so the
                // repost is stamped with the time it was sent, not the original time.
                eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000L);
                String json = gson.toJson(eosHotNewsBean);
                //转发自己的故事
                ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), json, "", pvk, new StateCallback() {
                    @Override
                    public void callback(boolean success) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_send_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.mData = data;
        // Reading the key on each bind picks up the current account, because the storage name and
        // the key both depend on the configuration.
        PersistStorage privateStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = privateStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (ChainUtil.isJson(data.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
            // create_time is stored in seconds; multiplying by 1000 gives the milliseconds the
            // date formatter takes.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));

            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }

            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
            String videoUrl = eosHotNewsBean.getVideo_url();
            // Same first-URL rule as the play button, so the thumbnail matches the video that will
            // be played.
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                String[] split = eosHotNewsBean.getVideo_url().split(",");
                videoUrl = split[0];
            }
            // Only http and https URLs are signed; any other string is passed unchanged to the
            // thumbnail loader.
            if (videoUrl.startsWith("http")) {
                videoUrl = TransferMgr.signUrl(videoUrl);
            }
            String finalVideoUrl = videoUrl;
            // Only the two YouTube URL forms checked here are sent to the extractor. Its callback
            // reports success with ret 1 and the resolved stream address in result, which is used
            // on the UI thread.
            if (videoUrl.startsWith("https://youtu.be/") || videoUrl.startsWith("https://www.youtube.com/watch")) {
                //使用第三方获取真实youtube地址并加载缩略图
                YoutubeUtil.extractUrl(mActivity, videoUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1) {
                                    // Stopping the previous thread clears its running flag, so a
                                    // frame from an earlier row cannot be posted over this row's
                                    // cover.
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
            } else {
                // The previous loader is stopped before a new one starts. The new one stores
                // itself through initial and clears the field in finish, so the field only points
                // at a loader that is still working.
                if (loader != null) {
                    loader.triggerStop();
                    loader = null;
                }
                new VideoThumbLoader(finalVideoUrl, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader vloader) {
                        loader = vloader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        // A Bitmap result is posted as what 0 and a File result as what 1, so
                        // uiHandler knows whether to set the image directly or decode the file.
                        Message msg = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void callback(File thumb) {
                        Message msg = uiHandler.obtainMessage(1, thumb);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void finish() {
                        loader = null;
                    }
                }).load();
            }
        }
        // The profile is fetched asynchronously and applied on the main thread only when ret is 1
        // and an event arrived. A failed lookup leaves the name and avatar as they were.
        if (mData.getAccountId() != null) {
            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // Clears the name and avatar so a reused row shows no previous sender.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }

    /**
     * Parses the bound message again instead of using the field, resets its time to now in seconds
     * and its style to 0. It then sends the result as a comment to the configured favourite bot,
     * along with the message's FromID, OriginalID and Address. The result is shown as a toast.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, json, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean state, String tx, String errMsg) {
                        if (state) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 读取视频首帧作为缩略图并缓存到本地
     */
    private class ThumbLoader extends Thread {
        /**
         * Path of the cache file, set by load just before start; run writes the frame there.
         */
        String mPath;
        /**
         * Cleared by triggerStop; run checks it only before posting, so a stopped thread still
         * writes the cache file.
         */
        private boolean running;
        private final String videoUrl;
        private MediaMetadataRetriever retriever;

        ThumbLoader(String videoUrl) {
            this.running = true;
            this.videoUrl = videoUrl;
        }

        /**
         * Runs off the main thread because opening a remote source and reading a frame block on
         * the network.
         */
        public void run() {
            retriever = new MediaMetadataRetriever();
            String realUrl = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                // An empty header map is passed; any failure leaves bitmap null, and nothing is
                // shown or saved.
                retriever.setDataSource(realUrl, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            if (bitmap != null) {
                // The frame is cached before the running check, so a later bind finds the file and
                // skips the network.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            loader = null;
        }

        /**
         * Clears running so run posts no frame, and releases the retriever from the calling
         * thread.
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
         * The cache file is the video name from Util.parseFileName plus ".thumb" in FileUtil's
         * video directory, e.g. "abc" gives "abc.thumb". If the file exists, Glide draws it at
         * once, center-cropped to screen width by cover height, using the shadow image on error,
         * and no thread is started.
         */
        private void load() {
            String name = Util.parseFileName(videoUrl);
            String mediaDir = "video";
            File dir = FileUtil.getDirectory(mediaDir);
            File file = new File(dir, name + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                Glide.with(videoCoverView.getContext()).load(file).centerCrop().override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height).error(R.mipmap.shadow).into(videoCoverView);
            } else {
                mPath = file.getAbsolutePath();
                start();
                // Stored only when a thread actually starts, so triggerStop on a later bind
                // reaches the thread doing the work.
                youtubeLoader = this;
            }
        }
    }
}
