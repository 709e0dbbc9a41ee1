/*
 * Renders one square tile of a group call, showing the member's live camera video when RTCCore
 * reports an enabled camera track and the avatar otherwise. The name and avatar come from an
 * asynchronous profile request. mBoundAccountId records which account the tile currently shows, so
 * results that arrive after a rebind are dropped. setTileWidth sizes the tile, the video area and
 * the icon, and its width is also used for the avatar bitmap.
 */
package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.twilio.video.VideoView;

public class GroupRtcMemberItemHolder extends BaseViewHolder<Chat> {
    private final TextView tvUserName;
    private final ImageView userIcon;
    private Event mProfile;
    /**
     * Volatile because it is written in bindData and read from the profile callback and the
     * UI-thread runnable.
     */
    private volatile String mBoundAccountId;
    private int width;
    private final RTCCore rtcCore;
    private final LinearLayout videoLayout;

    public GroupRtcMemberItemHolder(View itemView, RTCCore rtcCore) {
        super(itemView);
        this.rtcCore = rtcCore;
        userIcon = itemView.findViewById(R.id.user_icon);
        tvUserName = itemView.findViewById(R.id.tv_user_name);
        videoLayout = itemView.findViewById(R.id.video_layout);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public synchronized void bindData(final Chat data) {
        // A recycled tile may still hold the previous member's video view and avatar, so both are
        // cleared first.
        videoLayout.removeAllViews();
        userIcon.setImageBitmap(null);
        final String boundAccountId = String.valueOf(data.getAccountId());
        mBoundAccountId = boundAccountId;
        if (rtcCore.cameraTrackEnabled(String.valueOf(data.getAccountId()))) {
            VideoView videoView = new VideoView(mActivity);
            // Tags the view with the account id string.
            videoView.setTag(String.valueOf(data.getAccountId()));
            userIcon.setVisibility(View.GONE);
            rtcCore.LoadSurfaceView(videoView, false);
            videoLayout.setVisibility(View.VISIBLE);
            // Uses the video layout's current size, so setTileWidth must have run before binding
            // for the video to fill the tile.
            videoLayout.addView(videoView, videoLayout.getLayoutParams().width, videoLayout.getLayoutParams().height);
        } else {
            userIcon.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
        }
        UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Compared by account id string, so rebinding the tile to the same account still
                // accepts the result.
                if (!boundAccountId.equals(mBoundAccountId)) {
                    return;
                }
                mProfile = event;
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because a rebind can happen between
                            // the callback and this runnable.
                            if (!boundAccountId.equals(mBoundAccountId)) {
                                return;
                            }
                            tvUserName.setText(event.FirstName);
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId().longValue()), width, userIcon);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void setTileWidth(int width) {
        // Makes the tile, video area and icon all width by width; for example, 300 gives a 300x300
        // tile.
        this.width = width;
        videoLayout.getLayoutParams().width = width;
        videoLayout.getLayoutParams().height = width;
        itemView.getLayoutParams().height = width;
        itemView.getLayoutParams().width = width;
        userIcon.getLayoutParams().width = width;
        userIcon.getLayoutParams().height = width;
    }
}
