/*
 * Binds a forum entry (a Photo, a Chat or any other Entry) into a detailed post view with title,
 * content, author, post time and a media pager. Each entry type supplies the texts in its own
 * branch. Chats of Type 79 switch to a layout with an owner avatar and a distance label, and the
 * author and content roles are swapped. The image URL, an optional video URL and the page URLs of
 * matching comments handed to the constructor are collected into one list and shown through a
 * TopForumViewPager. For a Type 79 chat owned by the current account, a travel button opens a
 * dialog that re-fetches the user's profile and sends a travel comment when the user has at least
 * 10 points.
 */
package com.garmeren.module.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.RoundLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ItemForumViewHolder extends BaseViewHolder<Entry> {
    private final TextView authorName;
    private final TextView msgPostTime;
    /**
     * A private copy of the comments given to the constructor; bindData scans it for extra media
     * URLs.
     */
    private final List<Comment> comments = new ArrayList<>();

    private TextView contentTextView;

    private TextView messageContentView;

    private TextView msgTitleView;

    private final RelativeLayout imageContainerView;

    private Button btTravel;
    private RoundedImageView ownerImageview;
    private FontTextView mileAwayView;
    private RoundLayout roundLayout;
    private String videoUrl;
    /**
     * The entry from the latest bind; the profile click listeners and showPop read it.
     */
    public Entry entry;

    public ItemForumViewHolder(View view, List<Comment> comments) {
        super(view);
        // comments must be non-null; an empty list simply leaves the copy empty.
        if(comments.size() != 0) {
            this.comments.addAll(comments);
        }
        messageContentView = (TextView) view.findViewById(R.id.description_view);
        msgTitleView = (TextView) view.findViewById(R.id.msg_title_view);
        contentTextView = (TextView) view.findViewById(R.id.content_text_view);
        authorName = (TextView) view.findViewById(R.id.author_name);
        btTravel = (Button) view.findViewById(R.id.button_travel);
        ownerImageview = (RoundedImageView) view.findViewById(R.id.monster_ower_avator);
        roundLayout = (RoundLayout) view.findViewById(R.id.round_view);
        mileAwayView = (FontTextView) view.findViewById(R.id.tv_mile_away);
        msgPostTime = (TextView) view.findViewById(R.id.msg_post_time);
        imageContainerView = (RelativeLayout) view.findViewById(R.id.image_container_view);
        authorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Math.abs turns a negative account id into the positive one, so -42 opens profile
                // 42.
                ActivityHelper.goProfile(v.getContext(),Math.abs(entry.getAccountId()));
            }
        });
        ownerImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(v.getContext(),Math.abs(entry.getAccountId()));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Entry entry) {
        this.entry = entry;
        String messageContent = null;
        String msgTitle = null;
        String imgUrl = null;
        String authorNameText = null;
        String postTime = null;
        List<String> urls = new ArrayList<>();
        // Each branch only fills the local strings; the shared code after the if/else writes them
        // into the views.
        if(entry instanceof Photo) {
            Photo photo = (Photo) entry;
            msgTitle = photo.Title;
            messageContent = photo.Description;
            imgUrl = photo.Url;
            authorNameText = photo.getAccountName();
            postTime = photo.getTakenTime().toString();

        }else if(entry instanceof Chat) {
            Chat chat = (Chat) entry;
            // In this branch the roles swap: the author field shows chat.Message and the content
            // field shows the account name.
            if (chat.Type == 79) {//PET
                ownerImageview.setVisibility(View.VISIBLE);
                roundLayout.setVisibility(View.VISIBLE);
                authorName.setClickable(false);
                if (chat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    btTravel.setVisibility(View.VISIBLE);
                }
                double lat = AppConfiguration.get().lat;
                double lng = AppConfiguration.get().lng;
                // Distance from the position stored in AppConfiguration to the chat's Lat/Log,
                // turned into display text by Util.convertDistance.
                Double distance = Util.distance(lat, lng, chat.Lat, chat.Log);
                mileAwayView.setText(Util.convertDistance(mileAwayView.getContext(), distance));
                FaceLoader.load(ownerImageview.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_FirstName), Util.getBackgroundColor(chat.AccountID), ownerImageview.getLayoutParams().width, ownerImageview);
                contentTextView.setText(mActivity.getString(R.string.monster_owner));
                contentTextView.setTextColor(mActivity.getResources().getColor(R.color.red));
                authorNameText = chat.Message;
                messageContent = chat.getAccountName();
                msgPostTime.setVisibility(View.GONE);
            }else {
                btTravel.setVisibility(View.GONE);
                ownerImageview.setVisibility(View.GONE);
                roundLayout.setVisibility(View.GONE);
                authorName.setClickable(true);
                messageContent = chat.Message;
                authorNameText = chat.getAccountName();
            }
            btTravel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPop(mActivity);
                }
            });
            msgTitle = chat.Title;
            imgUrl = chat.FileUrl;
            if (!TextUtils.isEmpty(chat.PageUrl)){
                // Only page URLs ending in .vod or .mp4 are treated as video; other page URLs are
                // ignored here.
                if (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4")){
                    videoUrl = chat.PageUrl;
                }
            }
            postTime = chat.getTakenTime().toString();
        }else {
            // An entry of any other type shows its class name as the content.
            messageContent = entry.getClass().getName();
            authorNameText = entry.getAccountName();
            postTime = entry.getTakenTime().toString();
        }
        Util.setRichText(msgTitleView, msgTitle);
        Util.setRichText(messageContentView, messageContent);
        // The signed image URL takes priority; the video URL is used only when there is no image
        // URL.
        if(!TextUtils.isEmpty(imgUrl)) {
            imgUrl = TransferMgr.signUrl(imgUrl);
            urls.add(imgUrl);
        }else if (!TextUtils.isEmpty(videoUrl)){
            urls.add(videoUrl);
        }

        Comment comment;
        for(int i =0;i<comments.size();i++) {
            comment = comments.get(i);
            // Comments of CommentType 48 that have a page URL add signed pages after the main one,
            // so a chat with a file and two such comments gives three URLs.
            if(comment.CommentType == 48 && !TextUtils.isEmpty(comment.PageUrl)) {
                imgUrl = TransferMgr.signUrl(comment.PageUrl);
                urls.add(imgUrl);
            }
        }
        if (urls.size() > 0) {
            imageContainerView.setVisibility(View.VISIBLE);
            final int size;
            TopForumViewPager adapter;
            // The pager is sized to the shorter screen side, so on a 1080 by 1920 screen it uses
            // 1080.
            size = Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity));
            adapter = new TopForumViewPager(mActivity, size);
            View pageView = adapter.getContentView();
            pageView = adapter.getContentView();
            adapter.setData(urls);
            // Old pages are removed first so a recycled row shows only this entry's media.
            imageContainerView.removeAllViews();
            imageContainerView.addView(pageView);
        }else {
            imageContainerView.setVisibility(View.GONE);
        }
            if (entry instanceof Chat) {

            }
            authorName.setText(authorNameText);

        // postTime is the taken time's string form and must parse as a long; an empty value leaves
        // the label blank.
        msgPostTime.setText(TextUtils.isEmpty(postTime)?"" : DateUtil.getDateTimeAgo24(mActivity, Long.parseLong(postTime)));
    }

    EditText editText;
    /**
     * Only Chat entries get a dialog; the edit box and icon are hidden, and the message shows the
     * chat's Points after the remaining-times text.
     */
    private void showPop(Context context) {
        if (entry instanceof Chat) {
            Chat mchat = (Chat) entry;
            View popView = LayoutInflater.from(context).inflate(R.layout.popview_monster_point,null);
            editText = (EditText) popView.findViewById(R.id.edit_point);
            editText.setVisibility(View.GONE);
            TextView title = (TextView) popView.findViewById(R.id.tv_title);
            TextView message = (TextView) popView.findViewById(R.id.tv_message);
            ImageView imagecon = (ImageView) popView.findViewById(R.id.image_icon);
            imagecon.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            message.setText(mActivity.getString(R.string.travel_times_surplus)+mchat.Points);
            title.setText(context.getString(R.string.please_spend_10_pts_to_enable_auto_cruise));
            TextView tvSure = (TextView) popView.findViewById(R.id.tv_sure);
            TextView tvCancel = (TextView) popView.findViewById(R.id.tv_cancel);
            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.GarmerenDialog).create();
            dialog.setView(popView);
            dialog.show();
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming fetches the current account's profile again, so the point check
                    // uses the value the server returns, not the chat's Points.
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // If the request fails or no event comes back, nothing happens and the
                            // dialog stays open.
                            if (ret != 1 || event == null || mActivity == null) {
                                return;
                            }
                            // The view updates and the dismiss are posted to the main thread
                            // through runOnUiThread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 10 or more points sends the travel request and 9 shows the
                                    // not-enough-points toast; the dialog is dismissed in both
                                    // cases.
                                    if ((event.Points) >= 10) {
                                        setPetTravelPoints(mchat);
                                    }else {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.monster_point_more), Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Posts a comment with photoid "3" and message "travel" to the chat's FollowingID and ID. The
     * 79 passed here is the same value bindData tests on chat.Type.
     */
    private void setPetTravelPoints(final Chat mchat) {
        List<NameValue> properties = NameValue.list();
        properties.add(new NameValue("photoid", "3"));
        properties.add(new NameValue("message", "travel"));
        CommentProxy.getInstance().sendComment(mchat.FollowingID, mchat.ID, 6, 79, properties, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret != 1 || mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

    }

}
