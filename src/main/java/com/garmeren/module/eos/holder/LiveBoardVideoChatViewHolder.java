/*
 * Binds a chat whose message is a JSON news item to a video card row. The row shows a cover frame,
 * the relative post time, the author's name and avatar, and handles taps for playback, profile,
 * comments, forwarding, favoriting and a more menu. bindData parses the message into
 * eosHotNewsBean and stops any earlier thumbnail work. It then starts either a YouTube extraction
 * followed by an inner ThumbLoader thread, or a VideoThumbLoader; both send frames to uiHandler on
 * the main thread. Async replies compare mData with the item they were started for, so a row that
 * was rebound keeps its new content.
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
import com.garmeren.android.eos.bean.ContactAliasCommon;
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

public class LiveBoardVideoChatViewHolder extends BaseViewHolder<Chat> {
    private ImageView videoCoverView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    /**
     * Receives cover images from background loaders. What 0 carries a decoded Bitmap that is set
     * directly. What 1 carries a thumbnail File that Glide decodes center-cropped at screen width
     * and the cover's layout height, falling back to the shadow image on error.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);
            } else if (msg.what == 1) {
                File thumbView = (File) msg.obj;
                Glide.with(videoCoverView.getContext())
                        .load(thumbView)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            }
        }
    };
    /**
     * The running VideoThumbLoader for the current bind. It is set through the initial callback
     * and cleared in finish, so bindData can stop it when the row is reused.
     */
    private VideoThumbLoader loader;
    /**
     * Reread on every bind from a PersistStorage file named by the md5 of the app tag, under a key
     * ending in the account id. It is empty when nothing is stored, and it is passed to the chain
     * calls for pinning, promoting and favoriting.
     */
    private String pvk;
    private Chat mData;
    private final VideoDownloader videoDowloader;
    /**
     * Parsed from the bound chat's Message when that is JSON. The cover click, the menu's save
     * entry and saveVideo all read its video URL.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Author profile from the last getProfile reply that matched the bound item. The comment
     * button does nothing until this is set.
     */
    private Event mProfile;
    /**
     * Thread that grabs a frame from an extracted YouTube stream. It is kept so that a rebind or a
     * newer extraction can stop it.
     */
    private ThumbLoader youtubeLoader;
    public LiveBoardVideoChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        ImageView ivPlay = itemView.findViewById(R.id.video_play_btn);
        videoCoverView = itemView.findViewById(R.id.cover_video_view);
        ivUserIcon = itemView.findViewById(R.id.user_icon);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivMore = itemView.findViewById(R.id.iv_more);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ImageView ivMessage = itemView.findViewById(R.id.iv_comment_view);
        ImageView ivShare = itemView.findViewById(R.id.iv_user_forward);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding needs a configured profile group chat id; when that id is empty, the
                // tap is ignored.
                if (TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    return;
                }
                sendForward();
            }
        });
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goGroup(mActivity, mData, mProfile.FirstName);
                }
            }
        });
        // The video directory is created up front so VideoDownloader has a place to write saved
        // files.
        final File path = FileUtil.getDirectory("video");
        if (!path.exists()) {
            path.mkdirs();
        }
        videoDowloader = new VideoDownloader(mActivity, path, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(final Chat chat){
                // The toast is posted with runOnUiThread so it shows on the main thread, whichever
                // thread reports the finished download.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_save_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        videoCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    return;
                }
                String url = eosHotNewsBean.getVideo_url();
                // Only the first of several comma-separated URLs is played: for "a.mp4,b.mp4" the
                // signed "a.mp4" is opened.
                if (eosHotNewsBean.getVideo_url().contains(",")) {
                    url = eosHotNewsBean.getVideo_url().split(",")[0];
                }
                ContainerActivity.go(mActivity, 12, TransferMgr.signUrl(url));
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(mActivity, mData.getAccountId());
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFavorite();
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData == null) {
                    return;
                }

                // The room_item preferences hold the group's JSON, keyed by the chat's tag_Action.
                // Its owner field decides whether a non-author may pin.
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                String jsonGroup = sharedPreferences.getString(mData.tag_Action, "");
                List<NameValue> list = NameValue.list();
                // Save is offered only when the item has a video URL, whose first entry it
                // downloads.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.save), 5));
                }
                // Type 20 marks a pinned chat, so the label reads unpin for it and pin otherwise.
                // Both labels map to value 6, and setPin works out the direction itself; the
                // chat's author gets this option.
                if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                    if (mData.Type == 20) {
                        list.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                    } else {
                        list.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                    }
                } else {
                    // Other users see the pin option only when the stored group's owner equals
                    // their own account id. Without stored group JSON, no pin option is added.
                    if (!TextUtils.isEmpty(jsonGroup)) {
                        GroupChatItem.ResultBean resultBean = new Gson().fromJson(jsonGroup, GroupChatItem.ResultBean.class);
                        if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))) {
                            if (mData.Type == 20) {
                                list.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                            } else {
                                list.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                            }
                        }
                    }
                }

                // The dialog reports the numeric value attached to the chosen NameValue, and the
                // switch below maps that value to an action.
                OptionListDialog.show((FragmentActivity) mActivity,
                        list, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int value) {
                                switch (value) {
                                    case 1:
                                        if (onItemClickListener != null) {
                                            onItemClickListener.onItemDelect(mData);
                                        }
                                        break;
                                    case 4:
                                        sendPromote();
                                        break;
                                    case 3:
                                        sendForward();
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

    /**
     * Toggles the pin by writing the opposite type to the chain record of the group comment: 20
     * becomes 0, and any other type becomes 20. The in-memory Type is flipped only after a
     * successful callback, so after a failure the menu keeps offering the same action.
     */
    private void setPin() {
        ChainUtil.updateGroupComment(mData.getExtraInfo("onChain"), String.valueOf(
                AppConfiguration.get().ACCOUNT_ID),
                mData.tag_Action, mData.Type == 20 ? 0 : 20, mData.Title, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean b) {
                        if (b) {
                            mData.Type = mData.Type == 20 ? 0 : 20;
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(final Chat item) {
        mData = item;
        // Read on each bind rather than once, so the key follows the current account id.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Stop the previous row's thumbnail loads before starting a new one, so their frames
        // cannot overwrite this cover.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        if (youtubeLoader != null) {
            youtubeLoader.triggerStop();
            youtubeLoader = null;
        }
        // The cover and the time are set only when the message parses as JSON.
        if (ChainUtil.isJson(item.Message)) {
            eosHotNewsBean = new Gson().fromJson(item.Message, EosHotNewsBean.class);
            // create_time is in seconds and is scaled to milliseconds before it becomes relative
            // text; for example, 90 becomes 90000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            String url = eosHotNewsBean.getVideo_url();
            // As on the cover click, only the first of several comma-separated URLs is used.
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                url = eosHotNewsBean.getVideo_url().split(",")[0];
            }
            // YouTube page links are first resolved to a stream URL; other URLs go straight to
            // VideoThumbLoader.
            if (url.startsWith("https://youtu.be/") || url.startsWith("https://www.youtube.com/watch")) {
                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ret and result come from BaseCallback: ret 1 is treated as
                                // success, and result as the stream URL. The mData check drops
                                // replies for an item this holder no longer shows, and any earlier
                                // ThumbLoader is stopped before the new one starts.
                                if (ret == 1 && mData == item) {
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
                String playUrl;
                // HTTP URLs are signed through TransferMgr before loading; other strings, such as
                // local paths, are used as they are.
                if (url.startsWith("http")) {
                    playUrl = TransferMgr.signUrl(url);
                } else {
                    playUrl = url;
                }
                // Both callback forms hand their result to uiHandler, since they may run off the
                // main thread. initial and finish track the live loader so bindData can stop it.
                VideoThumbLoader.LoadCallback callback = new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader load) {
                        loader = load;
                    }

                    @Override
                    public void callback(Bitmap thumb) {
                        Message msg = uiHandler.obtainMessage(0, thumb);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void callback(File file) {
                        Message msg = uiHandler.obtainMessage(1, file);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void finish() {
                        loader = null;
                    }
                };
                new VideoThumbLoader(playUrl, callback).load();
            }
        }

        // The profile is looked up on every bind. The result is applied on the main thread only
        // when ret is 1, the event is non-null and the holder still shows this item.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && event != null && mData == item) {
                            mProfile = event;
                            // Clearing the name first lets the empty-text checks below tell
                            // whether an alias was found.
                            tvUserName.setText(null);

                            // Name precedence: first a non-empty alias from contacts_item, which
                            // is stored under the user's own account id. After that come the group
                            // member alias and the first name, through loadUserName.
                            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                            String jsonContacts = sharedPreferences.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                            if (!TextUtils.isEmpty(jsonContacts)) {
                                ContactAliasCommon contactAliasBotCommon = new Gson().fromJson(jsonContacts, ContactAliasCommon.class);
                                for (int i = 0; i < contactAliasBotCommon.getResult().size(); i++) {
                                    ContactAliasCommon.ResultBean bean = contactAliasBotCommon.getResult().get(i);
                                    if (String.valueOf(mProfile.getAccountId()).equals(bean.getId())) {
                                        if (!TextUtils.isEmpty(bean.getAlias())) {
                                            tvUserName.setText(bean.getAlias());
                                        } else {
                                            loadUserName(event);
                                        }
                                        break;
                                    }
                                }
                                // Reached when no contact entry matched the author, so the name is
                                // still empty.
                                if (TextUtils.isEmpty(tvUserName.getText())) {
                                    loadUserName(event);
                                }
                            } else {
                                loadUserName(event);
                            }
                            // The avatar is drawn at the icon's layout width, with a short name
                            // and a background colour derived from the account.
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(),
                                    Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills in the name from the group stored in room_item under the chat's tag_Action. It uses
     * the matching member's alias if that is non-empty, and otherwise the profile's FirstName.
     * With no stored group, or no matching member, it also falls back to FirstName.
     */
    private void loadUserName(Event event) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String jsonGroup = sharedPreferences.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(jsonGroup)) {
            GroupChatItem.ResultBean resultBean = new Gson().fromJson(jsonGroup, GroupChatItem.ResultBean.class);
            for (int i = 0; i < resultBean.getMembers().size(); i++) {
                GroupChatItem.ResultBean.MembersBean bean = resultBean.getMembers().get(i);
                if (String.valueOf(mData.getAccountId()).equals(bean.getAccount())) {
                    if (TextUtils.isEmpty(bean.getAlias())) {
                        tvUserName.setText(event.FirstName);
                    } else {
                        tvUserName.setText(bean.getAlias());
                    }
                    break;
                }
            }
            if (TextUtils.isEmpty(tvUserName.getText())) {
                tvUserName.setText(event.FirstName);
            }
        } else {
            tvUserName.setText(event.FirstName);
        }
    }

    @Override
    public void onDestroy() {

    }

    private void sendForward() {
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Reparses the bound message instead of reusing eosHotNewsBean. Restamping create_time with
     * the current seconds and resetting style to 0 therefore changes only the copy sent to the
     * promo bot.
     */
    private void sendPromote() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String jsonMessage = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().promoBotId, jsonMessage, pvk,
                mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean b, String s, String s1) {
                        if (b) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Downloads through a new Chat that carries only PageUrl, set to the first of the
     * comma-separated URLs. It relies on eosHotNewsBean having a URL, which the menu checks before
     * offering save.
     */
    private void saveVideo() {
        Chat chat = new Chat();
        String url = eosHotNewsBean.getVideo_url();
        if (eosHotNewsBean.getVideo_url().contains(",")) {
            url = eosHotNewsBean.getVideo_url().split(",")[0];
        }
        chat.PageUrl = url;
        videoDowloader.download(chat);
    }

    /**
     * Builds the same restamped message as sendPromote but sends it to favBot. Liking therefore
     * reposts the item with the current create_time and style 0.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String jsonMessage = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, jsonMessage, pvk,
                mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean b, String s, String s1) {
                        if (b) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Background thread that extracts one frame from a video URL with MediaMetadataRetriever and
     * caches it as a .thumb file in the video directory. Callers use load rather than start: load
     * reuses a cached file when one exists, and otherwise sets mPath, which run needs for saving.
     */
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        String mPath;
        /**
         * Cleared by triggerStop, so a frame that finishes after the row was rebound is still
         * cached but not posted to the cover.
         */
        private boolean running = true;
        private MediaMetadataRetriever retriever;

        ThumbLoader(String url) {
            this.videoUrl = url;
        }

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            // The URL is signed on this thread, just before the retriever opens it with empty
            // headers.
            String videoUrl = TransferMgr.signUrl(this.videoUrl);
            try {
                retriever.setDataSource(videoUrl, new HashMap<String, String>());
                // getFrameAtTime with no arguments lets the platform pick the frame. Any failure
                // leaves bitmap null, so nothing is saved or shown.
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever is freed even when reading fails.
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
            if (bitmap != null) {
                // The frame is saved even when the thread was stopped, so a later bind of the same
                // URL finds the cache file.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(msg);
                }
            }
            loader = null;
        }

        /**
         * Marks the thread stopped and releases the retriever, which can make a blocking read in
         * run end sooner. Before run has created the retriever, only the flag is set.
         */
        private void triggerStop() {
            running = false;
            if (retriever == null) {
                return;
            }
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void load() {
            // The cache file is named from the URL's file name plus .thumb, so the same stream
            // maps to the same file across binds.
            String name = Util.parseFileName(this.videoUrl);
            File thumb = FileUtil.getDirectory("video");
            File thumbFile = new File(thumb, name + ".thumb");
            if (!thumb.exists()) {
                thumb.mkdirs();
            }
            // A cached frame is shown through Glide straight away, and no thread is started.
            if (thumbFile.exists()) {
                Glide.with(videoCoverView.getContext())
                        .load(thumbFile)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            } else {
                mPath = thumbFile.getAbsolutePath();
                this.start();
                youtubeLoader = this;
            }
        }
    }
}
