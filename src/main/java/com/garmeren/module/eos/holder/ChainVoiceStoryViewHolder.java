/*
 * Shows one chat message as a story card whose Message holds JSON for a voice story, and wires the
 * card's buttons to playback, profile, comment, share, like, forward and delete actions. bindData
 * stores the Chat, parses its JSON into eosHotNewsBean, reloads pvk from storage and asks for the
 * author profile; the click handlers read those fields later, so each is only meaningful after a
 * bind. Tapping the voice tile starts the play animation and asks VoicePlayService to play. The
 * holder listens on the event bus so a VoiceStopEvent stops the matching animation. onDestroy ends
 * that subscription.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Holder bound to a Chat; the listener passed to the constructor only receives delete requests
 * from the more menu.
 */
public class ChainVoiceStoryViewHolder extends BaseViewHolder<Chat> {
    /**
     * Tags handed to OptionListDialog and matched again in onOptionSelected; only the share and
     * delete tags are added to the menu below.
     */
    private static final int ACTION_SHARE = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final FontTextView timeContentView;
    public TextView durationView;
    public TextView textView;
    private final TextView titleView;
    private ImageView playView;
    private LinearLayout voiceTile;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final ImageView ivForwardView;
    /**
     * Parsed from chat.Message in bindData and read by the voice tile, the share option and
     * whenVoiceStop; it is only replaced when the bound Message is JSON.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Reloaded from PersistStorage on every bind and again lazily by the forward button when it is
     * empty.
     */
    private String pvk;
    private Chat chat;
    /**
     * Set only by a successful profile reply for the current chat; the comment button does nothing
     * until it is set.
     */
    private Event mProfile;

    /**
     * One animation per holder, shown on playView while this card's audio is playing.
     */
    private AnimationDrawable frameAnim = null;


    public ChainVoiceStoryViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        // Registering here lets whenVoiceStop receive VoiceStopEvent; onDestroy undoes it.
        EventBus.getBus().register(this);
        durationView = (TextView) itemView.findViewById(R.id.duration_text_view);
        textView = (TextView) itemView.findViewById(R.id.message_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        playView = (ImageView) itemView.findViewById(R.id.voice_view);
        voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);

        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        frameAnim = (AnimationDrawable) itemView.getContext().getResources().getDrawable(R.drawable.room_voice_play_anim);
        ImageView ivShare = (ImageView) itemView.findViewById(R.id.share_item);

        ImageView ivCommentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ivCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (chat != null && mActivity != null
                        && mProfile != null) {
                    // Opens the story item screen with the chat and the author's first name, so it
                    // needs both a bound chat and a loaded profile.
                    EosStoryItemActivity.goBot(mActivity, chat, mProfile.FirstName);
                }
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwarding is offered only when a profile group chat id is configured; otherwise
                // the tap is ignored.
                if (chat != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, chat, 65);
                }

            }
        });

        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing plays without a bean or when its audio URL is empty.
                if (eosHotNewsBean == null || TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    return;
                }
                String url;
                // Remote addresses starting with "http" are signed through TransferMgr before
                // playback; any other value is passed to the service unchanged.
                if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                    url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                } else {
                    url = eosHotNewsBean.getAudio_url();
                }
                // If signing returns an empty string, the animation is not started and no play
                // request is sent.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The animation starts at once, before playback begins, and keeps running until
                // whenVoiceStop or a later bind stops it.
                playView.setImageDrawable(frameAnim);
                frameAnim.start();
                // The service receives the URL and the play action as intent extras.
                Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                intent.putExtra("url", url);
                intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                itemView.getContext().startService(intent);
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, chat.getAccountId());
                }
            }
        });
        // A like needs a bound chat and a configured profileBotId before sendFavorite runs.
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat == null || TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    return;
                }
                sendFavorite();
            }
        });
        // Visibility of the forward row is decided once, when the holder is built, from
        // profileContractId.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }

        ivForwardView.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Load the stored private key lazily if it was not available at bind time
                        if (TextUtils.isEmpty(pvk)) {
                            PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            pvk = persistStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        }
                        // Forwarding stops unless a key, a bound chat with JSON Message and a
                        // contract id are all present.
                        if (TextUtils.isEmpty(pvk) || chat == null || !ChainUtil.isJson(chat.Message) || TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                            return;
                        }
                        Gson gson = new Gson();

                        // The bean is parsed fresh from chat.Message, and create_time is replaced
                        // with the current time in milliseconds before it is serialized again and
                        // sent to the contract.
                        EosHotNewsBean bean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                        bean.setCreate_time(System.currentTimeMillis());
                        String jsonObject = gson.toJson(bean);
                        ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), jsonObject, "", pvk, new StateCallback() {
                            @Override
                            public void callback(boolean state) {
                                if (state) {
                                    Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(mActivity, "Send failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> nameValues = NameValue.list();
                // Delete is listed only when the chat's account id equals the signed-in
                // ACCOUNT_ID.
                if (chat.getAccountId() != null && chat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    nameValues.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }

                nameValues.add(new NameValue(itemView.getContext().getString(R.string.share), ACTION_SHARE));

                if (nameValues.size() > 0) {

                    OptionListDialog.show((FragmentActivity) mActivity, nameValues, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int tag) {
                            switch (tag) {
                                case ACTION_SHARE:
                                    if (eosHotNewsBean == null)
                                        return;
                                    // The link and image fall back to an empty string when
                                    // missing; the launcher icon is decoded as the share bitmap.
                                    ShareEntry shareEntry = new ShareEntry(5, eosHotNewsBean.getTitle(), eosHotNewsBean.getDescription(),
                                            (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url())) ? eosHotNewsBean.getLink_url() : "",
                                            eosHotNewsBean.getImage_url() == null ? "" : eosHotNewsBean.getImage_url(), AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));

                                    ShareHelper.sendShare(mActivity, shareEntry);
                                    break;

                                case ACTION_COPY:
                                    ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(eosHotNewsBean.getDescription());
                                    Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                    break;
                                case ACTION_DELECT:
                                    // Delete goes back through the listener given to the
                                    // constructor, which decides what removing the chat means.
                                    if (chat != null) {
                                        onItemClickListener.onItemDelect(chat);
                                    }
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
     * Tile width is ignored; the layout sizes this card.
     */
    @Override
    public void setTileWidth(int width) {
    }


    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        ivMore.setVisibility(View.VISIBLE);
        // The storage name is the md5 of "eos_keys_" plus APP, and the key is "_user_pvk" plus
        // ACCOUNT_ID, so each app and account reads its own entry; the default is an empty string.
        PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = persistStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // CreateTime is stored in seconds and multiplied to milliseconds, e.g. 1700000000 becomes
        // 1700000000000, and the long literal keeps the product from overflowing int.
        if (chat.CreateTime != null)
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, chat.CreateTime * 1000L));

        // The title, text, duration and play icon are only updated when Message parses as JSON.
        if (ChainUtil.isJson(chat.Message)) {
            eosHotNewsBean = new Gson().fromJson(chat.Message, EosHotNewsBean.class);
            // Empty titles and descriptions hide their views, so a recycled row does not keep text
            // from an earlier chat.
            if (TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            }
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            } else {
                textView.setVisibility(View.GONE);
            }
            // A duration of zero or less leaves durationView unchanged.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            // The icon state is only adjusted when the service exists and reports a current item.
            if (eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                // The match is by substring, so a current value such as "b.mp3" matches an audio
                // URL ending in "/b.mp3"; a match restarts the animation on a recycled row.
                if (eosHotNewsBean.getAudio_url().contains((VoicePlayService.getInstance().getCurrent()))) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
        }


        if (chat.getAccountId() != null) {
            // The profile reply arrives asynchronously, and the text and icon are only set on a
            // successful result. A reply is ignored once the row has been bound to another chat.
            final Chat boundChat = chat;
            UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null && boundChat == ChainVoiceStoryViewHolder.this.chat) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // Without an account id, the name and icon are cleared so a recycled row shows nothing
            // stale.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    /**
     * Sends a like by re-posting the chat's story JSON through the bot comment call.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        // The bean is parsed again from chat.Message rather than reusing the bound field, then
        // create_time is set in seconds and style to 0 before serialization.
        EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String jsonObject = gson.toJson(eosHotNewsBean);
        // The chat's FromID, OriginalID and Address are sent along with the JSON, and the key
        // comes from the last bind or forward lookup.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, jsonObject, pvk, chat.FromID, chat.OriginalID, chat.Address,
                new IDCallback() {
                    @Override
                    public void callback(boolean status, String resault, String content) {
                        // Success or failure only shows a toast; nothing on the card changes.
                        if (status) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        // A stop event resets this card only when its audio URL contains the stopped filename,
        // using the same substring rule as bindData.
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.filename != null && eosHotNewsBean.getAudio_url().contains(event.filename)) {
            frameAnim.stop();
            playView.setImageResource(R.drawable.voice_playing_f3);
        }

    }

    @Override
    public void onDestroy() {
        // Sends the service an intent with only the play action extra, before unsubscribing.
        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
        itemView.getContext().startService(intent);
        // After this call the bus no longer delivers VoiceStopEvent to this holder.
        EventBus.getBus().unregister(this);
    }

}
