/*
 * Shows a feed row whose chat message may hold a JSON chain post, and wires the row's clicks.
 * bindData parses the message, then starts two async lookups: the author profile through UserProxy
 * and the linked stream chat through ChatProxy. Each reply is posted to the UI thread and dropped
 * if the holder has since been bound to a different Chat. The fetched stream chat, kept in
 * mLiveChat, sets the title, cover, duration and a status badge whose text, colour and click
 * action depend on the stream URL and on ownership. The row, avatar and more-button handlers read
 * mData and mLiveChat at click time, so they act on whatever was last bound and loaded.
 */
package com.garmeren.module.eos.holder;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.RtmpPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Row holder for a Chat whose Message field carries a serialized EosHotNewsBean. The constructor
 * wires the listeners once, and bindData may then run many times on the same instance, so every
 * listener reads the current fields instead of capturing one item.
 */
public class ChainLiveViewHolder extends BaseViewHolder<Chat> {
    public TextView textView;
    private final ImageView ivMore;
    private final TextView tvUserName;
    private final ImageView userIcon;
    private final FontTextView timeContentView;
    private final TextView textContentView;
    private final ImageView ivForwardView;
    private final ImageView ivUserLike;
    private final ImageView videoCoverView;
    private final TextView titleView;
    private final TextView durationView;
    private final TextView actionView;
    /**
     * The Chat most recently passed to bindData. The async callbacks compare their captured copy
     * against this field by reference to tell whether their result is still wanted.
     */
    private Chat mData;
    /**
     * Author profile, set only when the profile reply arrives for the still-bound Chat; it is not
     * cleared on rebind.
     */
    private Event mProfile;
    /**
     * Read from storage on every bind, with an empty-string default when nothing is stored;
     * sendFavorite passes it to ChainUtil.
     */
    private String pvk;
    /**
     * Option ids returned by OptionListDialog. The switch below compares the selected id against
     * these two values.
     */
    private static final int ACTION_COPY = 1;
    private static final int ACTION_DELECT = 2;

    /**
     * Bean parsed from the last JSON message. It stays from the previous row when a plain-text
     * message is bound, because the else branches do not reset it.
     */
    private EosHotNewsBean eosHotNewsBean;
    /**
     * Stream chat found through the bean's stream id. It is null until loadLiveChat succeeds and
     * is reset to null on a failed lookup.
     */
    private Chat mLiveChat;

    /**
     * Looks up every child view once and installs the click handlers. The handlers depend on
     * bindData having run first, because they read mData without a null check.
     */
    public ChainLiveViewHolder(View itemView, final OnItemClickListener onItemClickListener) {
        super(itemView);
        ImageView playBtnView=(ImageView)itemView.findViewById(R.id.video_play_btn);
        videoCoverView = (ImageView) itemView.findViewById(R.id.cover_video_view);
        durationView = (TextView) itemView.findViewById(R.id.duration_time_view);
        actionView = (TextView) itemView.findViewById(R.id.action_text_view);
        tvUserName = (TextView) itemView.findViewById(R.id.from_text_view);
        userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        titleView = (TextView) itemView.findViewById(R.id.title_view);
        timeContentView = (FontTextView) itemView.findViewById(R.id.time_view);
        textContentView = (TextView) itemView.findViewById(R.id.message_view);
        ivForwardView = (ImageView) itemView.findViewById(R.id.iv_forward_view);
        ivUserLike = (ImageView) itemView.findViewById(R.id.iv_user_like);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        ImageView commentView = (ImageView) itemView.findViewById(R.id.iv_comment_view);
        ImageView shareView = (ImageView) itemView.findViewById(R.id.share_item);
        // Builds the option menu on each click, so its contents follow the item bound at that
        // moment.
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final List<NameValue> list = NameValue.list();
                // The delete option is added only when the post's account id equals the signed-in
                // ACCOUNT_ID. For any other author the list holds only what NameValue.list()
                // starts with.
                if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                    list.add(new NameValue(itemView.getContext().getString(R.string.delete), ACTION_DELECT));
                }
                // The cast assumes the holder's activity is a FragmentActivity.
                OptionListDialog.show(((FragmentActivity) mActivity), list, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        switch (id) {
                            case ACTION_DELECT://删除
                                if (mData != null) {
                                    // Deletion is delegated to the listener the adapter passed in;
                                    // this holder does not remove the row itself.
                                    onItemClickListener.onItemDelect(mData);
                                }
                                break;
                            case ACTION_COPY:
                                // Copies only when a bean has been parsed and its description is
                                // non-empty; otherwise this choice does nothing.
                                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                                    ClipboardManager clip = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clip.setText(eosHotNewsBean.getDescription());
                                    Toast.makeText(mActivity, "copy successful.", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile only when the bound chat has an account id; a null id
                // makes the tap do nothing.
                if (mData.getAccountId() != null) {
                    ActivityHelper.goProfile(mActivity, mData.getAccountId());
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until loadLiveChat has succeeded, or after it has failed, mLiveChat is null and
                // a tap on the row is ignored.
                if(mLiveChat != null) {
                    // Any PageUrl containing "rtmp" goes to the RTMP player. An empty URL or any
                    // other URL opens the generic item screen with the holder's channel.
                    if(!TextUtils.isEmpty(mLiveChat.PageUrl) && mLiveChat.PageUrl.contains("rtmp")){
                        // The channel id is passed only when channel is set; otherwise null is
                        // passed. mLiveChat.ID is passed in two argument positions.
                        RtmpPlayerActivity.play(mActivity, channel!=null?channel.ID:null, mLiveChat.ID, null, null, mLiveChat.ID);
                    }else {
                        ActivityHelper.goItem(mActivity, channel, mLiveChat);
                    }
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        mData = data;
        // The more-button is shown for the user's own posts and hidden for everyone else's. This
        // matches the delete rule in the menu handler, so other authors' rows have no visible
        // entry point.
        if (mData.getAccountId() != null && mData.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
            ivMore.setVisibility(View.VISIBLE);
        } else {
            ivMore.setVisibility(View.GONE);
        }

        // The storage name is the MD5 of "eos_keys_" plus the app value, and the key inside it is
        // "_user_pvk" followed by the account id. Both parts must match whatever wrote the value,
        // or the empty default is returned.
        PersistStorage sh = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        pvk = sh.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        if (mData.CreateTime != null) {
            // The L suffix makes the product a long, so a CreateTime of 1,000 becomes 1,000,000
            // without int overflow. The time view keeps its old text when CreateTime is null.
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, mData.CreateTime * 1000L));
        }
        // Only JSON messages are treated as chain posts; for plain text the holder clears name,
        // avatar and title and leaves the other stream views untouched.
        if(!TextUtils.isEmpty(data.Message) && ChainUtil.isJson(data.Message)) {
            Gson gson = new Gson();
            // gson.fromJson maps the whole message onto the bean. The stream id it yields is
            // passed straight to loadLiveChat, which starts the chat lookup before the profile
            // lookup.
            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
            loadLiveChat(eosHotNewsBean.getStreamID());
            if(this.mData.getAccountId()!=null) {
                // Captures the chat being bound. The reply below is applied only if mData still
                // refers to this same object, which stops a slow reply for a recycled row from
                // overwriting the new row's name and avatar.
                final Chat boundData = this.mData;
                UserProxy.getInstance().getProfile(this.mData.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The name and avatar are replaced only when ret is 1, an event
                                // arrived and the binding is unchanged. In every other case the
                                // views keep what they had.
                                if (ret == 1 && event != null && boundData == ChainLiveViewHolder.this.mData) {
                                    mProfile = event;
                                    tvUserName.setText(event.FirstName);
                                    // The avatar is drawn at the icon's layout width, using the
                                    // account id and a short name built from the account name with
                                    // an empty second part.
                                    FaceLoader.load(userIcon.getContext(), event.getAccountId(), Util.getShortName(event.getAccountName(), ""),
                                            Util.getBackgroundColor(event.getAccountId()), userIcon.getLayoutParams().width, userIcon);
                                }
                            }
                        });
                    }
                });
            }else{
                // A JSON post without an account id clears the name and avatar here, but title and
                // cover are still filled later by loadLiveChat.
                tvUserName.setText(null);
                userIcon.setImageBitmap(null);
            }
        }else{
            tvUserName.setText(null);
            titleView.setText(null);
            userIcon.setImageBitmap(null);
        }
    }

    /**
     * Tile width is ignored; the cover size is computed from the screen width in loadLiveChat.
     */
    @Override
    public void setTileWidth(int width) {}

    /**
     * Fetches the chat behind the bean's stream id and fills title, cover, duration and the action
     * badge. A late result for an earlier row is ignored once the holder has been bound to
     * another post.
     */
    private void loadLiveChat(Long streamId) {
        // Same stale-result guard as in bindData. The reference comparison at the top of the UI
        // runnable discards the whole reply, including the failure branch.
        final Chat boundData = mData;
        ChatProxy.getInstance().getChat(streamId, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (boundData != ChainLiveViewHolder.this.mData) {
                            return;
                        }
                        if (ret == 1 && chat != null) {
                            mLiveChat = chat;
                            titleView.setText(mLiveChat.getTitle());
                            // A non-empty FileUrl is treated as a cover image. Otherwise the cover
                            // slot shows a generated face for the stream's author.
                            if (mLiveChat.FileUrl != null && mLiveChat.FileUrl.length() > 0) {
                                String file = TransferMgr.signUrl(mLiveChat.FileUrl);
                                // The resize target starts from the full screen width and the
                                // cover's layout height; Util.resize returns the pair used for
                                // Picasso's resize before centerCrop.
                                int[] size = Util.resize(SystemUtil.getScreenWidth(mActivity), videoCoverView.getLayoutParams().height);
                                Picasso.with(mActivity).load(file)
                                        .resize(size[0], size[1])
                                        .centerCrop()
                                        .into(videoCoverView, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError() {

                                            }
                                        });
                            }else{
                                String shortName = Util.getShortName(mLiveChat.m_FirstName, mLiveChat.m_LastName);
                                // Math.abs is applied to AccountID both for the face and for its
                                // background colour, so a negative id draws the same face as its
                                // positive value.
                                FaceLoader.load(mActivity,
                                        Math.abs(mLiveChat.AccountID), shortName, Util.getBackgroundColor(Math.abs(mLiveChat.AccountID)),
                                        SystemUtil.getScreenWidth(mActivity), videoCoverView);
                            }
                            // Duration and badge are set only when the stream chat has a PageUrl.
                            // Without one, both views keep the text and visibility from the row
                            // they showed before.
                            if (!TextUtils.isEmpty(chat.PageUrl)) {
                                // The absolute PhotoID times ten is passed to
                                // DateUtil.getDurationTime; for example, a PhotoID of 42 or -42
                                // passes 420.
                                durationView.setText(DateUtil.getDurationTime(Math.abs(chat.PhotoID.intValue()) * 10));
                                if (actionView != null) {
                                    // A URL ending in "-vod.m3u8" or starting with the YouTube
                                    // prefix is treated as a finished recording. Its owner gets a
                                    // continue button; anyone else gets a replay label with no
                                    // click action.
                                    if (chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.startsWith("https://www.youtube.com")) {
                                        // Ownership is decided by the absolute AccountID of the
                                        // stream chat, so a negative id held by the current
                                        // account still counts as the user's own.
                                        if (Math.abs(chat.AccountID) == (AppConfiguration.get().ACCOUNT_ID)) {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.continue_pink));
                                            // Each branch sets or clears the badge listener,
                                            // because the same view is reused across bindings and
                                            // an old handler would otherwise stay attached.
                                            actionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (isSelectFunction()) {
                                                        return;
                                                    }
                                                    // The recorder gets audio flag 1 when the chat has
                                                    // an "audio" extra and 0 otherwise.
                                                    int audioFlag = chat.hasExtraInfo("audio") ? 1 : 0;
                                                    // From API level M on, the recorder opens only when
                                                    // requestRecordPermission returns true. On older
                                                    // versions it opens at once.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (SystemUtil.requestRecordPermission(mActivity)) {
                                                            HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, audioFlag, chat.getId());
                                                        }
                                                    } else {
                                                        HLSRecorderActivity.goActivity(mActivity, chat.getFollowingId(), null, audioFlag, chat.getId());
                                                    }
                                                }
                                            });
                                        } else {
                                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                                            actionView.setOnClickListener(null);
                                        }

                                    } else {
                                        // An "-event.m3u8" URL gives the owner a fix action and
                                        // anyone else a replay label.
                                        if (chat.PageUrl.endsWith("-event.m3u8")) {
                                            if (Math.abs(chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                                actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                                                actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                                                actionView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // BroadcastFixer receives this stream chat. When its
                                                        // callback reports ret 1, the returned PageUrl is
                                                        // copied onto the same chat object, so later reads
                                                        // of chat.PageUrl see the new URL.
                                                        BroadcastFixer fixer = new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                                            @Override
                                                            public void callback(Chat c, List<Comment> cs) {
                                                                if (ret == 1) {
                                                                    chat.PageUrl = c.PageUrl;
                                                                }
                                                            }
                                                        });
                                                        fixer.executeFix();
                                                    }
                                                });
                                            } else {
                                                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                                                actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                                                actionView.setOnClickListener(null);
                                            }
                                        } else {
                                            // Any other URL checks the cache directory for a file
                                            // named after the chat id.
                                            File srcFile = new File(FileUtil.getDirectory("cache"), chat.getId().toString());
                                            // The fix action is offered when the absolute chat id
                                            // equals the account id or when that cache file
                                            // exists. Otherwise the badge reads as live and has no
                                            // click action.
                                            if (Math.abs(chat.getId()) == AppConfiguration.get().ACCOUNT_ID || srcFile.exists()) {
                                                actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                                                actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                                                actionView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // This fix handler, like the continue handler,
                                                        // returns early when isSelectFunction() is true; the
                                                        // "-event.m3u8" fix handler has no such check.
                                                        if (isSelectFunction()) {
                                                            return;
                                                        }
                                                        BroadcastFixer fixer = new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                                            @Override
                                                            public void callback(Chat c, List<Comment> cs) {
                                                                if (ret == 1) {
                                                                    chat.PageUrl = c.PageUrl;
                                                                }
                                                            }
                                                        });
                                                        fixer.executeFix();
                                                    }
                                                });
                                            } else {
                                                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                                                actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.live_red));
                                                actionView.setOnClickListener(null);
                                            }
                                        }
                                    }
                                    // The badge is made visible only on this path. The failure
                                    // branch below leaves its visibility as it was.
                                    actionView.setVisibility(View.VISIBLE);
                                }
                                durationView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A failed lookup or a null chat marks the stream as over, but leaves
                            // the old visibility on the badge.
                            mLiveChat = null;
                            // The listener is cleared along with the text and colour, so a stale
                            // continue or fix action cannot run on a stream reported as over.
                            actionView.setOnClickListener(null);
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.over));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.black_black_small));
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the bound message again as a favourite. It depends on bindData having set mData and
     * pvk; with a plain-text message, fromJson yields no usable bean.
     */
    private void sendFavorite(){
        Gson gson = new Gson();
        // Parses a fresh copy of the bean from the message, so the eosHotNewsBean field is not
        // changed by the edits below.
        final EosHotNewsBean eosHotNewsBean = gson.fromJson(mData.Message, EosHotNewsBean.class);
        // Dividing milliseconds by 1000 stores whole seconds, matching CreateTime, which bindData
        // multiplies by 1000.
        eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
        // Style is forced to 0 before the bean is serialized back to JSON.
        eosHotNewsBean.setStyle(0);
        String result = gson.toJson(eosHotNewsBean);
        // Sends to favBot as the profile bot, passing the pvk value and the bound chat's FromID,
        // OriginalID and Address. The result arrives only through the IDCallback.
        ChainUtil.sendBotChatComment(AppConfiguration.get().profileBotId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().favBot, result, pvk, mData.FromID, mData.OriginalID, mData.Address,new IDCallback() {

            @Override
            public void callback(boolean isSuccessed, String res, String trxid) {
                // Success and failure each show only a toast; nothing on the row changes.
                if (isSuccessed) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
