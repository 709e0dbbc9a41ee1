/*
 * Shows a full-width, undimmed dialog that starts recording voice as soon as it opens, drawing the
 * waveform and timing it with a chronometer. It then lets the user send the recording, the
 * recognized text, or both through a VoiceCallback. One popup at a time is reachable through a
 * static field: show builds and initializes it, the static helpers act on it, and dismiss tears it
 * down. The recording presenter reports the saved file path through success; that path either goes
 * straight to the callback or is handed to VoicePlayService for recognition, whose text comes back
 * through the event bus into the editable field. init must run in its fixed order, because later
 * steps use the inflated view and bound fields.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.view.voicerecord.RecordStateCallback;
import com.garmeren.android.view.voicerecord.RecordingPresenter;
import com.garmeren.android.view.voicerecord.WaveSurfaceView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ZidanVoiceRecordPopup {
    private Activity activity;
    private View mainView;
    /**
     * Defaults to true. In hold-to-talk mode, true sends a finished recording straight to the
     * callback, while false sends it for recognition and shows the speaker controls instead.
     */
    private boolean activeFlag=true;
    private final boolean isHoldOn;//是否  按钮是按住说话  true，按住说话  false，普通语音
    private VoiceCallback mCallback;
    private View contentView;
    private WaveSurfaceView visualizerView;
    private Chronometer chronometerTimeView;
    private ImageView ivClose;
    private LinearLayout llSpeakerControl;
    private LinearLayout llRecordControl;
    private TextView tvTipSpeaker;
    private TextView tvSendTextWithVoice,tvSendText;
    private String mPath;
    private EditText tvTranslate;
    /**
     * Holds only the latest popup: show overwrites it, and dismiss sets it back to null so later
     * static calls do nothing.
     */
    private static ZidanVoiceRecordPopup instance;
    private Dialog popup;
    private RecordingPresenter presenter;

    private ZidanVoiceRecordPopup(Activity activity, View mainView, boolean isHoldOn,VoiceCallback callback) {
        this.activity = activity;
        this.mainView = mainView;
        this.isHoldOn = isHoldOn;
        this.mCallback=callback;
    }

    public static void show(Activity activity, View mainView, boolean isHoldOn,VoiceCallback callback) {
        instance = new ZidanVoiceRecordPopup(activity, mainView, isHoldOn,callback);
        instance.init();
    }

    /**
     * Unregisters from the bus and destroys the presenter before closing the dialog. The
     * presenter's success and failed callbacks also end here.
     */
    public static void dismiss() {
        if (instance != null) {
            instance.onDestroy();
            if (instance.popup != null && instance.popup.isShowing()) {
                instance.popup.dismiss();
            }
            instance = null;
        }
    }

    /**
     * Ends a hold-to-talk recording in two steps: Stop(0) right away and Stop(2) after 2000 ms on
     * a timer thread. It then swaps the controls according to activeFlag.
     */
    public static void dealWith(){
        if (instance != null) {
            instance.presenter.Stop(0);
            instance.chronometerTimeView.stop();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread two seconds later, when the popup may already have
                    // been dismissed and instance cleared.
                    if(instance!=null) {
                        instance.presenter.Stop(2);
                    }
                    // Cancelling ends the timer's background thread after its single run.
                    timer.cancel();
                }

            },2000);

            instance.llRecordControl.setVisibility(View.GONE);
            // Mirrors the choice made in success: the inactive case shows the speaker controls for
            // sending text, and the active case shows only the tip.
            if(!instance.activeFlag){
                instance.llSpeakerControl.setVisibility(View.VISIBLE);
                instance.tvTipSpeaker.setVisibility(View.GONE);
            }else {
                instance.llSpeakerControl.setVisibility(View.GONE);
                instance.tvTipSpeaker.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onDestroy() {
        EventBus.getBus().unregister(this);
        if (presenter != null) presenter.destroy();
    }

    public static void setActive(boolean active){
        if (instance != null && instance.activeFlag!=active) {
            instance.activeFlag=active;
        }
    }

    public void init() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.zidan_voice_popup, null);
        EventBus.getBus().register(this);
        initView();
        Initialization();
        initListener();
        initRecording();

    }

    /**
     * The tag on llRecordControl marks whether a tap on it may still stop recording. It is true in
     * normal mode and false in hold-to-talk mode, which stops through dealWith instead.
     */
    private void Initialization() {
                     //显示的内容
        if(!isHoldOn){
            llRecordControl.setVisibility(View.VISIBLE);
            llRecordControl.setTag(true);
            llSpeakerControl.setVisibility(View.GONE);
            tvTipSpeaker.setVisibility(View.GONE);
        }else {
            llRecordControl.setTag(false);
            llRecordControl.setVisibility(View.GONE);
            llSpeakerControl.setVisibility(View.GONE);
            tvTipSpeaker.setVisibility(View.VISIBLE);
        }
        popup = new Dialog(activity, R.style.dialog_background);
        popup.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        popup.setCanceledOnTouchOutside(false);

        Window win = popup.getWindow();
                        //设置Window弹出窗体的宽高
        if (win != null) {
            // A dim amount of zero leaves the activity behind the dialog fully visible.
            win.setDimAmount(0);
            WindowManager.LayoutParams lp= win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Pushes the changed attributes back to the window so the full-width layout takes
            // effect.
            popup.onWindowAttributesChanged(lp);
        }
        popup.show();
        if (visualizerView != null) {
            visualizerView.setLine_off(42);
            // Drawing the surface on top with a translucent format lets the waveform show over the
            // dialog without an opaque background.
            visualizerView.setZOrderOnTop(true);
            visualizerView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    private void initView() {
        visualizerView = (WaveSurfaceView) contentView.findViewById(R.id.visualizer_view);
        chronometerTimeView = (Chronometer) contentView.findViewById(R.id.chronometer_time_view);
        llSpeakerControl = (LinearLayout) contentView.findViewById(R.id.ll_speaker_control);
        llRecordControl = (LinearLayout) contentView.findViewById(R.id.ll_record_control);
        ivClose = (ImageView) contentView.findViewById(R.id.iv_close);
        tvSendTextWithVoice = (TextView)contentView.findViewById(R.id.tv_send_text_with_voice);
        tvSendText =(TextView)contentView.findViewById(R.id.tv_send_text);
        tvTipSpeaker=(TextView)contentView.findViewById(R.id.tv_tip_speaker);
        tvTranslate =(EditText)contentView.findViewById(R.id.tv_translate);

    }

    /**
     * Recording begins immediately after the presenter is created, so the popup is recording from
     * the moment it appears.
     */
    private void initRecording() {
        presenter = new RecordingPresenter(activity, visualizerView, new RecordStateCallback() {
            @Override
            public void loading() {

            }

            @Override
            public void success(final String path) {
                mPath=path;
                if(isHoldOn){
                    if(!activeFlag){

                        Intent intent = new Intent(activity, VoicePlayService.class);
                        intent.putExtra("url", mPath);
                        intent.putExtra("action", VoicePlayService.ACTION_RECOGNIZE);
                        activity.startService(intent);
                    }else {
                        // The duration comes from the chronometer's displayed text, so it is whole
                        // seconds as shown on screen.
                        mCallback.callback(mPath,"",Long.valueOf(getChronometerSeconds(chronometerTimeView)));
                        dismiss();
                    }
                }else {
                    Intent intent = new Intent(activity, VoicePlayService.class);
                    intent.putExtra("url", mPath);
                    intent.putExtra("action", VoicePlayService.ACTION_RECOGNIZE);
                    activity.startService(intent);
                    llRecordControl.setVisibility(View.GONE);
                    llSpeakerControl.setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void failed(String msg) {
                // The popup is closed first, and the toast then uses the still-valid activity.
                dismiss();
                Toast.makeText(activity,"failed", Toast.LENGTH_SHORT).show();
            }
        });
        startRecord();
    }

    private void startRecord() {
        if (presenter != null) {
            presenter.StartReg();
            // Resetting the base to now makes the chronometer count up from zero for this
            // recording.
            chronometerTimeView.setBase(SystemClock.elapsedRealtime());
            chronometerTimeView.start();
            // The presenter's title is the account id turned into a string.
            String  titleName=""+AppConfiguration.get().ACCOUNT_ID;
            presenter.steTitle(titleName);
        }
    }


    private void initListener() {
        ivClose.setOnClickListener(new View.OnClickListener() {//语音消息，关闭键
            @Override
            public void onClick(View v) {
                if (!isHoldOn) {
                    // In normal mode, stops the recorder only if it is still marked as running;
                    // hold-to-talk mode skips this step.
                    if(llRecordControl.getTag()!=null && (boolean)llRecordControl.getTag()) {
                        presenter.Stop(0);
                    }
                }
                presenter.clearFiles();
                presenter.clidview();
                // Deletes any saved recording, so closing the popup discards it.
                if(mPath!=null){
                    File file=new File(mPath);
                    if(file.exists()){
                        file.delete();
                    }
                }
                dismiss();
            }
        });

        tvSendText.setOnClickListener(new View.OnClickListener() {//只发文字
            @Override
            public void onClick(View v) {
                // Sends the text alone, with an empty path and a duration of 0.
                mCallback.callback("",tvTranslate.getText().toString(),0l);
                presenter.clidview();
                dismiss();
            }
        });
        tvSendTextWithVoice.setOnClickListener(new View.OnClickListener() {//发语音和文字
            @Override
            public void onClick(View v) {
                // Does nothing until success has stored a recording path.
                if(!TextUtils.isEmpty(mPath)){
                    mCallback.callback(mPath,tvTranslate.getText().toString(), Long.valueOf(getChronometerSeconds(chronometerTimeView)));
                    presenter.clidview();
                    dismiss();
                }
            }
        });
        llRecordControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is cleared so further taps are ignored. Stopping then follows the same
                // two-step timing as dealWith.
                if(llRecordControl.getTag()!=null && (boolean)llRecordControl.getTag()) {
                chronometerTimeView.stop();
                    presenter.Stop(0);
                    llRecordControl.setTag(false);
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            presenter.Stop(2);
                            timer.cancel();
                        }

                    },2000);
                }
            }
        });
    }


    /**
     * Only false has an effect, and it just closes the dialog. Unlike dismiss, it leaves the bus
     * registration, the presenter and instance in place.
     */
    public static void setVisibility(boolean visibility) {
        if (!visibility)
            instance.popup.dismiss();
    }

    public interface VoiceCallback {
        void callback(String path, String text,long seconds);
    }

/**
 * Receives recognized speech from the event bus. A null text is ignored, so the field keeps its
 * current content.
 */
@Subscribe
    public void whenSpeechRecognize(SpeechRecognizeEvent event) {
        if (event.text != null)
            tvTranslate.setText(event.text);
    }
   /**
    * Converts the chronometer text to seconds by its length. A 7-character "H:MM:SS" such as
    * "1:02:03" gives 3600+120+3 = 3723. A 5-character "MM:SS" such as "01:30" gives 90. Any other
    * length returns "0".
    */
   public static String getChronometerSeconds(Chronometer ch) {
        String string = ch.getText().toString();
        if (string.length() == 7) {
            String[] s = string.split(":");
            int time = Integer.parseInt(s[0]) * 3600 + Integer.parseInt(s[1]) * 60 + Integer.parseInt(s[2]);
            return String.valueOf(time);
        } else if (string.length() == 5) {
            String[] s = string.split(":");
            int time = Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
            return String.valueOf(time);
        }
        return String.valueOf(0);
    }
}
