/*
 * Shows a local camera preview before entering a room and lets the user pick how to join.
 * onCreateView binds the views, then either starts the preview or asks for camera and microphone
 * permission, and wires the buttons. Each join button posts a TwilioRoomBuild event on the app's
 * EventBus, carrying a Chat with the room id, the account id and a Type: 0 from the video button,
 * -1 from the audio button, -2 from the visitor button. It then calls simpleReview with false. The
 * close button makes the same call and finishes the activity.
 */
package com.garmeren.module.multirtc.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.events.TwilioRoomBuild;
import com.garmeren.android.model.Chat;

public class ParticipantJoinRoomFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult to pick
     * out this request.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    private Button btnJoinVideo;
    private Button btnJoinAudio;
    private Button btnVisitorRtc;
    private ImageView closeBtn;
    private SurfaceView videoViewLoad;
    private View contentView;
    /**
     * Sent as AccountID in every join event and compared in initView with the configured
     * ACCOUNT_ID.
     */
    private long accountId;
    private Activity mActivity;
    private long roomid;
    /**
     * Created only in createAudioAndVideoTracks, which runs once both permissions are granted;
     * every click handler calls into it.
     */
    private RTCCore rtcCore;

    public static Fragment newInstance(long roomid, long accountId) {
        // The ids are stored in fields directly; the Bundle set as arguments carries nothing.
        ParticipantJoinRoomFragment fragment = new ParticipantJoinRoomFragment();
        fragment.accountId = accountId;
        fragment.roomid = roomid;
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.twilio_participant_fragment, container, false);
        // Reassigns the activity reference already taken in onAttach; the permission checks and
        // preview below use it.
        mActivity = getActivity();
        // Order matters: initView must find the views before loadLocalView hands videoViewLoad to
        // the preview and initListener attaches handlers.
        initView();
        loadLocalView();
        initListener();

        return contentView;
    }

    /**
     * 加载本地直播视图
     */
    private void loadLocalView() {
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone();
        } else {
            createAudioAndVideoTracks();
        }
    }

    /**
     * 检查摄像头和麦克风权限
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO);
        // True only when both camera and microphone are granted; either one missing sends
        // loadLocalView down the request path.
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // When a rationale should be shown for either permission, only a toast appears and no
        // request is made, so the preview is not started in that case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(getContext(),"permissions_needed", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    private void createAudioAndVideoTracks() {
        // simpleReview is called with true here on the preview SurfaceView, and with false in
        // every button handler.
        rtcCore = RTCProxy.newInstance(mActivity);
        rtcCore.simpleReview(mActivity, videoViewLoad, true);
    }

    /**
     * 选择加入方式
     */
    private void initListener() {

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls simpleReview with false on the preview before finishing the host activity.
                rtcCore.simpleReview(mActivity, videoViewLoad, false);
                mActivity.finish();
            }
        });

        btnJoinVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is posted first and simpleReview with false is called only afterwards.
                Chat chat = new Chat();
                chat.Type = 0;//进入房间
                chat.ID = roomid;
                chat.AccountID = accountId;
                EventBus.getBus().post(new TwilioRoomBuild(chat));
                rtcCore.simpleReview(mActivity,videoViewLoad, false);
            }
        });
        btnVisitorRtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Chat chat = new Chat();
                chat.Type = -2;//进入房间访客模式
                chat.ID = roomid;
                chat.AccountID = accountId;
                EventBus.getBus().post(new TwilioRoomBuild(chat));
                rtcCore.simpleReview(mActivity,videoViewLoad, false);
            }
        });
        btnJoinAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Chat chat = new Chat();
                chat.Type = -1;//进入房间音频模式
                chat.ID = roomid;
                chat.AccountID = accountId;
                EventBus.getBus().post(new TwilioRoomBuild(chat));
                rtcCore.simpleReview(mActivity,videoViewLoad, false);
            }
        });
    }

    private void initView(){
        btnJoinVideo = contentView.findViewById(R.id.btn_join_video);
        btnJoinAudio = contentView.findViewById(R.id.btn_join_audio);
        btnVisitorRtc = contentView.findViewById(R.id.btn_visitor_rtc);
        closeBtn = contentView.findViewById(R.id.close_btn);
        videoViewLoad = contentView.findViewById(R.id.video_view_load);
        if (accountId == AppConfiguration.get().ACCOUNT_ID){
            btnVisitorRtc.setVisibility(View.GONE);//本人不能选择访客
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // Starts true and is ANDed with each result, so any denial turns it false; an empty
            // grantResults array leaves it true.
            boolean cameraAndMicPermissionGranted = true;

            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                createAudioAndVideoTracks();
            } else {
                Toast.makeText(mActivity, "permissions_needed", Toast.LENGTH_LONG).show();
            }
        }
    }
}
