/*
 * Binds a chat row whose message body is a JSON video post, showing the cover thumbnail, duration,
 * description, timestamp, failed-send and lock markers, the sender avatar and the display name.
 * Cover images arrive by two paths. YouTube links are resolved by YoutubeUtil and then framed by a
 * ThumbLoader thread that caches a .thumb file, while other URLs go through VideoThumbLoader; both
 * post to uiHandler, which draws on videoCoverView. Long-pressing the cover builds an option list
 * whose numeric codes lead to recall, favorite, forward, promote, save, pin, ban or unban, silent
 * play and multi-select, most of which call ChainUtil with pvk. The shared preferences
 * "room_item", "contacts_item" and "error_message" hold cached room data, contact aliases and
 * failed-send markers. The holder registers on the EventBus in its constructor and unregisters in
 * onDestroy, and the YouTube and profile callbacks drop results when the row has been rebound to
 * another chat.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.bumptech.glide.Glide;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.ccdn.VideoDownloader;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.AtMemberEvent;
import com.garmeren.android.events.PostStateEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ChainVideoChatViewHolder extends BaseViewHolder<Chat> {

    /**
     * Codes for the long-press menu: 7 bans the sender, 8 unbans them and 10 starts multi-select.
     * The other codes (1 to 6 and 9) are written as literals both where options are added and in
     * the switch.
     */
    private static final int ACTION_FORBIDDEN = 7;
    private static final int ACTION_UNFORBIDDEN = 8;
    private static final int ACTION_SELECT = 10;
    /**
     * Used only by saveVideo; it writes into the "video" directory and shows a toast when a
     * download completes.
     */
    private final VideoDownloader videoDowloader;

    /**
     * Receives thumbnails from the background loaders. When what is 0, the message carries a
     * Bitmap that is set directly. When what is 1, it carries a cached File, which Picasso
     * decodes, resizes to the cover's layout width and height, and center-crops. Any other what
     * value is ignored.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bmp = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bmp);
            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                Picasso.with(itemView.getContext()).load(file)
                        .resize(videoCoverView.getLayoutParams().width, videoCoverView.getLayoutParams().height)
                        .centerCrop().into(videoCoverView);
            }
        }
    };
    /**
     * VideoThumbLoader for non-YouTube videos. It is stored by its initial callback, cleared by
     * its finish callback, and stopped with triggerStop before bindData starts a new one.
     */
    private VideoThumbLoader loader;
    /**
     * Set in bindData when the message is JSON. Click and menu handlers check it for a non-empty
     * video URL before using it.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Frame-grab thread for YouTube links; bindData stops and replaces it on each successful
     * lookup.
     */
    private ThumbLoader youtubeLoader;
    /**
     * Sender profile from the bindData lookup. While it is null, a long press on the avatar does
     * nothing.
     */
    private Event mProfile;
    /**
     * Reloaded from persistent storage in every bindData and passed as-is to each ChainUtil call;
     * it is the empty string when nothing is stored.
     */
    private String pvk;
    private ImageView videoCoverView;
    private final ImageView ivUserIcon;
    private final TextView tvUserName;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final CheckBox selectedBox;
    private final ImageView ivFailedState;
    private final ImageView ivLockState;
    /**
     * Chat bound most recently. The listeners created in the constructor read it when they fire,
     * so they act on whatever item is bound at that moment.
     */
    private Chat mData;

    /**
     * Finds the row's views and wires every listener once per holder. Because the listeners read
     * mData and eosHotNewsBean only when they fire, bindData must run before any user interaction.
     * The bus registration here is matched by the unregister in onDestroy.
     */
    public ChainVideoChatViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        EventBus.getBus().register(this);
        ImageView videoPlayBtn = (ImageView) itemView.findViewById(R.id.video_play_btn);
        videoCoverView = (ImageView) itemView.findViewById(R.id.video_content_view);
        durationView = (TextView) itemView.findViewById(R.id.duration_view);
        ivFailedState = (ImageView) itemView.findViewById(R.id.iv_failed_state);
        ivLockState = (ImageView) itemView.findViewById(R.id.iv_lock_state);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
        tvUserName = (TextView) itemView.findViewById(R.id.tv_user_name);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_content_view);
        textContentView = (TextView) itemView.findViewById(R.id.text_content_view);
        selectedBox = (CheckBox) itemView.findViewById(R.id.selected_box);
        // Copies the checkbox state into the chat model, so a rebind restores it through
        // getChcked.
        selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mData.setChcked(b);
            }
        });
        // A row tap matters only in selection mode. It flips the box and reports the new state
        // with false as the first argument, whereas ACTION_SELECT passes true when it starts
        // selection.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mData.getSelect()) {
                    selectedBox.setChecked(!selectedBox.isChecked());
                    onItemClickListener.onItemSelect(false, selectedBox.isChecked(), mData);
                }
            }
        });
        // Creates the video directory if needed before it is handed to the downloader.
        File videos = FileUtil.getDirectory("video");
        if (!videos.exists())
            videos.mkdirs();
        videoDowloader = new VideoDownloader(mActivity, videos, new VideoDownloader.OnDownloadedListener() {
            @Override
            public void onDownloaded(Chat chat) {
                // Posts the success toast to the UI thread, since the download callback is not
                // assumed to run there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_save_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Outside selection mode, a tap plays the video. A comma-separated video_url holds several
        // URLs and only the first is used; for example "a.mp4,b.mp4" plays "a.mp4". The URL is
        // signed through TransferMgr first, and this path passes false as the last argument while
        // the silent-play option 9 passes true.
        videoCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mData.getSelect()) {
                    if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        String videoUrl = eosHotNewsBean.getVideo_url();
                        if (eosHotNewsBean.getVideo_url().contains(",")) {
                            videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
                        }
                        ContainerActivity.viewVideo(mActivity, 12, TransferMgr.signUrl(videoUrl), false);
                    }
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mData.getSelect()) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        // Posts an AtMemberEvent carrying the sender's first name and id. Nothing is posted if the
        // profile has not loaded or the sender is the current account. The method returns true in
        // every case, so the long press is always consumed.
        ivUserIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mData.getSelect()) {
                    if (mProfile == null || mProfile.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                        return true;
                    }
                    EventBus.getBus().post(new AtMemberEvent(mProfile.FirstName, mProfile.getAccountId()));
                }
                return true;
            }
        });
        // Retries a failed send. The marker is hidden first, and the code stops there, leaving it
        // hidden, when the chat lacks an "onChain" extra or a room tag. Otherwise mData.Message is
        // resent to room tag_Action through ChainUtil.sendChatComment.
        ivFailedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivFailedState.setVisibility(View.GONE);
                if (mData == null || !mData.hasExtraInfo("onChain") || TextUtils.isEmpty(mData.tag_Action)) {
                    return;
                }

                ChainUtil.sendChatComment(mData.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mData.tag_Action,
                        mData.Message, pvk, new IDCallback() {
                            @Override
                            public void callback(boolean ret, String id, String errorInfo) {
                                // On failure the marker is shown again. On success the record
                                // keyed by CreateTime is removed from "error_message", so later
                                // binds no longer show the marker.
                                if (!ret) {
                                    ivFailedState.setVisibility(View.VISIBLE);
                                } else {
                                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).edit();
                                    editor.remove(mData.CreateTime + "");
                                    editor.apply();
                                }
                            }
                        });
            }
        });
        // Rebuilds the option list on every long press, because which options apply depends on the
        // message, the app configuration and the cached room data. Any code added here needs a
        // matching case in the switch below.
        videoCoverView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mData.getSelect()) {
                    if (mData != null) {
                        List<NameValue> options = NameValue.list();
                        if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                            options.add(new NameValue(mActivity.getString(R.string.tip_silence_play), 9));
                        }
                        if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url()))
                            options.add(new NameValue(mActivity.getString(R.string.save), 5));
                        // Favorite needs a message body and both favBot and profileBotId
                        // configured.
                        if (!TextUtils.isEmpty(mData.Message) && !TextUtils.isEmpty(AppConfiguration.get().favBot) && !TextUtils.isEmpty(AppConfiguration.get().profileBotId))
                            options.add(new NameValue(itemView.getContext().getString(R.string.favorite), 2));
                        // Promote is offered only on the current account's own messages, and only
                        // when promoBotId is set.
                        if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID) && !TextUtils.isEmpty(AppConfiguration.get().promoBotId))
                            options.add(new NameValue(itemView.getContext().getString(R.string.promote), 4));
                        if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId))
                            options.add(new NameValue(itemView.getContext().getString(R.string.forward), 3));

                        // Age in seconds, with CreateTime taken as seconds. The sender may recall
                        // within 300 seconds; for example, CreateTime 1000 at now 1200 gives 200,
                        // so Recall is offered. Past that window, only the room owner named in the
                        // cached room JSON gets Recall.
                        long time = System.currentTimeMillis() / 1000 - mData.CreateTime;
                        String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(mData.tag_Action, "");
                        if (mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID) && time <= 5 * 60) {
                            options.add(new NameValue(itemView.getContext().getString(R.string.recall), 1));
                        } else if (!TextUtils.isEmpty(groupItem)) {
                            GroupChatItem.ResultBean bean = new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class);
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(bean.getOwner())) {
                                options.add(new NameValue(itemView.getContext().getString(R.string.recall), 1));
                            }
                        }
                        // Type 20 marks a pinned message. Own messages get Unpin or Pin, and both
                        // use code 6 because setPin toggles the state.
                        if (mData.AccountID.equals(AppConfiguration.get().ACCOUNT_ID)) {
                            if (mData.Type == 20) {
                                options.add(new NameValue(itemView.getContext().getString(R.string.unpin), 6));
                            } else {
                                options.add(new NameValue(itemView.getContext().getString(R.string.pin), 6));
                            }
                        }
                        // The room owner can ban or unban the sender of someone else's message.
                        // The sender's id is looked for in the cached ban_list: if found, Unban is
                        // offered; if not found, or the list is empty or missing, Ban is offered.
                        if (!TextUtils.isEmpty(groupItem)) {
                            GroupChatItem.ResultBean bean = new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class);
                            if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(bean.getOwner())) {
                                if (!AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                                    if (bean.getBan_list() != null && bean.getBan_list().size() > 0) {
                                        boolean isContain = false;
                                        for (String ban : bean.getBan_list()) {
                                            if (ban != null && ban.equals(String.valueOf(mData.getAccountId()))) {
                                                isContain = true;
                                                break;
                                            }
                                        }
                                        if (isContain) {
                                            options.add(new NameValue(mActivity.getString(R.string.unforbidden_words), ACTION_UNFORBIDDEN));
                                        } else {
                                            options.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));

                                        }
                                    } else {
                                        options.add(new NameValue(mActivity.getString(R.string.forbidden_words), ACTION_FORBIDDEN));
                                    }
                                }
                            }
                        }
                        // Multi-select is added in every case and always comes last.
                        options.add(new NameValue(itemView.getContext().getString(R.string.select_more), ACTION_SELECT));
                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int idx) {
                                // Each case matches the code given to a NameValue above.
                                switch (idx) {
                                    case 1:
                                        onItemClickListener.onItemDelect(mData);
                                        break;
                                    case 2:
                                        sendFavorite();
                                        break;
                                    case 3:
                                        sendForward();
                                        break;
                                    case 4:
                                        sendPromote();
                                        break;
                                    case 5:
                                        saveVideo();
                                        break;
                                    case 6:
                                        setPin();
                                        break;
                                    case ACTION_FORBIDDEN:
                                        setForbidden(true);
                                        break;
                                    case ACTION_UNFORBIDDEN:
                                        setForbidden(false);
                                        break;
                                    case 9:
                                        if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                                            String videoUrl = eosHotNewsBean.getVideo_url();
                                            if (eosHotNewsBean.getVideo_url().contains(",")) {
                                                videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
                                            }
                                            ContainerActivity.viewVideo(mActivity, 12, TransferMgr.signUrl(videoUrl), true);
                                        }
                                        break;
                                    // Enters selection mode with this item already checked. The
                                    // true first argument tells the listener that selection is
                                    // starting.
                                    case ACTION_SELECT:
                                        selectedBox.setChecked(true);
                                        mData.setChcked(true);
                                        onItemClickListener.onItemSelect(true, true, mData);
                                        break;
                                }
                            }
                        });
                    }
                }
                return true;
            }
        });
    }

    /**
     * Sends the room's whole ban list rather than a single id. Banning sends the sender's id
     * followed by the cached numeric ids, and unbanning sends the cached ids minus the sender. For
     * example, with a cached list ["5","7"], banning 9 sends "9,5,7" and unbanning 7 sends "5". On
     * success, fresh group info is requested and a toast is shown.
     */
    private void setForbidden(boolean isForbidden) {
        final String onChain = mData.getExtraInfo("onChain");
        final String room = mData.tag_Action;
        // Loads pvk from storage when it is still empty, using the same key that bindData reads.
        if (TextUtils.isEmpty(pvk)) {
            SharedPreferences preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        if (isForbidden) {
            String ids = String.valueOf(mData.getAccountId());
            String roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(room, "");
            if (!TextUtils.isEmpty(roomItem)) {
                GroupChatItem.ResultBean bean = new Gson().fromJson(roomItem, GroupChatItem.ResultBean.class);
                if (bean.getBan_list() != null && bean.getBan_list().size() > 0) {
                    for (String m : bean.getBan_list()) {
                        // Entries that fail Util.isLong are dropped from the list that is sent.
                        if (Util.isLong(m)) {
                            ids += "," + m;
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), ids,
                    false, room, pvk, new IDCallback() {
                        @Override
                        public void callback(boolean ret, String id, String errorInfo) {
                            if (ret) {
                                ChainUtil.getGroupInfo(onChain, room, pvk, new ChatCallback());
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Starts empty and is built without a leading comma. When no other ids remain, an
            // empty list is sent.
            String members = "";
            String string = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(room, "");
            if (!TextUtils.isEmpty(string)) {
                GroupChatItem.ResultBean bean = new Gson().fromJson(string, GroupChatItem.ResultBean.class);
                if (bean.getBan_list() != null && bean.getBan_list().size() > 0) {
                    for (String m : bean.getBan_list()) {
                        if (Util.isLong(m) && !m.equals(String.valueOf(mData.getAccountId()))) {
                            if (TextUtils.isEmpty(members)) {
                                members = m;
                            } else {
                                members += "," + m;
                            }
                        }
                    }
                }
            }
            ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), members,
                    false, room, pvk, new IDCallback() {
                        @Override
                        public void callback(boolean ret, String id, String errorInfo) {
                            if (ret) {
                                ChainUtil.getGroupInfo(onChain, room, pvk, new ChatCallback());
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Toggles between pinned (Type 20) and 0. The requested type is computed before the call, and
     * the local Type flips only after a successful callback; for example, Type 20 sends 0. The
     * request carries mData.Title as its text.
     */
    private void setPin() {
        final String onChain = mData.getExtraInfo("onChain");

        int type = mData.Type == 20 ? 0 : 20;

        ChainUtil.updateGroupComment(onChain, String.valueOf(mData.getAccountId()), mData.tag_Action, type,
                mData.Title, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean ret) {
                        if (ret) {
                            mData.Type = mData.Type == 20 ? 0 : 20;
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The downloader takes a Chat, so the first URL in video_url is wrapped in a new Chat as
     * PageUrl. The only caller is option 5, which is offered only when the URL is non-empty.
     */
    private void saveVideo() {
        Chat chat = new Chat();
        String videoUrl = eosHotNewsBean.getVideo_url();
        if (eosHotNewsBean.getVideo_url().contains(",")) {
            videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
        }
        chat.PageUrl = videoUrl;
        videoDowloader.download(chat);
    }

    /**
     * Parses the post, stamps a new create time in seconds and style 0, then sends the JSON from
     * profileBotId to promoBotId. The bound message's FromID, OriginalID and Address are passed
     * along with it.
     */
    private void sendPromote() {
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        bean.setCreate_time(System.currentTimeMillis() / 1000);
        bean.setStyle(0);
        String json = gson.toJson(bean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().promoBotId, json, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean ret, String id, String errorInfo) {
                        if (ret) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Hands the whole bound chat to the forward screen.
     */
    private void sendForward() {
        ContainerActivity.goForward(mActivity, mData, 65);
    }

    /**
     * Works like sendPromote, but sends the post to favBot.
     */
    private void sendFavorite() {
        Gson gson = new Gson();
        EosHotNewsBean bean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        bean.setCreate_time(System.currentTimeMillis() / 1000);
        bean.setStyle(0);
        String json = gson.toJson(bean);
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                AppConfiguration.get().favBot, json, pvk, mData.FromID, mData.OriginalID, mData.Address, new IDCallback() {
                    @Override
                    public void callback(boolean ret, String id, String errorInfo) {
                        if (ret) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Runs for each bind of a recycled row, so it sets each per-row view state, reloads pvk and
     * starts the thumbnail and profile loads. The YouTube and profile results are applied only
     * while mData still refers to this data.
     */
    @Override
    public void bindData(final Chat data) {
        mData = data;
        // A Type 99 message, which shows the lock icon, never shows the selection box.
        if (mData.getSelect() && mData.Type != 99) {
            selectedBox.setVisibility(View.VISIBLE);
            selectedBox.setChecked(mData.getChcked());
        } else {
            selectedBox.setVisibility(View.GONE);
        }
        tvUserName.setVisibility(View.GONE);
        // The storage name is the md5 of "eos_keys_" plus APP, and the key is "_user_pvk" plus
        // ACCOUNT_ID.
        SharedPreferences preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // The failure marker is written by whenSubmitState under CreateTime as a string. Because
        // it is persisted, the marker returns whenever this chat is bound again.
        String error = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).getString(this.mData.CreateTime + "", "");
        if (TextUtils.isEmpty(error)) {
            ivFailedState.setVisibility(View.GONE);
        } else {
            ivFailedState.setVisibility(View.VISIBLE);
        }
        // Only rows with ModifyTime -1 show a timestamp. CreateTime is in seconds and is
        // multiplied by 1000 for the date formatter.
        if (mData.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, this.mData.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
        if (mData.Type == 99) {
            ivLockState.setVisibility(View.VISIBLE);
        } else {
            ivLockState.setVisibility(View.GONE);
        }
        // The cover, duration and description are updated only when the message parses as JSON.
        if (ChainUtil.isJson(mData.Message)) {
            eosHotNewsBean = new Gson().fromJson(mData.Message, EosHotNewsBean.class);
            // The duration text is set only for a positive duration.
            if (eosHotNewsBean.getDuration() > 0) {
                durationView.setText(DateUtil.getDurationTime(eosHotNewsBean.getDuration()));
            }
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                textContentView.setVisibility(View.VISIBLE);
                textContentView.setText(eosHotNewsBean.getDescription());
            } else {
                textContentView.setVisibility(View.GONE);
            }
            String videoUrl = eosHotNewsBean.getVideo_url();
            if (eosHotNewsBean.getVideo_url().contains(",")) {
                videoUrl = eosHotNewsBean.getVideo_url().split(",")[0];
            }
            // For youtu.be or youtube.com/watch links, YoutubeUtil.extractUrl is called. When it
            // reports ret == 1, its result feeds a new ThumbLoader, and any running ThumbLoader is
            // stopped first.
            if (videoUrl.startsWith("https://youtu.be/") || videoUrl.startsWith("https://www.youtube.com/watch")) {
                YoutubeUtil.extractUrl(mActivity, videoUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the result if the row was rebound while the lookup was
                                // running.
                                if (ret == 1 && mData == data) {
                                    if (youtubeLoader != null) {
                                        youtubeLoader.triggerStop();
                                        youtubeLoader = null;
                                    }
                                    youtubeLoader = new ThumbLoader(result);
                                    youtubeLoader.load();
                                }
                            }
                        });
                    }
                });
            } else {
                // For other URLs, the previous VideoThumbLoader is stopped, http and https URLs
                // are signed (other paths are used as they are), and a new loader is started. Its
                // callbacks route results through uiHandler codes 0 and 1.
                if (loader != null) {
                    loader.triggerStop();
                    loader = null;
                }
                if (videoUrl.startsWith("http")) {
                    videoUrl = TransferMgr.signUrl(videoUrl);
                }
                new VideoThumbLoader(videoUrl, new VideoThumbLoader.LoadCallback() {
                    @Override
                    public void initial(VideoThumbLoader loader) {
                        ChainVideoChatViewHolder.this.loader = loader;
                    }

                    @Override
                    public void callback(Bitmap bitmap) {
                        Message message = uiHandler.obtainMessage(0, bitmap);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void callback(File file) {
                        Message message = uiHandler.obtainMessage(1, file);
                        uiHandler.sendMessage(message);
                    }

                    @Override
                    public void finish() {
                        loader = null;
                    }
                }).load();
            }
        }
        // Fetches the sender profile for the avatar, the name and the mention. The name is shown
        // only when cached room JSON exists, the room type is not 11, and the sender is not the
        // current account. The name comes from the contact alias first, then the room-member
        // alias, then FirstName.
        UserProxy.getInstance().getProfile(mData.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && mData == data) {
                            if (event != null) {
                                mProfile = event;
                                String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(mData.tag_Action, "");

                                if (!TextUtils.isEmpty(groupItem)) {
                                    GroupChatItem.ResultBean bean = new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class);
                                    if (bean.getType() == 11 || AppConfiguration.get().ACCOUNT_ID.equals(mData.getAccountId())) {
                                        tvUserName.setVisibility(View.GONE);
                                    } else {
                                        tvUserName.setVisibility(View.VISIBLE);
                                        // Cleared first so the emptiness check below can tell
                                        // whether a contact alias was set.
                                        tvUserName.setText(null);
                                        String contactsItem = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE).getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                        if (!TextUtils.isEmpty(contactsItem)) {
                                            ContactAliasCommon common = new Gson().fromJson(contactsItem, ContactAliasCommon.class);
                                            for (ContactAliasCommon.ResultBean member : common.getResult()) {
                                                if (String.valueOf(mData.getAccountId()).equals(member.getId())) {
                                                    if (!TextUtils.isEmpty(member.getAlias())) {
                                                        tvUserName.setText(member.getAlias());
                                                    } else {
                                                        loadUserName(bean, event);
                                                    }
                                                    break;
                                                }
                                            }
                                            // Falls back to the room member list when no contact
                                            // entry matched or no alias was found.
                                            if (TextUtils.isEmpty(tvUserName.getText())) {
                                                loadUserName(bean, event);
                                            }
                                        } else {
                                            loadUserName(bean, event);
                                        }
                                    }
                                }

                                // Draws the avatar from the account id, a short name and a color
                                // derived from the id. This runs whether or not any room data is
                                // cached.
                                FaceLoader.load(ivUserIcon.getContext(), event.getAccountId(),
                                        Util.getShortName(event.getAccountName(), ""),
                                        Util.getBackgroundColor(event.getAccountId()), ivUserIcon.getLayoutParams().width, ivUserIcon);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Scans the room's member list for the sender and uses the member's alias, or FirstName when
     * the alias is empty. If the sender is not in the list, the text stays as it was.
     */
    private void loadUserName(GroupChatItem.ResultBean bean, Event event) {
        for (GroupChatItem.ResultBean.MembersBean mem : bean.getMembers()) {
            if (String.valueOf(mData.getAccountId()).equals(mem.getAccount())) {
                if (TextUtils.isEmpty(mem.getAlias())) {
                    tvUserName.setText(event.FirstName);
                } else {
                    tvUserName.setText(mem.getAlias());
                }
                break;
            }
        }
    }

    /**
     * Bus callback for send results. On a failure whose message text equals this row's Message,
     * the row shows the marker and stores "error" under CreateTime, which bindData and the retry
     * handler read. Every registered holder with equal text marks itself.
     */
    @Subscribe
    public void whenSubmitState(PostStateEvent event) {
        if (!event.isSuccess) {
            if (event.message.equals(mData.Message)) {
                ivFailedState.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor = mActivity.getSharedPreferences("error_message", Context.MODE_PRIVATE).edit();
                editor.putString(mData.CreateTime + "", "error");
                editor.apply();
            }
        }
    }

    /**
     * Call this when the holder is discarded; it undoes the bus registration made in the
     * constructor.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    /**
     * Shows the video length; bindData sets it only for a positive duration.
     */
    public TextView durationView;

    /**
     * Thread that grabs a frame from a YouTube stream with MediaMetadataRetriever and caches it as
     * a .thumb file in the video directory. load() either draws the cached file or starts the
     * thread. triggerStop clears running, which stops the frame from being posted to the UI,
     * although the frame is still saved to disk.
     */
    private class ThumbLoader extends Thread {
        private MediaMetadataRetriever retriever;
        private boolean running;

        {
            running = true;
        }

        private final String videoUrl;
        String mPath;

        ThumbLoader(String url) {
            videoUrl = url;
        }

        /**
         * Clears running and releases the retriever if one exists. Exceptions from release are
         * only printed.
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
         * The cache file is Util.parseFileName(url) plus ".thumb". If it exists, Glide draws it at
         * screen width by cover height, with shadow as the error image. Otherwise the path is
         * recorded and the thread starts.
         */
        private void load() {
            String videoName = Util.parseFileName(videoUrl);
            File videos = FileUtil.getDirectory("video");
            File videoThumb = new File(videos, videoName + ".thumb");
            if (!videos.exists()) {
                videos.mkdirs();
            }
            if (videoThumb.exists()) {
                Glide.with(videoCoverView.getContext()).load(videoThumb)
                        .centerCrop()
                        .override(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height)
                        .error(R.mipmap.shadow)
                        .into(videoCoverView);
            } else {
                mPath = videoThumb.getAbsolutePath();
                // Thread.start throws IllegalThreadStateException if called twice, so load must
                // run only once per instance.
                this.start();
                youtubeLoader = this;
            }
        }

        @Override
        public void run() {
            retriever = new MediaMetadataRetriever();
            Bitmap bmp = null;
            // Signs the URL before use and passes an empty header map.
            String url = TransferMgr.signUrl(videoUrl);
            try {
                retriever.setDataSource(url, new HashMap());
                bmp = retriever.getFrameAtTime();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Releasing in finally frees the retriever even when setDataSource or the frame
                // grab throws.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }

            // The frame is saved even after a stop, so later binds of the same URL load it from
            // disk. Only a loader that is still running posts the frame to uiHandler as code 0.
            if (bmp != null) {
                FileUtil.saveBitmap(bmp, new File(mPath));

                if (running) {
                    Message message = uiHandler.obtainMessage(0, bmp);
                    uiHandler.sendMessage(message);
                }
            }
            loader = null;
        }
    }
}
