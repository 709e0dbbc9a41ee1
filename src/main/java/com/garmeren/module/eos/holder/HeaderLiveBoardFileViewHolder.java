/*
 * Binds a chat message whose body is a JSON file post to a list row, showing the sender, the age
 * of the post, a title and a cover icon chosen from the file URL's ending. Tapping the row plays
 * audio through VoicePlayService, or else opens or downloads the file. The avatar, like button and
 * more menu lead to the profile, an @mention, a favourite, or a forward or promote action. The
 * click handlers read mData, eosHotNewsBean, pvk and mProfile, so they only act on real data after
 * bindData has run and the profile lookup has answered. The holder joins the event bus in its
 * constructor so that VoiceStopEvent can reset the play icon, and onDestroy must be called to
 * leave it.
 */
package com.garmeren.module.eos.holder;

import android.content.Intent;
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
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class HeaderLiveBoardFileViewHolder extends BaseViewHolder<Chat> {
    private final LinearLayout fileLayout;
    private final ImageView ivUserIcon;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final ImageView ivCommentView;
    private final ImageView ivUserLike;
    private final ImageView coverImageView;
    private final ImageView ivMore;
    private Chat mData;
    /**
     * Read again from PersistStorage on every bind and passed unchanged to
     * ChainUtil.sendBotChatComment by the favourite and promote actions.
     */
    private String pvk;
    /**
     * Null until the asynchronous profile lookup started in bindData succeeds; the avatar long
     * press does nothing while it is null.
     */
    private Event mProfile;
    /**
     * Set only when the message parses as JSON; a later bind with a non-JSON message leaves the
     * value from the earlier bind in place.
     */
    private EosHotNewsBean eosHotNewsBean;

    public HeaderLiveBoardFileViewHolder(View itemView) {
        super(itemView);
        // Registering here means every holder instance receives VoiceStopEvent from the moment it
        // is built until onDestroy unregisters it.
        EventBus.getBus().register(this);
        fileLayout = (LinearLayout) itemView.findViewById(R.id.file_layout);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        textContentView = (TextView) itemView.findViewById(R.id.title_view);
        ivCommentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        coverImageView = (ImageView)itemView.findViewById(R.id.cover_image_view);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);

        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean != null) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                        String url = eosHotNewsBean.getFileUrl();
                        // This is a bare suffix test with no dot, so "talk.m4a" takes the audio
                        // path. The pause icon is shown at once, before the service reports
                        // anything; whenVoiceStop later resets it.
                        if (url != null && (url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
                            coverImageView.setImageResource(R.mipmap.recording_play_pause);
                            Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                            intent.putExtra("url", url);
                            intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                            itemView.getContext().startService(intent);
                        } else if (SystemUtil.fileIsExists(String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle() )) {
                            FileUtil.openFile(mActivity,String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle());
                        } else {
                            SystemUtil.downloadFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), eosHotNewsBean.getTitle(), url);
                        }
                    }
                }
            }
        });

        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(mActivity, mData.getAccountId());
            }
        });
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Posts an @mention for the loaded profile, but never for the user's own account.
                if (mProfile != null && !mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    AtMemberEvent atMemberEvent = new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId());
                    EventBus.getBus().post(atMemberEvent);
                }
                // Returning true consumes the long press, so the avatar's click listener does not
                // also open the profile.
                return true;
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFavorite();
            }
        });
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mData==null){
                    return;
                }
                // The numbers given to NameValue are the action codes matched in onOptionSelected
                // below: 4 is promote and 3 is forward.
                List<NameValue> items = NameValue.list();

                // Promote is offered only for the user's own posts, and only when a promo bot id
                // is configured.
                if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)
                        && !TextUtils.isEmpty(AppConfiguration.get().promoBotId)) {
                    items.add(new NameValue(itemView.getContext().getString(R.string.promote), 4));
                }

                if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    items.add(new NameValue(itemView.getContext().getString(R.string.forward), 3));
                }
                // mActivity must be a FragmentActivity, or this cast throws.
                OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int action) {
                        switch (action) {
                            case 3:
                                sendForward();
                                break;
                            case 4:
                                sendPromote();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

    }

    /**
     * Sends a restamped copy of the post to the promo bot; sendFavorite follows the same steps
     * with favBot as the target.
     */
    private void sendPromote() {
        Gson gson = new Gson();
        // The message is parsed again into a local object that shadows the field, so the bean
        // shown in the row is never changed.
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // The timestamp is stored in seconds, for example 1234567 ms becomes 1234.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        // The bot, the current account, the signing value pvk and the original chat's FromID,
        // OriginalID and Address are all passed through unchanged; only the JSON body differs from
        // the original message.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().promoBotId,
                json,
                pvk, mData.FromID, mData.OriginalID, mData.Address,new IDCallback() {
                    @Override
                    public void callback(boolean success, String perms, String err) {
                        // The result is only reported to the user as a short success or failure
                        // toast.
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void sendForward() {
        ContainerActivity.goForward(mActivity,  mData, 65);
    }

    /**
     * Identical to sendPromote except that it targets AppConfiguration's favBot.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String json = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId,
                String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot,
                json,
                pvk, mData.FromID, mData.OriginalID, mData.Address,new IDCallback() {
                    @Override
                    public void callback(boolean success, String perms, String err) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Ignores the tile width; nothing in this holder reads it.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Chat data) {
        mData = data;
        // The value lives in a storage area named by the MD5 of "eos_keys_" plus the app name,
        // under a key suffixed with the account id. An empty string is used when nothing is
        // stored.
        String firstName = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        pvk = firstName;
        // Non-JSON messages skip the icon, time and title updates, leaving those views as they
        // were from the last bind.
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // For audio, the icon shows pause only if the service's current track is part of this
            // URL. For example, current "a.mp3" inside "files/a.mp3" gives pause, and anything
            // else gives play.
            if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("mp3") || eosHotNewsBean.getFileUrl().endsWith("m4a") || eosHotNewsBean.getFileUrl().endsWith("wav"))) {
                if (VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                    if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    } else {
                        coverImageView.setImageResource(R.mipmap.recording_play_start);
                    }
                }else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            }else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("txt")){
                coverImageView.setImageResource(R.mipmap.txt_icon);
            }else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("pdf")){
                coverImageView.setImageResource(R.mipmap.pdf_icon);
            }else if (eosHotNewsBean.getFileUrl() != null && ( eosHotNewsBean.getFileUrl().endsWith("doc") || eosHotNewsBean.getFileUrl().endsWith("docx")
                    || eosHotNewsBean.getFileUrl().endsWith("xlsx") || eosHotNewsBean.getFileUrl().endsWith("xls")
                    || eosHotNewsBean.getFileUrl().endsWith("ppt") ||  eosHotNewsBean.getFileUrl().endsWith("pptx"))){
                coverImageView.setImageResource(R.mipmap.word_icon);
            }else {
                coverImageView.setImageResource(R.mipmap.file);
            }
            // create_time is in seconds, so it is scaled to milliseconds; for example 60 becomes
            // 60000.
            String dateTimeAgo24 = DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000);
            timeContentView.setText(dateTimeAgo24);
            // The title is preferred, the description is the fallback, and the view is hidden when
            // both are empty.
            if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getTitle());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }

        }
        // The lookup runs even for non-JSON messages. Its callback moves to the UI thread before
        // it touches any views.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The name and avatar stay unchanged unless ret is 1 and a profile came
                        // back.
                        if (ret != 1 || event == null) {
                            return;
                        }
                        mProfile = event;
                        tvUserName.setText(event.FirstName);
                        // The avatar is drawn at the icon's layout width, with a short name and a
                        // background colour derived from the account.
                        FaceLoader.load(ivUserIcon.getContext(),
                                event.getAccountId(),
                                Util.getShortName(event.getAccountName(), ""),
                                Util.getBackgroundColor(event.getAccountId()),
                                ivUserIcon.getLayoutParams().width, ivUserIcon);
                    }
                });

            }
        });
    }
    /**
     * Keeps the audio cover icon in step with playback, using the same pause-or-play rule as
     * bindData.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        String url = eosHotNewsBean == null ? null : eosHotNewsBean.getFileUrl();
        // Returns early for non-audio files, so their txt, pdf or file icons are not replaced with
        // a play icon.
        if (url != null && !(url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
            return;
        }
        if (eosHotNewsBean == null || eosHotNewsBean.getFileUrl() == null) {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
            return;
        }
        // A stop event without a filename always shows the play icon.
        if (event.filename == null) {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
            return;
        }
        // Pause is kept only while the service still reports a current track contained in this
        // URL.
        if (eosHotNewsBean.getFileUrl() != null  && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
            if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                coverImageView.setImageResource(R.mipmap.recording_play_pause);
            } else {
                coverImageView.setImageResource(R.mipmap.recording_play_start);
            }
        }else {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
        }
    }

    @Override
    public void onDestroy() {
        // Without this call the holder stays subscribed and keeps receiving voice events.
        EventBus.getBus().unregister(this);
    }

}
