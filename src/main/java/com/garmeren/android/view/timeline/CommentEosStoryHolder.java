/*
 * Renders a timeline card in which the bound chat (currentChat) points, through its Address, at an
 * original story that is fetched from the chain into mChat and drawn beneath it. bindData fills
 * the outer post, counts its forwards and comments, and loads the poster's profile. Only once that
 * profile succeeds does it call loadOriginalStory, which calls loadJson and loadImageView to build
 * the title, linked text, audio tile and a one-to-four tile media grid. Grid tiles get images
 * through Glide and video frames through ThumbLoader threads, which cache frames as ".thumb" files
 * and share the single loader field. Click handlers set in the constructor delete, forward,
 * favorite, share and resend through ChainUtil, using a pvk read from PersistStorage at click
 * time. The constructor registers with the Otto bus for voice events, so onDestroy must be called
 * to unregister.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.garmeren.android.model.Entry;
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

public class CommentEosStoryHolder extends BaseViewHolder<Chat> {
    private final ImageView ivUserLike;
    /**
     * Original story fetched by loadOriginalStory; it stays null until that lookup succeeds, and
     * the click and bus handlers that read it check for null first.
     */
    private Chat mChat;
    private final TextView titleView;
    private final TextView durationView;
    private final TextView nameView;
    private final ImageView shareItem;
    private final ImageView iconView;
    private final ImageView playVoice;
    /**
     * Profile of mChat's author, stored when the nested profile lookup in loadOriginalStory
     * returns ret 1.
     */
    private Event mProfile;
    private final TextView timeView;
    private final ImageView currentUserIcon;
    private final TextView currentUserName;
    private final TextView currentUserImge;
    private final TextView currentUserMessage;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView tvTotalLike;
    private final TextView tvMessage;
    /**
     * Parsed from mChat.Message by loadJson. The grid click handlers and the share option read it,
     * so sharing does nothing until an original story with a JSON message has loaded.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Profile of currentChat's author, kept from the lookup in bindData.
     */
    private Event mCurrentProfile;
    private final ImageView ivForwardView;
    private final LinearLayout llForwardView;
    private final ImageView ivMore;
    private final CardView cvTitleView;
    private LinearLayout llViewLayout;
    /**
     * Media grid height, three quarters of tileWidth, set by setTileWidth; the single and double
     * layouts use half of it.
     */
    private int coverHeight;
    private RelativeLayout tipFailedView;
    /**
     * Most recently created ThumbLoader. It is replaced, often after being stopped, whenever a new
     * video tile loads. The loader's own thread sets it back to null when it finishes.
     */
    ThumbLoader loader;
    /**
     * Parsed from currentChat.Message in bindData, and reassigned only when that message is JSON.
     */
    private EosHotNewsBean currentEosHotNews;
    /**
     * The Chat passed to bindData; most click handlers act on it rather than on mChat.
     */
    private Chat currentChat;
    private int width;
    private final LinearLayout commentViewControl;
    /**
     * Width available to the media grid, set by setTileWidth and used for every tile size.
     */
    private int tileWidth;
    private final ProgressBar exoProgress;
    private final LinearLayout voiceTile;
    private String audioUrl;
    /**
     * Copy of the original story's link_url, written by loadJson.
     */
    private String linkUrl;

    /**
     * Otto calls this for every VoiceStopEvent without checking which URL stopped. Every
     * registered holder whose original story has an m4a AudioUrl therefore resets its play icon,
     * tag, duration text and progress bar.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        if(null != this.mChat && this.mChat.AudioUrl != null &&
                this.mChat.AudioUrl.endsWith("m4a")) {
            playVoice.setImageResource(R.mipmap.zorro_play);
            playVoice.setTag(null);
            durationView.setText("");
            exoProgress.setProgress(0);
        }
    }

    /**
     * Progress is applied only when the event's URL equals the signed form of this holder's
     * AudioUrl and playVoice carries a tag. That tag is set only by a tap on this holder's play
     * button, so other holders showing the same audio ignore the event.
     */
    @Subscribe
    public void whenVoiceProgressChanged(RefreshVoiceProgressEvent event) {
        if(mChat != null && !TextUtils.isEmpty(mChat.AudioUrl)
                && TransferMgr.signUrl(mChat.AudioUrl).equals(event.url)) {
            if(null != playVoice.getTag()) {
                exoProgress.setProgress(progressBarValue(event.duration, event.index));
                // The duration is divided by 1000 and truncated before the "s" suffix, so 95400 is
                // shown as "95s".
                durationView.setText(String.valueOf(event.duration / 1000) + "s");
            }
        }
    }

    // -9223372036854775807L marks an unknown duration
    private int progressBarValue(long duration, int index) {
        // Gives the position in thousandths of the duration: index 30000 of duration 120000 yields
        // 30000*1000/120000 = 250. A zero duration or the unknown marker yields 0, so there is
        // never a division by zero.
        return duration == -9223372036854775807L || duration == 0 ? 0 : (int) ((index * 1000) / duration);
    }

    /**
     * Looks up every child view once, resets the forward icon, registers with the bus and attaches
     * all click handlers. The handlers read currentChat and mChat only when clicked, so they act
     * on whatever bindData and loadOriginalStory stored last.
     */
    public CommentEosStoryHolder(View itemView) {
        super(itemView);
        this.iconView = (ImageView) itemView.findViewById(R.id.user_icon);
        this.commentViewControl = (LinearLayout) itemView.findViewById(R.id.comment_view_control);
        this.ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        this.nameView = (TextView) itemView.findViewById(R.id.user_name);
        this.llViewLayout = (LinearLayout) itemView.findViewById(R.id.ll_view_layout);
        this.currentUserIcon = (ImageView) itemView.findViewById(R.id.current_user_icon);
        this.currentUserName = (TextView) itemView.findViewById(R.id.current_user_name);
        this.currentUserImge = (TextView) itemView.findViewById(R.id.current_user_image);
        this.currentUserMessage = (TextView) itemView.findViewById(R.id.current_user_message);
        this.tvTotalComment = (TextView) itemView.findViewById(R.id.tv_total_comment);
        this.tvTotalForward = (TextView) itemView.findViewById(R.id.tv_total_forward);
        this.tvTotalLike = (TextView) itemView.findViewById(R.id.tv_total_like);
        this.playVoice = (ImageView) itemView.findViewById(R.id.play_voice);
        this.cvTitleView = (CardView) itemView.findViewById(R.id.cv_title_view);
        this.voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);
        this.shareItem = (ImageView) itemView.findViewById(R.id.share_item);
        this.tvMessage = (TextView) itemView.findViewById(R.id.tv_message);
        this.titleView = (TextView) itemView.findViewById(R.id.title_view);
        this.exoProgress = (ProgressBar) itemView.findViewById(R.id.exo_progress);
        this.durationView = (TextView) itemView.findViewById(R.id.duration_view);
        this.tipFailedView = (RelativeLayout) itemView.findViewById(R.id.tip_failed_view);
        this.timeView = (TextView) itemView.findViewById(R.id.time_view);
        this.llForwardView = (LinearLayout) itemView.findViewById(R.id.ll_forward_view);
        this.ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        this.ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        // The forward icon starts unselected and untinted. After this, only loadForwardAndComments
        // or a successful forward changes it, and they only ever select it and tint it green.
        this.ivForwardView.setSelected(false);
        this.ivForwardView.setColorFilter(null);
        // Registration lets Otto deliver VoiceStopEvent and RefreshVoiceProgressEvent to the
        // @Subscribe methods above; onDestroy undoes it.
        EventBus.getBus().register(this);
        // The avatar of the original story's author opens that author's profile, once mChat has
        // loaded.
        iconView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (null != mChat) {
                    ActivityHelper.goProfile(mActivity, mChat.getAccountId());
                }
            }
        });

        ivUserLike.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Favoriting needs a bound chat and a configured profileBotId, because
                // sendFavorite sends through that bot.
                if (null != currentChat && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    sendFavorite();
                }
            }
        });

        // Overflow menu: option 1 (delete) is added only when the bound chat belongs to the
        // signed-in account; option 2 (share) is always added.
        ivMore.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // pvk is read at click time from the storage named by the md5 of "eos_keys_" plus
                // APP, under a key ending in ACCOUNT_ID. It defaults to an empty string when
                // nothing is stored.
                String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                        .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                List<NameValue> liststr = new ArrayList<>();
                // Compares the bound chat's account with the signed-in ACCOUNT_ID; other users see
                // only the share option.
                if(currentChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                    liststr.add(new NameValue(mActivity.getString(R.string.delete), 1));
                }

                liststr.add(new NameValue(mActivity.getString(R.string.share), 2));

                // OptionListDialog needs a FragmentActivity, so mActivity is cast to one here and
                // in the forward handler.
                OptionListDialog.show((FragmentActivity) mActivity, liststr, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        if (option == 1) {
                            // Deletes the bound story on chain using its "onchain" extra info and
                            // its title. The result only produces a toast; the card is not changed
                            // here.
                            ChainUtil.deleteStory(currentChat.getExtraInfo("onchain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), currentChat.getTitle(), pvk, new StateCallback() {
                                @Override
                                public void callback(boolean success) {
                                    if (success) {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if (option == 2) {
                            // Shares the original story's bean rather than the bound chat, so
                            // nothing happens until loadJson has parsed one.
                            if(eosHotNewsBean != null){
                                ShareEntry entry = null;
                                // The link falls back to an empty string when link_url is empty,
                                // and the launcher icon is decoded as the share bitmap.
                                entry = new ShareEntry(5, eosHotNewsBean.getTitle(),
                                        eosHotNewsBean.getDescription(),
                                        eosHotNewsBean!= null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ? eosHotNewsBean.getLink_url() : "",
                                        eosHotNewsBean.getImage_url(),
                                         AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                ShareHelper.sendShare(mActivity, entry);
                            }
                        }
                    }
                });
            }
        });

        // Tapping the quoted block opens the original story (mChat), but the Type check is made on
        // currentChat.
        llForwardView.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                if(null != mChat && currentChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, mChat);
                }
            }
        });

        // The bound poster's avatar opens that poster's profile.
        currentUserIcon.setOnClickListener(new android.view.View.OnClickListener(){
            @Override
            public void onClick(android.view.View v) {
                if(null != currentChat){
                    ActivityHelper.goProfile(mActivity, currentChat.getAccountId());
                }
            }
        });

        // The tag set in bindData holds the image or video URL. SimplePlayActivity receives false
        // when the tag appears within the image_url string and true otherwise.
        currentUserImge.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(null != currentUserImge.getTag()){
                    if (currentEosHotNews.getImage_url() != null && currentEosHotNews.getImage_url().contains(currentUserImge.getTag().toString())) {
                        SimplePlayActivity.play(mActivity, currentUserImge.getTag().toString(), false);
                    }else{
                        SimplePlayActivity.play(mActivity, currentUserImge.getTag().toString(), true);
                    }
                }
            }
        });

        // Tapping the outer post opens its own detail screen, unless currentChat.Type is 404, the
        // same value that shows the resend tip.
        commentViewControl.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(null != currentChat && currentChat.Type != 404) {
                    EosStoryItemActivity.go(mActivity, currentChat);
                }
            }
        });

        // Forward button: it is ignored while selected, which marks a forward already made here or
        // found by loadForwardAndComments.
        ivForwardView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (null != currentChat && !ivForwardView.isSelected()) {
                    String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                    // For the user's own post, with a promoBotId configured, forwarding becomes a
                    // promotion. The message is re-sent through profileBotId to promoBotId instead
                    // of offering retweet options.
                    if(currentChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)
                            && !TextUtils.isEmpty(AppConfiguration.get().promoBotId)){
                        // A non-JSON message cannot be parsed into EosHotNewsBean, so the
                        // promotion is dropped without feedback.
                        if (!ChainUtil.isJson(currentChat.Message)) {
                            return;
                        }
                        Gson gson = new Gson();
                        EosHotNewsBean eosHotNewsProfile = gson.fromJson(currentChat.Message, EosHotNewsBean.class);
                        // create_time is restamped in seconds and style is forced to 0 before the
                        // bean is serialised again.
                        eosHotNewsProfile.setCreate_time(System.currentTimeMillis() / 1000);
                        eosHotNewsProfile.setStyle(0);
                        String jsonPromo = gson.toJson(eosHotNewsProfile);
                        // A null FromID or OriginalID is sent as 0, and tag_Action is passed
                        // through. Success here only shows a toast; it does not select the icon.
                        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                                , AppConfiguration.get().promoBotId, jsonPromo, pvk, currentChat.FromID != null ? currentChat.FromID : 0
                                , currentChat.OriginalID != null ? currentChat.OriginalID : 0, currentChat.tag_Action, new IDCallback() {
                                    @Override
                                    public void callback(boolean success, String id, String info) {
                                        if (success) {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }else {
                        // Other posts get a two-option dialog: 1 retweets without text, 2 opens a
                        // second dialog to enter a comment first.
                        List<NameValue> liststr = new ArrayList<>();
                        liststr.add(new NameValue(mActivity.getString(R.string.retweet), 1));
                        liststr.add(new NameValue(mActivity.getString(R.string.retweet_and_comment), 2));

                        OptionListDialog.show((FragmentActivity) mActivity, liststr, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int option) {
                                if (option == 1) {
                                    // A retweet is a sendComment call with empty text. Success
                                    // selects the icon and tints it green, which blocks a second
                                    // forward from this holder.
                                    ChainUtil.sendComment(currentChat.getExtraInfo("onchain"), "0", currentChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", "", pvk, new StateCallback() {
                                        @Override
                                        public void callback(boolean success) {
                                            if (success) {
                                                ivForwardView.setSelected(true);
                                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if (option == 2) {

                                    // Builds a custom AlertDialog. The handle returned by
                                    // builder.show() is kept so the ok and cancel views can
                                    // dismiss that shown dialog.
                                    android.view.View view = LayoutInflater.from(mActivity).inflate(R.layout.create_retweet_dialog, null);
                                    EditText editGroupName = (EditText) view.findViewById(R.id.edt_say_something);
                                    TextView okView = (TextView) view.findViewById(R.id.tv_ok);
                                    TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                                    builder.setView(view);
                                    builder.create();
                                    final AlertDialog dialog = builder.show();

                                    okView.setOnClickListener(new android.view.View.OnClickListener() {
                                        @Override
                                        public void onClick(android.view.View v) {
                                            // Empty input leaves the dialog open and sends
                                            // nothing.
                                            if (!TextUtils.isEmpty(editGroupName.getText())) {
                                                dialog.dismiss();

                                                EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                                // Here create_time is stamped in milliseconds and
                                                // only the description is set; the JSON becomes the
                                                // comment body.
                                                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                                                eosHotNewsBean.setDescription(editGroupName.getText().toString());
                                                String json = new Gson().toJson(eosHotNewsBean);

                                                // Retweet-with-comment makes the same sendComment
                                                // call as option 1, with the JSON as its text.
                                                // Success selects and tints the icon in the same
                                                // way.
                                                ChainUtil.sendComment(currentChat.getExtraInfo("onchain"), "0", currentChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), json, "", pvk, new StateCallback() {
                                                    @Override
                                                    public void callback(boolean success) {
                                                        if (success) {
                                                            ivForwardView.setSelected(true);
                                                            ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                                        }else{
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    cancelView.setOnClickListener(new android.view.View.OnClickListener() {
                                        @Override
                                        public void onClick(android.view.View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });

        // Only m4a audio is played. The icon switches to the pause image, and the tag stores the
        // URL, which tells whenVoiceProgressChanged that this holder started playback.
        playVoice.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(null != mChat && !TextUtils.isEmpty(mChat.AudioUrl)
                        && mChat.AudioUrl.endsWith("m4a")) {
                    playVoice.setImageResource(R.mipmap.zorro_pose);
                    playVoice.setTag(mChat.AudioUrl);
                    Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                    // The service receives the signed URL, the same form that
                    // whenVoiceProgressChanged compares against event.url.
                    intent.putExtra("url", TransferMgr.signUrl(mChat.AudioUrl));
                    intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                    itemView.getContext().startService(intent);
                }
            }
        });

        // Resend tip: re-sends the original story with the stored pvk. Nothing happens without a
        // pvk or before mChat is loaded.
        this.tipFailedView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                if (!TextUtils.isEmpty(pvk) && null != mChat) {
                    // Sends the message, the author and FileUrl, or PageUrl when FileUrl is empty.
                    ChainUtil.sendStory(mChat.getExtraInfo("onChain")
                            , String.valueOf(mChat.getAccountId()), mChat.Message, TextUtils.isEmpty(mChat.FileUrl)?mChat.PageUrl:mChat.FileUrl, pvk, new StateCallback() {
                                @Override
                                    public void callback(boolean success) {
                                        if (success){
                                            // Success posts StoryResendSuccess carrying mChat, so
                                            // other bus subscribers can react to the resend.
                                            EventBus.getBus().post(new StoryResendSuccess(mChat));
                                            Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                            });
                }
            }
        });

        // Opens the forward screen for the bound chat through ContainerActivity.goForward with the
        // fixed code 65.
        this.shareItem.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(null != currentChat){
                    ContainerActivity.goForward(mActivity, currentChat, 65);
                }
            }
        });
    }

    /**
     * Favorites the bound post. It parses currentChat.Message as EosHotNewsBean, restamps
     * create_time in seconds and sets style 0. It then sends the result through profileBotId to
     * favBot, with a toast reporting the outcome.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsProfile = gson.fromJson(currentChat.Message, EosHotNewsBean.class);
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        eosHotNewsProfile.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsProfile.setStyle(0);
        String json = gson.toJson(eosHotNewsProfile);
        // FromID, OriginalID and Address are passed as they are; the promotion path instead
        // substitutes 0 for null ids and passes tag_Action.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                , AppConfiguration.get().favBot, json, pvk, currentChat.FromID, currentChat.OriginalID, currentChat.Address, new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String info) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Entry point for each item. It stores currentChat, sets the resend tip, starts the forward
     * and comment count, and fills the outer post from its JSON message. It then requests the
     * poster's profile, whose success triggers loadOriginalStory.
     */
    @Override
    public void bindData(Chat chat) {
        currentChat = chat;

        // Type 404 shows the resend tip; the same value disables the detail-screen taps.
        if(currentChat.Type == 404){
            tipFailedView.setVisibility(android.view.View.VISIBLE);
        }else{
            tipFailedView.setVisibility(android.view.View.GONE);
        }

        // Runs asynchronously; its callback updates the counters and forward icon whenever the
        // chain answers.
        loadForwardAndComments();

        // Only a JSON message fills the outer post; otherwise description, time and media link
        // keep their previous contents.
        if (ChainUtil.isJson(currentChat.Message)) {
            currentEosHotNews = new Gson().fromJson(currentChat.Message, EosHotNewsBean.class);
            currentUserMessage.setText(currentEosHotNews.getDescription());
            // A create_time of zero or less leaves timeView unchanged.
            if(currentEosHotNews.getCreate_time() > 0) {
                timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), currentEosHotNews.getCreate_time()));
            }

            // An image URL takes precedence over a video URL for the media link. With neither, the
            // tag is cleared so the click handler does nothing.
            if (TextUtils.isEmpty(currentEosHotNews.getImage_url())) {
                if(TextUtils.isEmpty(currentEosHotNews.getVideo_url())){
                    currentUserImge.setTag(null);
                    currentUserImge.setVisibility(android.view.View.GONE);
                }else{
                    currentUserImge.setTag(currentEosHotNews.getVideo_url());
                    currentUserImge.setText(R.string.view_video);
                    currentUserImge.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                currentUserImge.setTag(currentEosHotNews.getImage_url());
                currentUserImge.setVisibility(android.view.View.VISIBLE);
            }
        }

        // Profile lookup for the bound chat's author. Its callback may run off the main thread, so
        // all view work is posted with runOnUiThread.
        UserProxy.getInstance().getProfile(currentChat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The callback can arrive when mActivity is null, in which case the update is
                // skipped entirely.
                if(null != mActivity){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A ret of 1 with a non-null profile counts as success. On any other
                            // result the original story is not loaded for this bind.
                            if(ret == 1 && null != event) {
                                mCurrentProfile = event;
                                currentChat.m_FirstName = mCurrentProfile.FirstName;
                                currentChat.m_LastName = mCurrentProfile.LastName;
                                currentUserName.setText(mCurrentProfile.FirstName);
                                currentChat.AccountID=mCurrentProfile.getAccountId();
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), currentUserIcon.getLayoutParams().width, currentUserIcon);
                                // Loading the original story is chained here, after the poster's
                                // profile, so the outer block always fills before the inner one.
                                loadOriginalStory();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the entries attached to the bound story, passing the fixed arguments true, "60" and
     * 10000, and splits them. An empty Message counts as a forward and anything else as a comment.
     * For example, five entries of which two have no message show 2 forwards and 3 comments.
     */
    private void loadForwardAndComments() {
        ChainUtil.getComments(currentChat.getExtraInfo("onchain"), currentChat.getTitle(),
                true, "60", 10000, new ChainListCallback() {
                    @Override
                    public void callback(boolean success, List<Chat> chats) {
                        if (success) {
                            int commentNum = 0;
                            int fwNum = 0;
                            for (Chat tempChat : chats) {
                                if(TextUtils.isEmpty(tempChat.Message)){
                                    // A forward whose m_LastName equals this user's EOS account
                                    // name means the user has already forwarded the story, so the
                                    // icon is selected and tinted.
                                    if(!TextUtils.isEmpty(tempChat.m_LastName) && tempChat.m_LastName.equals(AppConfiguration.get().EOS_ACCOUNT_NAME)){
                                        ivForwardView.setSelected(true);
                                        ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                    }
                                    fwNum++;
                                }else{
                                    commentNum++;
                                }
                            }
                            tvTotalForward.setText(String.valueOf(fwNum));
                            tvTotalComment.setText(String.valueOf(commentNum));
                        }
                    }
                });
    }

    /**
     * Fetches the story that currentChat.Address points to. On a non-empty result the first entry
     * becomes mChat, loadJson renders its JSON message, and its author's profile is requested. A
     * failure or an empty list hides the media card and shows the deleted-story text.
     */
    private void loadOriginalStory() {
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        ChainUtil.getStoryItem(currentChat.getExtraInfo("onchain"), currentChat.Address , pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, final List<Chat> chats) {
                // Only the first entry of the result is used.
                if(success && chats.size() > 0){
                    mChat = chats.get(0);
                    // A non-JSON message leaves the title, text, audio tile and grid as they were.
                    if (ChainUtil.isJson(mChat.Message)) {
                        loadJson();
                    }
                    UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stores the author and copies the names and account id onto
                                    // mChat before drawing the face icon at iconView's layout
                                    // width.
                                    if(ret == 1 && null != event) {
                                        mProfile = event;
                                        nameView.setText(mProfile.FirstName);
                                        mChat.m_LastName = mProfile.LastName;
                                        mChat.m_FirstName = mProfile.FirstName;
                                        mChat.AccountID = mProfile.getAccountId();
                                        FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                    }
                                }
                            });
                        }
                    });
                }else{
                    // An empty or failed lookup is shown as a deleted story: the media card is
                    // hidden and the message is replaced.
                    cvTitleView.setVisibility(android.view.View.GONE);
                    tvMessage.setText(R.string.tip_blog_del);
                }
            }
        });
    }

    /**
     * Renders the original story from mChat.Message. It sets linkUrl and mChat.AudioUrl, builds
     * the media grid, and toggles the audio tile and title. It writes the description, appending a
     * clickable short link when link_url is present.
     */
    private void loadJson(){
        eosHotNewsBean = new Gson().fromJson(mChat.Message, EosHotNewsBean.class);
        linkUrl = eosHotNewsBean.getLink_url();
        // The audio URL is copied onto mChat because the play button and both bus handlers read
        // AudioUrl from there.
        mChat.AudioUrl = eosHotNewsBean.getAudio_url();

        loadImageView();

        // The voice tile appears only for a non-empty audio URL; playback also requires the m4a
        // ending checked in the play handler.
        if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
            mChat.AudioUrl = eosHotNewsBean.getAudio_url();
            voiceTile.setVisibility(android.view.View.VISIBLE);
        } else {
            voiceTile.setVisibility(android.view.View.GONE);
        }

        // An empty title hides the title view rather than leaving a blank line.
        if(TextUtils.isEmpty(eosHotNewsBean.getTitle())){
            titleView.setVisibility(android.view.View.GONE);
        }else {
            titleView.setVisibility(android.view.View.VISIBLE);
            titleView.setText(eosHotNewsBean.getTitle());
        }

        // Without a link the description is shown as plain text.
        if(TextUtils.isEmpty(eosHotNewsBean.getLink_url())){
            tvMessage.setText(eosHotNewsBean.getDescription());
        }else{
            String str = eosHotNewsBean.getDescription();
            final String linkUrl = eosHotNewsBean.getLink_url();
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Util.shortUrl returns short codes. The first one is appended after the short-link
            // host; with no codes, the full link is shown instead.
            String[] shortUrls = Util.shortUrl(linkUrl);
            String website = shortUrls.length > 0 ? "http://t.cn/" + shortUrls[0] : linkUrl;
            // The link text follows the description directly, with no separator between them.
            String aa = str + website;
            sb.append(aa);
            // The tap opens the full link_url in BrowserActivity, not the shortened form.
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(android.view.View widget) {
                    BrowserActivity.goActivity(mActivity, "", linkUrl);
                }
            };
            // The colour span and the click span cover the same range, from where the link text
            // starts to the end of the string.
            sb.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)),
                    aa.indexOf(website),
                    aa.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(clickable,
                    aa.indexOf(website),
                    aa.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the
            // link would be coloured but not respond.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setText(sb);
        }
    }

    /**
     * Collects media URLs, images first and then videos, splitting each comma-separated string
     * into entries. For example, image_url "a.jpg,b.jpg" and video_url "v.mp4" give three entries
     * and the triple layout. Each count from one to four inflates its own layout into
     * llViewLayout. An entry counts as an image when the image_url string contains it; otherwise
     * it is treated as a video.
     */
    private void loadImageView() {
        final List<String> urls = new ArrayList<>();
        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().length()>0) {
            // A comma splits the string into several entries, and their order is kept.
            if (eosHotNewsBean.getImage_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getImage_url().split(",")));
            }else {
                urls.add(eosHotNewsBean.getImage_url());
            }
        }

        if (eosHotNewsBean.getVideo_url() != null && eosHotNewsBean.getVideo_url().length()>0) {
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                urls.addAll(Arrays.asList(eosHotNewsBean.getVideo_url().split(",")));
            }else {
                urls.add(eosHotNewsBean.getVideo_url());
            }
        }

        // An empty list hides the card. A non-empty list shows it, but only sizes one to four
        // select a layout.
        if(urls.size() > 0) {
            cvTitleView.setVisibility(android.view.View.VISIBLE);
            // The list size selects the layout: 1 single, 2 double, 3 triple, 4 quartic.
            switch (urls.size()) {
                case 1://单图
                    // The old tiles are removed before the new layout is inflated, because this
                    // holder is rebound to other items.
                    llViewLayout.removeAllViews();
                    android.view.View viewOne = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    final RoundedImageView roundImgSimple = (RoundedImageView) viewOne.findViewById(R.id.round_img_simple);

                    // A click opens the entry in SimplePlayActivity, passing false for an image
                    // entry and true for anything else; every tile below repeats this rule with
                    // its own index.
                    roundImgSimple.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });
                    // Image entries go straight to Glide at tileWidth by half coverHeight; with
                    // tileWidth 1080 that is 1080 by 405.
                    if (null != mActivity && eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                        Glide.with(mActivity).load(urls.get(0)).centerCrop().error(R.mipmap.shadow).override(tileWidth, coverHeight / 2).into(roundImgSimple);
                    }else if(urls.get(0).startsWith("https://youtu.be/")){
                        YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ret == 1) {
                                            if(null != loader){
                                                loader.triggerStop();
                                                loader = null;
                                            }
                                            // The resolved address is also what ThumbLoader
                                            // derives its cache file name from, not the short
                                            // link.
                                            loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight / 2);
                                            loader.load();
                                        } else {
                                            if(null != loader){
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
                    }else{
                        // Any earlier loader is stopped before this one replaces it in the shared
                        // field.
                        if(null != loader){
                            loader.triggerStop();
                            loader = null;
                        }
                        loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight / 2);
                        loader.load();
                    }
                    // The tile is added at the full grid width and half the cover height.
                    llViewLayout.addView(viewOne, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;
                case 2://双图
                    // Double layout: each tile is requested at half width and half cover height,
                    // inside a row of full width and half cover height.
                    llViewLayout.removeAllViews();
                    android.view.View viewTwo = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    final RoundedImageView roundImgOne = (RoundedImageView) viewTwo.findViewById(R.id.round_img_one);
                    final RoundedImageView roundImgTwo = (RoundedImageView) viewTwo.findViewById(R.id.round_img_two);
                    roundImgOne.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });

                    roundImgTwo.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });

                    // Tiles are filled in index order. finalPosition copies the loop index so that
                    // the asynchronous callbacks pick the right view.
                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        final int finalPosition = i;
                        if (null != eosHotNewsBean.getImage_url() && eosHotNewsBean.getImage_url().contains(url)) {
                            Glide.with(roundImgOne.getContext()).load(url).centerCrop()
                                    .error(R.mipmap.shadow).override(tileWidth / 2, coverHeight / 2).into(finalPosition == 0 ? roundImgOne : roundImgTwo);
                        } else if (url.startsWith("https://youtu.be/")) {
                            // The callback updates the tile chosen by finalPosition once the link
                            // resolves, which may be after later tiles have started loading.
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1) {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(result, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            } else {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                loader = new ThumbLoader(url, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // In the plain-video branch only index 0 stops the previous loader. A
                            // second video tile in the same post therefore leaves the first
                            // running, and the field ends up holding the later one.
                            if(null != loader && i == 0){
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(url, finalPosition == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight / 2);
                            loader.load();
                        }
                    }
                    llViewLayout.addView(viewTwo, tileWidth, coverHeight / 2);
                    llViewLayout.requestLayout();
                    break;
                case 3://三图
                    // Triple layout: the first tile takes half width and the full cover height,
                    // and the other two take half width and half height. The whole layout is
                    // tileWidth by coverHeight.
                    llViewLayout.removeAllViews();
                    android.view.View viewThree = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    final RoundedImageView roundImgageSimple = (RoundedImageView) viewThree.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImgageDouble = (RoundedImageView) viewThree.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImgageTriple = (RoundedImageView) viewThree.findViewById(R.id.round_image_triple);
                    roundImgageSimple.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });

                    roundImgageDouble.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });

                    roundImgageTriple.setOnClickListener(new android.view.View.OnClickListener(){
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2))) {
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(2), true);
                            }
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        final int finalPosition = i;
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // The request starts with the whole image_url string; load(url) then
                            // replaces that with the single entry as the model that is fetched.
                            DrawableTypeRequest<String> bitmapRequest = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            bitmapRequest.load(url).centerCrop().error(R.mipmap.shadow);
                            // Index 0 is sized to the full cover height to fill its taller slot.
                            if(i == 0){
                                bitmapRequest.override(tileWidth / 2, coverHeight).into(roundImgageSimple);
                            } else if(i == 1){
                                bitmapRequest.override(tileWidth / 2, coverHeight / 2).into(roundImgageDouble);
                            } else if(i == 2){
                                bitmapRequest.override(tileWidth / 2, coverHeight / 2).into(roundImgageTriple);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1) {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // Index 0 again gets the full cover height for the
                                                // tall slot; the others get half.
                                                if(finalPosition == 0){
                                                    loader = new ThumbLoader(result, roundImgageSimple, tileWidth / 2, coverHeight);
                                                } else if(finalPosition == 1){
                                                    loader = new ThumbLoader(result, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                }else{
                                                    loader = new ThumbLoader(result, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if(finalPosition == 0){
                                                    loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                                                } else if(finalPosition == 1){
                                                    loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                }else{
                                                    loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            if(null != loader && i == 0){
                                loader.triggerStop();
                                loader = null;
                            }
                            if(i == 0){
                                loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                            } else if(i == 1){
                                loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                            }else{
                                loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    llViewLayout.addView(viewThree, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
                case 4://四图
                    // Quartic layout: the whole layout is tileWidth by coverHeight, with four
                    // slots for the entries.
                    llViewLayout.removeAllViews();
                    android.view.View viewQuartic = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    final RoundedImageView roundImageSimple = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImageDouble = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImageTriple = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_triple);
                    final RoundedImageView roundImageQuartic = (RoundedImageView) viewQuartic.findViewById(R.id.round_image_quartic);
                    roundImageSimple.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });

                    roundImageDouble.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });

                    roundImageTriple.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2))) {
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(2), true);
                            }
                        }
                    });

                    roundImageQuartic.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(3))) {
                                SimplePlayActivity.play(mActivity, urls.get(3), false);
                            }else{
                                SimplePlayActivity.play(mActivity, urls.get(3), true);
                            }
                        }
                    });

                    for (int i = 0; i < urls.size(); i++) {
                        final String url = urls.get(i);
                        final int finalPosition = i;
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            DrawableTypeRequest<String> bitmapRequest = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            bitmapRequest.load(url).centerCrop().error(R.mipmap.shadow);
                            // All four image tiles share the same half-width, half-height
                            // override.
                            bitmapRequest.override(tileWidth / 2, coverHeight / 2);
                            if(i == 0){
                                bitmapRequest.into(roundImageSimple);
                            } else if(i == 1){
                                bitmapRequest.into(roundImageDouble);
                            } else if(i == 2){
                                bitmapRequest.into(roundImageTriple);
                            }else{
                                bitmapRequest.into(roundImageQuartic);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1) {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // The same index-to-view mapping as the image
                                                // branch, except that index 0 is requested at the
                                                // full cover height here.
                                                if(finalPosition == 0){
                                                    loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if(finalPosition == 1){
                                                    loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if(finalPosition == 2){
                                                    loader = new ThumbLoader(result, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                }else{
                                                    loader = new ThumbLoader(result, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if(null != loader){
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if(finalPosition == 0){
                                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if(finalPosition == 1){
                                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if(finalPosition == 2){
                                                    loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                }else{
                                                    loader = new ThumbLoader(url, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });

                                }
                            });
                        } else {
                            if(null != loader && i == 0){
                                loader.triggerStop();
                                loader = null;
                            }
                            if(i == 0){
                                loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                            } else if(i == 1){
                                loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                            }else if(i == 2){
                                loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                            }else{
                                loader = new ThumbLoader(url, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    // The quartic layout occupies the full grid width and the full cover height.
                    llViewLayout.addView(viewQuartic, tileWidth, coverHeight);
                    llViewLayout.requestLayout();
                    break;
            }
        }else{
            cvTitleView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Sizes the grid. A positive width is used as given; zero or less falls back to the screen
     * width. coverHeight is three quarters of that width, so 1080 gives 810, and
     * commentViewControl is resized to match.
     */
    @Override
    public void setTileWidth(int width) {
        this.width = width;
        if (width > 0) {
            commentViewControl.getLayoutParams().width = width;
            tileWidth = width;
            coverHeight = width * 3 / 4;
        } else {
            commentViewControl.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    /**
     * Extracts one frame from a video on a background thread and shows it in one tile. load()
     * first looks for a cached ".thumb" file and hands it to Glide. Only when that file is missing
     * does it start the thread, which saves the frame to that file before posting it to the view.
     */
    private class ThumbLoader extends Thread {
        private final String videoUrl;
        private final ImageView imageView;
        private final int width;
        private final int height;
        private MediaMetadataRetriever retriever;
        /**
         * Cleared by triggerStop; a stopped loader still saves its frame but no longer posts it to
         * the view.
         */
        private boolean running = true;
        /**
         * Cache path, set by load() before start(); run() writes the frame there.
         */
        String mPath;

        /**
         * A Handler built without a Looper binds to the looper of the thread that constructs the
         * loader, so frames are set on that thread.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                imageView.setImageBitmap(bitmap);
            }
        };

        /**
         * Only stores the arguments; nothing is fetched until load() is called.
         */
        ThumbLoader(String url, ImageView iv, int width, int height) {
            this.videoUrl = url;
            this.imageView = iv;
            this.width = width;
            this.height = height;
        }

        /**
         * Opens the signed URL with an empty header map and takes a frame with getFrameAtTime().
         * The retriever is released in every case. A failure leaves bitmap null, so nothing is
         * saved or shown.
         */
        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            String signedUrl = TransferMgr.signUrl(videoUrl);
            Bitmap bitmap = null;
            try {
                retriever.setDataSource(signedUrl, new HashMap());
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                }
            }

            if (bitmap != null) {
                // The frame is written to the cache before the running check, so a later bind of
                // the same URL finds it even if this loader was stopped.
                FileUtil.saveBitmap(bitmap, new File(mPath));
                if (running) {
                    Message message = uiHandler.obtainMessage(0, bitmap);
                    uiHandler.sendMessage(message);
                }
            }
            // Clears the holder's shared loader field once the thread finishes.
            loader = null;
        }

        /**
         * Marks the loader stopped, so run() will not post its frame, and releases the retriever
         * if run() has created one. Errors from the release are only logged.
         */
        private void triggerStop() {
            running = false;
            if (null != retriever) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Derives the cache file from Util.parseFileName of the URL plus ".thumb" in the "video"
         * directory, creating that directory when missing. A cached file is loaded through Glide
         * at this loader's size. Otherwise the thread starts and the loader records itself in the
         * shared field.
         */
        private void load() {
            String fileName = Util.parseFileName(this.videoUrl);
            File dir = FileUtil.getDirectory("video");
            File file = new File(dir, fileName + ".thumb");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                Glide.with(imageView.getContext()).load(file).centerCrop()
                        .override(width, height).error(R.mipmap.shadow).into(imageView);
            } else {
                // mPath must be set before start(), because run() writes the frame to it.
                mPath = file.getAbsolutePath();
                start();
                loader = this;
            }
        }
    }

    /**
     * Left empty; this holder renders a single Chat through bindData.
     */
    @Override
    public void bindDates(List<Entry> list) {
    }


    /**
     * Unregisters from the Otto bus; without this call the bus keeps delivering voice events to a
     * discarded holder.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }
}
