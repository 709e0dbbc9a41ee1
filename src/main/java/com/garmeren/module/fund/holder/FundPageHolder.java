/*
 * Builds one card view for an Event. The constructor inflates the card once, and bind fills in the
 * category, name, description and a cover that is either a Picasso image or a video view. A tap on
 * the card opens the last bound event, and the share button is set again on each bind so it
 * captures that call's event. start, pause and release drive playback only while the video view is
 * showing, which bind decides from the cover URL's suffix.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class FundPageHolder extends BasePageHolder<Event> {
    private CardView cardView;
    private IjkVideoView videoView;
    private ImageView imageView;
    private ImageView shareButton;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;
    private Event mEvent;

    public FundPageHolder(Activity activity, ViewGroup container, Long channelID) {
        this.mActivity = activity;
        this.mContainer = container;
        this.mChannelId = channelID;
        // Inflated with attachToRoot false, so the container only supplies layout params and the
        // card is added by whoever takes it from getView.
        final View view = LayoutInflater.from(activity).inflate(R.layout.fund_page_item_view, mContainer, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code that holds only the card view get back to this holder.
        cardView.setTag(this);
        videoView = (IjkVideoView) view.findViewById(R.id.cover_video_view);
        imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        shareButton = (ImageView) view.findViewById(R.id.share_btn);
        channelView = (TextView) view.findViewById(R.id.channel_name_view);
        nameView = (TextView) view.findViewById(R.id.fund_name_view);
        descView = (TextView) view.findViewById(R.id.fund_desc_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mEvent at click time, so the tap follows the most recent bind.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void bind(final Event event, int postion, int count) {
        this.mEvent = event;
        // Each text is set only when the event has a value, so a field without one keeps whatever
        // the view already showed.
        if (event.hasTransferInfo("category")) {
            channelView.setText(event.getTransferInfo("category"));
        }
        if (!TextUtils.isEmpty(event.DeviceName)) {
            nameView.setText(event.DeviceName);
        }
        if (!TextUtils.isEmpty(event.Description)) {
            descView.setText(event.Description);
        }
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // Non-image cover URLs are played as muted looping video
            if (!event.CoverUrl.toLowerCase().endsWith("png") && !event.CoverUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // The device check picks the Ijk player or the platform player before any path is
                // set.
                if (SystemUtil.checkCpuArchInfo())
                    videoView.setIjkPlayer();
                else
                    videoView.setAndroidPlayer();
                // Restarting on completion makes the clip play again from the start each time it
                // ends.
                videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer iMediaPlayer) {
                        videoView.start();
                    }
                });
                videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer iMediaPlayer) {
                        iMediaPlayer.setVolume(0, 0);
                    }
                });
                // The listeners are attached before the path is set, so both are in place when the
                // signed URL is opened.
                videoView.setVideoPath(TransferMgr.signUrl(event.CoverUrl));
            } else {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                // No resize is requested here, so the image is scaled by the view itself.
                Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).into(imageView);
            }
        }
        // Set on every bind so the share uses the final event parameter of that call, with the
        // same fixed id and type 1 as the header's share. Only ret 1 with a non-null Chat leads to
        // ShareHelper on the UI thread.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.DeviceName, event.Description, 1, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> list) {
                        if (ret == 1 && chat != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(event.DeviceName) ? event.DeviceName
                                    : event.Description, chat.getShareUrl(), !TextUtils.isEmpty(event.CoverUrl) ? TransferMgr.signUrl(event.CoverUrl) : null, chat.getAccountName(), "", null);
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

    /**
     * Starts playback only when the video view is showing. Image cards do nothing, and the result
     * is true either way.
     */
    @Override
    public boolean start() {
        if (videoView.getVisibility() == View.VISIBLE)
            videoView.start();
        return true;
    }

    /**
     * Pauses only when the video view is showing, so image cards are left alone.
     */
    @Override
    public void pause() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }
    }

    /**
     * Releases the player only when the video view is showing. After an image bind the video view
     * is hidden, and nothing is released.
     */
    @Override
    public void release() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }
}
