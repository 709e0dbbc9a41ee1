/*
 * Renders one live-board chat row carrying a JSON audio item: it shows the time, duration and
 * description, plays the audio through VoicePlayService, opens the poster's profile and sends a
 * like through the bot. bindData stores the chat, reloads pvk and parses the item into
 * eosHotNewsBean, and the click handlers wired in the constructor act on those fields. The frame
 * animation starts on play and is reset when a matching VoiceStopEvent arrives, so the holder
 * registers on the bus in its constructor and unregisters in onDestroy.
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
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

public class HeaderLiveBoardAudioViewHolder extends BaseViewHolder<Chat> {

    /**
     * Loaded once in the constructor and shared by the play click, bindData and whenVoiceStop.
     */
    private AnimationDrawable frameAnim = null;
    public TextView durationView;
    private ImageView playView;
    private LinearLayout voiceTile;
    private final FontTextView timeContentView;
    private final ImageView ivUserIcon;
    private final ImageView ivUserLike;
    private final ImageView ivMore;
    private final TextView tvUserName;
    public TextView textView;

    /**
     * Set only from the profile callback; the avatar click reads it.
     */
    private Event mProfile;
    private EosHotNewsBean eosHotNewsBean;
    private Chat chat;
    private String pvk;

    public HeaderLiveBoardAudioViewHolder(final View itemView) {
        super(itemView);
        // Needed for whenVoiceStop to receive events; onDestroy unregisters this instance.
        EventBus.getBus().register(this);
        durationView = (TextView) itemView.findViewById(R.id.duration_text_view);
        playView = (ImageView) itemView.findViewById(R.id.voice_view);
        voiceTile = (LinearLayout) itemView.findViewById(R.id.voice_tile);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        ivMore.setVisibility(View.GONE);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        // The cast only holds if the resource is an animation-list drawable.
        frameAnim = (AnimationDrawable) itemView.getContext().getResources()
                .getDrawable(R.drawable.room_voice_play_anim);

        voiceTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // URLs starting with "http" (http or https) are signed first; any other value goes
                // to the service as is, and an empty signed result starts nothing.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                    String url;
                    if (eosHotNewsBean.getAudio_url().startsWith("http")) {
                        url = TransferMgr.signUrl(eosHotNewsBean.getAudio_url());
                    } else {
                        url = eosHotNewsBean.getAudio_url();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // The animation starts when the play request is sent and is reset by
                        // whenVoiceStop or by a later bind.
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

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the loaded profile rather than the chat, so a tap before the profile
                // callback has arrived does nothing.
                if (mProfile != null) {
                    ActivityHelper.goProfile(mActivity, mProfile.getAccountId());
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No checks run before sending; this relies on bindData having set chat.
                sendFavorite();
            }
        });
    }

    /**
     * Parses a fresh copy of chat.Message, sets create_time in seconds (1,700,000,123,456 ms gives
     * 1,700,000,123) and style 0, and sends it with the chat's FromID, OriginalID and Address,
     * showing a toast for either outcome.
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

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // Hidden again on every bind, not only in the constructor.
        ivMore.setVisibility(View.GONE);
        // The storage name and key depend on APP and ACCOUNT_ID; a missing entry yields the empty
        // string.
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (ChainUtil.isJson(chat.Message)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(chat.Message, EosHotNewsBean.class);
            // create_time is read as seconds: 1,700,000,000 becomes 1,700,000,000,000 ms, kept in
            // long arithmetic by 1000L.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            // If the service's current item is a substring of this URL the animation runs;
            // otherwise the static frame is shown. With no service or no current item the icon is
            // left as it was.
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
            // The description is set only when non-empty; otherwise the view keeps its previous
            // text and visibility.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(eosHotNewsBean.getDescription());
            }
        }

        // Requested on every bind with the chat's account id; the result is applied on the UI
        // thread.
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ret of 1 with a non-null event updates the name, avatar and
                        // mProfile.
                        if (ret == 1 && event != null) {
                            mProfile = event;
                            tvUserName.setText(event.FirstName);
                            FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId()),
                                    ivUserIcon.getLayoutParams().width, ivUserIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * No width adjustment is done for this row.
     */
    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Every registered holder receives each stop event; only a holder whose URL contains the
     * stopped filename resets its icon.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        if (eosHotNewsBean != null && eosHotNewsBean.getAudio_url() != null && event.filename != null) {
            if (eosHotNewsBean.getAudio_url().contains(event.filename)) {
                frameAnim.stop();
                playView.setImageResource(R.drawable.voice_playing_f3);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in the constructor, so the bus stops delivering events to
        // this holder.
        EventBus.getBus().unregister(this);
    }
}
