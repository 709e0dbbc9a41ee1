/*
 * Voice-recording page of the story flow: holding the shutter button opens a VoiceRecordPopup and
 * starts a ripple animation, and releasing it cancels the TimeHelper timer, dismisses the popup,
 * stops the ripple and resets the button progress. When the popup reports a non-empty recording
 * path, the path goes out on the event bus as a StoryCameraResultEvent with type 2. The back and
 * camera buttons only post bus events. The fragment registers with the bus in onCreateView and
 * unregisters in onDestroy.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.SelectStroyOptionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldProgressButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.eos.view.WaterRippleView;

public class ShortStoryAudioFragment extends Fragment {

    private final static String TAG = "ShortStoryAudioFragment";
    private View contentView;
    private HoldProgressButton shutterBtn;
    /**
     * Set from the context in onAttach and again from getActivity in onCreateView; the popup is
     * shown against it.
     */
    private Activity activity;
    private ImageView backBtn;
    private ImageView cameraBtn;
    private WaterRippleView mWaveView;
    /**
     * Path of the last non-empty recording reported by the popup callback.
     */
    private String mVoicePath;

    public static ShortStoryAudioFragment newInstance() {
        Bundle args = new Bundle();
        ShortStoryAudioFragment fragment = new ShortStoryAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_shortstory_audio, container, false);
        activity = getActivity();
        EventBus.getBus().register(this);
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        shutterBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onClick(View v) {

            }

            @Override
            public void onHoldStart(View v) {
                // An empty or null path from the popup posts nothing; 2 is the type this page
                // uses, next to 1 for photos and 3 for videos in the camera page.
                VoiceRecordPopup.show(activity, shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String path, long duration) {
                        if (!TextUtils.isEmpty(path)) {
                            mVoicePath = path;
                            EventBus.getBus().post(new StoryCameraResultEvent(mVoicePath, 2));
                        }
                    }
                });
                VoiceRecordPopup.setVisibility(false);
                mWaveView.start();
            }

            @Override
            public void onHoldMove(View v, float percent) {

            }

            @Override
            public void onHoldEnd(View v) {
                // This teardown runs on every release, and setProgress(0) returns the hold button
                // to empty for the next press.
                TimeHelper.cancel();
                VoiceRecordPopup.dismiss();
                mWaveView.stop();
                shutterBtn.setProgress(0);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the host activity's hash code, tying the close request to this
                // activity instance.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new SelectStroyOptionEvent());
            }
        });
    }

    private void initView() {
        shutterBtn = (HoldProgressButton) contentView.findViewById(R.id.shutter_btn);
        backBtn = (ImageView) contentView.findViewById(R.id.back_btn);
        cameraBtn = (ImageView) contentView.findViewById(R.id.img_camera);
        mWaveView = (WaterRippleView) contentView.findViewById(R.id.water_rippleview);

        // Ripple set once when the view is built: 5000 ms duration, filled paint style, a fixed
        // colour and a decelerating interpolator; start and stop are driven by the hold listener.
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.FILL);
        mWaveView.setColor(Color.parseColor("#1AA1F3"));
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
