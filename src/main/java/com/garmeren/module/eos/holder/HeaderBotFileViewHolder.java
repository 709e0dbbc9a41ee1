/*
 * Displays a bot-posted file message whose Chat.Message holds JSON parsed into EosHotNewsBean.
 * bindData picks a cover icon from the file URL's suffix, shows the title or description and the
 * relative time, and loads the sender's name and avatar. Tapping the file either starts audio
 * playback through VoicePlayService or opens a local copy stored under the viewer's account id,
 * downloading it first when missing. The like button reposts the message to a favorites bot
 * through ChainUtil. The holder registers on the Otto bus when constructed so it can refresh the
 * play icon on VoiceStopEvent, and onDestroy must be called to unregister it.
 */
package com.garmeren.module.eos.holder;

import android.content.Intent;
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
import com.garmeren.android.events.VoiceStopEvent;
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
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;

public class HeaderBotFileViewHolder extends BaseViewHolder<Chat> {
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final TextView titleView;
    private final FontTextView timeContentView;
    private final ImageView coverImageView;
    private EosHotNewsBean eosHotNewsBean;
    private final LinearLayout fileLayout;
    private Event mProfile;
    private final ImageView ivForwardView;
    private final ImageView ivUserLike;
    private static final int ACTION_COPY = 3;
    private static final int ACTION_DELECT = 4;
    private String pvk;
    /**
     * The bound chat, read by the share, like and avatar handlers; sendFavorite parses its Message
     * again rather than reusing eosHotNewsBean.
     */
    private Chat mData;
    public ImageView imageView;

    public HeaderBotFileViewHolder(View itemView) {
        super(itemView);
        // Registering here means every constructed holder receives VoiceStopEvent until onDestroy
        // unregisters it.
        EventBus.getBus().register(this);
        fileLayout = itemView.findViewById(R.id.file_layout);
        tvUserName = itemView.findViewById(R.id.from_text_view);
        userIcon = itemView.findViewById(R.id.user_icon);
        titleView = itemView.findViewById(R.id.title_view);
        timeContentView = itemView.findViewById(R.id.time_view);
        ivUserLike = itemView.findViewById(R.id.iv_user_like);
        ivForwardView = itemView.findViewById(R.id.iv_forward_view);
        ImageView ivMore = itemView.findViewById(R.id.iv_more);
        ImageView ivShare = itemView.findViewById(R.id.share_item);
        coverImageView = itemView.findViewById(R.id.cover_image_view);
        // The more button is always hidden for this item type.
        ivMore.setVisibility(View.GONE);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    // Forwarding happens only when profileGroupChatId is set; otherwise the tap
                    // does nothing.
                    if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                        ContainerActivity.goForward(mActivity, mData, 65);
                    }
                }
            }
        });
        fileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eosHotNewsBean != null) {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                        String path = eosHotNewsBean.getFileUrl();
                        // Audio is detected by a case-sensitive suffix, so a URL ending in "MP3"
                        // goes to the file branch instead.
                        if (path != null && (path.endsWith("mp3") || path.endsWith("m4a") || path.endsWith("wav"))) {
                            // The pause icon is set as soon as playback is requested;
                            // whenVoiceStop later restores the right icon.
                            coverImageView.setImageResource(R.mipmap.recording_play_pause);
                            Intent intent = new Intent(itemView.getContext(), VoicePlayService.class);
                            intent.putExtra("url", path);
                            intent.putExtra("action", VoicePlayService.ACTION_PLAY);
                            itemView.getContext().startService(intent);
                        } else {
                            // The local name comes from the title, not the URL, so two files with
                            // the same title share one local file.
                            String fileName = localFileName(eosHotNewsBean.getTitle());
                            if (fileName == null) {
                                return;
                            }
                            // Files live in a folder named by the viewer's account id: an existing
                            // file is opened, otherwise it is downloaded from the URL.
                            if (SystemUtil.fileIsExists(String.valueOf(AppConfiguration.get().ACCOUNT_ID), fileName)) {
                                FileUtil.openFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), fileName);
                            } else {
                                SystemUtil.downloadFile(mActivity, String.valueOf(AppConfiguration.get().ACCOUNT_ID), fileName, path);
                            }
                        }
                    }
                }
            }
        });
        ivUserLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    // The like is sent only when a profile bot id is configured.
                    if (!TextUtils.isEmpty(AppConfiguration.get().profileBotId)) {
                        sendFavorite();
                    }
                }
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });

        ivForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding a document only shows a notice; nothing is sent.
                Toast toast = Toast.makeText(mActivity, "Sorry,Documents cannot be reproduced.", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        mData = data;
        // Read again on every bind from storage named by the md5 of "eos_keys_" plus the app name,
        // keyed per account; sendFavorite later passes it to the chain call.
        pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Non-JSON messages leave the cover, title and time from whatever this holder showed
        // before.
        if (ChainUtil.isJson(data.Message)) {
            eosHotNewsBean = new Gson().fromJson(data.Message, EosHotNewsBean.class);
            // create_time is in seconds, so it is multiplied by 1000L to get milliseconds; for
            // example, 1500 becomes 1 500 000.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("mp3") || eosHotNewsBean.getFileUrl().endsWith("m4a") || eosHotNewsBean.getFileUrl().endsWith("wav"))) {
                if (VoicePlayService.getInstance() == null || VoicePlayService.getInstance().getCurrent() == null) {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                } else {
                    // The item counts as playing when the service's current value is a substring
                    // of this file URL.
                    if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                        coverImageView.setImageResource(R.mipmap.recording_play_pause);
                    } else {
                        coverImageView.setImageResource(R.mipmap.recording_play_start);
                    }
                }
            } else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("txt")) {
                coverImageView.setImageResource(R.mipmap.txt_icon);
            } else if (eosHotNewsBean.getFileUrl() != null && eosHotNewsBean.getFileUrl().endsWith("pdf")) {
                coverImageView.setImageResource(R.mipmap.pdf_icon);
            } else if (eosHotNewsBean.getFileUrl() != null && (eosHotNewsBean.getFileUrl().endsWith("doc") || eosHotNewsBean.getFileUrl().endsWith("docx")
                    || eosHotNewsBean.getFileUrl().endsWith("xlsx") || eosHotNewsBean.getFileUrl().endsWith("xls")
                    || eosHotNewsBean.getFileUrl().endsWith("ppt") || eosHotNewsBean.getFileUrl().endsWith("pptx"))) {
                // One shared icon covers Word, Excel and PowerPoint suffixes.
                coverImageView.setImageResource(R.mipmap.word_icon);
            } else {
                coverImageView.setImageResource(R.mipmap.file);
            }
            // The title is preferred, the description is the fallback, and the view is hidden when
            // both are empty.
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
        if (data.getAccountId() != null) {
            UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (event != null) {
                                    mProfile = event;
                                    tvUserName.setText(event.FirstName);
                                    // The avatar initials come from the account name with an empty
                                    // second part, while the label shows the first name.
                                    FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""), Util.getBackgroundColor(event.getAccountId().longValue()), userIcon.getLayoutParams().width, userIcon);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Clearing both keeps a recycled holder from showing the previous sender when this
            // message has no account.
            tvUserName.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    private static String localFileName(String title) {
        if (title == null) {
            return null;
        }
        // getName keeps only the last path segment, so "a/b/report.pdf" becomes "report.pdf".
        String name = new File(title).getName();
        // These names refer to a directory, so null is returned and the click handler stops.
        if (".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean news = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // The copy is restamped with the current time in seconds and style 0 before it is sent.
        news.setCreate_time(System.currentTimeMillis() / 1000);
        news.setStyle(0);
        final String message = gson.toJson(news);

        // The callback only shows a success or failure toast; the returned id and message are not
        // used.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot,
                message, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean ret, String id, String message) {
                        if (ret) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public void setTileWidth(int width) {

    }

    @Subscribe
    public void whenVoiceStop(VoiceStopEvent event) {
        String url = eosHotNewsBean == null ? null : eosHotNewsBean.getFileUrl();
        // A non-audio file keeps its type icon, so the event is ignored.
        if (url != null && !(url.endsWith("mp3") || url.endsWith("m4a") || url.endsWith("wav"))) {
            return;
        }
        if (eosHotNewsBean != null && eosHotNewsBean.getFileUrl() != null && event.filename != null) {
            if (eosHotNewsBean.getFileUrl() != null && VoicePlayService.getInstance() != null && VoicePlayService.getInstance().getCurrent() != null) {
                // The pause icon stays only if the service's current item is still within this
                // URL; otherwise the start icon returns.
                if (eosHotNewsBean.getFileUrl().contains(VoicePlayService.getInstance().getCurrent())) {
                    coverImageView.setImageResource(R.mipmap.recording_play_pause);
                } else {
                    coverImageView.setImageResource(R.mipmap.recording_play_start);
                }
            } else {
                coverImageView.setImageResource(R.mipmap.recording_play_start);
            }
        } else {
            coverImageView.setImageResource(R.mipmap.recording_play_start);
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration in the constructor.
        EventBus.getBus().unregister(this);
    }


}
