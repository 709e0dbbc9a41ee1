/*
 * Turns one timeline chat item, whose Message holds a story as JSON, into a card with author,
 * title, text, link, audio tile, up to four image or video tiles, and forward and comment counts,
 * and wires the card's actions. bindData is the entry point. A forward record (Address set,
 * Message empty) first fetches the forwarder's profile and then the original story, while any
 * other item is shown directly; both paths end in loadIcon, loadForwardAndComments, loadImageView
 * and loadContent. initChat keeps the bound item and mChat the story actually shown, and each
 * click handler picks one of them. Video thumbnails are grabbed on a worker thread, cached as
 * files and posted back to the view, while voice playback runs in a service that reports back
 * through bus events.
 */
package com.garmeren.android.view.timeline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.SimplePlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.RefreshVoiceProgressEvent;
import com.garmeren.android.events.StoryResendSuccess;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChatEosHotHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatEosHotHolder";
    private final ImageView userIcon;
    private final LinearLayout llViewControl;
    private TextView fromView;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView tvTotalLike;
    private final ImageView ivUserLike;
    private final TextView tipForwardName;
    private final LinearLayout llViewLayout;
    private final ImageView shareItem;
    private final ImageView ivForwardView;
    private final TextView messageView;
    public TextView timeView;
    public TextView titleView;
    private final LinearLayout ll_forward_view;
    private final CardView cv_title_view;
    private final ImageView playVoice;
    private final LinearLayout voiceTile;
    private final ProgressBar exoProgress;
    private final TextView durationView;
    /**
     * Parsed from the shown story's Message. loadImageView, loadContent and the share option all
     * read it, and it stays null until a story with JSON content has been bound.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * The story actually displayed: the bound item itself, or for a forward record the first item
     * returned by the chain lookup. loadIcon later overwrites its name and account fields from the
     * fetched profile.
     */
    private Chat mChat;
    /**
     * Profile of mChat's author, set only when loadIcon's lookup succeeds. Tapping the message
     * text opens the story only once this is set.
     */
    private Event mProfile;
    private final RelativeLayout tipFailed;
    /**
     * Set by setTileWidth. Until that runs, this field and coverHeight are 0, and every tile size
     * in loadImageView is derived from these two values.
     */
    private int tileWidth;
    /**
     * Always three quarters of tileWidth, e.g. 270 for a tileWidth of 360, so half of it (135) is
     * the height of a short tile.
     */
    private int coverHeight;
    /**
     * The item passed to bindData, which may be a forward record rather than a story. The like,
     * share and more-menu actions act on this item, not on mChat.
     */
    private Chat initChat;
    private String linkUrl;
    /**
     * The one thumbnail thread the holder tracks. Before a new loader is stored here the current
     * one is stopped through triggerStop, and ThumbLoader sets this back to null when its thread
     * finishes.
     */
    private ThumbLoader loader;
    /**
     * Audio url of the last story that had one. The play button and both voice event handlers do
     * nothing while it is empty.
     */
    private String audioUrl;

    public ChatEosHotHolder(View itemView) {
        super(itemView);
        fromView = itemView.findViewById(R.id.from_text_view);
        llViewControl = itemView.findViewById(R.id.ll_view_control);
        userIcon = itemView.findViewById(R.id.user_icon);
        timeView = itemView.findViewById(R.id.time_view);
        titleView = itemView.findViewById(R.id.title_view);
        tvTotalComment = itemView.findViewById(R.id.tv_total_comment);
        tvTotalForward = itemView.findViewById(R.id.tv_total_forward);
        tvTotalLike = itemView.findViewById(R.id.tv_total_like);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ll_forward_view = itemView.findViewById(R.id.ll_forward_view);
        tipForwardName = itemView.findViewById(R.id.tip_forward_name);
        cv_title_view = itemView.findViewById(R.id.cv_title_view);
        messageView = itemView.findViewById(R.id.message_view);
        tipFailed = itemView.findViewById(R.id.tip_failed_view);
        ivForwardView = itemView.findViewById(R.id.iv_forward_view);
        playVoice = itemView.findViewById(R.id.play_voice);
        voiceTile = itemView.findViewById(R.id.voice_tile);
        exoProgress = itemView.findViewById(R.id.exo_progress);
        durationView = itemView.findViewById(R.id.duration_view);
        llViewLayout = itemView.findViewById(R.id.ll_view_layout);
        shareItem = itemView.findViewById(R.id.share_item);
        // Starts the forward icon unselected and untinted. loadForwardAndComments and a successful
        // forward later select it and tint it green, and the forward click handler reads that
        // selection.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        // Pairs with the unregister in onDestroy. Without it, whenVoiceStop and
        // whenVoiceProgressChanged never fire for this holder.
        EventBus.getBus().register(this);
        ImageView moreView = itemView.findViewById(R.id.iv_more);
        // Opens the profile of mChat's author, so for a forward record it is the original author
        // rather than the forwarder who is shown.
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChat != null)
                    ActivityHelper.goProfile(mActivity, mChat.getAccountId());
            }
        });
        ivUserLike.setOnClickListener(view -> {
            // Liking needs both a bound item and a configured profileBotId, because sendFavorite
            // routes the favourite through that bot.
            if (initChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                sendFavorite();
            }
        });
        shareItem.setOnClickListener(view -> {
            // Forwards the bound item, initChat, so a forward record is forwarded as it was bound,
            // not as the original it resolves to.
            if (initChat != null) {
                ContainerActivity.goForward(mActivity, initChat, 65);
            }
        });
        moreView.setOnClickListener(view -> {
            // The pvk value is read from a storage named by the MD5 of the app prefix, under a key
            // ending in the current account id, and defaults to an empty string when nothing is
            // stored. The same lookup is repeated in several handlers below.
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            List<NameValue> options = new ArrayList<>();

            // Delete (option 1) is offered only when the bound item belongs to the current
            // account. Share (option 2) is always offered.
            if (initChat != null && initChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID))
                options.add(new NameValue(mActivity.getString(R.string.delete), 1));
            options.add(new NameValue(mActivity.getString(R.string.share), 2));
            // The dialog hands back the number stored with the chosen NameValue, and that number
            // selects the branch below.
            OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                @Override
                public void onOptionSelected(int select) {
                    if (select == 1) {
                        // Deletes on chain using the bound item's onchain extra, the current
                        // account id, its title and the stored pvk. The callback only shows a
                        // success or failure toast.
                        ChainUtil.deleteStory(initChat.getExtraInfo("onchain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), initChat.getTitle(), pvk, new StateCallback() {
                            @Override
                            public void callback(boolean isSuccess) {
                                if (isSuccess) {
                                    Toast.makeText(mActivity, "deleted successful", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, "delete failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else if(select == 2){
                        // Sharing needs parsed content, so an item whose Message was not JSON
                        // still lists the option but nothing happens when it is chosen.
                        if (eosHotNewsBean != null) {
                            ShareEntry shareEntry = null;
                            // Builds the share entry from the story's title, description, link (an
                            // empty string when there is none) and image url. The current account
                            // name and the launcher icon go in as the bitmap.
                            shareEntry = new ShareEntry(5, eosHotNewsBean.getTitle(), eosHotNewsBean.getDescription(), eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ? eosHotNewsBean.getLink_url() : "", eosHotNewsBean.getImage_url(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                            ShareHelper.sendShare(mActivity, shareEntry);
                        }
                    }
                }
            });
        });

        // This view is visible only for Type 404 items. Tapping it resends the displayed story,
        // but only when a pvk is stored and a story is bound.
        tipFailed.setOnClickListener(view -> {
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // The media url sent is FileUrl, or PageUrl when FileUrl is empty. The text sent is
            // the raw Message.
            if (!TextUtils.isEmpty(pvk) && mChat != null)
                ChainUtil.sendStory(mChat.getExtraInfo("onChain"), String.valueOf(mChat.getAccountId()), mChat.Message, TextUtils.isEmpty(mChat.FileUrl) ? mChat.PageUrl : mChat.FileUrl, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean isSuccess) {
                        if (isSuccess) {
                            // Posting StoryResendSuccess with the resent item lets other bus
                            // subscribers react once the resend has gone through.
                            EventBus.getBus().post(new StoryResendSuccess(mChat));
                            Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        });

        // Tapping the card opens the story screen for any displayed story except a Type 404 one.
        // Tapping the message text below also waits until the author profile has loaded.
        llViewControl.setOnClickListener(view -> {
            if (mChat != null && mChat.Type != 404)
                EosStoryItemActivity.go(mActivity, mChat);
        });

        messageView.setOnClickListener(view -> {
            if (mChat != null && mChat.Type != 404 && mProfile != null)
                EosStoryItemActivity.go(mActivity, mChat);
        });
        ivForwardView.setOnClickListener(view -> {
            // No forwarding while no story is resolved or when the story is a Type 404 item.
            if (mChat == null || mChat.Type == 404)
                return;
            // A selected icon means the current account has already forwarded this story, either
            // as found by loadForwardAndComments or after a successful forward here. A second tap
            // is therefore ignored.
            if (ivForwardView.isSelected())
                return;
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            // Someone else's story offers plain retweet (1) or retweet with comment (2). The
            // author's own story takes the bot path in the else branch instead.
            if (!mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                List<NameValue> comments = new ArrayList<>();
                comments.add(new NameValue(mActivity.getString(R.string.retweet), 1));
                comments.add(new NameValue(mActivity.getString(R.string.retweet_and_comment), 2));
                OptionListDialog.show((FragmentActivity) mActivity, comments, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int select) {
                        if (select == 1) {
                            // A plain retweet is a chain comment with empty content.
                            // loadForwardAndComments counts such empty-message comments as
                            // forwards, which is why success selects and tints the icon.
                            ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", "", pvk, new StateCallback() {
                                @Override
                                public void callback(boolean isSuccess) {
                                    if (isSuccess) {
                                        ivForwardView.setSelected(true);
                                        ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        } else if (select == 2) {
                            // The retweet-with-comment dialog uses its own layout. Its OK and
                            // Cancel views dismiss it themselves, so the builder gets no buttons.
                            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.create_retweet_dialog, null);
                            EditText editGroupName = contentView.findViewById(R.id.edt_say_something);
                            TextView tvOk = contentView.findViewById(R.id.tv_ok);
                            TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                            builder.setView(contentView);
                            builder.create();
                            // show() builds and displays the dialog, and the returned instance is
                            // what the OK and Cancel handlers dismiss.
                            AlertDialog dialog = builder.show();
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An empty comment leaves the dialog open and sends nothing.
                                    if (!TextUtils.isEmpty(editGroupName.getText())) {
                                        dialog.dismiss();
                                        // The comment travels as story JSON with only create_time
                                        // (in milliseconds here) and description set. That JSON is
                                        // passed as the comment content to the same sendComment
                                        // call used for a plain retweet.
                                        EosHotNewsBean entiy = new EosHotNewsBean();
                                        entiy.setCreate_time(System.currentTimeMillis());
                                        entiy.setDescription(editGroupName.getText().toString());
                                        String resJson = new Gson().toJson(entiy);
                                        ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), resJson, "", pvk, new StateCallback() {
                                            @Override
                                            public void callback(boolean isSuccess) {
                                                if (isSuccess) {
                                                    ivForwardView.setSelected(true);
                                                    ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();

                                                } else {
                                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }
                            });
                            tvCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                        }
                    }
                });
            } else if (!TextUtils.isEmpty(AppConfiguration.get().promoBotId) && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                Gson gson = new Gson();
                // Reuses the story's own JSON, stamping create_time in seconds and resetting style
                // to 0.
                EosHotNewsBean baseJson = gson.fromJson(mChat.Message, EosHotNewsBean.class);
                baseJson.setCreate_time(System.currentTimeMillis() / 1000);
                baseJson.setStyle(0);
                String res = gson.toJson(baseJson);
                // Sends through profileBotId to promoBotId, passing the story's FromID, OriginalID
                // and tag_Action along. Only a toast reports the outcome, and the forward icon is
                // left as it was.
                ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, res, pvk, mChat.FromID, mChat.OriginalID, mChat.tag_Action, new IDCallback() {
                    @Override
                    public void callback(boolean isSuccess, String blockchainId, String garmerenId) {
                        if (isSuccess) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        playVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(audioUrl)) {
                    // The pause image, together with the url stored as the button's tag, marks
                    // this holder as the one playing. whenVoiceProgressChanged only updates while
                    // that tag is set.
                    playVoice.setImageResource(R.mipmap.zorro_pose);
                    playVoice.setTag(audioUrl);
                    // Playback runs in VoicePlayService, which is started with the url and the
                    // play action. Progress and stop come back later as bus events, not through
                    // this listener.
                    Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                    itemView.getContext().startService(intent);
                }
            }
        });
    }

    /**
     * Favourites the bound item. Its story JSON is re-serialised with create_time in seconds and
     * style 0 and sent via profileBotId to favBot, with the item's Address as the last routing
     * value.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean baseJson = gson.fromJson(initChat.Message, EosHotNewsBean.class);
        // Gson returns null for an empty Message, so a forward record, whose Message is empty,
        // sends nothing.
        if (baseJson == null)
            return;
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        baseJson.setCreate_time(System.currentTimeMillis() / 1000);
        baseJson.setStyle(0);
        String res = gson.toJson(baseJson);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, res, pvk, initChat.FromID, initChat.OriginalID, initChat.Address, new IDCallback() {
            @Override
            public void callback(boolean isSuccess, String blockchainId, String garmerenId) {
                if (isSuccess) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        this.initChat = item;
        // Type 404 shows the failed tip, whose tap resends the story. Every other type hides the
        // tip again.
        if (initChat.Type == 404) {
            tipFailed.setVisibility(View.VISIBLE);
        } else {
            tipFailed.setVisibility(View.GONE);
        }

        // An item with an Address but no Message is a forward record. The original is fetched by
        // that Address, and a banner names the forwarder when the forwarder's profile loads.
        if (!TextUtils.isEmpty(item.Address) && TextUtils.isEmpty(item.Message)) {
            loadFrowardInfo(item);
        } else {
            // Otherwise the bound item is itself the displayed story, so the forward banner is
            // hidden and the item is rendered at once.
            this.mChat = item;
            ll_forward_view.setVisibility(View.GONE);
            loadIcon(mChat);
            loadForwardAndComments(item);
            // Only JSON content fills the media tiles, text, audio, time and title. Any other
            // Message leaves those views as they were.
            if (!TextUtils.isEmpty(item.Message) && ChainUtil.isJson(item.Message)) {
                Gson gson = new Gson();
                eosHotNewsBean = gson.fromJson(item.Message, EosHotNewsBean.class);
                loadImageView();
                loadContent(item);
            }
        }
    }

    /**
     * Builds one list from comma-separated image urls followed by video urls and chooses a one-,
     * two-, three- or four-tile layout by the list size. Five or more urls match no layout, so the
     * old tiles are cleared.
     */
    private void loadImageView() {
        // Image urls come first and video urls after them. For example, image_url "a.jpg,b.jpg"
        // with video_url "v.mp4" gives three urls, and so the three-tile layout.
        List<String> urls = new ArrayList<>();
        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length() > 0) {
            if (eosHotNewsBean.getImage_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getImage_url().split(",")));
            } else {
                urls.add(eosHotNewsBean.getImage_url());
            }
        }
        if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length() > 0) {
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getVideo_url().split(",")));
            } else {
                urls.add(eosHotNewsBean.getVideo_url());
            }
        }
        // The media card is shown whenever at least one url exists, even for five or more urls,
        // where the default case adds no tile.
        if (urls.size() > 0) {
            cv_title_view.setVisibility(View.VISIBLE);
            switch (urls.size()) {
                case 1:
                    // Each layout clears the container first, so tiles from an earlier bind do not
                    // pile up.
                    llViewLayout.removeAllViews();
                    View imageViewOne = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    RoundedImageView roundImgSimple = imageViewOne.findViewById(R.id.round_img_simple);
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A url counts as an image when it is a substring of image_url, and a
                            // tap on it opens the player with false. Any other url is a video and
                            // opens with true.
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0)))
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                        }
                    });
                    // Images load through Glide at full tile width and half the cover height, e.g.
                    // 360 by 135 for a tileWidth of 360.
                    if (mActivity != null && eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                        Glide.with(mActivity)
                                .load(urls.get(0))
                                .centerCrop()
                                .error(R.mipmap.shadow)
                                .override(tileWidth, coverHeight / 2)
                                .into(roundImgSimple);
                    } else {
                        if (mActivity != null) {
                            // Short YouTube links are first resolved by YoutubeUtil. Its callback
                            // moves to the UI thread before touching the loader field or the view.
                            if (urls.get(0).startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // ret and result are read from the callback object.
                                                // When ret is 1, result is the resolved url whose
                                                // frame is grabbed; otherwise the original link is
                                                // handed to the grabber.
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight / 2);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight / 2);
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Plain video urls go straight to a frame grabber, sized like the
                                // image case.
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight / 2);
                                loader.load();
                            }
                        }
                    }
                    // The single tile spans the full tile width and half the cover height.
                    llViewLayout.addView(imageViewOne, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;
                case 2:
                    llViewLayout.removeAllViews();
                    View imageViewTwo = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    RoundedImageView roundImgOne = imageViewTwo.findViewById(R.id.round_img_one);
                    RoundedImageView roundImgTwo = imageViewTwo.findViewById(R.id.round_img_two);

                    roundImgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0)))

                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(0), true);

                        }
                    });
                    roundImgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1)))
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(1), true);

                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        // position is copied into a final local so the asynchronous YouTube
                        // callback still knows which of the two tiles to fill.
                        final int position = i;
                        String url = urls.get(position);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // Both tiles are half the width by half the cover height, e.g. 180 by
                            // 135 for a tileWidth of 360. The index chooses the tile.
                            Glide.with(roundImgOne.getContext())
                                    .load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow)
                                    .override(tileWidth / 2, coverHeight / 2)
                                    .into(i == 0 ? roundImgOne : roundImgTwo);
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(result, position == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, position == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                loader = new ThumbLoader(url, position == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                loader.load();
                            }
                        }
                    }
                    // The two-tile row has the same footprint as the single tile: full width by
                    // half the cover height.
                    llViewLayout.addView(imageViewTwo, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;
                case 3:
                    llViewLayout.removeAllViews();
                    // Here the first tile is sized at half width by the full cover height, and the
                    // other two at half width by half the cover height. For a tileWidth of 360
                    // that is 180 by 270 and 180 by 135.
                    View imageViewTriple = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    RoundedImageView roundImgSimple1 = imageViewTriple.findViewById(R.id.round_image_simple);
                    RoundedImageView roundImgDouble2 = imageViewTriple.findViewById(R.id.round_image_double);
                    RoundedImageView roundImgTriple3 = imageViewTriple.findViewById(R.id.round_image_triple);

                    roundImgSimple1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0)))
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(0), true);

                        }
                    });
                    roundImgDouble2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1)))
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(1), true);

                        }
                    });
                    roundImgTriple3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2)))
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(2), true);
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        final int position = i;
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // The later load(url) call sets the source that is actually fetched.
                            // The override chosen in the switch below then sizes each tile by its
                            // index.
                            DrawableTypeRequest<String> drawableRequest = Glide.with(mActivity)
                                    .load(eosHotNewsBean.getImage_url());
                            drawableRequest
                                    .load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow);
                            switch (i) {
                                case 0:
                                    drawableRequest.override(tileWidth / 2, coverHeight);
                                    drawableRequest.into(roundImgSimple1);
                                    break;
                                case 1:
                                    drawableRequest.override(tileWidth / 2, coverHeight / 2);
                                    drawableRequest.into(roundImgDouble2);
                                    break;
                                case 2:
                                    drawableRequest.override(tileWidth / 2, coverHeight / 2);
                                    drawableRequest.into(roundImgTriple3);
                                    break;
                            }
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // Frame grabbers follow the same sizing: the full
                                                    // cover height for the first tile, half of it for
                                                    // the others.
                                                    loader = new ThumbLoader(result, position == 0 ? roundImgSimple1 : (position == 1 ? roundImgDouble2 : roundImgTriple3), tileWidth / 2, position == 0 ? coverHeight : coverHeight / 2);
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    loader = new ThumbLoader(url, position == 0 ? roundImgSimple1 : (position == 1 ? roundImgDouble2 : roundImgTriple3), tileWidth / 2, position == 0 ? coverHeight : coverHeight / 2);
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                loader = new ThumbLoader(url, position == 0 ? roundImgSimple1 : (position == 1 ? roundImgDouble2 : roundImgTriple3), tileWidth / 2, position == 0 ? coverHeight : coverHeight / 2);
                                loader.load();
                            }
                        }
                    }
                    // The container gets the full cover height here, because the first tile is
                    // sized to span it.
                    llViewLayout.addView(imageViewTriple, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                case 4:
                    llViewLayout.removeAllViews();
                    // Four tiles. Glide draws every image tile at half width by half the cover
                    // height, while a frame grabber for position 0 is sized with the full cover
                    // height.
                    View imageViewQuartic = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    RoundedImageView roundImgSimple4 = imageViewQuartic.findViewById(R.id.round_image_simple);
                    RoundedImageView roundImgDouble5 = imageViewQuartic.findViewById(R.id.round_image_double);
                    RoundedImageView roundImgTriple6 = imageViewQuartic.findViewById(R.id.round_image_triple);
                    RoundedImageView roundImgQuartic = imageViewQuartic.findViewById(R.id.round_image_quartic);
                    roundImgSimple4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0)))
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(0), true);

                        }
                    });
                    roundImgDouble5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1)))
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(1), true);

                        }
                    });
                    roundImgTriple6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2)))
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(2), true);

                        }
                    });
                    roundImgQuartic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(3)))
                                SimplePlayActivity.play(mActivity, urls.get(3), false);
                            else
                                SimplePlayActivity.play(mActivity, urls.get(3), true);

                        }
                    });
                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        final int position = i;

                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> drawableRequest = Glide.with(mActivity)
                                    .load(eosHotNewsBean.getImage_url());
                            drawableRequest
                                    .load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow)
                                    .override(tileWidth / 2, coverHeight / 2);
                            // Picks the tile by position, 0 to 3 in list order, so images fill the
                            // first tiles and videos the rest.
                            switch (position) {
                                case 0:
                                    drawableRequest.into(roundImgSimple4);
                                    break;
                                case 1:
                                    drawableRequest.into(roundImgDouble5);
                                    break;
                                case 2:
                                    drawableRequest.into(roundImgTriple6);
                                    break;
                                case 3:
                                    drawableRequest.into(roundImgQuartic);
                                    break;
                            }
                        } else {
                            if (url.startsWith("https://youtu.be/")) {
                                YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    // The same position-to-tile mapping as the Glide
                                                    // switch above, repeated because this runs later on
                                                    // the UI thread.
                                                    if (position == 0) {
                                                        loader = new ThumbLoader(result, roundImgSimple4, tileWidth / 2, coverHeight);
                                                    } else if (position == 1) {
                                                        loader = new ThumbLoader(result, roundImgDouble5, tileWidth / 2, coverHeight / 2);
                                                    } else if (position == 2) {
                                                        loader = new ThumbLoader(result, roundImgTriple6, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(result, roundImgQuartic, tileWidth / 2, coverHeight / 2);

                                                    }
                                                    loader.load();
                                                } else {
                                                    if (loader != null) {
                                                        loader.triggerStop();
                                                        loader = null;
                                                    }
                                                    if (position == 0) {
                                                        loader = new ThumbLoader(url, roundImgSimple4, tileWidth / 2, coverHeight);
                                                    } else if (position == 1) {
                                                        loader = new ThumbLoader(url, roundImgDouble5, tileWidth / 2, coverHeight / 2);
                                                    } else if (position == 2) {
                                                        loader = new ThumbLoader(url, roundImgTriple6, tileWidth / 2, coverHeight / 2);
                                                    } else {
                                                        loader = new ThumbLoader(url, roundImgQuartic, tileWidth / 2, coverHeight / 2);

                                                    }
                                                    loader.load();
                                                }
                                            }
                                        });
                                    }
                                });

                            } else {
                                if (loader != null) {
                                    loader.triggerStop();
                                    loader = null;
                                }
                                if (position == 0) {
                                    loader = new ThumbLoader(url, roundImgSimple4, tileWidth / 2, coverHeight);
                                } else if (position == 1) {
                                    loader = new ThumbLoader(url, roundImgDouble5, tileWidth / 2, coverHeight / 2);
                                } else if (position == 2) {
                                    loader = new ThumbLoader(url, roundImgTriple6, tileWidth / 2, coverHeight / 2);
                                } else {
                                    loader = new ThumbLoader(url, roundImgQuartic, tileWidth / 2, coverHeight / 2);

                                }
                                loader.load();
                            }
                        }
                    }
                    // The four-tile block takes full width by the full cover height, e.g. 360 by
                    // 270.
                    llViewLayout.addView(imageViewQuartic, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                default:
                    llViewLayout.removeAllViews();
                    break;
            }
        } else {
            // With no image or video url the whole media card is hidden.
            cv_title_view.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the text, audio tile, time and title from eosHotNewsBean. The chat argument is not
     * read.
     */
    private void loadContent(Chat chat) {
        // Without a link, the description is shown as plain text.
        if(TextUtils.isEmpty(eosHotNewsBean.getLink_url())){
            messageView.setText(eosHotNewsBean.getDescription());

        }else{
            String blogContent = eosHotNewsBean.getDescription();
            String linkContent = eosHotNewsBean.getLink_url();

            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            // Util.shortUrl returns short codes for the link. When it returns at least one, the
            // text shows a short form built from the first code; otherwise it shows the full link.
            String[] allLinks = Util.shortUrl(linkContent);
            String link = linkContent;
            if (allLinks.length > 0) {
                link = "http://t.cn/" + allLinks[0];
            }

            final String setLink = link;
            // The description and the shown link are joined with a line break. Both spans run from
            // the start of the link to the end of the text.
            String newContent = blogContent + "\n" + link;
            spannableString.append(newContent);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A tap opens the full link_url in the in-app browser, even when the shortened
                    // form is what is displayed.
                    BrowserActivity.goActivity(mActivity, "", linkContent);
                }
            };

            ForegroundColorSpan foregroundColorSpanBlue = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue));
            // indexOf finds the first occurrence of the shown link, so if the description already
            // contains the same text, the colour and click spans start there instead.
            spannableString.setSpan(foregroundColorSpanBlue, newContent.indexOf(setLink), newContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpan, newContent.indexOf(setLink), newContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what routes taps on the text to the ClickableSpan. Without it
            // the link would be coloured but would not react.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(spannableString);
        }


        // Only a non-empty audio_url shows the voice tile and stores the url that the play button
        // and voice handlers use.
        if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
            this.audioUrl = eosHotNewsBean.getAudio_url();
            voiceTile.setVisibility(View.VISIBLE);
        } else {
            voiceTile.setVisibility(View.GONE);
        }

        // The time view shows create_time as a relative time.
        timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
        // An empty title hides the title view, so no blank row is left.
        if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(eosHotNewsBean.getTitle());
        } else {
            titleView.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the forwarder's profile, then on the UI thread always continues with
     * loadOriginalItem, whether or not the lookup succeeded.
     */
    private void loadFrowardInfo(Chat chat) {
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret is read from the callback object. A ret of 1 with a non-null event
                        // means the profile arrived, and its names and account id are copied onto
                        // initChat.
                        if (ret == 1 && event != null) {
                            initChat.m_FirstName = event.FirstName;
                            initChat.m_LastName = event.LastName;
                            // When the forwarder is the current account, the banner uses the
                            // "your" string; otherwise it uses the forwarder's first name. Either
                            // is followed by the retweeted string.
                            if (AppConfiguration.get().ACCOUNT_ID.equals(event.getAccountId()))
                                tipForwardName.setText(mActivity.getString(R.string.your) + " " + mActivity.getString(R.string.retweeted));
                            else
                                tipForwardName.setText(event.FirstName + " " + mActivity.getString(R.string.retweeted));
                            // The banner appears only when the profile lookup succeeds.
                            ll_forward_view.setVisibility(View.VISIBLE);
                            initChat.AccountID = event.getAccountId();
                            loadOriginalItem(chat);
                        } else {
                            loadOriginalItem(chat);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the original story by the forward record's Address and onchain extra. The first
     * returned item becomes mChat and is rendered like a directly bound story.
     */
    private void loadOriginalItem(Chat chat) {
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getStoryItem(chat.getExtraInfo("onchain"), chat.Address, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> datas) {
                // A failure, or success with an empty list, leaves mChat unchanged and shows the
                // deleted-story message instead of content.
                if (success && datas.size() > 0) {
                    mChat = datas.get(0);
                    loadIcon(mChat);
                    loadForwardAndComments(mChat);
                    // Content that is not JSON still gets its author and counts, but no tiles or
                    // text.
                    if (ChainUtil.isJson(mChat.Message)) {
                        Gson gson = new Gson();
                        eosHotNewsBean = gson.fromJson(mChat.Message, EosHotNewsBean.class);
                        loadImageView();
                        loadContent(mChat);
                    }
                } else {
                    messageView.setText(R.string.tip_blog_del);
                }
            }
        });
    }

    /**
     * Resets the forward icon, then loads the chain comments for the story's onchain extra and
     * title and recounts forwards and comments.
     */
    private void loadForwardAndComments(Chat chat) {
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        ChainUtil.getComments(chat.getExtraInfo("onchain"), chat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> datas) {
                if (success) {
                    int forwardTotal = 0;
                    int commentsTotal = 0;
                    // A comment with an empty Message is a forward, and any other is a real
                    // comment. For example, three entries, two empty and one of those by the
                    // current account, give 2 forwards, 1 comment and a green selected icon.
                    for (Chat forwardItem : datas) {
                        if (TextUtils.isEmpty(forwardItem.Message)) {
                            forwardTotal++;
                            if (forwardItem.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                        } else {
                            commentsTotal++;
                        }
                    }
                    // Makes sure an icon not forwarded by the current account carries no tint.
                    if (!ivForwardView.isSelected()) {
                        ivForwardView.setColorFilter(null);
                    }
                    // The counters change only on success. After a failed lookup they keep their
                    // earlier text.
                    tvTotalForward.setText(String.valueOf(forwardTotal));
                    tvTotalComment.setText(String.valueOf(commentsTotal));
                }
            }
        });
    }


    /**
     * Fetches the profile of chat's author. On success it stores it in mProfile, copies names and
     * account id onto mChat, and shows the first name and avatar.
     */
    private void loadIcon(Chat chat) {
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ret is read from the callback object. Anything other than 1 with a
                        // non-null event leaves the author views and mProfile as they were.
                        if (ret == 1 && event != null) {
                            mProfile = event;
                            mChat.m_FirstName = mProfile.FirstName;
                            mChat.m_LastName = mProfile.LastName;
                            mChat.AccountID = mProfile.getAccountId();
                            fromView.setText(mProfile.FirstName);
                            // The avatar is drawn at the icon's layout width, using the short name
                            // and a background colour derived from the account id.
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);

                        }
                    }
                });

            }
        });
    }

    /**
     * Every registered holder receives the stop event. Any holder with an audio url resets its
     * button image, tag, duration text and progress, whether or not it was the one playing.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        if (!TextUtils.isEmpty(audioUrl)) {
            playVoice.setImageResource(R.mipmap.zorro_play);
            playVoice.setTag(null);
            durationView.setText("");
            exoProgress.setProgress(0);
        }
    }

    /**
     * Only the holder whose play button is tagged updates. The duration is shown in whole seconds,
     * e.g. 20500 ms becomes 20s.
     */
    @Subscribe
    public void whenVoiceProgressChanged(RefreshVoiceProgressEvent event) {
        if (!TextUtils.isEmpty(audioUrl) && playVoice.getTag() != null) {
            exoProgress.setProgress(progressBarValue(event.duration, event.index));
            durationView.setText(String.valueOf(event.duration / 1000) + "s");
        }
    }

    /**
     * Returns the position as a value per thousand of the duration. For example, index 5000 of
     * duration 20000 gives 250; a zero or unknown duration gives 0, so nothing is divided by zero.
     */
    private int progressBarValue(long duration, int index) {
        // -9223372036854775807L marks an unknown duration
        if (duration == -9223372036854775807L || duration == 0) {
            return 0;
        } else {
            return (int) (index * 1000 / duration);
        }
    }

    /**
     * Grabs one frame of a video on its own thread, caches it as a .thumb file in the video
     * directory, and posts it to the image view. load may draw through Glide directly, so call it
     * from the UI thread.
     */
    private class ThumbLoader extends Thread {
        private final ImageView imageView;
        private final int height;
        private final int width;
        private final String videoUrl;
        private MediaMetadataRetriever retriever;
        private boolean running = true;
        /**
         * A Handler built without a looper uses the thread that constructs the loader, and
         * handleMessage runs on that thread.
         */
        private Handler uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bitmap bmp = (Bitmap) msg.obj;
                imageView.setImageBitmap(bmp);
            }
        };
        /**
         * Absolute path of the cache file, set by load just before the thread starts. run writes
         * the frame to this path.
         */
        String mPath;

        ThumbLoader(String url, ImageView imageView, int width, int height) {
            this.videoUrl = url;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            retriever = new android.media.MediaMetadataRetriever();
            // TransferMgr.signUrl prepares the url before the retriever opens it, and an empty
            // header map is passed along with it.
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bmp = null;
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                // With no argument, getFrameAtTime returns a representative frame. Any failure
                // leaves bmp null, so nothing is saved or posted.
                bmp = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Releasing in finally frees the retriever even after a failure. A release
                    // that throws, for example after triggerStop already released it, is ignored.
                    retriever.release();
                } catch (Exception ex) {
                }
            }

            if (bmp != null) {
                // The frame is saved even after triggerStop, so a later load for the same url
                // finds the cache file. Only posting to the view depends on running.
                FileUtil.saveBitmap(bmp, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bmp);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the holder's shared field once the thread ends, so a later loader finds
            // nothing to stop.
            loader = null;
        }

        /**
         * Marks the loader stopped so a finished frame is not posted, and releases the retriever
         * if run has already created one.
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
         * The cache name is Util.parseFileName of the original url plus .thumb, so the same video
         * reuses its saved frame. The directory is created when missing.
         */
        private void load() {
            String fileName = Util.parseFileName(videoUrl);
            File dir = FileUtil.getDirectory("video");
            final File source = new File(dir, fileName + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A cached frame is drawn by Glide at this loader's size, and no thread starts.
            if (source.exists()) {
                Glide.with(imageView.getContext())
                        .load(source)
                        .centerCrop()
                        .override(width, height)
                        .error(R.mipmap.shadow)
                        .into(imageView);
            } else {
                mPath = source.getAbsolutePath();
                // Thread.start throws on a second call, so each ThumbLoader instance may go down
                // this branch only once.
                this.start();
                // Storing itself in the holder's field lets the next loader created for this
                // holder stop it.
                loader = this;
            }
        }
    }

    /**
     * A positive width sets the control's width, tileWidth and coverHeight, e.g. 400 gives a cover
     * height of 300. Zero or a negative value falls back to the screen width for all three.
     */
    @Override
    public void setTileWidth(int tileWidth) {
        if (tileWidth > 0) {
            llViewControl.getLayoutParams().width = tileWidth;
            this.tileWidth = tileWidth;
            coverHeight = tileWidth * 3 / 4;
        } else {
            llViewControl.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            this.tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    /**
     * Unregisters from the bus so this holder stops receiving voice events. Call it when the
     * holder is discarded.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
