/*
 * Hosts a camera screen with three shutter modes held in flag: 0 for live video, 1 for live audio
 * and 2 for story. A shutter click always takes a photo first, then the photo callback either
 * starts a broadcast through goBroadcast or posts the photo path as a StoryCameraResultEvent.
 * Holding the shutter records a video through a MediaMuxerWrapper in mode 0, or shows a voice
 * popup in mode 1. Releasing it stops any recording and, after a one-second delay, reports the
 * video or closes the popup. cameraGLView is paused and resumed along with the fragment, and it
 * receives the video encoder through mMediaEncoderListener.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.media.record.CameraFrameLayout;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldProgressButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.gram.Gram2Event;
import com.garmeren.module.gram.GramEvent;

import java.io.File;
import java.io.IOException;

public class StoryCameraFragment extends Fragment {
    /**
     * Sets the fields directly and also copies them into the arguments Bundle, so that
     * onCreateView can restore them when the system recreates the fragment without calling this
     * factory.
     */
    public static StoryCameraFragment newInstance(Long eventId, int from, long followId) {
        StoryCameraFragment fragment = new StoryCameraFragment();
        fragment.mEventId = eventId;
        fragment.from = from;
        fragment.followId = followId;
        Bundle args = new Bundle();
        args.putSerializable("eventId", eventId);
        args.putInt("from", from);
        args.putLong("followId", followId);
        fragment.setArguments(args);
        return fragment;
    }

    private View storyButtomView;
    private View liveVideoBottomView;
    private View liveAudioBottomView;
    private CameraFrameLayout cameraLayout;
    private LinearLayout gramLayout;
    private ImageView gramImage;
    private View backBtn;
    private View settingBtn;
    private CameraGLView cameraGLView;
    private HoldProgressButton shutterBtn;
    private View switchCameraBtn;
    private View livevideoBtn;
    private View storyBtn;
    private View liveaudioBtn;
    private File photoFile;
    private File videoFile;
    private MediaMuxerWrapper mMuxer;
    private Long mEventId;
    /**
     * from is the screen that opened this fragment (FROM_MAP or FROM_CHAT); it is separate from
     * the mode-derived value that goBroadcast receives as its parameter.
     */
    private int from;
    private Long followId;
    private RoomChatBarHelper.MessageCallback mCallback;
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    /**
     * Current shutter mode, set by the three mode buttons. It starts at 1, so the shutter acts in
     * live audio mode until another mode button is pressed.
     */
    private int flag=1;
    /**
     * Created when the fragment is constructed and used only to delay the video result, the popup
     * dismissal and the broadcast launch.
     */
    private Handler uiHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // eventId is stored as Serializable because it is a nullable Long; followId is read
            // back with getLong, so a missing key gives 0.
            mEventId = (Long) args.getSerializable("eventId");
            from = args.getInt("from");
            followId = args.getLong("followId");
        }
        View rootView = inflater.inflate(R.layout.fragment_story_camera, container, false);
        storyButtomView = rootView.findViewById(R.id.story_bottom_view);
        liveVideoBottomView = rootView.findViewById(R.id.liveVideo_bottom_view);
        liveAudioBottomView = rootView.findViewById(R.id.center_bottom_view);
        gramLayout = (LinearLayout) rootView.findViewById(R.id.layout_chat);
        gramImage = (ImageView) rootView.findViewById(R.id.image_gram);

        cameraLayout = (CameraFrameLayout) rootView.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView) rootView.findViewById(R.id.camera_view);
        // 360x640 matches the size passed to MediaVideoEncoder in startRecording, so preview and
        // recorded frames share dimensions.
        cameraGLView.setCameraSize(360, 640);
        cameraLayout.setCameraView(cameraGLView);

        backBtn = rootView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });
        settingBtn = rootView.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        shutterBtn = (HoldProgressButton) rootView.findViewById(R.id.shutter_btn);
        shutterBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {
                // The file name comes from the current time in milliseconds, so each capture gets
                // a new file in the picture directory.
                photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis() + ".img");
                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        final Activity activity = getActivity();
                        // The photo can finish after the fragment is detached; with no activity,
                        // the result is dropped.
                        if (activity == null) {
                            return;
                        }
                        // Switches to the UI thread before acting on the result. Example: with
                        // flag 2 the photo path is posted with type 1, while with flag 0 the photo
                        // is taken but the result is a broadcast started as FROM_MAP.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (flag==0) {
                                    goBroadcast(FROM_MAP);


                                }else if(flag==1){
                                    goBroadcast(FROM_CHAT);
                                }else if(flag==2){
                                    EventBus.getBus().post(new StoryCameraResultEvent(photoFile.getAbsolutePath(), 1));
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onHoldStart(View v) {
                // Mode 2 has no hold action, so holding in story mode only shows progress.
                if(flag==1) {
                    VoiceRecordPopup.show(getActivity(), shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                        @Override
                        public void callback(String filePath, long time) {
                            if (mCallback != null) {
                                mCallback.voiceCallback(filePath, time);
                            }
                        }
                    });
                }else if(flag==0) {
                    startRecording();
                }
            }

            @Override
            public void onHoldEnd(View v) {
                // Called in every mode; stopRecording does nothing when no muxer is running, as in
                // audio or story mode.
                stopRecording();
                shutterBtn.setProgress(0);
                // Copies flag so that switching mode during the one-second delay does not change
                // which action runs.
                final int mode = flag;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mode==0) {

                            // Video results use type 3, photos use type 1. The delay gives the
                            // muxer time to finish the file after stopRecording.
                            EventBus.getBus().post(new StoryCameraResultEvent(videoFile.getAbsolutePath(), 3));
                        }else if(mode==1 ){

                            VoiceRecordPopup.dismiss();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onHoldMove(View v, float percent) {

            }
        });
        switchCameraBtn = rootView.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraGLView.switchCamera();
            }
        });

        livevideoBtn = rootView.findViewById(R.id.livevideo_btn);
        livevideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag=0;

                liveVideoBottomView.setVisibility(View.VISIBLE);
                storyButtomView.setVisibility(View.GONE);
                liveAudioBottomView.setVisibility(View.GONE);

            }
        });
        storyBtn = rootView.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag=2;

                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.VISIBLE);
                liveAudioBottomView.setVisibility(View.GONE);
            }
        });
        liveaudioBtn = rootView.findViewById(R.id.liveaudio_btn);
        liveaudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag=1;

                liveAudioBottomView.setVisibility(View.VISIBLE);
                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.GONE);
            }
        });
        // Only a postStyle that parses to exactly 1 replaces the settings and back buttons with
        // the gram layout. An empty value leaves the default buttons.
        if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1) {
            gramLayout.setVisibility(View.VISIBLE);
            gramImage.setVisibility(View.GONE);
            settingBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            gramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The event type follows the screen that opened the fragment: GramEvent for
                    // the map and Gram2Event for chat.
                    if (from == FROM_MAP)
                        EventBus.getBus().post(new GramEvent());
                    else if (from == FROM_CHAT)
                        EventBus.getBus().post(new Gram2Event(true));
                }
            });
        }
        return rootView;
    }

    // 创建直播
    private void goBroadcast(int from) {
        // The application context is kept, not the activity, because the launch runs later in a
        // delayed runnable.
        final Context context = getContext().getApplicationContext();
        // The callback reports whether the event behind postId can be posted; ret then chooses
        // which ids go to HLSRecorderActivity.
        ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
            @Override
            public void callback(final boolean ret, final Event event) {
                // Skips the launch when the fragment has already left its activity by the time the
                // check returns.
                if (getActivity() != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ret) {
                                // StoryCameraFragment.this.from is the opening screen, while the
                                // bare from is the parameter. From chat, the broadcast gets
                                // followId plus mEventId; otherwise it gets mEventId alone.
                                if (StoryCameraFragment.this.from == FROM_CHAT) {
                                    HLSRecorderActivity.goActivity(context, followId, mEventId, from);
                                } else {
                                    HLSRecorderActivity.goActivity(context, mEventId, null, from);
                                }
                            } else {
                                // When posting is refused, it falls back to the configured postId
                                // with no second id.
                                HLSRecorderActivity.goActivity(context, AppConfiguration.get().postId, null, from);
                            }
                        }
                    }, 200);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the GL view alongside the fragment releases the camera preview while the screen
        // is hidden; onResume restarts it.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraGLView.onResume();
    }

    private void startRecording() {
        try{
            // Each recording writes to a new time-stamped file in the video directory; videoFile
            // keeps pointing to the last one for the delayed result in onHoldEnd.
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            // for video capturing
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 640);
            // for audio capturing
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            // prepare must run before startRecording so both encoders are set up before capture
            // begins.
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
        }
    }

    /**
     * request stop recording
     */
    private void stopRecording() {
        // The null check and the reset to null make repeated calls do nothing until startRecording
        // builds a new muxer.
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * callback methods from encoder
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
                // Gives the GL view the video encoder so rendered camera frames can be fed to it;
                // audio encoders are ignored here.
                if (encoder instanceof MediaVideoEncoder)
                    cameraGLView.setVideoEncoder((MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
                // Detaches the encoder so the GL view stops passing frames to a finished
                // recording.
                if (encoder instanceof MediaVideoEncoder)
                    cameraGLView.setVideoEncoder(null);
        }
    };

}
