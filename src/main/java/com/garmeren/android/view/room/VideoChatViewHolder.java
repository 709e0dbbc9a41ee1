/*
 * Renders a video chat message as a cover thumbnail, a play button and a duration, and opens the
 * video on tap. bindData picks the video source from FileUrl and AudioUrl and starts a
 * VideoThumbLoader. The loader's bitmap or file results come back as Handler messages, and
 * handleMessage applies them to videoCoverView. The loader field tracks the running loader so the
 * next bind can stop it. executeClick uses the same source rule to open the player.
 */
package com.garmeren.android.view.room;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.VideoThumbLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class VideoChatViewHolder extends BaseChatViewHolder {
    public ImageView playBtnView;
    public ImageView videoCoverView;
    public TextView durationView;

    public VideoChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        playBtnView = (ImageView)tile.findViewById(R.id.video_play_btn);
        videoCoverView = (ImageView)tile.findViewById(R.id.video_content_view);
        durationView = (TextView)tile.findViewById(R.id.duration_view);

    }

    private VideoThumbLoader loader;
    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        // goItemBtn shows only for state 0, and getExtraAction adds detail only for other states,
        // so one of the two is offered.
        if(chat.state == 0){
            goItemBtn.setVisibility(View.VISIBLE);
        }else {
            goItemBtn.setVisibility(View.GONE);
        }

        // PhotoID is the value formatted as the duration text.
        durationView.setText(DateUtil.getDurationTime(chat.PhotoID.intValue()));

        // Stops the loader started by a previous bind before a new one starts, so only the newest
        // loader is tracked.
        if (loader != null) {
            loader.triggerStop();
            loader = null;
        }
        // An integer FileUrl means the address is in AudioUrl, a FileUrl starting with http is
        // signed by TransferMgr, and anything else is a local path. For example, "17" uses
        // AudioUrl and "/sdcard/v.mp4" is used unchanged.
        String url = Util.isInteger(chat.FileUrl) ? chat.AudioUrl : chat.FileUrl.startsWith("http") ? TransferMgr.signUrl(chat.FileUrl) : chat.FileUrl;
        new VideoThumbLoader(url, new VideoThumbLoader.LoadCallback() {

            @Override
            public void initial(VideoThumbLoader loader) {
                // The loader reports itself here and finish clears the field, so loader holds it
                // only until it finishes.
                VideoChatViewHolder.this.loader = loader;
            }

            @Override
            public void callback(Bitmap bitmap) {
                // Results go through uiHandler instead of being applied here, so view updates run
                // on the holder's looper. what 0 carries a Bitmap and what 1 carries a File.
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
                VideoChatViewHolder.this.loader = null;
            }
        }).load();


    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                videoCoverView.setImageBitmap(bitmap);

            } else if (msg.what == 1) {
                File file = (File) msg.obj;
                // A file result is decoded by Picasso, resized to the cover view's layout size and
                // center-cropped.
                Picasso.with(itemView.getContext()).load(file).resize(videoCoverView.getLayoutParams().width,
                        videoCoverView.getLayoutParams().height).centerCrop().into(videoCoverView);
            }
        }
    };

    @Override
    protected void configClick() {
        playBtnView.setOnClickListener(itemClickListener);
        videoCoverView.setOnClickListener(itemClickListener);
        durationView.setOnClickListener(itemClickListener);
        playBtnView.setOnLongClickListener(this);
        videoCoverView.setOnLongClickListener(this);
        durationView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            // Uses the same source rule as bindData and opens ContainerActivity with 12 only for a
            // non-empty result. For example, an integer FileUrl whose AudioUrl is empty opens
            // nothing.
            String videoUrl = Util.isInteger(chat.FileUrl) ? chat.AudioUrl : chat.FileUrl.startsWith("http") ? TransferMgr.signUrl(chat.FileUrl) : chat.FileUrl;
            if (!TextUtils.isEmpty(videoUrl)) {
                ContainerActivity.go(itemView.getContext(), 12, videoUrl);
            }
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> actionList = NameValue.list();
        if (chat.state != 0){
            actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        }
        return actionList;
    }
}
