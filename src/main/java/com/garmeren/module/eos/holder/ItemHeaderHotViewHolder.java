/*
 * Renders one feed row from a Chat whose Message holds JSON, parsed into an EosHotNewsBean for the
 * text, title, time and a grid of up to four image or video tiles. bindData stores the chat and
 * parsed bean in fields, starts the asynchronous forward/comment count and author profile
 * requests, and fills the views. The click handlers wired in the constructor read those same
 * fields at click time, so they act on whatever entry was bound last. Delete, forward, like and
 * share go through ChainUtil with a private key read from PersistStorage on each click.
 * setTileWidth supplies the tile sizes that loadImageView uses, and video thumbnails come from
 * background ThumbLoader threads that cache frames as files, with one loader field tracking the
 * latest thread.
 */
package com.garmeren.module.eos.holder;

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
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ItemHeaderHotViewHolder extends BaseViewHolder<Entry> {
    /**
     * Chat bound by the latest bindData call; null until the first bind, which is why most click
     * handlers check it before acting.
     */
    private Chat mChat;
    /**
     * Author profile from the most recent successful loadUserInfo callback; kept so the name shown
     * matches the data written back into mChat.
     */
    private Event mProfile;
    private ImageView iconView;
    private TextView nameView;
    private final TextView titleView;
    private final TextView timeView;
    private LinearLayout mainContent;
    /**
     * The ThumbLoader most recently started or replaced; it is shared by all tiles of the row,
     * stopped before a replacement for the same tile is created, and set back to null by a
     * finishing thread.
     */
    private ThumbLoader loader;
    /**
     * Raw width passed to setTileWidth, stored even when it is zero or negative; the sizes
     * actually used come from tileWidth and coverHeight.
     */
    private int width;


    /**
     * Width of the media area in pixels; stays 0 until setTileWidth runs, so tile sizes are only
     * meaningful after that call.
     */
    private int tileWidth;
    /**
     * Always three quarters of tileWidth, using integer division; for a tileWidth of 1080 it is
     * 810, for 1001 it is 750.
     */
    private int coverHeight;
    /**
     * Bean parsed from mChat.Message; assigned only when the message is JSON, so a non-JSON entry
     * leaves the bean from the previous bind in place.
     */
    private EosHotNewsBean eosHotNewsBean;
    private final TextView tvMessage;
    private final ImageView ivForwardView;
    private final TextView tvTotalComment;
    private final TextView tvTotalForward;
    private final TextView tvTotalLike;
    private final ImageView shareItem;
    private final ImageView ivUserLike;
    private final CardView cvTitleView;
    /**
     * Container that loadImageView empties and refills with one inflated grid layout per bind.
     */
    private LinearLayout llViewLayout;

    /**
     * Looks up every child view once and wires the click handlers; the handlers read mChat and
     * eosHotNewsBean when clicked, not when created, so rebinding the holder changes what they act
     * on.
     */
    public ItemHeaderHotViewHolder(final View view) {
        super(view);
        iconView = (ImageView) view.findViewById(R.id.user_icon);
        mainContent = (LinearLayout) view.findViewById(R.id.main_content);
        ivUserLike = (ImageView) view.findViewById(R.id.iv_user_like);
        nameView = (TextView) view.findViewById(R.id.user_name);
        cvTitleView = (CardView) view.findViewById(R.id.cv_title_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        timeView = (TextView) view.findViewById(R.id.time_view);
        llViewLayout = (LinearLayout) view.findViewById(R.id.ll_view_layout);
        tvMessage = (TextView) view.findViewById(R.id.message_view);
        ivForwardView = (ImageView) view.findViewById(R.id.iv_forward_view);
        tvTotalComment = (TextView) view.findViewById(R.id.tv_total_comment);
        tvTotalForward = (TextView) view.findViewById(R.id.tv_total_forward);
        tvTotalLike = (TextView) view.findViewById(R.id.tv_total_like);
        shareItem = (ImageView) view.findViewById(R.id.share_item);
        // Resets the forward icon to unselected with no tint; loadForwardAndComments or a
        // successful forward later turns it green and selected.
        ivForwardView.setSelected(false);
        ivForwardView.setColorFilter(null);
        ImageView ivMore = (ImageView) view.findViewById(R.id.iv_more);
        // Avatar click opens the author's profile, skipped while no chat has been bound.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    ActivityHelper.goProfile(mActivity, mChat.getAccountId());
                }
            }
        });
        // The overflow menu offers delete (code 1) only for the user's own chat and share (code 2)
        // for every chat.
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signing key is looked up on every click rather than cached, from a storage
                // named by the md5 of the app prefix and keyed by the current account id, so a key
                // saved after binding is still found.
                String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                List<NameValue> list = new ArrayList<>();
                // Ownership test compares the chat's account id with the configured current
                // account id via equals.
                if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    list.add(new NameValue(mActivity.getString(R.string.delete), 1));
                }
                list.add(new NameValue(mActivity.getString(R.string.share), 2));
                OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int optionCode) {

                        // Option codes here match the NameValue codes added above: 1 deletes the
                        // on-chain story, 2 shares it.
                        if (optionCode == 1) {
                            // Deletion passes the chat's onchain extra info, its account id as a
                            // string, its title and the key; the outcome is only reported by a
                            // toast, and this handler does not remove the row from the list.
                            ChainUtil.deleteStory(mChat.getExtraInfo("onchain"), String.valueOf(mChat.getAccountId()), mChat.getTitle(), pvk, new StateCallback() {
                                @Override
                                public void callback(boolean success) {
                                    if (success){
                                        Toast.makeText(mActivity,"deleted successful",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(mActivity,"delete failed",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if (optionCode == 2) {
                            // Sharing needs a parsed bean; without one the share option silently
                            // does nothing.
                            if (eosHotNewsBean == null) {
                                return;
                            }
                            ShareEntry entry;
                            // Builds the share payload from the bean: title, description, link (an
                            // empty or null link becomes an empty string), image url, the
                            // configured account name, and the launcher icon decoded as a bitmap
                            // on each share.
                            entry = new ShareEntry(5,
                                    eosHotNewsBean.getTitle(),
                                    eosHotNewsBean.getDescription(),
                                    TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ? "" : eosHotNewsBean.getLink_url(),
                                    eosHotNewsBean.getImage_url(),
                                    AppConfiguration.get().EOS_ACCOUNT_NAME, "", null,
                                    BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                            ShareHelper.sendShare(mActivity, entry);
                        }
                    }
                });
            }
        });
        // Liking needs a bound chat and a configured profileBotId; when either is missing the
        // click is ignored.
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    if (!TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                        sendFavorite();
                    }
        }
            }
        });

        // Forwarding is allowed once per displayed state: a selected icon means this account
        // already forwarded, either found by the count loader or set after a successful send.
        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is read here only after the guard passes, and the Type 404 check
                // excludes that kind of chat from forwarding entirely.
                if (mChat != null && mChat.Type != 404 && !ivForwardView.isSelected()) {
                    String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // On the user's own JSON post with a promo bot configured, forwarding re-posts
                    // to promoBotId instead of showing the retweet menu.
                    if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && !TextUtils.isEmpty(AppConfiguration.get().promoBotId) && ChainUtil.isJson(mChat.Message)) {
                        // Re-serialises the chat's own bean with create_time reset to the current
                        // time in seconds and style forced to 0, then posts it through the profile
                        // bot to promoBotId together with the chat's FromID, OriginalID and
                        // tag_Action.
                        Gson gson = new Gson();
                        EosHotNewsBean bean = gson.fromJson(mChat.Message, EosHotNewsBean.class);
                        bean.setCreate_time(System.currentTimeMillis() / 1000);
                        bean.setStyle(0);
                        String str = gson.toJson(bean);
                        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().promoBotId, str, pvk, mChat.FromID, mChat.OriginalID, mChat.tag_Action, new IDCallback() {
                            @Override
                            public void callback(boolean success, String message, String txid) {
                                // Success here only shows a toast; the forward icon is not marked
                                // selected, so this path can be repeated.
                                if (success) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Menu codes: 1 forwards without text, 2 opens a dialog to add a comment
                        // before forwarding.
                        List<NameValue> list = new ArrayList<>();
                        list.add(new NameValue(mActivity.getString(R.string.retweet), 1));
                        list.add(new NameValue(mActivity.getString(R.string.retweet_and_comment), 2));
                        OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int optionCode) {
                                if (optionCode == 1) {
                                    // Plain forward sends the chat's onchain info and title with
                                    // an empty fifth argument, the slot where the comment variant
                                    // passes its JSON body.
                                    ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), "", "", pvk, new StateCallback() {
                                        @Override
                                        public void callback(boolean success) {
                                            if (success) {
                                                // Marking the icon selected after success makes the
                                                // guard above block a second forward from this row
                                                // until it is rebound.
                                                ivForwardView.setSelected(true);
                                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if (optionCode == 2) {
                                    // The retweet dialog is inflated without a parent, so its root
                                    // layout params come from the dialog window.
                                    View v = LayoutInflater.from(mActivity).inflate(R.layout.create_retweet_dialog, null);
                                    final EditText editGroupName = (EditText) v.findViewById(R.id.edt_say_something);
                                    TextView tvOk = (TextView) v.findViewById(R.id.tv_ok);
                                    TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                                    builder.setView(v);
                                    builder.create();
                                    // show() builds and displays the dialog; the returned instance
                                    // is the one both buttons dismiss.
                                    final AlertDialog dialog = builder.show();
                                    tvOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // With an empty text field, OK does nothing and the
                                            // dialog stays open.
                                            if (!TextUtils.isEmpty(editGroupName.getText())) {
                                                dialog.dismiss();
                                                // This bean carries only the typed description and a
                                                // create_time taken from currentTimeMillis, i.e.
                                                // milliseconds, unlike the seconds used by the promo
                                                // and favourite paths.
                                                EosHotNewsBean bean = new EosHotNewsBean();
                                                bean.setCreate_time(System.currentTimeMillis());
                                                bean.setDescription(editGroupName.getText().toString());
                                                String str = new Gson().toJson(bean);
                                                ChainUtil.sendComment(mChat.getExtraInfo("onchain"), "0", mChat.getTitle(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), str, "", pvk, new StateCallback() {
                                                    @Override
                                                    public void callback(boolean success) {
                                                        if (success) {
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
                    }
                }
            }
        });
        // Share icon hands the bound chat to ContainerActivity.goForward with request code 65.
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    ContainerActivity.goForward(mActivity, mChat, 65);
                }
            }
        });
    }

    /**
     * Chooses the media width: a positive value is used directly, otherwise the screen width;
     * coverHeight is derived from it either way. With width 0 on a 720 px screen, tileWidth
     * becomes 720 and coverHeight 540.
     */
    @Override
    public void setTileWidth(int width) {
        this.width = width;
        if (width > 0) {
            // Writes straight into the existing layout params of mainContent, so it relies on
            // those params already being present from inflation.
            mainContent.getLayoutParams().width = width;
            tileWidth = width;
            coverHeight = width * 3 / 4;
        } else {
            mainContent.getLayoutParams().width = SystemUtil.getScreenWidth(mActivity);
            tileWidth = SystemUtil.getScreenWidth(mActivity);
            coverHeight = SystemUtil.getScreenWidth(mActivity) * 3 / 4;
        }
    }

    /**
     * No-op: this holder binds a single entry through bindData.
     */
    @Override
    public void bindDates(List<Entry> data) {

    }

    /**
     * Casts the entry to Chat, which throws ClassCastException for any other Entry subtype, then
     * fills every view from the JSON message.
     */
    @Override
    public void bindData(Entry entry) {
        mChat = (Chat) entry;
        //评论转发
        loadForwardAndComments();
        // For a non-JSON message nothing below runs, so text, title, time, media and name keep
        // whatever the previous binding left.
        if (ChainUtil.isJson(mChat.Message)) {
            eosHotNewsBean = new Gson().fromJson(mChat.Message, EosHotNewsBean.class);

            // Copies the bean's audio url onto the chat object so other code holding this Chat
            // sees it.
            mChat.AudioUrl= eosHotNewsBean.getAudio_url();
            final String linkUrl = eosHotNewsBean.getLink_url();
            if (TextUtils.isEmpty(linkUrl))
                tvMessage.setText(eosHotNewsBean.getDescription());
            else {
                String remark = eosHotNewsBean.getDescription();
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

                // Util.shortUrl returns candidate short ids; the first one, if any, is appended to
                // the short-link host, otherwise the full link is shown.
                String[] shortIds = Util.shortUrl(linkUrl);
                String req;
                if (shortIds.length > 0)
                    req = "http://t.cn/" + shortIds[0];
                else
                    req = linkUrl;

                // The visible text is the description, a newline, then the link text; a null
                // description is concatenated by Java as the word "null".
                remark = remark + "\n" + req;

                spannableBuilder.append(remark);
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        BrowserActivity.goActivity(mActivity, "", linkUrl);
                    }
                };

                // Colours and makes clickable the range from the first occurrence of the link text
                // to the end. With description "Read more" (9 chars) the link starts at index 10,
                // after the newline.
                spannableBuilder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.chat_blue)),
                        remark.indexOf(req), remark.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableBuilder.setSpan(span, remark.indexOf(req), remark.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // LinkMovementMethod is what routes touches to the ClickableSpan; without it the
                // span is coloured but tapping does nothing.
                tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                tvMessage.setText(spannableBuilder);
            }

            // Relative time is derived from the bean's create_time, not from the chat's own
            // timestamp.
            timeView.setText(DateUtil.getDataTimeAgo(timeView.getContext(), eosHotNewsBean.getCreate_time()));
            // An empty or null title hides the title view so it takes no space; otherwise it is
            // shown and filled.
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }
            // Media is laid out before the profile request starts; the profile arrives later on
            // its own callback.
            loadImageView();

            // Starts the asynchronous author lookup; name and avatar are filled in by its
            // callback.
            loadUserInfo(mChat.getAccountId());
        }
    }

    /**
     * Re-sends this chat's JSON to favBot with a fresh create_time in seconds and style 0. It
     * does nothing when mChat.Message is not JSON.
     */
    private void sendFavorite(){
        // Only JSON messages can be re-posted as favourites; anything else returns before the key
        // is read.
        if (!ChainUtil.isJson(mChat.Message)) {
            return;
        }
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(mChat.Message, EosHotNewsBean.class);
        // Key lookup mirrors the other handlers: md5-named storage, key built from the current
        // account id.
        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // create_time is reset to seconds and style to 0, matching the promo re-post in the
        // forward handler.
        bean.setCreate_time(System.currentTimeMillis() / 1000);
        bean.setStyle(0);
        String str = gson.toJson(bean);
        // Sends through the profile bot to favBot, passing the chat's Address where the promo path
        // passes tag_Action.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, str, pvk, mChat.FromID, mChat.OriginalID, mChat.Address, new IDCallback() {
            @Override
            public void callback(boolean success, String message, String txid) {
                // like result
                if (success) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Collects image urls then video urls, each split on commas, and lays out one grid layout
     * chosen by the total count. For image_url "a,b" and video_url "v" the list is [a, b, v] and
     * the three-tile layout is used. With no urls the card is hidden.
     */
    private void loadImageView() {
        final List<String> urls = new ArrayList<>();
        // A null or empty image_url adds nothing; a value without commas is added as a single url.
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
        // Counts above four match no case, so the card is made visible but llViewLayout keeps
        // whatever views the previous bind left.
        if (urls.size() > 0) {
            cvTitleView.setVisibility(View.VISIBLE);
            switch (urls.size()) {
                case 1:
                    // Every case first clears the container so views from a previous bind on this
                    // recycled holder do not stack up.
                    llViewLayout.removeAllViews();
                    View view = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_simple, null, false);
                    final RoundedImageView roundImgSimple = (RoundedImageView) view.findViewById(R.id.round_img_simple);
                    roundImgSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Image versus video is decided by substring: a url contained in
                            // image_url plays as an image (flag false), anything else as video
                            // (flag true). The same test recurs for every tile below.
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });
                    // Image urls load through Glide scaled to the full tile size with a fallback
                    // drawable on error.
                    if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                        Glide.with(mActivity)
                                .load(urls.get(0))
                                .centerCrop()
                                .error(R.mipmap.shadow)
                                .override(tileWidth, coverHeight)
                                .into(roundImgSimple);
                    } else if (urls.get(0).startsWith("https://youtu.be/")) {
                        // Links with the short-video prefix are resolved first; the callback
                        // decides which url the thumbnail is extracted from.
                        YoutubeUtil.extractUrl(mActivity, urls.get(0), new BaseCallback() {
                            @Override
                            public void callback() {
                                // The callback may run off the main thread, and both the loader
                                // field and the Handler inside ThumbLoader need the UI thread, so
                                // the work is posted there.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When ret equals 1 the resolved result is used as the
                                        // frame source; otherwise the original link is tried
                                        // directly.
                                        if (ret == 1) {
                                            // In the single-tile case any tracked loader is
                                            // stopped before a new one is created, since there is
                                            // only one tile it could belong to.
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }

                                            loader = new ThumbLoader(result, roundImgSimple, tileWidth, coverHeight);
                                            loader.load();
                                        } else {
                                            if (loader != null) {
                                                loader.triggerStop();
                                                loader = null;
                                            }

                                            loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                                            loader.load();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Other urls are treated as direct video files; the single tracked loader
                        // is stopped and replaced.
                        if (loader != null) {
                            loader.triggerStop();
                            loader = null;
                        }

                        loader = new ThumbLoader(urls.get(0), roundImgSimple, tileWidth, coverHeight);
                        loader.load();
                    }
                    // The inflated grid is added with tileWidth by coverHeight as its layout size,
                    // e.g. 1080 by 810.
                    llViewLayout.addView(view, tileWidth, coverHeight);
                    break;
                // Two tiles sit side by side, each half the width and the full cover height: 540
                // by 810 for a 1080 tile width.
                case 2:
                    llViewLayout.removeAllViews();
                    View viewDou = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_double, null, false);
                    final RoundedImageView roundImgOne = (RoundedImageView) viewDou.findViewById(R.id.round_img_one);
                    final RoundedImageView roundImgTwo = (RoundedImageView) viewDou.findViewById(R.id.round_img_two);
                    roundImgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });
                    roundImgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });
                    // position copies i into a final local so the asynchronous callback can still
                    // tell which tile it belongs to after the loop moves on.
                    for (int i = 0; i < urls.size(); i++) {
                        final int position = i;
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            Glide.with(roundImgOne.getContext())
                                    .load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow)
                                    .override(tileWidth / 2, coverHeight)
                                    .into(i == 0 ? roundImgOne : roundImgTwo);
                        } else if (url.startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // A tracked loader is only stopped when it targets
                                                // this same tile; a loader for the other tile is
                                                // left running when the field is overwritten.
                                                if (loader != null && loader.imageView == (position == 0 ? roundImgOne : roundImgTwo)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }

                                                loader = new ThumbLoader(result, position == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (position == 0 ? roundImgOne : roundImgTwo)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }

                                                loader = new ThumbLoader(url, position == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Same same-tile check as in the callback, applied synchronously to
                            // direct video urls.
                            if (loader != null && loader.imageView == (i == 0 ? roundImgOne : roundImgTwo)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            loader = new ThumbLoader(url, i == 0 ? roundImgOne : roundImgTwo, tileWidth / 2, coverHeight);
                            loader.load();
                        }
                    }
                    // Both tiles share one container sized to the full tile width and cover
                    // height.
                    llViewLayout.addView(viewDou, tileWidth, coverHeight);
                    break;
                // Three tiles: the first is half width by full height, the other two half width by
                // half height. For 1080 by 810 that is 540x810, then 540x405 twice.
                case 3:
                    llViewLayout.removeAllViews();
                    View viewTri = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_triple, null, false);
                    final RoundedImageView roundImgageSimple = (RoundedImageView) viewTri.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImgageDouble = (RoundedImageView) viewTri.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImgageTriple = (RoundedImageView) viewTri.findViewById(R.id.round_image_triple);
                    roundImgageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });
                    roundImgageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });
                    roundImgageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2))) {
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(2), true);
                            }
                        }
                    });
                    for (int i = 0; i < urls.size(); i++) {
                        final int position = i;
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // The request is created from the full image_url string and then given
                            // the single url; the override and target depend on which tile index
                            // this is.
                            DrawableTypeRequest<String> request = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            request.load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow);
                            if (i == 0) {
                                request.override(tileWidth / 2, coverHeight)
                                        .into(roundImgageSimple);
                            } else if (i == 1) {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImgageDouble);
                            } else {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImgageTriple);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // The nested ternary maps position 0, 1, 2 to the
                                                // first, second and third tile when checking whether
                                                // the tracked loader targets this tile.
                                                if (loader != null && loader.imageView == (position == 0 ? roundImgageSimple : position == 1 ? roundImgageDouble : roundImgageTriple)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // Thumbnail size follows the tile: the first tile
                                                // gets full cover height, the others half.
                                                if (position == 0) {
                                                    loader = new ThumbLoader(result, roundImgageSimple, tileWidth / 2, coverHeight);
                                                } else if (position == 1) {
                                                    loader = new ThumbLoader(result, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (position == 0 ? roundImgageSimple : position == 1 ? roundImgageDouble : roundImgageTriple)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (position == 0) {
                                                    loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                                                } else if (position == 1) {
                                                    loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Direct video urls use the same index-to-tile mapping and sizes as
                            // the resolved-link path.
                            if (loader != null && loader.imageView == (i == 0 ? roundImgageSimple : i == 1 ? roundImgageDouble : roundImgageTriple)) {
                                loader.triggerStop();
                                loader = null;
                            }
                            if (i == 0) {
                                loader = new ThumbLoader(url, roundImgageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, roundImgageDouble, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, roundImgageTriple, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    // The three-tile grid is added at the full tile width and cover height.
                    llViewLayout.addView(viewTri, tileWidth, coverHeight);
                    break;
                // Four tiles: Glide images are all requested at a quarter of the area, e.g.
                // 540x405 for a 1080 tile width.
                case 4:
                    llViewLayout.removeAllViews();
                    View viewQua = LayoutInflater.from(mActivity).inflate(R.layout.image_item_view_quartic, null, false);
                    final RoundedImageView roundImageSimple = (RoundedImageView) viewQua.findViewById(R.id.round_image_simple);
                    final RoundedImageView roundImageDouble = (RoundedImageView) viewQua.findViewById(R.id.round_image_double);
                    final RoundedImageView roundImageTriple = (RoundedImageView) viewQua.findViewById(R.id.round_image_triple);
                    final RoundedImageView roundImageQuartic = (RoundedImageView) viewQua.findViewById(R.id.round_image_quartic);
                    roundImageSimple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(0))) {
                                SimplePlayActivity.play(mActivity, urls.get(0), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(0), true);
                            }
                        }
                    });
                    roundImageDouble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(1))) {
                                SimplePlayActivity.play(mActivity, urls.get(1), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(1), true);
                            }
                        }
                    });
                    roundImageTriple.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(2))) {
                                SimplePlayActivity.play(mActivity, urls.get(2), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(2), true);
                            }
                        }
                    });
                    roundImageQuartic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(urls.get(3))) {
                                SimplePlayActivity.play(mActivity, urls.get(3), false);
                            } else {
                                SimplePlayActivity.play(mActivity, urls.get(3), true);
                            }
                        }
                    });
                    for (int i = 0; i < urls.size(); i++) {
                        final int position = i;
                        final String url = urls.get(i);
                        if (eosHotNewsBean.getImage_url() != null && eosHotNewsBean.getImage_url().contains(url)) {
                            // As in the three-tile case, the request starts from the full
                            // image_url and is then given this tile's url.
                            DrawableTypeRequest<String> request = Glide.with(mActivity).load(eosHotNewsBean.getImage_url());
                            request.load(url)
                                    .centerCrop()
                                    .error(R.mipmap.shadow);
                            if (i == 0) {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImageSimple);
                            } else if (i == 1) {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImageDouble);
                            } else if (i == 2) {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImageTriple);
                            } else {
                                request.override(tileWidth / 2, coverHeight / 2)
                                        .into(roundImageQuartic);
                            }
                        } else if (url.startsWith("https://youtu.be/")) {
                            YoutubeUtil.extractUrl(mActivity, url, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Position 0..3 map in order to the four tiles for
                                                // the same-tile loader check.
                                                if (loader != null && loader.imageView == (position == 0 ? roundImageSimple : position == 1 ? roundImageDouble : position == 2 ? roundImageTriple : roundImageQuartic)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                // Video thumbnails for the first tile are requested
                                                // at full cover height while the others use half,
                                                // unlike the Glide images in this layout.
                                                if (position == 0) {
                                                    loader = new ThumbLoader(result, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (position == 1) {
                                                    loader = new ThumbLoader(result, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if (position == 2) {
                                                    loader = new ThumbLoader(result, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(result, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            } else {
                                                if (loader != null && loader.imageView == (position == 0 ? roundImageSimple : position == 1 ? roundImageDouble : position == 2 ? roundImageTriple : roundImageQuartic)) {
                                                    loader.triggerStop();
                                                    loader = null;
                                                }
                                                if (position == 0) {
                                                    loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                                                } else if (position == 1) {
                                                    loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                                                } else if (position == 2) {
                                                    loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                                                } else {
                                                    loader = new ThumbLoader(url, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                                                }
                                                loader.load();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Direct video urls follow the same mapping and sizes as the
                            // resolved-link path above.
                            if (loader != null && loader.imageView == (i == 0 ? roundImageSimple : i == 1 ? roundImageDouble : i == 2 ? roundImageTriple : roundImageQuartic)) {
                                loader.triggerStop();
                                loader = null;
                            }

                            if (i == 0) {
                                loader = new ThumbLoader(url, roundImageSimple, tileWidth / 2, coverHeight);
                            } else if (i == 1) {
                                loader = new ThumbLoader(url, roundImageDouble, tileWidth / 2, coverHeight / 2);
                            } else if (i == 2) {
                                loader = new ThumbLoader(url, roundImageTriple, tileWidth / 2, coverHeight / 2);
                            } else {
                                loader = new ThumbLoader(url, roundImageQuartic, tileWidth / 2, coverHeight / 2);
                            }
                            loader.load();
                        }
                    }
                    // The four-tile grid fills the full tile width and cover height.
                    llViewLayout.addView(viewQua, tileWidth, coverHeight);
                    break;
            }
        } else {
            // Without any media url the whole media card is hidden.
            cvTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * 评论转发
     */
    private void loadForwardAndComments() {
        // Fetches the chat's replies by its onchain info and title, passing the fixed arguments
        // true, "60" and 10000, then splits them into forwards and comments.
        ChainUtil.getComments(mChat.getExtraInfo("onchain"), mChat.getTitle(), true, "60", 10000, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> datas) {
                // On failure the counters are not touched, so they keep the values from a previous
                // binding of this holder.
                if (success) {
                    int forwardCount = 0;
                    int commentCount = 0;
                    for (Chat chat : datas) {
                        // A reply with an empty message counts as a forward, any other as a
                        // comment; e.g. replies with messages "", "hi", "" give 2 forwards and 1
                        // comment.
                        if (TextUtils.isEmpty(chat.Message)) {
                            forwardCount++;
                            // Finding the current account among the forwarders marks the icon
                            // selected and green, which the forward handler's guard then treats as
                            // already forwarded.
                            if (chat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                                ivForwardView.setSelected(true);
                                ivForwardView.setColorFilter(mActivity.getResources().getColor(R.color.icon_green));
                            }
                        } else {
                            commentCount++;
                        }
                    }
                    //forward
                    tvTotalForward.setText(String.valueOf(forwardCount));
                    //comment
                    tvTotalComment.setText(String.valueOf(commentCount));
                }
            }
        });
    }

    /**
     * 加载头像信息
     *
     * @param accountId
     */
    private void loadUserInfo(Long accountId) {
        // Profile lookup for the author; the callback hops to the UI thread before touching views.
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result with ret equal to 1 and a non-null event updates the row;
                        // otherwise name and avatar stay as they were.
                        if (ret == 1 && event != null) {
                            mProfile = event;
                            nameView.setText(mProfile.FirstName);
                            // Writes the profile's names and account id back into the bound chat,
                            // so later clicks that read mChat.getAccountId use the profile's id.
                            mChat.m_FirstName = mProfile.FirstName;
                            mChat.m_LastName = mProfile.LastName;
                            mChat.AccountID = mProfile.getAccountId();
                            // Avatar is drawn from the account id, the short name built from first
                            // and last name, a background colour derived from the id, and the icon
                            // view's layout width as the size.
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                        }
                    }
                });
            }
        });
    }

    /**
     * 异步加载视频封面图
     */
    private class ThumbLoader extends Thread {

        /**
         * Created in run on the worker thread and released both in run's finally block and by
         * triggerStop.
         */
        private MediaMetadataRetriever retriever;
        private final ImageView imageView;
        private final String videoUrl;
        /**
         * Cleared by triggerStop; run checks it only before posting the bitmap, so a stopped
         * thread may still write the cache file.
         */
        private boolean running = true;
        /**
         * Cache file path set by load before start; run saves the extracted frame there.
         */
        String mPath;
        private final int width;
        private final int height;

        /**
         * Handler() binds to the Looper of the constructing thread; every ThumbLoader here is
         * constructed on the UI thread, so setImageBitmap runs there.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                imageView.setImageBitmap(bitmap);
            }
        };

        /**
         * Stores the source url, the target tile and the pixel size used when a cached thumbnail
         * is loaded through Glide.
         */
        ThumbLoader(String url, ImageView imageView, int width, int height) {
            this.videoUrl = url;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        /**
         * Runs on the worker thread: signs the url through TransferMgr, opens it with no extra
         * headers and grabs a frame with getFrameAtTime; any exception leaves the bitmap null and
         * nothing is cached or shown.
         */
        public void run() {
            retriever = new MediaMetadataRetriever();
            String url = TransferMgr.signUrl(videoUrl);
            Bitmap bmp = null;
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                bmp = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release is attempted even after a failed setDataSource, and any exception from
                // it is swallowed.
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // Ignore failures while cleaning up.
                }
            }
            if (bmp != null) {
                // Saving before posting means a later load for the same url finds the file and
                // goes straight to Glide instead of starting a thread.
                FileUtil.saveBitmap(bmp, new File(mPath));
                if (running) {
                    Message msg = uiHandler.obtainMessage(0, bmp);
                    uiHandler.sendMessage(msg);
                }
            }
            // Clears the holder's loader field on completion, whichever loader it currently points
            // to.
            loader = null;
        }

        /**
         * Stopping suppresses the pending UI update and releases the retriever to cut extraction
         * short; the thread itself is not interrupted.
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
         * Derives the cache file from the url's parsed file name plus a ".thumb" suffix inside the
         * "video" directory. An existing file is shown immediately through Glide at the stored
         * size; otherwise a background extraction thread is started.
         */
        private void load() {
            String fName = Util.parseFileName(videoUrl);
            File folder = FileUtil.getDirectory("video");
            File file = new File(folder, fName + ".thumb");
            // The directory is created before the existence check so that the file saved later by
            // run has somewhere to go.
            if (!folder.exists())
                folder.mkdirs();
            if (file.exists()) {
                Glide.with(imageView.getContext())
                        .load(file)
                        .centerCrop()
                        .override(width, height)
                        .error(R.mipmap.shadow)
                        .into(imageView);
            } else {
                // mPath must be set before start so run has a destination when it saves the frame.
                mPath = file.getAbsolutePath();
                start();
                // Only one ThumbLoader is tracked per holder; starting another one for the same
                // tile stops this one.
                loader = this;
            }
        }
    }


}
