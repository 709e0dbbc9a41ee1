/*
 * Binds one square participant tile of a multi-user video call from a Chat entry. The entry's
 * Message is an account id string, or "null" for an empty slot. The adapter sets the tile size
 * through setTileWidth, which also sets the size of the profile face. bindData then detaches the
 * shared RTCCore's previous renderers from the SurfaceView and shows either live video or the
 * profile face and name. On the signed-in user's own tile, when the RTCCore tag type is not -1, it
 * also shows mute, camera-switch and video toggles that act on RTCCore directly. Tapping either
 * the video or the face posts the participant's Chat on the event bus.
 */
package com.garmeren.module.multirtc.holder;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.events.TwilioUserDataEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemUserVideoViewHolder extends BaseViewHolder {
    private final RTCCore rtcCore;
    private final boolean isHost;
    private final ImageView ivNullRoom;
    private final RelativeLayout rlUserView;
    private final SurfaceView userCameraView;
    private final LinearLayout llHostViewControl;
    private final ImageView changeVoice;
    private final ImageView changeCamera;
    private final ImageView ivUserIcon;
    private final ImageView changeVideo;
    private final TextView userName;
    /**
     * Becomes true once a profile request has gone out. The video-off toggle then skips fetching
     * again.
     */
    private boolean isLoaded = false;
    /**
     * Tile edge length from setTileWidth. It stays 0 until that method runs, and loadUserIcon uses
     * it as the face size.
     */
    private int width;

    public ItemUserVideoViewHolder(View view, final RTCCore rtcCore, boolean isHost) {
        super(view);
        this.isHost = isHost;
        this.rtcCore = rtcCore;
        ivNullRoom = view.findViewById(R.id.iv_null_room);
        rlUserView = view.findViewById(R.id.rl_user_view);
        userCameraView = view.findViewById(R.id.user_camera_view);
        llHostViewControl = view.findViewById(R.id.ll_host_view_control);
        changeVoice = view.findViewById(R.id.change_voice);
        changeCamera = view.findViewById(R.id.change_camera);
        ivUserIcon = view.findViewById(R.id.iv_user_icon);
        changeVideo = view.findViewById(R.id.change_video);
        userName = view.findViewById(R.id.user_name);
        userCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the live video of a real participant posts their Chat, just as tapping
                // the face does. Empty slots post nothing.
                if (!mchat.Message.equals("null")) {
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
        changeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon reflects the state before the toggle. Voice on shows mute_on and then
                // disables voice; voice off shows mute_off and then enables it.
                changeVoice.setImageResource(rtcCore.getVoiceEnable() ? R.mipmap.mute_on : R.mipmap.mute_off);
                rtcCore.changVoice(!rtcCore.getVoiceEnable());
            }
        });

        changeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtcCore.changeCamera(userCameraView);
            }
        });

        changeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching the camera off shows the face icon in place of the video, fetching the
                // profile first if this holder has not done so. Switching it back on restores the
                // video view.
                if (rtcCore.isCameraEnable()) {
                    if (!isLoaded) {
                        loadUserIcon();
                    }
                    rtcCore.changeVideo(false);
                    changeVideo.setImageResource(R.mipmap.ic_videocam_off_black);
                    userCameraView.setVisibility(View.GONE);
                    ivUserIcon.setVisibility(View.VISIBLE);
                } else {
                    rtcCore.changeVideo(true);
                    changeVideo.setImageResource(R.mipmap.ic_videocam_white);
                    userCameraView.setVisibility(View.VISIBLE);
                    ivUserIcon.setVisibility(View.GONE);
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mchat.Message.equals("null")) {
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
    }


    /**
     * The bound entry. Click handlers read it when they fire, so after rebinding they act on the
     * new participant.
     */
    private Chat mchat;

    @Override
    public void bindData(Entry entry) {
        mchat = (Chat) entry;
        // Runs before anything else because a reused holder's SurfaceView may still be attached to
        // the previous participant's track.
        rtcCore.removeAllView(userCameraView);
        if (!mchat.Message.equals("null")) {
            ivNullRoom.setVisibility(View.GONE);
            rlUserView.setVisibility(View.VISIBLE);
            userCameraView.setTag(mchat.Message);
            // The face is fetched only when both the camera track and the screen track of this
            // account are off.
            if (rtcCore.cameraTrackEnabled(mchat.Message) || rtcCore.screenTrackEnabled(mchat.Message)) {
                userCameraView.setVisibility(View.VISIBLE);
                ivUserIcon.setVisibility(View.GONE);
            } else {
                loadUserIcon();
                userCameraView.setVisibility(View.GONE);
                ivUserIcon.setVisibility(View.VISIBLE);
            }
            // Passes true only for someone else's screen share. For example, with ACCOUNT_ID 7,
            // "9" sharing gives true, while "7" sharing gives false.
            rtcCore.LoadSurfaceView(userCameraView, rtcCore.screenTrackEnabled(mchat.Message) && !mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)));
            // Controls appear only on the signed-in user's own tile, and only when the tag type is
            // not -1.
            if (mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && rtcCore.getTagType() != -1) {
                if (rtcCore.isOnlyVideo()) {
                    changeCamera.setVisibility(View.GONE);
                } else {
                    changeCamera.setVisibility(View.VISIBLE);
                }
                // The starting icons follow RTCCore state, using the same mapping as the click
                // handlers.
                changeVideo.setImageResource(rtcCore.isCameraEnable() ? R.mipmap.ic_videocam_white : R.mipmap.ic_videocam_off_black);
                if (rtcCore.getVoiceEnable()) {
                    changeVoice.setImageResource(R.mipmap.mute_off);
                } else {
                    changeVoice.setImageResource(R.mipmap.mute_on);
                }

                llHostViewControl.setVisibility(View.VISIBLE);
            } else {
                llHostViewControl.setVisibility(View.GONE);
            }

        } else {
            // An empty slot hides the whole user view and shows only the placeholder image.
            ivNullRoom.setVisibility(View.VISIBLE);
            rlUserView.setVisibility(View.GONE);
            userCameraView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses Message with Long.valueOf, so it must hold a numeric id; bindData reaches this only
     * for slots whose Message is not "null".
     */
    private void loadUserIcon() {
        isLoaded = true;
        UserProxy.getInstance().getProfile(Long.valueOf(mchat.Message), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        // Only ret 1 paints. The face is drawn at the stored tile width rather
                        // than the icon's measured size, so a 320-pixel tile requests a 320-pixel
                        // face.
                        if (ret == 1) {
                            FaceLoader.load(ivUserIcon.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), width, ivUserIcon);
                            userName.setText(event.getAccountName());
                        }
                    }
                });
            }
        });
    }


    @Override
    public void setTileWidth(int w) {
        // Makes the tile square: the whole item, the SurfaceView and the face icon all become w by
        // w, so 240 gives three 240x240 views. Only layout params change, so the new size takes
        // effect when the views are next laid out.
        width = w;
        userCameraView.getLayoutParams().width = w;
        userCameraView.getLayoutParams().height = w;
        itemView.getLayoutParams().width = w;
        itemView.getLayoutParams().height = w;
        ivUserIcon.getLayoutParams().width = w;
        ivUserIcon.getLayoutParams().height = w;

    }
}
