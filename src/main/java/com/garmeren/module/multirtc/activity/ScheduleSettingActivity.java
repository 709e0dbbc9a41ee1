/*
 * Lets the user set a scheduled chat's title, start date and time, duration, cover image and, when
 * editing, an audio-only flag. doSchedule opens it in create mode, where saving only returns the
 * values to the caller; editSchedule opens it in edit mode, where saving sends them through
 * ChatProxy and posts the change on EventBus. The calendar field holds the start time that both
 * pickers change and both save paths read. An edit with a newly picked image sends the fields
 * first, then uploads the image and attaches its URL to the chat the first reply returned.
 */
package com.garmeren.module.multirtc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleSettingActivity extends DefaultActivity {
    private ActionBar actionBar;
    private Button btnSavaSetting;
    private EditText edtDurationTime;
    private FontTextView tvStartDate;
    private FontTextView tvStartTime;
    /**
     * Holds the chosen start moment; seeded from the time extra and changed in place by the date
     * and time pickers, so each picker keeps the fields the other set.
     */
    private Calendar calendar;
    private DateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private ImageView ivCover;
    private ImageView changeCoverImg;
    /**
     * Cover source: a remote object key in edit mode, a local file path in create mode or after a
     * new photo is picked here.
     */
    private String path;
    /**
     * Set only when a photo is picked on this screen; non-empty means an edit save must upload the
     * image.
     */
    private String mLocalImagePath;
    private EditText edtTitle;
    private long time;
    private String title;
    private boolean isEdit;
    private String chatExtraInfo;
    private LinearLayout llAudioChange;
    private boolean hasAudioOnly;
    private CheckBox chekAudioOnly;
    /**
     * Server id of the chat being edited; -1 in create mode.
     */
    private long cId;
    private String durationTime;

    private static final String TIME_PATTERN = "HH:mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_setting);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Schedule Setting");
        }
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        title = intent.getStringExtra("title");
        // -1 marks a missing time, which is replaced below by the current time.
        time = intent.getLongExtra("time", -1);
        isEdit = intent.getBooleanExtra("edit", false);
        chatExtraInfo = intent.getStringExtra("chatExtraInfo");
        hasAudioOnly = intent.getBooleanExtra("hasAudioOnly", false);
        cId = intent.getLongExtra("cId", -1);
        durationTime = intent.getStringExtra("durationTime");
        if (time == -1) {
            time = System.currentTimeMillis();
        }
        // the saved time starts from the one shown to the user
        calendar.setTimeInMillis(time);
        // init must run after the extras are read, since initView and initLoadView branch on
        // isEdit, path and the other fields.
        init();
    }

    private void init() {
        initView();
        initLoadView();
        initListener();
    }

    private void initLoadView() {
        // The first date text uses this fixed pattern; once a date is picked, the text switches to
        // dateFormat's locale long style.
        String date = DateUtil.formatTime(time, "yyyy年MM月dd");
        tvStartDate.setText(date);
        String time = DateUtil.formatTime(this.time, TIME_PATTERN);
        tvStartTime.setText(time);
        edtDurationTime.setText(durationTime);
        if (!TextUtils.isEmpty(title)) {
            edtTitle.setText(title);
        }
        // With no cover path, the account's profile face is loaded as the cover, drawn on the UI
        // thread once the profile callback reports success.
        if (TextUtils.isEmpty(path)) {
            UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                FaceLoader.load(ivCover.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), ivCover.getLayoutParams().width, ivCover);
                            }
                        }
                    });
                }
            });
        } else {
            // Edit mode treats path as an object key whose URL is signed by TransferMgr; create
            // mode reads it as a local file.
            if (isEdit) {
                Picasso.with(this).load(TransferMgr.signUrl(path)).resize(ivCover.getLayoutParams().width, ivCover.getLayoutParams().height).centerCrop().into(ivCover);
            } else {
                Picasso.with(this).load(new File(path)).resize(ivCover.getLayoutParams().width, ivCover.getLayoutParams().height).centerCrop().into(ivCover);
            }
        }
        if (isEdit) {
            chekAudioOnly.setChecked(hasAudioOnly);
        }
    }

    private void initListener() {
        btnSavaSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode saves straight to the server; create mode only hands the values back
                // to the caller of doSchedule through the result intent.
                if (isEdit) {
                    changEditMessage();
                } else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // An empty duration or exactly "0" falls back to "60"; any other text is sent
                    // trimmed and is not checked to be a number.
                    if (TextUtils.isEmpty(edtDurationTime.getText().toString()) || edtDurationTime.getText().toString().equals("0")) {
                        bundle.putString("durationTime", "60");
                    } else {
                        bundle.putString("durationTime", edtDurationTime.getText().toString().trim());
                    }
                    bundle.putString("path", path);
                    bundle.putString("title", edtTitle.getText().toString().trim());
                    // Start time in epoch milliseconds, including any date or time picked on this
                    // screen.
                    bundle.putLong("time", calendar.getTime().getTime());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog cdp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change, so a time picked earlier is kept; the
                        // dialog opens on the calendar's current date.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        tvStartDate.setText(dateFormat.format(calendar.getTime()));
                        tvStartDate.setTag(dateFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                cdp.show(getFragmentManager(), "datePicker");
            }
        });
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        String time = timeFormat.format(calendar.getTime());
                        tvStartTime.setText(time);
                        tvStartTime.setTag(timeFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                tpd.show(getFragmentManager(), "timePicker");
            }
        });
        changeCoverImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker with request code 1; the picked photo comes back through
                // onActivityResult.
                PickPhotoActivity.pickPhoto(ScheduleSettingActivity.this, 1);
            }
        });
    }

    /**
     * Builds the edit request: title only when non-empty, takentime always from the calendar, and
     * the duration text times 60 under photoid, so "90" becomes 5400.
     */
    private void changEditMessage() {
        List<NameValue> params = NameValue.list();
        if (!TextUtils.isEmpty(edtTitle.getText().toString())) {
            params.add(new NameValue("title", edtTitle.getText().toString()));
        }
        params.add(new NameValue("takentime", calendar.getTime().getTime()));
        if (!TextUtils.isEmpty(edtDurationTime.getText().toString())) {
            params.add(new NameValue("photoid", Long.valueOf(edtDurationTime.getText().toString()) * 60));
        }
        // The audio-only tag is stripped and then added back only when checked, e.g. extra info
        // "#audioOnly" becomes "" when unchecked and " #audioOnly" when checked, while other text
        // is kept.
        if (TextUtils.isEmpty(chatExtraInfo)) {
            params.add(new NameValue("extrainfo", chekAudioOnly.isChecked() ? "#audioOnly" : ""));
        } else {
            String info = chatExtraInfo.replaceAll("#audioOnly", "");
            params.add(new NameValue("extrainfo", chekAudioOnly.isChecked() ? info + " #audioOnly" : info));
        }

        // Without a newly picked image a single request updates the chat; otherwise
        // postImageResource sends the fields first and the image afterwards.
        if (TextUtils.isEmpty(mLocalImagePath)) {
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, cId, params, new ChatCallback() {
                @Override
                public void callback(final Chat chat) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only on success is the change posted as a ChatChangedEvent with code
                            // 2 and the screen closed; otherwise it stays open with no message.
                            if (ret == 1) {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                Snackbar.make(edtTitle, "changed successful", Snackbar.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                }
            });
        } else {
            postImageResource(params);
        }
    }

    /**
     * Works in two stages: submit sends the fields and hands the returned chat to nextStep, which
     * uploads the image under a key built from the account id, that chat's ID and the current
     * time, then sends a second request setting fileurl to the uploaded object's download URL.
     */
    private void postImageResource(final List<NameValue> params) {
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                //上传图片
                String objectKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";

                final TransferMgr transferMgr = new TransferMgr(ScheduleSettingActivity.this);
                transferMgr.upload(objectKey, path, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long taskId, String filePath, final String objectKey) {
                        // The local image file is deleted once the upload succeeds, before its URL
                        // is attached to the chat.
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        final String imageUrl = transferMgr.getDownloadUrl(objectKey);
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", imageUrl));
                        params.add(new NameValue("tmp", System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> clist) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                            Snackbar.make(edtTitle, "changed successful", Snackbar.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            Snackbar.make(edtTitle, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // An upload failure shows a message and leaves the screen open; the
                    // first-stage changes already sent are not undone.
                    @Override
                    public void onFailure(Long taskId) {
                        Snackbar.make(edtTitle, R.string.add_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Adds a tmp timestamp like every request here, and runs the task on the UI thread only when
     * the reply reports success and carries a chat, giving the task that chat.
     */
    private void submit(final List<NameValue> params, final NextStepTask task) {
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(null, cId, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> clist) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (null != chat && null != task) {
                                task.nChat = chat;
                                task.nextStep();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Carries the chat returned by submit into the step that runs after it.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    private void initView() {
        btnSavaSetting = (Button) findViewById(R.id.btn_save_setting);
        edtDurationTime = (EditText) findViewById(R.id.edt_duration_time);
        tvStartDate = (FontTextView) findViewById(R.id.tv_start_date);
        tvStartTime = (FontTextView) findViewById(R.id.tv_start_time);
        ivCover = (ImageView) findViewById(R.id.iv_cover);
        changeCoverImg = (ImageView) findViewById(R.id.change_cover_img);
        edtTitle = (EditText) findViewById(R.id.edt_title);
        llAudioChange = (LinearLayout) findViewById(R.id.ll_audio_change);
        chekAudioOnly = (CheckBox) findViewById(R.id.check_audio_only);
        // Audio-only controls appear only in edit mode, matching that only changEditMessage reads
        // the checkbox.
        if (isEdit) {
            llAudioChange.setVisibility(View.VISIBLE);
            chekAudioOnly.setVisibility(View.VISIBLE);
        } else {
            llAudioChange.setVisibility(View.GONE);
            chekAudioOnly.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result with request code 2 is handled. The first photo becomes both
        // path and mLocalImagePath, so the next edit save uploads it, and an empty array changes
        // nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    path = photos[0];
                    mLocalImagePath = photos[0];
                    Picasso.with(this).load(new File(path)).resize(ivCover.getLayoutParams().width, ivCover.getLayoutParams().height).centerCrop().into(ivCover);
                }
            }
        }
    }

    /**
     * Starts create mode for a result with request code 51; cId is -1 and audio-only is false
     * since no chat exists yet.
     */
    public static void doSchedule(Activity activity, String path, String title, Long time, String durationTime) {
        Intent intent = new Intent(activity, ScheduleSettingActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        intent.putExtra("edit", false);
        intent.putExtra("hasAudioOnly", false);
        intent.putExtra("cId", -1);
        intent.putExtra("durationTime", durationTime);
        activity.startActivityForResult(intent, 51);
    }

    /**
     * Starts edit mode without awaiting a result; the outcome reaches others through the
     * ChatChangedEvent posted on save.
     */
    public static void editSchedule(Activity activity, Long cId, String path, String title, Long time, String durationTime, String chatExtraInfo, Boolean hasAudioOnly) {
        Intent intent = new Intent(activity, ScheduleSettingActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        intent.putExtra("edit", true);
        intent.putExtra("hasAudioOnly", hasAudioOnly);
        intent.putExtra("chatExtraInfo", chatExtraInfo);
        intent.putExtra("cId", cId);
        intent.putExtra("durationTime", durationTime);
        activity.startActivity(intent);
    }

}
