/*
 * Camera page of the story flow that takes photos, records short videos and opens pickers, then
 * reports each result path on the event bus as a StoryCameraResultEvent (1 for photos, 3 for
 * videos). A click on the hold button captures a still through CameraGLView; a hold builds a
 * MediaMuxerWrapper with video and audio encoders, and the encoder listener links the video
 * encoder to the camera view while it runs. Releasing stops the muxer and posts the video path a
 * second later. onPause and onResume pass through to the camera view, and onActivityResult turns
 * photo and video results into the same events.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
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
import com.garmeren.android.widget.HoldProgressButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.gram.Gram2Event;
import com.garmeren.module.gram.GramEvent;

import java.io.File;
import java.io.IOException;

public class ShortStoryCameraFragment extends Fragment {

    /**
     * Event id from the arguments; boxed so it can be null, which is why it is stored with
     * putSerializable.
     */
    private Long mEventId;
    private View backBtn, settingBtn, switchCameraBtn;
    private CameraGLView cameraGLView;
    private CameraFrameLayout cameraLayout;
    private HoldProgressButton shutterBtn;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; used for the delayed video result and in goBroadcast.
     */
    private Handler uiHandler = new Handler();
    /**
     * Target files of the last capture; each new capture or pick replaces them, and the delayed
     * video post reads videoFile when it runs.
     */
    private File photoFile, videoFile;
    private MediaMuxerWrapper mMuxer;
    private ImageView select_photo;
    private ImageView select_video;
    private Long followId;
    /**
     * One of FROM_MAP or FROM_CHAT; any other value makes the gram click do nothing and sends
     * goBroadcast down the non-chat branch.
     */
    private int from;
    private LinearLayout gramLayout;
    private ImageView gramImage;

    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;

    /**
     * Arguments are kept in a Bundle as well as in fields, so they survive fragment recreation.
     */
    public static ShortStoryCameraFragment newInstance(Long mEventId, int from, long followId) {
        ShortStoryCameraFragment fragment = new ShortStoryCameraFragment();
        fragment.mEventId = mEventId;
        fragment.from = from;
        // The primitive long is boxed here, so followId is never null after newInstance.
        fragment.followId = followId;
        Bundle args = new Bundle();
        args.putSerializable("eventId", mEventId);
        args.putInt("from", from);
        args.putLong("followId", followId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // These reads overwrite the fields whenever arguments exist; a missing from or followId
        // key reads as 0, and a from of 0 is FROM_MAP.
        Bundle args = getArguments();
        if (args != null) {
            mEventId = (Long) args.getSerializable("eventId");
            from = args.getInt("from");
            followId = args.getLong("followId");
        }
        View view = inflater.inflate(R.layout.fragment_shortstory_camera, container, false);
        gramLayout = (LinearLayout) view.findViewById(R.id.layout_chat);
        gramImage = (ImageView) view.findViewById(R.id.image_gram);
        cameraLayout = (CameraFrameLayout) view.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView) view.findViewById(R.id.camera_view);
        // Preview size of 360 by 640 matches the width and height startRecording passes to the
        // video encoder.
        cameraGLView.setCameraSize(360, 640);
        cameraLayout.setCameraView(cameraGLView);
        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });
        settingBtn = view.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        select_photo = (ImageView) view.findViewById(R.id.select_photo);
        select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickOnlyPhoto(getActivity(), 1, 1);
            }
        });
        select_video = (ImageView) view.findViewById(R.id.select_video);
        select_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideo(getActivity());
            }
        });
        shutterBtn = (HoldProgressButton) view.findViewById(R.id.shutter_btn);
        shutterBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {
                // Each click writes to a new file in the picture directory named by the current
                // time in milliseconds with an .img suffix.
                photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis()
                        + ".img");
                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        // The photo callback may arrive off the main thread, so the result is
                        // posted on the UI thread, unless the fragment has been detached by then.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getBus().post(new StoryCameraResultEvent(photoFile.getAbsolutePath(), 1));
                            }
                        });
                    }
                });
            }

            @Override
            public void onHoldStart(View v) {
                startRecording();
            }

            @Override
            public void onHoldMove(View v, float percent) {

            }

            @Override
            public void onHoldEnd(View v) {
                stopRecording();
                shutterBtn.setProgress(0);

                // The video result is posted 1000 ms after stopping rather than at once; videoFile
                // is read when the runnable runs, not when it is scheduled.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(
                                new StoryCameraResultEvent(videoFile.getAbsolutePath(), 3));
                    }
                }, 1000);
            }
        });
        switchCameraBtn = view.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraGLView.switchCamera();
            }
        });

        // Only a postStyle that parses to 1 switches to the gram layout, hiding the gram image,
        // setting and back buttons; an empty postStyle keeps the normal layout, and one that is
        // not a number makes parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1) {
            gramLayout.setVisibility(View.VISIBLE);
            gramImage.setVisibility(View.GONE);
            settingBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            gramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (from == FROM_MAP) {
                        EventBus.getBus().post(new GramEvent());
                    } else if (from == FROM_CHAT){
                        EventBus.getBus().post(new Gram2Event(true));
                    }
                }
            });
        }

        return view;
    }

    private RoomChatBarHelper.MessageCallback mCallback;
    /**
     * Asks ActivityHelper whether the event can be posted to, then, 200 ms after the answer and
     * only if the fragment was still attached at callback time, opens HLSRecorderActivity with the
     * given mode. On success, chat launches pass followId and the event id and other launches the
     * event id and null; on failure the configured postId is used with null. The application
     * context is taken before the check, so the launch uses it rather than the fragment's
     * activity.
     */
    private void goBroadcast(final int mode) {
        final Context context = getContext().getApplicationContext();
        ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
            @Override
            public void callback(final boolean ret, Event event) {
                if (getActivity() != null){
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ret) {
                                if (from == FROM_CHAT) {
                                    HLSRecorderActivity.goActivity(context, followId, mEventId, mode);
                                } else {
                                    HLSRecorderActivity.goActivity(context, mEventId, null, mode);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(context, AppConfiguration.get().postId, null, mode);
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
        // The camera view is paused and resumed together with the fragment, so its lifecycle
        // follows the fragment's.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraGLView.onResume();
    }

    /**
     * Only video encoders matter here: a prepared one is handed to the camera view and cleared
     * again when it stops; the audio encoder's events pass through untouched.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener
            = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraGLView.setVideoEncoder(null);
            }
        }
    };

    /**
     * Runs on each hold start: a new .vod file in the video directory named by the current time, a
     * fresh muxer for it, then a video encoder at 360 by 640 and an audio encoder, both built
     * against that muxer. The encoders are not kept in fields, only the muxer is, and the muxer is
     * prepared once both encoders exist. An IOException ends the attempt without further action,
     * leaving any muxer already assigned in place.
     */
    private void startRecording() {
        final int width = 360;
        final int height = 640;
        try {
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis() + ".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, width, height);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
        }
    }

    /**
     * The null check makes a release without a started muxer do nothing, and clearing the field
     * means the next hold builds a new muxer.
     */
    private void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Request code 2 reads the photos string array and 10
        // reads the videos array; in each, only the first path is used, and an empty array posts
        // nothing. For example a videos array of two paths posts a type 3 event for the first.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    photoFile = new File(photos[0]);
                    EventBus.getBus().post(new StoryCameraResultEvent(photoFile.getAbsolutePath(), 1));
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    videoFile = new File(videos[0]);
                    EventBus.getBus().post(new StoryCameraResultEvent(videoFile.getAbsolutePath(), 3));
                }
            }
        }
    }
}
