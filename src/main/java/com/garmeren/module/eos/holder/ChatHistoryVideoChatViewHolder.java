/*
 * Shows one chat history entry whose Message is JSON describing a video post: a cover thumbnail,
 * the author's name and avatar, the post time, and buttons for play, forward, comment, like and a
 * "more" menu that offers save and pin or unpin. bindData parses the message into eosHotNewsBean,
 * stops any thumbnail work left from the previous bind, then gets a frame either by resolving a
 * YouTube link and running ThumbLoader or through VideoThumbLoader. Thumbnail results reach the
 * cover through uiHandler messages, 0 for a Bitmap and 1 for a File. The click handlers read
 * mData, eosHotNewsBean, pvk and mProfile, so they depend on bindData having run first. Async
 * callbacks compare mData with the item they were started for and drop results once the holder has
 * been rebound.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.garmeren.android.eos.bean.GroupChatItem;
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
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChatHistoryVideoChatViewHolder extends BaseViewHolder<Chat> {

    private final ImageView ivMore;

    private final ImageView ivUserLike;

    private final ImageView ivUserIcon;

    private final TextView tvUserName;

    /**
     * Assigned only when the bound message is valid JSON, so after binding a non-JSON message it
     * still holds the previous item's bean.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * The chat currently bound; async callbacks check identity against it to detect that the
     * holder was recycled.
     */
    private Chat mData;

    /**
     * Author profile delivered by getProfile; null until that callback succeeds, so the comment
     * button does nothing before then.
     */
    private Event mProfile;

    private ImageView videoCoverView;

    private final FontTextView timeContentView;
    private final VideoDownloader videoDowloader;

    /**
     * Moves thumbnail results from loader threads onto this handler's thread: what 0 carries a
     * ready Bitmap that is set directly, what 1 carries a cached File that Glide decodes,
     * center-cropped to screen width by the cover's layout height.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap b = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(b);
            } else if (msg.what == 1) {
                File thumbFile = (File) msg.obj;
                Glide.with(videoCoverView.getContext())
                        .load(thumbFile)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            }
        }
    };
    /**
     * Key string loaded in every bindData and passed to the ChainUtil pin, promote and favorite
     * calls; it is an empty string when storage has no entry.
     */
    private String pvk;

    /**
     * Looks up the views and attaches every listener once; the listeners read state that bindData
     * fills in later, so they act on whichever chat is bound at click time.
     */
    public ChatHistoryVideoChatViewHolder(View rootView, final OnItemClickListener onItemClickListener) {
        super(rootView);
        ImageView playBtnView = rootView.findViewById(R.id.video_play_btn);
        videoCoverView = rootView.findViewById(R.id.cover_video_view);
        ivUserIcon = rootView.findViewById(R.id.user_icon);
        ivUserLike = rootView.findViewById(R.id.iv_user_like);
        ivMore = rootView.findViewById(R.id.iv_more);
        tvUserName = rootView.findViewById(R.id.from_text_view);
        timeContentView = rootView.findViewById(R.id.time_view);

        RelativeLayout menuView = rootView.findViewById(R.id.rl_menu_view);
        menuView.setVisibility(View.GONE);
        ImageView commentView = rootView.findViewById(R.id.iv_comment_view);
        ImageView forwardView = rootView.findViewById(R.id.iv_user_forward);
        // Forwarding is allowed only when a profile group chat id is configured.
        forwardView.setOnClickListener(v -> {
            String groupId = AppConfiguration.get().profileGroupChatId;
            if (!TextUtils.isEmpty(groupId)) {
                sendForward();
            }
        });
        commentView.setOnClickListener(v -> {
            if (mData != null && mActivity != null && mProfile != null) {
                EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
            }
        });
        // Creates the video directory before the downloader is given it as its target.
        File videoPath = FileUtil.getDirectory("video");
        if (!videoPath.exists()) {
            videoPath.mkdirs();
        }
        // The completion toast goes through runOnUiThread so it is shown on the main thread
        // whatever thread reports the download.
        videoDowloader = new VideoDownloader(mActivity, videoPath, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat item) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_save_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // video_url may list several URLs separated by commas, and only the first is played; for
        // example "a.mp4,b.mp4" opens "a.mp4" after TransferMgr signs it.
        videoCoverView.setOnClickListener(v -> {
            if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                String videoUrl = eosHotNewsBean.getVideo_url();
                if (eosHotNewsBean.getVideo_url().contains(",")) {
                    videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
                }
                ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(videoUrl));
            }
        });
        ivUserIcon.setOnClickListener(v -> {
            ActivityHelper.goProfile(mActivity, mData.getAccountId());
        });
        ivUserLike.setOnClickListener(v -> sendFavorite());
        ivMore.setOnClickListener(v -> {
            if (mData != null) {

                // Group info JSON is cached in "room_item" preferences under the chat's
                // tag_Action; an empty string means nothing is cached.
                SharedPreferences extraGroupInfoPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String extraGroupInfo = extraGroupInfoPreferences.getString(mData.tag_Action, "");
                List<NameValue> nvs = NameValue.list();
                // Save (5) is offered only when the bean has a video URL, which the action
                // downloads.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    nvs.add(new NameValue(itemView.getContext().getString(R.string.save), 5));
                }

                // Only the author or the group owner may pin or unpin
                if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    // Type 20 marks a pinned entry, so the label reads unpin; both labels map to
                    // option 6, and setPin decides the direction.
                    if (mData.Type == 20) {
                        nvs.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                    } else {
                        nvs.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                    }
                } else {
                    if (!TextUtils.isEmpty(extraGroupInfo)) {
                        GroupChatItem.ResultBean resultBean = new Gson().fromJson(extraGroupInfo, GroupChatItem.ResultBean.class);
                        // The owner field is a string, so the account id is converted with
                        // String.valueOf before the comparison.
                        if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            if (mData.Type == 20) {
                                nvs.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                            } else {
                                nvs.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                            }
                        }
                    }
                }

                OptionListDialog.show((FragmentActivity) mActivity, nvs, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int value) {
                        // Maps the chosen option value to its action: 5 saves the video and 6
                        // toggles the pin.
                        switch (value) {
                            case 3:
                                sendForward();
                                break;
                            case 1:
                                if (onItemClickListener != null) {
                                    onItemClickListener.onItemDelect(mData);
                                }
                                break;
                            case 4:
                                sendPromote();
                                break;
                            case 5:
                                saveVideo();
                                break;
                            case 6:
                                setPin();
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Sends the opposite pin state, 0 when Type is 20 and 20 for any other Type, and flips
     * mData.Type locally only on success so the next menu shows the matching label; for example
     * Type 20 sends 0 and becomes 0.
     */
    private void setPin() {
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    mData.Type = mData.Type == 20 ? 0 : 20;
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendForward() {
        // Opens the forward screen for the bound chat with request code 65.
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Parses the raw Message again into a fresh bean rather than reusing eosHotNewsBean, so the
     * stamp below leaves the displayed bean unchanged.
     */
    private void sendPromote() {
        Gson gson = new Gson();
        EosHotNewsBean item = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // create_time is stored in seconds and style is reset to 0 before the bean is serialized
        // and sent to the promo bot along with the source ids.
        item.setCreate_time(System.currentTimeMillis() / 1000);
        item.setStyle(0);
        String message = gson.toJson(item);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String json, String onChainUrl) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reached only from the Save option, which is added only when video_url is non-empty; the
     * downloader gets a bare Chat carrying just the first URL as PageUrl.
     */
    private void saveVideo() {
        Chat chatItem = new Chat();
        String videoUrl = eosHotNewsBean.getVideo_url();
        if (eosHotNewsBean.getVideo_url().contains(",")) {
            videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
        }
        chatItem.PageUrl = videoUrl;
        videoDowloader.download(chatItem);
    }

    /**
     * Same payload preparation as sendPromote, sent to the favorite bot when the like icon is
     * tapped.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean item = gson.fromJson(mData.Message, EosHotNewsBean.class);
        item.setCreate_time(System.currentTimeMillis() / 1000);
        item.setStyle(0);
        String message = gson.toJson(item);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String json, String onChainUrl) {
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * VideoThumbLoader for the current bind; set through initial, cleared in finish, and stopped
     * when the holder is rebound.
     */
    private VideoThumbLoader loader;
    /**
     * ThumbLoader for a YouTube-resolved stream; it registers itself here only when it starts a
     * thread.
     */
    private ThumbLoader youtubeLoader;

    /**
     * Called on every (re)bind: it refreshes pvk, renders time and cover from the parsed message,
     * then fetches the author's profile for the name and avatar.
     */
    @Override
    public void bindData(Chat chatItem) {
        mData = chatItem;
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" +
                AppConfiguration.get().APP)).getString("_user_pvk" +
                AppConfiguration.get().ACCOUNT_ID, "");
        // When Message is not JSON, the cover and time views keep whatever the previous bind left.
        if (ChainUtil.isJson(chatItem.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(chatItem.Message, EosHotNewsBean.class);
            // create_time is in seconds and is scaled to milliseconds, so 1000 becomes 1000000
            // before the relative time is formatted.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            // Stops both loaders from the previous bind so a late frame for the old video cannot
            // overwrite this item's cover.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            if (youtubeLoader != null) {
                youtubeLoader.triggerStop();
                youtubeLoader = null;
            }
            String videoUrl = eosHotNewsBean.getVideo_url();
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
            }
            // Only these two URL prefixes are treated as YouTube links; any other URL is loaded
            // directly.
            if (videoUrl.startsWith("https://youtu.be/") || videoUrl.startsWith("https://www.youtube.com/watch")) {
                // Resolve the YouTube page to a direct stream before grabbing a frame
                YoutubeUtil.extractUrl(mActivity, videoUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret == 1 is treated as success and result as the direct stream
                                // URL; the identity check skips the load if the holder now shows
                                // another chat.
                                if (ret == 1 && mData == chatItem) {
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
                // Only http URLs are signed, so local paths reach VideoThumbLoader unchanged.
                if (videoUrl.startsWith("http")) {
                    videoUrl = TransferMgr.signUrl(videoUrl);
                }
                new VideoThumbLoader(videoUrl, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        ChatHistoryVideoChatViewHolder.this.loader = loader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        // Loader callbacks are routed through uiHandler so that the view is
                        // touched only on the handler's thread.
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
                }).load();
            }
        }

        // The profile is requested again on every bind, and its callback is posted to the UI
        // thread before it touches any views.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requires a successful, non-null result for the same chat that started
                        // the request.
                        if (ret == 1 && event != null && mData == chatItem) {
                            mProfile = event;
                            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String extraInfo = sharedPreferences.getString(mData.tag_Action, "");
                            if (!TextUtils.isEmpty(extraInfo)) {
                                // A member alias takes priority over FirstName; if cached group
                                // info exists but lists no matching member, this bind leaves the
                                // name text unchanged.
                                List<GroupChatItem.ResultBean.MembersBean> members = new Gson().fromJson(extraInfo, GroupChatItem.ResultBean.class).getMembers();
                                for (GroupChatItem.ResultBean.MembersBean bean : members) {
                                    if (String.valueOf(mData.getAccountId()).equals(bean.getAccount())) {
                                        if (TextUtils.isEmpty(bean.getAlias())) {
                                            tvUserName.setText(event.FirstName);
                                        } else {
                                            tvUserName.setText(bean.getAlias());
                                        }
                                        break;
                                    }
                                }
                            } else {
                                tvUserName.setText(event.FirstName);
                            }
                            // The avatar is drawn from the account id, a short name and a color
                            // derived from the id, sized to the icon's layout width.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onDestroy() {

    }

    /**
     * Background thread that reads one frame of a remote stream, caches it as a ".thumb" file in
     * the video directory and posts it to uiHandler as what 0; load() decides between that cached
     * file and a new thread.
     */
    private class ThumbLoader extends Thread {

        private final String videoUrl;
        String mPath;
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop so a frame that finishes after the holder moved on is cached but
         * not shown.
         */
        private boolean running;

        ThumbLoader(String videoUrl) {
            running = true;
            this.videoUrl = videoUrl;
        }


        @Override
        public void run() {
            Bitmap bitmap = null;
            retriever = new MediaMetadataRetriever();
            // The resolved URL is passed through signUrl before the retriever opens it.
            String videoUrl = TransferMgr.signUrl(this.videoUrl);
            try {
                HashMap<String, String> headers = new HashMap<String, String>();
                retriever.setDataSource(videoUrl, headers);
                // Any failure to open or read the stream leaves bitmap null, so nothing is saved
                // or posted.
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release runs in finally so the retriever is freed on failure as well.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (bitmap != null) {
                // The frame is written to mPath, which load() set before starting the thread, so a
                // later bind of the same URL finds the cached file.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            loader = null;
        }

        /**
         * Marks the thread as stopped and releases the retriever, which can end a blocking read
         * early; run then skips posting.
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
         * Called on the UI thread from the extractUrl callback; a cached ".thumb" file named from
         * parseFileName of the URL is shown through Glide at once, otherwise a thread is started
         * to fetch the frame.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File videoPath = FileUtil.getDirectory("video");
            File previewFile = new File(videoPath, fileName + ".thumb");
            if (!videoPath.exists()) {
                videoPath.mkdirs();
            }
            if (previewFile.exists()) {
                Glide.with(videoCoverView.getContext())
                        .load(previewFile)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            } else {
                // mPath has to be set before start(), because run() writes the frame to it.
                mPath = previewFile.getAbsolutePath();
                start();
                // Registers the running thread so the next bind can stop it.
                youtubeLoader = this;
            }
        }
    }
}
