/*
 * Binds one chat row whose message holds a JSON story (title, description, video link) to a card
 * with a video cover, the author's name and avatar, and buttons for comment, forward, favorite,
 * share and delete. bindData stores the chat in mData and parses the JSON into eosHotNewsBean. The
 * listeners, set up once in the constructor, read those fields when clicked, so they act on
 * whichever chat was bound last. Cover frames come from VideoThumbLoader for ordinary links, or
 * from the inner ThumbLoader thread after a YouTube link is extracted. Both post results to
 * uiHandler, which sets the image on the thread that owns it, while the YouTube and profile
 * replies are dropped once mData no longer equals the chat they were started for.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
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
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChainVideoStoryViewHolder extends BaseViewHolder<Chat> {

    private ImageView videoCoverView;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final ImageView ivForwardView;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    /**
     * VideoThumbLoader running for this holder: it is handed over in initial(), cleared in
     * finish(), and stopped before a new non-YouTube bind starts another.
     */
    private VideoThumbLoader loader;
    /**
     * ThumbLoader thread for the current YouTube cover; each YouTube bind stops the old one and
     * replaces it.
     */
    private ThumbLoader youtubeLoader;
    /**
     * Value read from PersistStorage under "_user_pvk" plus the account id, with an empty string
     * when nothing is stored; the forward and favorite sends pass it to ChainUtil.
     */
    private String pvk;
    /**
     * Profile from the last getProfile reply that matched the bound chat; the comment button stays
     * inert until it is set.
     */
    private Event mProfile;
    private Chat mData;
    /**
     * Codes put into the NameValue list for OptionListDialog and matched in onOptionSelected.
     */
    private static final int ACTION_SHARE = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;

    /**
     * Parsed from chat.Message in bindData and read by the play, share and copy actions.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the holder, so
     * background loaders post here to touch views: what 0 carries a Bitmap and what 1 a cached
     * File.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                // Picasso scales the cached file to screen width by the cover's current layout
                // height and center-crops it.
                Picasso.with(itemView.getContext())
                        .load(file)
                        .resize(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .centerCrop().into(videoCoverView);
            }
        }
    };


    /**
     * Looks up every view once and installs listeners; all of them read mData, eosHotNewsBean, pvk
     * or mProfile when clicked, so they only do something useful after bindData.
     */
    public ChainVideoStoryViewHolder(View view, final OnItemClickListener onItemClickListener) {
        super(view);
        ImageView playView = view.findViewById(R.id.video_play_btn);
        videoCoverView = view.findViewById(R.id.cover_video_view);
        tvUserName = view.findViewById(R.id.from_text_view);
        userIcon = view.findViewById(R.id.user_icon);
        titleView = view.findViewById(R.id.title_view);
        timeContentView = view.findViewById(R.id.time_view);
        textContentView = view.findViewById(R.id.message_view);
        ivForwardView = view.findViewById(R.id.iv_forward_view);
        ivUserLike = view.findViewById(R.id.iv_user_like);
        ivMore = view.findViewById(R.id.iv_more);
        ImageView share = (ImageView) view.findViewById(R.id.share_item);

        ImageView ivComment = (ImageView) view.findViewById(R.id.iv_comment_view);

        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the story screen only after the profile reply has arrived, because the
                // author's first name comes from mProfile.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goBot(mActivity, mData, (mProfile.FirstName));
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding needs both a bound chat and a configured group chat id; otherwise the
                // tap does nothing.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, mData, 65);
                }
            }
        });

        playView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    String videoUrl = eosHotNewsBean.getVideo_url();
                    // A comma-separated list plays only its first entry, e.g. "a.mp4,b.mp4"
                    // becomes "a.mp4", which is signed before being handed to ContainerActivity.
                    if (eosHotNewsBean.getVideo_url().contains(",")) {
                        videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
                    }
                    ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(videoUrl));
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a bound chat and a configured bot id.
                if (mData == null || TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    return;
                }
                sendFavorite();
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile only when the chat carries an account id.
                if (mData.getAccountId() != null)
                    ActivityHelper.goProfile(mActivity,mData.getAccountId());
            }
        });

        // Visibility of the forward row is fixed once here, from whether a contract id is
        // configured when the holder is created.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            view.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }


        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read again when empty, so a value stored after the last bind is
                // still picked up.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                // The message is parsed again and create_time is set to the current time in
                // milliseconds (sendFavorite uses seconds) before the story is sent to the
                // contract.
                if (!TextUtils.isEmpty(pvk) && mData != null && ChainUtil.isJson(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    Gson gson = new Gson();
                    EosHotNewsBean hotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
                    hotNewsBean.setCreate_time(System.currentTimeMillis());
                    String newMessage = gson.toJson(hotNewsBean);
                    ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), newMessage, "", pvk, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            if (success) {
                                Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> actions = NameValue.list();
                // Delete is offered only on the user's own posts, and share is always offered.
                if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    actions.add(new NameValue(view.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                actions.add(new NameValue(view.getContext().getString(R.string.share), ACTION_SHARE));
                if (actions.size() > 0) {
                    // The cast requires mActivity to be a FragmentActivity.
                    OptionListDialog.show((FragmentActivity) mActivity, actions, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int action) {
                            switch (action) {
                                case ACTION_SHARE:

                                    if (eosHotNewsBean != null) {
                                        // The share entry falls back to "" for a missing link or
                                        // image URL and uses the launcher icon as its bitmap.
                                        ShareEntry shareEntry = new ShareEntry(5, eosHotNewsBean.getTitle(),
                                                eosHotNewsBean.getDescription(), eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ? eosHotNewsBean.getLink_url() : "", eosHotNewsBean.getImage_url() == null ? "" : eosHotNewsBean.getImage_url(),
                                                AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(),
                                                R.mipmap.ic_launcher));
                                        ShareHelper.sendShare(mActivity, shareEntry);

                                    }
                                    break;
                                case ACTION_COPY:
                                    ClipboardManager cm= (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(eosHotNewsBean.getDescription());
                                    Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                    break;
                                // Removal is left to the listener passed to the constructor, which
                                // owns the list.
                                case ACTION_DELECT:

                                    if (mData != null)
                                        onItemClickListener.onItemDelect(mData);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Order matters: mData is set first so that async replies can compare against it, then pvk and
     * the time are refreshed, then the JSON fields and cover are loaded, and the profile is
     * fetched last.
     */
    @Override
    public void bindData(final Chat chat) {
        mData = chat;
        ivMore.setVisibility(View.VISIBLE);
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (chat.CreateTime != null) {
            // CreateTime is in seconds and is scaled to milliseconds, e.g. 1500 becomes 1500000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime * 1000));
        }
        // Only messages that pass the JSON check update the title, text and cover.
        if (ChainUtil.isJson(chat.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);

            // An empty title or description hides its view so the card leaves no blank gap.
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
            // Uses the same first-entry rule as the play button, so the cover matches the video
            // that plays.
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
            }

            // Links with either YouTube prefix are first resolved by YoutubeUtil; the thumbnail
            // thread starts only when the extractor's ret is 1 and the holder still shows this
            // chat.
            if (videoUrl.startsWith("https://youtu.be/") || videoUrl.startsWith("https://www.youtube.com/watch")) {
                YoutubeUtil.extractUrl(mActivity, videoUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && mData == chat) {
                                    // The earlier thread is stopped first, so it will not post an
                                    // old frame over the new row.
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
                // Any earlier VideoThumbLoader is stopped before the next one starts.
                if (loader != null) {
                    loader.triggerStop();
                    loader = null;
                }
                // Only http(s) links are signed; a local path such as "/sdcard/x.mp4" is passed
                // unchanged.
                String url = videoUrl.startsWith("http") ? TransferMgr.signUrl(videoUrl) : videoUrl;
                new VideoThumbLoader(url, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        // initial hands back the loader instance, so the next bind can stop it.
                        ChainVideoStoryViewHolder.this.loader = loader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        // A decoded frame goes as what 0 and a cached file as what 1, matching
                        // uiHandler's branches.
                        Message message = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void callback(File file) {
                        Message m = uiHandler.obtainMessage(1, file);
                        uiHandler.sendMessage(m);
                    }

                    @Override
                    public void finish() {
                        loader = null;
                    }

                }).load();
            }
        }

        // The profile reply is applied only while this holder still shows the same chat, so a
        // slow reply cannot set the name and icon of a recycled row.
        if (mData.getAccountId() != null) {
            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {


                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && mData == chat) {
                                // A null profile leaves the name and icon as they were.
                                if (event != null) {
                                    mProfile = event;
                                    tvUserName.setText(event.FirstName);
                                    // The avatar is drawn from a short name and a color derived
                                    // from the account id, sized to the icon's layout width.
                                    FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                                }
                            }
                        }
                    });

                }
            });
        } else {
            // A chat with no account id clears the name and icon, so a recycled row shows no stale
            // author.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }


    }


    // Grabs the first frame of a remote video and caches it as a thumbnail file.
    private class ThumbLoader extends Thread {
        /**
         * Kept as a field so that triggerStop, called from the main thread, can release it while
         * run is still working.
         */
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop; run checks it only before posting the frame, so a stopped thread
         * still saves the thumbnail file.
         */
        private boolean running = true;
        private final String videoUrl;

        ThumbLoader(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            // The extracted URL is signed here on the worker thread, just before it is read.
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                // The retriever opens the network source with an empty header map; any failure
                // leaves bitmap null, so nothing is saved or posted.
                retriever.setDataSource(url, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release runs even after a failure, and errors from it are ignored.
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }

            if (bitmap != null) {
                // The frame is written to mPath, set by load before start, so a later bind of the
                // same URL finds the cached file.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                Message msg = null;
                if (running) {
                    msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            loader = null;
        }

        /**
         * Marks the thread stopped and releases the retriever; exceptions from release are
         * printed, not thrown.
         */
        private void triggerStop() {
            running = false;
            if (retriever != null)
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * Cache path of the thumbnail; written in load before the thread starts and read in run.
         */
        String mPath;

        /**
         * Looks for "<parsed file name>.thumb" in the "video" directory: a hit is shown at once
         * through Glide with a fallback image, and a miss starts the thread to grab the first
         * frame.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File directory = FileUtil.getDirectory("video");
            File thumbFile = new File(directory, fileName + ".thumb");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (thumbFile.exists()) {
                Glide.with(videoCoverView.getContext()).load(thumbFile).centerCrop().override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow).into(videoCoverView);
            } else {
                mPath = thumbFile.getAbsolutePath();
                // A Thread can be started only once, so each ThumbLoader serves a single load, and
                // bindData creates a new one each time.
                this.start();
                youtubeLoader = this;
            }
        }
    }

    /**
     * Sends the bound story to the favorite bot: it re-parses mData.Message, stamps create_time in
     * seconds, sets style 0, and includes the chat's FromID, OriginalID and Address so the comment
     * is linked to the original.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean hotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Milliseconds are divided down to whole seconds, e.g. 1500123 becomes 1500.
        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000L);
        hotNewsBean.setStyle(0);
        String newMessage = gson.toJson(hotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, newMessage, pvk,
                mData.FromID, mData.OriginalID,mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean success, String entityId, String url) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void setTileWidth(int width) {

    }
}
