/*
 * Shows one on-chain story entry in a list and wires up its actions. bindData casts the Entry to a
 * Chat and parses its JSON Message into an EosHotNewsBean to fill the text, the time and an image
 * or video thumbnail. It then fetches the author's profile and the comment list asynchronously to
 * fill the name, avatar and forward/comment counters. Click handlers read the signed-in user's
 * private key from PersistStorage and pass it to ChainUtil to delete, forward, promote or favorite
 * the story. Video thumbnails come from a ThumbLoader thread, which caches a frame on disk and
 * hands the bitmap back through uiHandler.
 */
package com.garmeren.module.eos.holder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The holder is reused across rebinds, and the listeners read mChat when clicked, so every action
 * applies to the entry bound most recently.
 */
public class ItemCommentViewHolder extends BaseViewHolder<Entry> {
    private ImageView iconView;
    private TextView nameView;
    private final TextView tvTotalForward;
    private final ImageView ivForwardView;
    private final ImageView ivMore;
    private final TextView tvTotalComment;
    private final LinearLayout commentContentView;
    private ImageView userStoryContainer;
    private final CardView cvImageView;
    private final ImageView ivPlayIcon;
    private final TextView tvMessage;
    private final TextView timeView;
    private final TextView tvTotalLike;
    private final ImageView ivUserLike;
    private final ImageView shareItem;
    private Chat mChat;
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Keeps the last width passed to setTileWidth.
     */
    private int width;
    /**
     * The ThumbLoader for the current binding, or null. It is stopped and cleared at the start of
     * bindData and cleared again by the thread itself when run finishes.
     */
    private ThumbLoader loader;
    private Event mProfile;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the holder. That lets
     * ThumbLoader's background thread deliver a frame to the view, and msg.obj must be a Bitmap.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bitmap bitmap = (Bitmap) msg.obj;
            userStoryContainer.setImageBitmap(bitmap);
        }
    };

    public ItemCommentViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.user_icon);
        commentContentView = itemView.findViewById(R.id.comment_content_view);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        nameView = itemView.findViewById(R.id.user_name);
        cvImageView = itemView.findViewById(R.id.cv_image_view);
        ivPlayIcon = itemView.findViewById(R.id.iv_play_icon);
        userStoryContainer = itemView.findViewById(R.id.cover_image_view);
        tvMessage = itemView.findViewById(R.id.message_view);
        tvTotalComment = itemView.findViewById(R.id.tv_total_comment);
        tvTotalForward = itemView.findViewById(R.id.tv_total_forward);
        timeView = itemView.findViewById(R.id.time_view);
        tvTotalLike = itemView.findViewById(R.id.tv_total_like);
        ivForwardView = itemView.findViewById(R.id.iv_forward_view);
        shareItem = itemView.findViewById(R.id.share_item);
        // The forward icon starts unselected and untinted. Selected means the current user has
        // already forwarded this entry, and the forward click handler then does nothing.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        ImageView commentView = itemView.findViewById(R.id.iv_comment_view);
        ivMore = itemView.findViewById(R.id.iv_more);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mChat) {
                    ActivityHelper.goProfile(mActivity, mChat.getAccountId());
                }
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The storage name is the md5 of a fixed prefix plus the app id. The key is read
                // from a per-account entry with an empty default and passed on to ChainUtil
                // unchanged.
                String md5 = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                final PersistStorage storage = PersistStorage.getStorage(md5);
                String private_key_str = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                // Deletion is sent only for the signed-in account's own story. This matches
                // bindData, which shows ivMore only in that case.
                if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    ChainUtil.deleteStory(mChat.getExtraInfo("onchain"), String.valueOf(mChat.getAccountId()), mChat.getTitle(), private_key_str, new StateCallback() {
                        @Override
                        public void callback(boolean state) {
                            if (state) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.delecte_success), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.delecte_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        userStoryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PageUrl takes priority and is played with the flag true. Otherwise FileUrl is
                // played with false, and nothing happens when both are empty.
                if(!TextUtils.isEmpty(mChat.PageUrl)) {
                    SimplePlayActivity.play(mActivity, mChat.PageUrl, true);
                }else if(!TextUtils.isEmpty(mChat.FileUrl)){
                    SimplePlayActivity.play(mActivity, mChat.FileUrl, false);
                }
            }
        });
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries of Type 404 do not open the detail screen.
                if (null != mChat && mChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, mChat);
                }
            }
        });
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mChat && mChat.Type != 404 && !ivForwardView.isSelected()) {
                    String md5 = Util.md5("eos_keys_" + AppConfiguration.get().APP);
                    final PersistStorage storage = PersistStorage.getStorage(md5);
                    String private_key_str = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // There are two forward paths. The user's own story, when a promo bot is
                    // configured, is re-posted as a bot chat comment to promoBotId; any other case
                    // sends a plain on-chain comment with empty content fields.
                    if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && !TextUtils.isEmpty(AppConfiguration.get().promoBotId)) {
                        Gson gson = new Gson();
                        EosHotNewsBean hotNews = gson.fromJson(mChat.Message, EosHotNewsBean.class);
                        // A Message that Gson turns into null shows the failure toast and sends
                        // nothing.
                        if (hotNews == null) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The post time is reset to now in seconds, for example 12345678 ms
                        // becomes 12345, and style is forced to 0 before the bean is serialized
                        // again.
                        hotNews.setCreate_time(System.currentTimeMillis() / 1000);
                        hotNews.setStyle(0);
                        String output = gson.toJson(hotNews);
                        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, output, private_key_str, mChat.FromID, mChat.OriginalID, mChat.tag_Action, new IDCallback() {
                            @Override
                            public void callback(boolean state, String requestId, String data) {
                                if (state) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", "", private_key_str, new StateCallback() {
                            @Override
                            public void callback(boolean state) {
                                if (state) {
                                    // Only success marks the entry as forwarded and tints the icon
                                    // green. A failure shows nothing and leaves the icon clickable
                                    // for another try.
                                    ivForwardView.setSelected(true);
                                    ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                    Toast.makeText(mActivity, "forward success", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a configured profileBotId; without one the click is ignored.
                if (mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    sendFavorite();
                }
            }
        });
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    ContainerActivity.goForward(mActivity, mChat, 65);
                }
            }
        });
    }

    @Override
    public void bindData(Entry baseBean) {
        // The cast assumes every Entry bound here is a Chat.
        mChat = (Chat) baseBean;
        // Any previous thumbnail thread is stopped first, so a frame it is still extracting is not
        // posted into the view of this new entry.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        // An empty Message gets the forward placeholder and hides the media and time; loadJson
        // runs only for non-empty text.
        if (TextUtils.isEmpty(mChat.Message)) {
            tvMessage.setText(mActivity.getString(R.string.forward) + "://");
            cvImageView.setVisibility(View.GONE);
            timeView.setText("");
        } else {
            loadJson();
        }
        // The more button shows only for the signed-in account's own entries, because its click
        // handler deletes the story.
        if(mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
            ivMore.setVisibility(View.VISIBLE);
        }else{
            ivMore.setVisibility(View.GONE);
        }
        // The bound chat is captured so the profile callback can compare it with mChat. If the
        // holder was rebound before the callback arrives, chat == mChat fails and the old profile
        // is dropped.
        final Chat chat = mChat;
        UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat == mChat) {
                            mProfile = event;
                            // The profile's id and names are written back into the Chat model, so
                            // later uses of this Chat carry them.
                            mChat.AccountID = event.getAccountId();
                            mChat.m_LastName = mProfile.LastName;
                            mChat.m_FirstName = mProfile.FirstName;
                            nameView.setText(mProfile.FirstName);
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                        }
                    }
                });
            }
        });
        // The forward state is reset before the comment fetch, and loadForwardAndComments selects
        // it again if the user has an empty-message entry in the list.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        loadForwardAndComments();
    }

    /**
     * Builds the same re-timestamped bean as the promotion path in the forward handler, but sends
     * it to favBot and passes Address where that path passes tag_Action.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean hotNews = gson.fromJson(mChat.Message, EosHotNewsBean.class);
        if (hotNews == null) {
            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The key lookup is the same one the delete and forward handlers use.
        String md5 = Util.md5("eos_keys_" + AppConfiguration.get().APP);
        final PersistStorage storage = PersistStorage.getStorage(md5);
        String private_key_str = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        hotNews.setCreate_time(System.currentTimeMillis() / 1000);
        hotNews.setStyle(0);
        String output = gson.toJson(hotNews);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, output, private_key_str, mChat.FromID, mChat.OriginalID, mChat.Address, new IDCallback() {
            @Override
            public void callback(boolean state, String requestId, String data) {
                if (state) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * An image URL wins over a video URL. The image goes through Picasso, the video gets a
     * ThumbLoader, and with neither the card is hidden.
     */
    private void loadJson() {
        Gson gson = new Gson();
        eosHotNewsBean = gson.fromJson(mChat.Message, EosHotNewsBean.class);
        if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
            ivPlayIcon.setVisibility(View.GONE);
            cvImageView.setVisibility(View.VISIBLE);
            userStoryContainer.setVisibility(View.VISIBLE);
            // The target size comes from Util.resize, given the screen width and the image view's
            // layout height, and Picasso center-crops to it.
            int[] sizes = Util.resize(SystemUtil.getScreenWidth(mActivity), userStoryContainer.getLayoutParams().height);
            Picasso.with(mActivity).load(eosHotNewsBean.getImage_url()).centerCrop().resize(sizes[0], sizes[1]).into(userStoryContainer);
        } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
            ivPlayIcon.setVisibility(View.VISIBLE);
            cvImageView.setVisibility(View.VISIBLE);
            // Any loader still set is stopped before a new one replaces it, so only one thread
            // feeds this holder.
            if (loader != null) {
                loader.triggerStop();
                loader = null;
            }
            loader = new ThumbLoader(eosHotNewsBean.getVideo_url());
            loader.load();
        } else {
            cvImageView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
            // Without a description, the same forward placeholder as the empty-Message case is
            // shown.
            tvMessage.setText(mActivity.getString(R.string.forward) + "://");
        } else {
            tvMessage.setText(eosHotNewsBean.getDescription());
        }
        // create_time is handed to DateUtil as stored, in the units the bean carries.
        timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
    }

    private void loadForwardAndComments() {
        // Each returned entry with an empty Message counts as a forward and every other entry as a
        // comment. For example, two empty entries and one with text give forward 2 and comment 1.
        ChainUtil.getComments(mChat.getExtraInfo("onchain"), mChat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean state, List<Chat> chatsList) {
                if (state) {
                    int forward = 0;
                    int comment = 0;
                    for (Chat temp : chatsList) {
                        if (TextUtils.isEmpty(temp.Message)) {
                            // If any forward entry belongs to the signed-in account, the icon is
                            // selected and tinted, which blocks another forward.
                            if(temp.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                            forward++;
                        } else {
                            comment++;
                        }
                    }
                    // Counters change only when the fetch reports success; otherwise the texts
                    // keep whatever they showed before.
                    tvTotalForward.setText(String.valueOf(forward));
                    tvTotalComment.setText(String.valueOf(comment));
                }
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
        // Changes the layout params in place, and the new width applies on the next layout pass.
        commentContentView.getLayoutParams().width = width;
        this.width = width;
    }

    @Override
    public void bindDates(List<Entry> chats) {
    }

    /**
     * A one-shot thread that pulls a frame from a remote video, writes it to a cache file and
     * posts it to uiHandler.
     */
    private class ThumbLoader extends Thread {
        private MediaMetadataRetriever retriever;

        private final String videoUrl;
        /**
         * triggerStop clears this flag; a stopped loader still saves its frame but does not post
         * it.
         */
        private boolean running = true;
        /**
         * load sets this cache file path before start, and run writes the frame there.
         */
        String mPath;

        ThumbLoader(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            retriever = new MediaMetadataRetriever();
            // The signed URL is used only for fetching. load names the cache file from the
            // unsigned URL, so the cached name stays the same across signatures.
            String signUrl = TransferMgr.signUrl(videoUrl);
            try {
                // An empty header map is passed with the data source.
                retriever.setDataSource(signUrl, new HashMap<String, String>());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
            // A null frame, from a failure or an empty result, skips both the save and the post.
            if (bitmap != null) {
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if(running) {
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            // The thread clears the holder's loader field when it finishes, whatever the outcome.
            loader = null;
        }

        /**
         * Marks the loader as stopped and releases its retriever, if run has created one. Any
         * exception from that release is printed and not rethrown.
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
         * On a cache hit, the cached file is shown through Picasso and no thread starts. On a
         * miss, the thread starts and writes the file for later bindings.
         */
        private void load() {
            String signUrl = videoUrl;
            String filename = Util.parseFileName(signUrl);
            File dir = FileUtil.getDirectory("video");
            // The cache file sits in the "video" directory, named from Util.parseFileName of the
            // URL plus ".thumb".
            File file = new File(dir, filename + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                Picasso.with(mActivity).load(file).into(userStoryContainer);
            } else {
                // mPath must be set before start, because run reads it to save the frame.
                mPath = file.getAbsolutePath();
                this.start();
                loader = this;
            }
        }
    }
}
