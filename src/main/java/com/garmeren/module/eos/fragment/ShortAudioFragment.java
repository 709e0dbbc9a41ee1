/*
 * Lets the user record a voice clip by holding a button. Starting a hold opens VoiceRecordPopup,
 * starts the ripple animation and starts a TimeHelper timer whose ticks fill the progress bar.
 * Ending the hold stops the timer, closes the popup, stops the ripple and resets the button and
 * the bar. When the popup reports a non-empty recording path, the path is posted on the EventBus
 * inside a MessageSubmitEvent. The fragment registers on the EventBus when its view is created and
 * unregisters in onDestroy.
 */
package com.garmeren.module.eos.fragment;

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
import android.widget.ProgressBar;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeStateListener;
import com.garmeren.android.events.MessageSubmitEvent;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.eos.view.WaterRippleView;

public class ShortAudioFragment extends Fragment {
    private Activity activity;
    private View contentView;
    private static final String TAG = "ShortAudioFragment";
    private HoldTextButton shutterBtn;
    private ImageView backBtn;
    private ProgressBar progressBarView;
    private WaterRippleView mWaveView;

    /**
     * Holds the last path reported by the popup. It is only written here and passed along in the
     * posted event.
     */
    private String mVoicePath;

    public static ShortAudioFragment newInstance() {
        Bundle bundle = new Bundle();
        ShortAudioFragment fragment = new ShortAudioFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.fragment_short_audio, container, false);
        activity = getActivity();
        // Paired with the unregister call in onDestroy.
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
            public void onHoldStart(View v) {
                // The button's selected state marks a recording in progress, so a second hold
                // start while one runs does nothing.
                if (!shutterBtn.isSelected()) {
                    VoiceRecordPopup.show(activity, shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                        @Override
                        public void callback(String voicePath, long second) {
                            if (!TextUtils.isEmpty(voicePath)) {
                                mVoicePath = voicePath;
                                // The event carries an empty first argument and the voice path as
                                // its second. The reported length in seconds is not used.
                                EventBus.getBus().post(new MessageSubmitEvent("", mVoicePath));
                            }
                        }
                    });
                    VoiceRecordPopup.setVisibility(false);

                    shutterBtn.setSelected(true);
                    mWaveView.start();
                    TimeHelper.setTimer(new TimeStateListener() {
                        @Override
                        public void TimeStateCallBack(int time) {

                            // The bar value is capped at 150: a tick of 200 sets 150, and a tick
                            // of 90 sets 90.
                            if (time>150){
                                progressBarView.setProgress(150);
                            }else {
                                progressBarView.setProgress(time);
                            }
                        }
                    });

                }

            }

            @Override
            public void onHoldEnd(View v) {
                // Undoes every step of hold start, clearing the selected flag and zeroing the bar
                // so the next hold starts fresh.
                TimeHelper.cancel();
                VoiceRecordPopup.dismiss();
                mWaveView.stop();
                shutterBtn.setSelected(false);
                progressBarView.setProgress(0);
            }

            @Override
            public void onClick(View v) {

            }

            @Override
            public void onHoldMove(View v, float distance) {

            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private void initView() {
        shutterBtn = (HoldTextButton) contentView.findViewById(R.id.shutter_btn);
        backBtn = (ImageView) contentView.findViewById(R.id.back_btn);
        progressBarView = (ProgressBar) contentView.findViewById(R.id.progress_view_state);
        mWaveView = (WaterRippleView) contentView.findViewById(R.id.water_rippleview);
        // The ripple is configured once here; the hold listener starts and stops it.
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
