/*
 * Builds one pager card for a Chat and routes taps on it to the matching screen. The constructor
 * inflates the card layout and tags the CardView with this holder, which lets the pager adapter
 * get the holder back from the view. bindData then fills the texts and shows either a cropped
 * cover image or a muted, looping video. Taps go through forChat, which tests the chat's fields in
 * a fixed order and opens an event, an item, an autoplay list, a document in the browser or the
 * HLS player. start, pause and release act on the video only while the video view is visible.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GramCardHolder extends CardDeforeHolder {

    /**
     * Activity used for inflating, image loading, screen sizes, launching screens and posting
     * event callbacks back to the UI thread.
     */
    private Activity mContext;
    /**
     * Used only by the HLS player call in the last branch of forChat.
     */
    private Long mChannelId;
    private CardView cardView;
    private TextView title;
    private TextView time;
    private ItemVideoView videoView;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;
    /**
     * Set by bindData and read by the root click listener, so a tap before binding hands forChat a
     * null chat.
     */
    private Chat mChat;
    private RelativeLayout linearLayout;
    private ImageView imageView;
    /**
     * Play icon overlay: pause shows it and start hides it again.
     */
    private ImageView play;

    /**
     * Only forwards to the base implementation.
     */
    @Override
    public void setCountdown(boolean isCountdown, long countdownInterval, int position) {
        super.setCountdown(isCountdown, countdownInterval, position);
    }

    public GramCardHolder(final Activity context, ViewGroup parent, Long channelId, final Chat chat) {
        this.mContext = context;
        this.mChannelId = channelId;

        // Inflated with attachToRoot false, so the card is added to the container later, by the
        // pager adapter.
        View rootView = LayoutInflater.from(context).inflate(R.layout.card_page_item_view, parent, false);
        cardView = (CardView) rootView.findViewById(R.id.fund_card_view);
        // The tag links the view back to this holder, and GramPageAdapter casts getTag to
        // CardDeforeHolder in destroyItem, start and pause, so those methods depend on it.
        cardView.setTag(this);

        title = (TextView) rootView.findViewById(R.id.textView_gram_card_title);
        time = (TextView) rootView.findViewById(R.id.textView_gram_card_time);
        videoView = (ItemVideoView) rootView.findViewById(R.id.cover_video_view);
        imageView = (ImageView) rootView.findViewById(R.id.cover_image_view);
        play = (ImageView) rootView.findViewById(R.id.play_imageView);
        channelView = (TextView) rootView.findViewById(R.id.channel_name_view);
        nameView = (TextView) rootView.findViewById(R.id.fund_name_view);
        descView = (TextView) rootView.findViewById(R.id.fund_desc_view);
        linearLayout = (RelativeLayout) rootView.findViewById(R.id.view);

        // The listener reads mChat at click time, so it always acts on the most recently bound
        // chat rather than the constructor's chat argument.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forChat(mChat);
            }
        });
    }

    /**
     * Stores the chat for clicks and fills the title, message and relative time. It then chooses
     * the media: an empty PageUrl means a static cover image, and any other PageUrl means a video.
     */
    @Override
    public void bindData(Chat item) {
        mChat = item;

        // An empty Title or Message leaves the layout's current text in place rather than clearing
        // it.
        if(!TextUtils.isEmpty(item.Title)){
            title.setText(item.Title);
        }
        if(!TextUtils.isEmpty(item.Message)){
            nameView.setText(item.Message);
        }
        // The relative time comes from ModifyTime and is followed directly by the localized ago
        // string, with no separator added here.
        time.setText(DateUtil.getDateTimeAgo(time.getContext(), item.ModifyTime) + time.getContext().getResources().getString(R.string.ago));

        if(TextUtils.isEmpty(item.PageUrl)){
            // Only png or jpg endings, compared in lower case, get the image. Any other FileUrl
            // leaves both views at their layout visibility and loads nothing.
            if (item.FileUrl.toLowerCase().endsWith("png") || item.FileUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                // Picasso loads the signed URL, not the raw FileUrl.
                String url = TransferMgr.signUrl(item.FileUrl);
                // The bitmap is resized to the full screen width by the screen height less
                // dip2px(230), then center-cropped to fill that box. On success the scale
                // animation plays; on failure the shadow image is shown instead.
                Picasso.with(mContext).load(url).resize(SystemUtil.getScreenWidth(mContext), SystemUtil.getScreenHeight(mContext)-Util.dip2px(mContext, 230)).centerCrop().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(imageView).start();
                    }

                    @Override
                    public void onError() {
                        imageView.setImageResource(R.mipmap.shadow);
                    }
                });
            }
        }else {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // The existing params object is changed in place: the width becomes the screen width
            // and the height becomes the screen height less dip2px(280), a larger margin than the
            // 230 the image branch uses.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            params.width = SystemUtil.getScreenWidth(mContext);
            params.height = SystemUtil.getScreenHeight(mContext)-Util.dip2px(mContext, 280);
            // The ijk native libraries are loaded before the item reaches the player; the
            // adapter's constructors do the same, but only after their CPU check passes.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            videoView.setItem(mChat);
            videoView.startPlay();
            videoView.isPlaying();
            // Restarting on completion makes the cover video loop.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    videoView.startPlay();
                }
            });
            // Both volume channels are set to zero once the player is prepared, so the cover video
            // plays muted.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    iMediaPlayer.setVolume(0,0);
                }
            });
        }
    }

    /**
     * Picks one destination by testing the chat in a fixed order, and the first match wins: a
     * negative FromID, a nonzero ReferenceID, type 28, 29 or 30, more than one related item, a
     * file extra, and otherwise the HLS player.
     */
    @Override
    public void forChat(Chat chat){
        if(chat.FromID < 0 ){
            // A negative FromID becomes a positive event id, so -42 fetches event 42. Navigation
            // happens only when the callback's ret is 1, and it is posted through runOnUiThread so
            // it runs on the UI thread whichever thread delivers the callback.
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback(){
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });
        }else if(chat.ReferenceID != 0){
            // Same event lookup as above but keyed by the absolute ReferenceID; this branch is
            // reached only when FromID is zero or positive.
            EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback(){
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });
        }else if(chat.Type == 28 || chat.Type == 30 || chat.Type == 29){
            ActivityHelper.goItem(mContext, null, chat);
        }else if (chat.relationItems != null && chat.relationItems.size() > 1) {
            Long[] retIdArray = new Long[chat.relationItems.size()];
            AutoPlayActivity.goPlay(mContext, Util.toPrimitives(chat.relationItems.toArray(retIdArray)));
        } else if (chat.hasExtraInfo("file")) {
            // These extension checks run on PageUrl and are case-sensitive, unlike the lower-cased
            // FileUrl check in bindData. An upper-case ending therefore falls to the plain browser
            // branch.
            if ((chat.PageUrl != null) && (chat.PageUrl.endsWith("pdf"))) {
                // The signed URL is percent-encoded with Uri.encode so it stays a single query
                // parameter of the viewer page.
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "https://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
            } else if ((chat.PageUrl != null) && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx"))) {
                // Word, Excel and PowerPoint extensions open through an online viewer page rather
                // than loading the file directly, with the signed URL encoded the same way.
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
            } else {
                // Any other file opens the signed URL directly, under the back string as title.
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
            }
        } else {
            // An earlier branch already catches any nonzero ReferenceID, so here ReferenceID is
            // always zero: the chat's own ID is played and 0 is passed as the last argument.
            HLSPlayerActivity.play(mContext, mChannelId, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, chat.ReferenceID != 0 ? chat.ID : 0);
        }
    }


    @Override
    public CardView getView(){
        return cardView;
    }

    /**
     * Only a visible video view counts here, so cards bound to a cover image ignore start, pause
     * and release.
     */
    @Override
    public void start(){
        //画面切换后恢复视频播放
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.startPlay();
            play.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause(){
        //画面切换后暂停视频
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.pausePlay();
            // The play icon marks the paused state until start hides it.
            play.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the adapter's destroyItem before the card is removed from the pager.
     */
    @Override
    public void release(){
        //释放视频流
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }

}
