/*
 * Binds one chat to a card showing its title, message, time, like count and a details button, plus
 * an ad banner at every fifth chat. Tapping a chat with a file opens IbaaPhotoMessageFragment over
 * the filtered chat list; tapping one without a file toggles between four ellipsized lines and the
 * full text. Expanded chats are remembered by ID in idsposition, a list passed in by the caller,
 * so a rebound holder restores the same state. A long press or the share button builds a share
 * entry from the server's reply, and the like button posts a like comment and records it locally.
 */
package com.garmeren.module.ibaa;

import android.graphics.Color;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.view.AdsBanner;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemIbaaFlashViewHolder extends BaseViewHolder<Chat> {

    private static final int MAXLENGTH = 256;

    private ImageView imageShareView;

    private FontTextView textTitle, textMessage, textDate;

    private ImageView imagelike, texttoDetails;
    private TextView likeTextNumber;

    private AdsBanner adsBanner;

    /**
     * Chats of Type 14 from the last bindDates call; used for the banner position and passed to
     * the dialog as its list.
     */
    private List<Chat> chatList = new ArrayList<>();

    /**
     * Chat bound by bindData; bindDates looks it up in chatList.
     */
    private Chat mData;

    String galleryPath = Environment.getExternalStorageDirectory()
            + File.separator + Environment.DIRECTORY_DCIM
            + File.separator + "Camera" + File.separator;

    TextToSpeech tts = null;

    /**
     * IDs of expanded chats, owned by the caller and changed here on tap.
     */
    private List<Long> idsposition;

    public ItemIbaaFlashViewHolder(View itemView, List<Long> idsposition) {
        super(itemView);

        this.idsposition = idsposition;
        textTitle = (FontTextView) itemView.findViewById(R.id.text_title);
        textMessage = (FontTextView) itemView.findViewById(R.id.text_message);
        textDate = (FontTextView) itemView.findViewById(R.id.text_date);
        imagelike = (ImageView) itemView.findViewById(R.id.image_like);
        likeTextNumber = (TextView) itemView.findViewById(R.id.text_like_num);
        texttoDetails = (ImageView) itemView.findViewById(R.id.text_todetails);
        imageShareView = (ImageView) itemView.findViewById(R.id.image_share);
        adsBanner = (AdsBanner) itemView.findViewById(R.id.ads_banner);

        // Ads load once per holder, when it is created, not on each bind.
        adsBanner.loadAds();
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(final Chat data) {

        mData = data;

        textTitle.setText(data.Title);
        textMessage.setText(data.Message);
        likeTextNumber.setText(String.valueOf(data.VoteNumber));
        if (!TextUtils.isEmpty(data.PageUrl)) {
            texttoDetails.setVisibility(View.VISIBLE);
        } else {
            texttoDetails.setVisibility(View.GONE);
        }
        textDate.setText(DateUtil.formatTime(data.CreateTime, "HH:mm"));
        // A listed ID shows the message in full; otherwise it shows at most four lines ending in
        // an ellipsis.
        if (idsposition.contains(data.ID)) {
            textMessage.setSingleLine(false);
            textMessage.setEllipsize(null);
        } else {
            textMessage.setMaxLines(4);
            textMessage.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Listeners are set on every bind and capture this data, so a recycled holder acts on the
        // chat it now shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forChat(data);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareAction(data);
                return true;
            }
        });

        imageShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction(data);
            }
        });


        // Like state comes from the local CacheMap record rather than from the chat data; liked
        // items show red.
        if (CacheMap.hasLikeItemId(mActivity, data.getId())) {
            imagelike.setColorFilter(Color.RED);
            likeTextNumber.setTextColor(Color.RED);
        } else {
            imagelike.setColorFilter(mActivity.getResources().getColor(R.color.favour_nomal_color));
            likeTextNumber.setTextColor(mActivity.getResources().getColor(R.color.favour_nomal_color));
        }

        imagelike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chats already recorded as liked send nothing more.
                if (!CacheMap.hasLikeItemId(mActivity, data.getId())) {
                    likeIt(data, "Like it.", 2);
                }

            }
        });

        texttoDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(data.PageUrl)) {
                    ActivityHelper.goItem(mActivity, channel, data);

                }
            }
        });

    }

    @Override
    public void bindDates(List<Entry> dates) {
        // Rebuilt from scratch on each call so the list matches the current entries; other Entry
        // types and chats of other types are left out.
        chatList.clear();
        for (int i = 0; i < dates.size(); i++) {
            Object object = dates.get(i);
            if (object instanceof Chat) {
                Chat chat = (Chat) object;
                if (chat.Type == 14) {
                    chatList.add(chat);
                }
            }
        }
        int position = chatList.indexOf(mData);
        // The banner shows at list indexes 4, 9, 14 and so on. If mData is not found, indexOf
        // gives -1 and the banner stays hidden.
        if (position >= 0 && (position + 1) % 5 == 0) {
            adsBanner.setVisibility(View.VISIBLE);
        } else {
            adsBanner.setVisibility(View.GONE);
        }

    }

    /**
     * File chats open the dialog in list mode, with the chat's FollowingID as the event ID, so it
     * jumps to this chat within chatList; other chats toggle expansion.
     */
    @Override
    protected void forChat(Chat chat) {
        chat.Message.length();

        //判断点击的对象是否有图片
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            IbaaPhotoMessageFragment.show((FragmentActivity) mActivity, chat.FollowingID, chat, chatList, IbaaPhotoMessageFragment.AUTOPLAY_CHATLIST);
        } else {
            // An END ellipsis means collapsed: expand and record the ID; otherwise collapse and
            // drop it.
            if (textMessage.getEllipsize() == TextUtils.TruncateAt.END && textMessage.getEllipsize() != null) {
                textMessage.setSingleLine(false);
                textMessage.setEllipsize(null);
                idsposition.add(chat.ID);
            } else {
                textMessage.setMaxLines(4);
                textMessage.setEllipsize(TextUtils.TruncateAt.END);
                // idsposition holds Long values, so this removes the matching ID value rather than
                // an element by index.
                idsposition.remove(chat.ID);
            }
        }
    }

    /**
     * Asks the server for a share item; on ret 1, with a result and an activity, it hands the
     * entry to ShareHelper.sendShare on the UI thread.
     */
    public void shareAction(final Chat mchat) {
        ChatProxy.getInstance().newShareItem(1470426L, mchat.ID, mchat.Title, mchat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat result, List<Comment> comments) {
                if (ret == 1) {
                    // The share text uses the chat's Title, or its Message when Title is empty;
                    // the file URL is signed through TransferMgr only when the chat has one.
                    if (result != null && mActivity != null) {
                        //提前生成分享内容
                        final ShareEntry entry = new ShareEntry(5, "From " + result.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                TextUtils.isEmpty(mchat.Title) ? mchat.Message : mchat.Title,
                                result.getShareUrl(), TextUtils.isEmpty(mchat.FileUrl) ? null : TransferMgr.signUrl(mchat.FileUrl), result.getAccountName(), "", mchat);
                        //启动分享
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.sendShare(mActivity, entry);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posts a comment of commentType with a single message value; the reply updates the UI only on
     * ret 1 with a non-null comment.
     */
    private void likeIt(Chat chat, String message, int commentType) {
        List<NameValue> nvList = NameValue.list();
        nvList.add(new NameValue("message", message));
        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, commentType, nvList, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (comment != null) {
                                // Type 2 is a like: the ID is saved locally and the count is
                                // raised by one here without refetching, so for example 7 becomes
                                // 8.
                                if (commentType == 2) {
                                    CacheMap.saveLikeItemId(mActivity, chat.getId());
                                    imagelike.setColorFilter(Color.RED);
                                    likeTextNumber.setTextColor(Color.RED);
                                    chat.VoteNumber = chat.VoteNumber + 1;
                                    likeTextNumber.setText(String.valueOf(chat.VoteNumber));
                                } else if (commentType == 13) {
                                    Comment dislikeComment = new Comment();
                                    dislikeComment.CommentType = 13;
                                    // Type 13 clears the local like, restores the normal colour
                                    // and refetches the chat so the count comes from the server.
                                    CacheMap.dislikeItemId(mActivity, chat.getId());
                                    imagelike.setColorFilter(mActivity.getResources().getColor(R.color.favour_nomal_color));
                                    likeTextNumber.setTextColor(mActivity.getResources().getColor(R.color.favour_nomal_color));
                                    // The fetched chat shadows the outer one, so the count shown
                                    // is the server's value.
                                    ChatProxy.getInstance().getChat(chat.ID, true, new ChatCallback() {
                                        @Override
                                        public void callback(final Chat chat) {
                                            if (ret == 1) {
                                                if (mActivity != null) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            likeTextNumber.setText(String.valueOf(chat.VoteNumber));
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
