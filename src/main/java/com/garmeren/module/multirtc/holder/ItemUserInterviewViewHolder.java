/*
 * Binds one participant tile of an interview call from a Chat entry. The entry's Message holds an
 * account id string, or the literal "null" for an empty slot. bindData first clears the shared
 * RTCCore's renderers from the SurfaceView. It then shows either the live camera or screen track,
 * or falls back to a fetched profile face and name. On the signed-in account's own tile, when the
 * RTCCore tag type is not -1, it also shows mute, camera-switch and video on/off controls that
 * drive RTCCore directly. Tapping the face icon posts the participant's Chat on the event bus.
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

public class ItemUserInterviewViewHolder extends BaseViewHolder {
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
     * Set once loadUserIcon has issued a profile request. The video-off toggle checks it so it
     * does not request the same profile again.
     */
    private boolean isLoaded = false;
    private int width;

    public ItemUserInterviewViewHolder(View view, final RTCCore rtcCore, boolean isHost) {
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
                if (!mchat.Message.equals("null")) {

                }
            }
        });
        changeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the state before toggling. With voice enabled, mute_on
                // is shown and voice is then turned off. With voice disabled, mute_off is shown
                // and voice is turned on.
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
                // Turning video off swaps the SurfaceView for the face icon, loading the profile
                // first if this holder has not fetched it yet. Turning video on reverses the swap.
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
                // Empty slots post nothing, so only a tile bound to a real participant sends its
                // Chat on the bus.
                if (!mchat.Message.equals("null")) {
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
    }


    /**
     * The entry currently bound. Listeners read this field when they fire, so they see the latest
     * binding, not the one current when they were created.
     */
    private Chat mchat;

    @Override
    public void bindData(Entry entry) {
        mchat = (Chat) entry;
        // Cleared first because the holder is reused. The SurfaceView may still carry renderers
        // from the participant it showed before.
        rtcCore.removeAllView(userCameraView);
        if (!mchat.Message.equals("null")) {
            ivNullRoom.setVisibility(View.GONE);
            rlUserView.setVisibility(View.VISIBLE);
            userCameraView.setTag(mchat.Message);
            // Video is shown if either the camera or the screen track of this account is enabled.
            // Only when both are off is the profile face fetched and shown instead.
            if (rtcCore.cameraTrackEnabled(mchat.Message) || rtcCore.screenTrackEnabled(mchat.Message)) {
                userCameraView.setVisibility(View.VISIBLE);
                ivUserIcon.setVisibility(View.GONE);
            } else {
                loadUserIcon();
                userCameraView.setVisibility(View.GONE);
                ivUserIcon.setVisibility(View.VISIBLE);
            }
            // The second argument is true only for another participant who is sharing their
            // screen; for the local account it is false even while sharing. For example, with
            // ACCOUNT_ID 7, a sharing tile for "7" passes false and a sharing tile for "9" passes
            // true.
            rtcCore.LoadSurfaceView(userCameraView, rtcCore.screenTrackEnabled(mchat.Message) && !mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)));
            // Local controls appear only on the signed-in user's own tile, and only when the tag
            // type is not -1. Every other tile hides them.
            if (mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && rtcCore.getTagType() != -1) {
                if (rtcCore.isOnlyVideo()) {
                    changeCamera.setVisibility(View.GONE);
                } else {
                    changeCamera.setVisibility(View.VISIBLE);
                }
                // The icons mirror the current RTCCore state, matching the click handlers: camera
                // on shows the white camera icon, and voice on shows mute_off.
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
            // An empty slot shows only the placeholder image. The face and the controls stay
            // inside the hidden rlUserView.
            ivNullRoom.setVisibility(View.VISIBLE);
            rlUserView.setVisibility(View.GONE);
            userCameraView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the profile for the bound account id, parsed with Long.valueOf, so Message must be
     * numeric here; a non-numeric value throws NumberFormatException. bindData calls this only
     * after checking that Message is not "null".
     */
    private void loadUserIcon() {
        isLoaded = true;
        // Captured so a late response can be recognised. If the holder has since been rebound to
        // another participant, the result is dropped instead of painting the wrong face and name.
        final String requestedId = mchat.Message;
        UserProxy.getInstance().getProfile(Long.valueOf(mchat.Message), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        // The face is sized from the icon's current width, which is 0 if the icon
                        // has not been laid out yet.
                        if (ret == 1 && requestedId.equals(mchat.Message)) {
                            FaceLoader.load(ivUserIcon.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), ivUserIcon.getWidth(), ivUserIcon);
                            userName.setText(event.getAccountName());
                        }
                    }
                });
            }
        });
    }


    @Override
    public void setTileWidth(int w) {
        width = w;
    }
}
