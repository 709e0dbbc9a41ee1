/*
 * Shows a match entry, handled only when it is a Chat, as a card: a cover image, plus title,
 * project, time, eggs, earnings and player text taken from the chat's fields and extra info.
 * Tapping the cover opens ContainerActivity with the signed cover URL. Tapping share asks
 * ChatProxy to create a share item; when that succeeds it builds a ShareEntry and passes it to
 * ShareHelper on the UI thread. Both click listeners are set once in the constructor and read the
 * entry and url fields stored by bindData, so they always act on the last bound item.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemMatchViewHolder extends BaseViewHolder<Entry> {

    /**
     * Last bound entry; the share listener casts it to Chat, so share only works for Chat entries.
     */
    public Entry entry;
    private final ImageView matchCoverView;
    private final TextView matchTitle;
    private final TextView matchPlayer;
    private final TextView matchTime;
    private final TextView matchProject;
    private final TextView matchEarn;
    private final TextView matchEggs;
    /**
     * Raw cover source from the last Chat bind; it is signed only when the cover is clicked.
     */
    private String url;

    private final ImageView matchShare;

    public ItemMatchViewHolder(View itemView) {
        super(itemView);

        matchCoverView = itemView.findViewById(R.id.match_cover_view);
        matchShare = itemView.findViewById(R.id.match_share);
        matchTitle = itemView.findViewById(R.id.match_title);
        matchPlayer = itemView.findViewById(R.id.match_player);
        matchTime = itemView.findViewById(R.id.match_time);
        matchProject = itemView.findViewById(R.id.match_project);
        matchEarn = itemView.findViewById(R.id.match_earn);
        matchEggs = itemView.findViewById(R.id.match_eggs);

        matchCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(matchCoverView.getContext(), 4, TransferMgr.signUrl(url));
            }
        });

        matchShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Chat chat = (Chat) entry;
                // Sends the chat's id, title and message with fixed arguments; the created item
                // arrives later through ChatCallback.
                ChatProxy.getInstance().newShareItem(1470426L, chat.ID,
                        chat.Title, chat.Message, 6, new ChatCallback() {
                            @Override
                            public void callback(Chat item, List<Comment> comments) {
                                // Only ret 1 with a returned item leads to a share; any other
                                // result ends silently.
                                if (ret == 1 && item != null) {
                                    // The title is "From <account> (<app name>)", e.g. "From Lee
                                    // (" + app_name + ")". The text is the chat title, or the
                                    // message when the title is empty. The link is the returned
                                    // item's share URL, and a signed file URL is included only
                                    // when the chat has a FileUrl, otherwise null.
                                    final ShareEntry entry = new ShareEntry(5,
                                            "From " + item.getAccountName() + " ("+mActivity.getResources().getString(R.string.app_name)+")",
                                            !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                            item.getShareUrl(),
                                            !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                                            item.getAccountName(),
                                            "",
                                            chat);
                                    // The share UI is started on the UI thread because this
                                    // callback may run elsewhere.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShareHelper.sendShare(mActivity, entry);
                                        }
                                    });
                                }
                            }
                        });
            }
        });

    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(Entry entry) {
        this.entry = entry;
        List<String> pics = new ArrayList<>();
        // A non-Chat entry updates no views, so the card keeps the previous bind's content.
        if (entry instanceof Chat) {
            Chat chat = (Chat) entry;
            final String title = chat.Title;
            url = chat.FileUrl;
            final String descripteion = chat.Message;
            // Time, eggs and earn are read from the chat's extra info by key; the player text
            // comes from Address.
            final String time = chat.getExtraInfo("time");
            final String eggs = chat.getExtraInfo("eggs");
            final String earn = chat.getExtraInfo("earn");
            final String player = chat.Address;
            Util.setRichText(matchTitle, title);
            Util.setRichText(matchProject, descripteion);
            // An empty time leaves the field blank. Otherwise the value is parsed with
            // Long.parseLong, which throws on non-numeric text, and formatted with a Chinese
            // year-month-day hour-minute pattern.
            Util.setRichText(matchTime, TextUtils.isEmpty(time)?"":DateUtil.formatTime(Long.parseLong(time),"yyyy年MM月dd日 HH时mm分"));
            Util.setRichText(matchEggs, eggs);
            Util.setRichText(matchEarn, earn);
            Util.setRichText(matchPlayer, player);
            // An empty url clears and hides the cover.
            if (!TextUtils.isEmpty(url)) {
                Picasso picasso = Picasso.with(matchCoverView.getContext());
                RequestCreator creator;
                // Same three-way resolution as the comment avatars: a signed http(s) URL, a
                // StreamEntry id turned into its file path, or a plain file path.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    creator = picasso.load(TransferMgr.signUrl(url));
                } else {
                    if (Util.validateNumber(url)) {
                        StreamEntry entry2 = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
                        creator = entry2 == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry2.path));
                    } else {
                        File file = new File(url);
                        creator = picasso.load(file);

                    }
                }
                creator.error(R.mipmap.photolib_white);
                creator.into(matchCoverView);
                // Set visible again because an earlier bind with an empty url may have hidden it.
                matchCoverView.setVisibility(View.VISIBLE);
            } else {
                // Cancelling stops a slower load from an earlier bind from filling the hidden view
                // afterwards.
                Picasso.with(matchCoverView.getContext()).cancelRequest(matchCoverView);
                matchCoverView.setImageDrawable(null);
                matchCoverView.setVisibility(View.GONE);
            }
        }
    }
}
