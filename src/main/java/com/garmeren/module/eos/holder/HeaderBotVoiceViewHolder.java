/*
 * Renders one chat row whose Message holds a JSON audio news item, and lets the user play it, open
 * the poster's profile, forward it to a group chat, like it through the bot and republish it to
 * the contract. bindData stores the chat, reloads pvk from storage and parses the JSON into
 * eosHotNewsBean, and the click listeners wired in the constructor act on whatever the last bind
 * stored. Playback runs in VoicePlayService, while the holder drives the frame animation itself
 * and resets it when a matching VoiceStopEvent arrives, so it registers on the bus when created
 * and unregisters in onDestroy.
 */
package com.garmeren.module.eos.holder;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class HeaderBotVoiceViewHolder extends BaseViewHolder<Chat> {

    /**
     * One animation instance per holder, shared by the play click, bindData and whenVoiceStop, so
     * every start and stop on this row acts on the same drawable.
     */
    private AnimationDrawable frameAnim = null;

    public TextView durationView;
    public TextView textView;
    private final TextView titleView;
    private ImageView playView;
    private LinearLayout voiceTile;
    private final FontTextView timeContentView;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final ImageView ivUserLike;
    private final ImageView ivForwardView;

    private Event mProfile;
    /**
     * Parsed from chat.Message in bindData and left unchanged when that message is not JSON.
     */
    private EosHotNewsBean eosHotNewsBean;
    private Chat chat;
    /**
     * Read from the key storage for the current account, or the empty string when nothing is
     * stored there, which makes the forward tap return early.
     */
    private String pvk;

    public HeaderBotVoiceViewHolder(final View itemView) {
        super(itemView);
        // Registering here lets whenVoiceStop receive VoiceStopEvent; onDestroy unregisters this
        // same instance.
        EventBus.getBus().register(this);
        durationView = (TextView) itemView.findViewById(R.id.duration_text_view);
        textView = (TextView) itemView.findViewById(R.id.message_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        playView = (ImageView) itemView.findViewById(R.id.voice_view);
        voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        // The overflow icon is hidden for this row type and never shown again by this class.
        itemView.findViewById(R.id.iv_more).setVisibility(View.GONE);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        // The cast only holds if room_voice_play_anim is an animation-list drawable; it is loaded
        // once per holder, not on each bind.
        frameAnim = (AnimationDrawable) itemView.getContext().getResources()
                .getDrawable(R.drawable.room_voice_play_anim);
        ((ImageView) itemView.findViewById(R.id.share_item)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding needs a bound chat and a configured group chat id; otherwise the tap
                // does nothing.
                if (chat != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, chat, 65);
                }
            }
        });

        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    String url;
                    if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                        url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        url = eosHotNewsBean.getAudio_url();
                    }
                    // Guards against an empty result from signUrl, in which case neither the
                    // animation nor the service is started.
                    if (!TextUtils.isEmpty(url)) {
                        // The animation starts as soon as the request is sent; whenVoiceStop or a
                        // later bind with a non-matching current item switches it back to the
                        // static frame.
                        playView.setImageDrawable(frameAnim);
                        frameAnim.start();
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                        itemView.getContext().startService(intent);
                    }

                }
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chat.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, chat.getAccountId());
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Liking needs a bound chat and a configured bot id.
                if (chat == null || TextUtils.isEmpty(AppConfiguration.get().profileBotId))
                    return;
                sendFavorite();
            }
        });

        // Whether the forward row shows is decided once, at construction, from the contract id,
        // not on each bind.
        if (!TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.lin_forward_view).setVisibility(View.GONE);
        }

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bindData normally loads pvk; reading again here picks up a value stored after
                // the last bind.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                // Needs pvk, a bound chat, a JSON message and a contract id; if any is missing the
                // tap is a silent no-op.
                if (TextUtils.isEmpty(pvk) || chat == null || !ChainUtil.isJson(chat.Message) || TextUtils.isEmpty(AppConfiguration.get().profileContractId)) {
                    return;
                }
                Gson gson = new Gson();
                // A fresh parse into a local that shadows the field, so changing the timestamp
                // does not touch the item on screen; create_time is set to
                // System.currentTimeMillis() without dividing by 1000.
                EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                String contentJson = gson.toJson(eosHotNewsBean);
                // The account id is sent as a string and the fourth argument is an empty string;
                // the callback only reports the outcome as a toast.
                ChainUtil.sendStory(AppConfiguration.get().profileContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), contentJson, "", pvk, new StateCallback() {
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
    public void bindData(Chat bean) {
        // Stored before the JSON check so the click handlers see this chat even when its message
        // does not parse.
        this.chat = bean;
        // The storage name is the md5 of the prefix plus APP, and the key appends ACCOUNT_ID, so
        // each app and account reads its own entry.
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (ChainUtil.isJson(bean.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(bean.Message, EosHotNewsBean.class);
            // create_time is read as seconds: 1,700,000,000 becomes 1,700,000,000,000 ms, and the
            // 1000L literal keeps the product in long arithmetic.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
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

            // With a zero or negative duration the duration text is left as it was.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }

            // Restores play state on a recycled row: if the service's current item is a substring
            // of this URL, for example "a.amr" inside ".../a.amr?sig=x", the animation runs;
            // otherwise the static frame is shown. With no service instance or no current item
            // nothing changes.
            if (eosHotNewsBean.getAudio_url() != null && VoicePlayService.getInstance() != null
                    && VoicePlayService.getInstance().getCurrent() != null) {
                if (eosHotNewsBean.getAudio_url().contains(VoicePlayService.getInstance().getCurrent())) {
                    playView.setImageDrawable(frameAnim);
                    frameAnim.start();
                } else {
                    frameAnim.stop();
                    playView.setImageResource(R.drawable.voice_playing_f3);
                }
            }
        }

        // The profile is fetched asynchronously and applied on the UI thread, only when ret is 1
        // and an event came back.
        if (bean.getAccountId() != null) {
            UserProxy.getInstance().getProfile(bean.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()),
                                        userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // Clears the name and avatar so a recycled row with no account does not show the
            // previous poster.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Builds the like payload from a fresh parse of chat.Message, sets create_time in seconds
     * (1,700,000,123,456 ms gives 1,700,000,123) and style 0, then sends it with the bound chat's
     * FromID, OriginalID and Address. It reads chat directly, so it must run after a bind.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String contentJson = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, contentJson, pvk, chat.FromID, chat.OriginalID, chat.Address, new IDCallback() {
                    @Override
                    public void callback(boolean success, String txId, String blankId) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Every registered holder receives each stop event; only those whose URL contains the stopped
     * filename reset their icon.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event){
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url()!=null && event.filename!=null) {
            if (eosHotNewsBean.getAudio_url().contains(event.filename)) {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Without this call the bus keeps a reference to the holder and goes on delivering stop
        // events to it.
        EventBus.getBus().unregister(this);
    }
}
