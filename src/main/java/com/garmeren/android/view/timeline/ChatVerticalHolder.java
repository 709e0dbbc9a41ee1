/*
 * Binds a Chat into a vertical tile with a theme image, author icon and name, a live or replay
 * label, a rich-text title and comment, viewer, share and favourite counters. The theme image
 * comes from one of four sources chosen in order: a composed zodiac bitmap for type 81 or a
 * channel source type of "81", a video thumbnail for type 51 with a PageUrl, a Picasso load of
 * FileUrl, or a generated face. Video thumbnails come back from VideoThumbLoader callbacks as
 * messages to uiHandler, which sets them on the image view. In select mode a click posts the chat
 * and closes the activity; otherwise a single click on a type 51 chat plays the type 51 chats
 * gathered by bindDates, starting at this one, and a double click goes to the chat list.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatVerticalHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    public ImageView headIconView;

    public TextView nameView;

    public View maskView;

    public TextView actionView;

    public ImageView themeView;

    public TextView descriptionView;

    public TextView commentView;

    public TextView locationView;

    public TextView viewerView;

    public TextView shareView;

    public TextView favView;

    public ImageView commentIcon;

    public ImageView viewerIcon;

    public ImageView shareIcon;

    public ImageView favIcon;

    public Chat chat;

    /**
     * Zero until setTileWidth runs; it sizes the theme image, the face fallback and the row
     * height.
     */
    private int tileWidth;

    /**
     * The thumbnail loader working for the current bind, if any; it is set through initial(),
     * cleared in finish(), and stopped on rebind.
     */
    private VideoThumbLoader loader;

    private int position = 0;

    /**
     * Filled by bindDates with the type 51 chats of each list it receives; each call appends to
     * what earlier calls left, and getIds uses it for playback.
     */
    List<Chat> chatList = new ArrayList<>();

    /**
     * Message 0 carries a ready Bitmap and message 1 a thumbnail File for Picasso to load; other
     * codes are ignored.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                Bitmap bmp = (Bitmap) msg.obj;
                themeView.setImageBitmap(bmp);
            }else if(msg.what == 1){
                // The thumbnail is fitted to a 3:4 tile, so a 300 px tile asks Util.resize for 300
                // by 400.
                int[] size = Util.resize(tileWidth, tileWidth * 4 / 3);
                File file = (File)msg.obj;
                Picasso.with(itemView.getContext()).load(file).resize(size[0], size[1]).centerCrop().into(themeView);
            }
        }

    };

    public ChatVerticalHolder(View itemView) {
        super(itemView);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        maskView = itemView.findViewById(R.id.mask_view);
        actionView = (TextView) itemView.findViewById(R.id.action_view);
        themeView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) itemView.findViewById(R.id.description_view);
        // Lets links produced by the rich-text title respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) itemView.findViewById(R.id.chat_count_view);
        locationView = (TextView) itemView.findViewById(R.id.location_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_count_view);
        shareView = (TextView) itemView.findViewById(R.id.share_count_view);
        favView = (TextView) itemView.findViewById(R.id.fav_count_view);
        commentIcon = (ImageView) itemView.findViewById(R.id.chat_count_icon);
        viewerIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) itemView.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) itemView.findViewById(R.id.fav_count_icon);
    }

    @Override
    public void bindData(Chat info) {
        this.chat = info;
        // A PageUrl ending in "-.m3u8" that was last modified more than five minutes ago is
        // rewritten in place to the "-event.m3u8" form, so "abc-.m3u8" becomes "abc-event.m3u8"
        // and the label below reads it as a replay.
        if (this.chat.PageUrl != null && this.chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        String name = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // Any earlier loader is stopped before this chat's image is set, so a recycled holder does
        // not get thumbnails from a previous chat. A new loader registers itself through
        // initial() and clears the field in finish().
        if(loader != null){
            loader.triggerStop();
            loader = null;
        }
        // Drops thumbnail messages already queued by the previous chat's loader, which the stop
        // above cannot recall.
        uiHandler.removeCallbacksAndMessages(null);
        if (this.chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {
            // The zodiac image is composed synchronously from the chat's subtype, the
            // Radius-is-zero flag and the gene extras, so no loader is involved.
            Bitmap readyBitmap = ImageUtil.composeZodiac(mActivity, this.chat.SubType, this.chat.Radius == 0, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"), true);
            themeView.setImageBitmap(readyBitmap);
        } else if (!TextUtils.isEmpty(this.chat.PageUrl) && this.chat.Type == 51) {
            String url = TransferMgr.signUrl(this.chat.PageUrl);

            new VideoThumbLoader(url, new VideoThumbLoader.LoadCallback() {
                @Override
                public void initial(VideoThumbLoader loader) {
                    ChatVerticalHolder.this.loader = loader;
                }

                @Override
                public void callback(final Bitmap bmp) {
                    // Loader results may arrive off the UI thread, so they travel as messages and
                    // the view is set in handleMessage.
                    Message message = uiHandler.obtainMessage(0, bmp);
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

        } else if (!TextUtils.isEmpty(this.chat.FileUrl)) {
            String url = TransferMgr.signUrl(this.chat.FileUrl);
            // The same 3:4 fitting as the thumbnail path, so video and still images crop alike.
            final int[] size = Util.resize(tileWidth, tileWidth * 4 / 3);
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                }
            });
        } else {
            // With no image URL the tile shows a face generated from the name initials and a
            // colour derived from the account ID.
            FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), tileWidth, themeView);
        }

        if (this.headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), name, Util.getBackgroundColor(Math.abs(this.chat.AccountID)), this.headIconView.getLayoutParams().width, this.headIconView);
        }

        nameView.setText(this.chat.getAccountName());
        // Type 51 never shows the label. The order of tests matters: rtmp is live, a "-vod" or
        // "-event" playlist is a replay, and only then is any other ".m3u8" live, since
        // "-event.m3u8" also ends in ".m3u8"; any other URL counts as a replay.
        if(!TextUtils.isEmpty(this.chat.PageUrl) && this.chat.Type != 51){
            if (actionView != null) {
                if (this.chat.PageUrl.startsWith("rtmp")) {
                    this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                } else if (this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.endsWith("-event.m3u8")) {
                    this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                } else if (this.chat.PageUrl.endsWith(".m3u8")) {
                    this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                } else {
                    this.actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                }
                this.actionView.setVisibility(View.VISIBLE);
            }
        }else{
            if(actionView != null){
                this.actionView.setVisibility(View.GONE);
            }
        }
        Util.setRichText(descriptionView, this.chat.Title);
        // Zodiac tiles get a number after the title: the chat's own ID for type 81, or its
        // ReferenceID when only the channel marks the source as "81".
        if (this.chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {
            if (this.chat.Type == 81) {
                this.descriptionView.append(" " + this.chat.ID);
            } else {
                this.descriptionView.append(" " + this.chat.ReferenceID);
            }
        }

        // A null or zero count hides both the number and its icon, so a recycled holder does not
        // show stale counts.
        if (this.chat.CommentCount != null && this.chat.CommentCount > 0) {
            commentView.setText("" + this.chat.CommentCount);
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // With a valid location the distance from the configured position is shown; otherwise the
        // unknown-place text is shown, so the view is visible in both cases.
        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            this.locationView.setText(Util.convertDistance(mActivity, distance));
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setText(R.string.unknow_planet);
            locationView.setVisibility(View.VISIBLE);
        }
        if (this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText("" + this.chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (this.chat.ShareCount != null && this.chat.ShareCount > 0) {
            shareView.setText("" + this.chat.ShareCount);
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (this.chat.VoteNumber != null && this.chat.VoteNumber > 0) {
            favView.setText("" + this.chat.VoteNumber);
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }

        // In select mode a tap returns this chat through a SelectItemEvent and closes the activity
        // instead of opening it.
        if(isSelectFunction()){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        }else{
            // The base class's multi-click handling routes taps to onSingleClicked or
            // onDoubleClicked.
            setOnMultiClick(itemView);
        }

        if(headIconView != null){
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping one's own icon does nothing; any other account opens its profile by
                    // absolute ID.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID){
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }

    }

    @Override
    public void bindDates(List<Entry> diffDatas) {
        for(int i=0; i<diffDatas.size();i++){
            if (diffDatas.get(i) instanceof Chat){
                Chat chat = (Chat) diffDatas.get(i);
                if(chat.Type == 51){
                    chatList.add(chat);
                }
            }
        }
    }

    /**
     * Returns the IDs from the bound chat to the end of the list: with [A, B, C, D] and chat C,
     * pos is 2 and the result is C's and D's IDs.
     */
    private long[] getIds(List<Chat> chatList){
        int pos = chatList.indexOf(chat);
        List<Chat> chats = chatList.subList(pos, chatList.size());
        long[] ids = new long[chatList.size()-pos];
        for(int i =0; i<chats.size(); i++){
            ids[i] = chats.get(i).ID;
        }
        return ids;
    }

    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
        // Keeps the row at a 3:4 aspect, so a width of 300 gives a height of 400.
        this.itemView.getLayoutParams().height = tileWidth * 4 / 3;
    }

    @Override
    public void onSingleClicked() {
        // Start index 0 is the bound chat itself, since getIds begins its array there.
        if(chat.Type == 51 && getIds(chatList).length > 0){
            AutoPlayActivity.goPlayMomentforPosition(mActivity, getIds(chatList),  0, true);
        }else{
            forChat(chat);
        }
    }

    @Override
    public void onDoubleClicked(){
        // A double tap goes to the chat list whatever the chat's type.
        forChatList();
    }

}
