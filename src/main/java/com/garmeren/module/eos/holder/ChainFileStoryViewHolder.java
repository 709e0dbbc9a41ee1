/*
 * Shows one chat row whose Message carries a JSON story about an attached file, and handles taps
 * on that row. bindData parses the JSON into eosHotNewsBean and sets the cover icon, time and
 * title from it. The sender's profile is then fetched in the background. The click handlers read
 * mData, eosHotNewsBean and mProfile as left by the latest bind. A tap on the file opens PDFs and
 * Office documents in a browser view, plays audio through VoicePlayService, and downloads anything
 * else. The constructor registers the holder on the event bus so that VoiceStopEvent can update
 * the audio icon, and onDestroy must be called to unregister it.
 */
package com.garmeren.module.eos.holder;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.EosStoryItemActivity;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ChainFileStoryViewHolder extends BaseViewHolder<Chat> {

    private final LinearLayout fileLayout;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final ImageView ivUserLike;
    private final ImageView ivForwardView;
    private final ImageView ivMore;
    private final ImageView coverImageView;
    public ImageView imageView;
    /**
     * Chat from the latest bindData call; it is null before the first bind, which is why most
     * handlers check it.
     */
    private Chat mData;
    /**
     * Read again from persistent storage on every bind, and empty when nothing is stored;
     * sendFavorite passes it on to ChainUtil.
     */
    private String pvk;
    /**
     * Set only when a profile reply matches the current chat; a rebind does not clear it, so until
     * the new reply lands it still holds the earlier profile.
     */
    private Event mProfile;
    /**
     * Replaced only when the bound message is JSON; for a non-JSON message it keeps the value from
     * the previous binding.
     */
    private EosHotNewsBean eosHotNewsBean;

    /**
     * Option codes stored as NameValue values and matched again in onOptionSelected.
     */
    private static final int ACTION_SHARE = 2;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;


    /**
     * Looks up the views once and wires every click handler; onItemClickListener is used only by
     * the delete option.
     */
    public ChainFileStoryViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        EventBus.getBus().register(this);

        fileLayout = (LinearLayout) itemView.findViewById(R.id.file_layout);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        ivMore = itemView.findViewById(R.id.iv_more);
        ImageView shareItemView = itemView.findViewById(R.id.share_item);
        coverImageView = itemView.findViewById(R.id.cover_image_view);
        ImageView commentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);

        shareItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding needs both a bound chat and a configured profileGroupChatId;
                // otherwise the tap does nothing.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    ContainerActivity.goForward(mActivity, mData, 65);
                }
            }
        });

        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment screen takes the sender's FirstName, so it opens only after the
                // profile reply has arrived.
                if (mData != null && mActivity != null && mProfile != null) {
                    EosStoryItemActivity.goBot(mActivity, mData, mProfile.FirstName);
                }
            }
        });

        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File type is chosen by a case-sensitive suffix test on the raw URL:
                // "a/report.pdf" goes to the PDF branch, while "a/report.PDF" or
                // "a/report.pdf?x=1" ends with neither suffix and falls through to download.
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                    String fileUrl = eosHotNewsBean.getFileUrl();
                    if (fileUrl != null && fileUrl.endsWith("pdf")) {
                        // Inside China the signed URL opens directly; elsewhere it is wrapped in
                        // the Google Docs viewer and appended without encoding, whereas the Office
                        // branch below encodes it with Uri.encode.
                        if (TransferConfig.get().isInChina) {
                            BrowserActivity.goActivity(mActivity, "Document", TransferMgr.signUrl(fileUrl));
                        } else {
                            BrowserActivity.goActivity(mActivity, "Document", "https://docs.google.com/gview?embedded=true&url=" + TransferMgr.signUrl(fileUrl));
                        }
                    } else if (fileUrl != null && (fileUrl.endsWith("doc") || fileUrl.endsWith("docx")
                            || fileUrl.endsWith("xlsx") || fileUrl.endsWith("xls")
                            || fileUrl.endsWith("ppt") || fileUrl.endsWith("pptx"))) {
                        BrowserActivity.goActivity(mActivity, "Document", "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(fileUrl)));
                    } else if (fileUrl != null &&
                            (fileUrl.endsWith("mp3") || fileUrl.endsWith("m4a") || fileUrl.endsWith("wav"))) {
                        // The pause icon is shown right away, before playback starts;
                        // whenVoiceStop later sets it back according to the service's current
                        // track.
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                        Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                        intent.putExtra("url", fileUrl);
                        intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                        itemView.getContext().startService(intent);
                    } else {
                        // Any other suffix is handed to the system downloader under the current
                        // account id.
                        SystemUtil.downloadFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                "download", fileUrl);
                    }
                }
            }
        });

        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a bound chat and a configured profileBotId to send to.
                if (mData != null && !TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                    sendFavorite();
                }
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mData without a null check, so this handler expects bindData to have run.
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwarding is never carried out for file stories; the button only shows this
                // notice.
                Toast.makeText(mActivity, "Sorry,Documents cannot be reproduced.", Toast.LENGTH_SHORT).show();
            }
        });


        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<NameValue> list = NameValue.list();
                // Delete is listed only when the chat's account id equals the signed-in account;
                // share is always added, so the list holds one or two entries.
                if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                list.add(new NameValue(itemView.getContext().getString(R.string.share), ACTION_SHARE));
                if (list.size() > 0) {
                    // The cast requires the holder to sit in a FragmentActivity.
                    OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int which) {
                            switch (which) {
                                case ACTION_DELECT: {
                                    if (mData != null) {
                                        onItemClickListener.onItemDelect(mData);
                                    }
                                    break;
                                }
                                case ACTION_SHARE: {
                                    if (eosHotNewsBean != null) {
                                        // Missing link or image URLs become empty strings, and the
                                        // app icon is decoded as the share thumbnail.
                                        ShareEntry entry = new ShareEntry(5, eosHotNewsBean.getTitle(),
                                                eosHotNewsBean.getDescription(),
                                                eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getLink_url()) ?
                                                        eosHotNewsBean.getLink_url() : "",
                                                eosHotNewsBean.getImage_url() == null ? "" : eosHotNewsBean.getImage_url(),
                                                AppConfiguration.get().EOS_ACCOUNT_NAME, "", null, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                                        ShareHelper.sendShare(mActivity, entry);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void bindData(Chat data) {
        mData = data;
        ivMore.setVisibility(View.VISIBLE);

        // The storage file name is the md5 of "eos_keys_" plus APP, and the key is "_user_pvk"
        // plus the account id.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).
                getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        // When Message is not JSON, the cover, time and title keep whatever the previous binding
        // set.
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            if (eosHotNewsBean.getFileUrl() != null &&
                    (eosHotNewsBean.getFileUrl().endsWith("mp3") ||
                            eosHotNewsBean.getFileUrl().endsWith("m4a") ||
                            eosHotNewsBean.getFileUrl().endsWith("wav"))) {
                if (VoicePlayService.getInstance() != null
                        && VoicePlayService.getInstance().getCurrent() != null) {
                    if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    } else {
                        coverImageView.setImageResource(R.mipmap.recording_play_start);
                    }
                } else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            } else {
                coverImageView.setImageResource(R.mipmap.file);
            }
            // create_time is in seconds; multiplying by 1000L gives milliseconds and keeps the
            // product a long.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            // The title falls back to the description and is hidden when both are empty.
            if (!TextUtils.isEmpty(eosHotNewsBean.getTitle())) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getTitle());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(eosHotNewsBean.getDescription());
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        if (mData.getAccountId() != null) {
            // The profile arrives asynchronously. A reply is applied only if the holder is still
            // bound to the same chat, so a late reply cannot overwrite a rebound row.
            final Chat boundData = mData;
            UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null && boundData == mData) {
                                mProfile = event;
                                tvUserName.setText(event.FirstName);
                                FaceLoader.load(userIcon.getContext(), event.getAccountId(),
                                        Util.getShortName(event.getAccountName(), ""),
                                        Util.getBackgroundColor(event.getAccountId()),
                                        userIcon.getLayoutParams().width, userIcon);
                            }
                        }
                    });
                }
            });
        } else {
            // With no account id, name and avatar are cleared so a recycled row does not show the
            // previous sender.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }


    /**
     * Parses the message again instead of using the field, so the edits below never touch the bean
     * that is shown. It stamps create_time with the current time in seconds and sets style to 0.
     * It then sends the JSON as a comment to favBot, signed with pvk and tied to the chat's
     * FromID, OriginalID and Address, and shows a success or failure toast.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        eosHotNewsBean.setStyle(0);
        String s = gson.toJson(eosHotNewsBean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, s, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean success, String id, String err) {
                        if (success) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Tile width has no effect on this layout.
     */
    @Override
    public void setTileWidth(int width) {
    }

    /**
     * The bus delivers this to every registered holder, so each one decides on its own icon. Rows
     * whose URL is not audio return at once and keep the file icon. A row with no bean or URL, or
     * an event with no filename, gets the play icon; for example, a null bean gives a null url,
     * passes the first test and ends on play. Otherwise the same current-track substring test as
     * in bindData picks pause or play.
     */
    @Subscribe
    public void whenVoiceStop(VoiceStopEvent voiceStopEvent) {
        String url = eosHotNewsBean == null ? null : eosHotNewsBean.getFileUrl();
        if (url != null && !(url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
            return;
        }
        if (eosHotNewsBean == null || eosHotNewsBean.getFileUrl() == null
                || voiceStopEvent.filename == null) {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
            return;
        }
        if (eosHotNewsBean.getFileUrl() != null
                && VoicePlayService.getInstance() != null
                && VoicePlayService.getInstance().getCurrent() != null) {
            if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                coverImageView.setImageResource(R.mipmap.recording_play_pause);
            } else {
                coverImageView.setImageResource(R.mipmap.recording_play_start);
            }
        } else {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
        }
    }

    @Override
    public void onDestroy() {
        // Without this call the bus keeps the holder registered and keeps delivering stop events
        // to it.
        EventBus.getBus().unregister(this);
    }
}
