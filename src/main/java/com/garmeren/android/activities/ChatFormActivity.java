/*
 * Shows one form whose layout and submit action depend on the form type in the launching intent:
 * live video or live audio settings, or a new chat post carrying a short video, a picture, a link
 * or a remuxed video link. The two live forms only pack the entered values into a result bundle
 * for the caller. Every other form first creates the chat through submit and then runs a
 * NextStepTask chain, because the later stages need the new chat's ID. Media stages run on worker
 * threads and report through ProgressHandler, which updates the progress views on the main thread.
 * Video posts go through compression (short video only), then cutting into a per-chat cache
 * folder, then uploading each file and patching the chat with the resulting URLs, before a
 * ChatChangedEvent is posted and the screen closes.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.TagPopupWindow;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.widget.CircleProgressBar;
import com.garmeren.android.widget.FontEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalrivo.ffmpegwrapper.SegmentWrapper;

import org.m4m.CompressWrapper;

public class ChatFormActivity extends DefaultActivity {
    private static final String TAG = "ChatFormActivity";

    /**
     * Form type values read from the "form_type" extra; each picks one matching pair of init and
     * submit methods in onCreate and onOptionsItemSelected.
     */
    private static final int FORM_LIVEVIDEO = 0;
    private static final int FORM_LIVEAUDIO = 1;
    private static final int FORM_SHORTVIDEO = 2;
    private static final int FORM_PICTURE = 3;
    private static final int FORM_LINK = 4;
    private static final int FORM_REMUX = 5;

    /**
     * Request code for the music picker; onActivityResult reloads the music name list when that
     * picker returns RESULT_OK.
     */
    private static final int REQUEST_CODE_ADD_MUSIC = 1;

    private TextView contentEditBox;
    private CheckBox locationCheckBox;
    private CheckBox commentCheckBox;
    private CheckBox privateCheckBox;
    private TextView tagSelectBtn;
    private TextView passcodeSelectBtn;
    private EditText cashpointEditBox;
    private EditText shopurlEditBox;
    private TextView qualitySelectBtn;
    private ImageView pictureSelectBtn;
    private ImageView shortVideoSelectBtn;
    private TextView titleEditBox;
    private TextView linkEditBox;
    private RadioGroup radioGroupSelectBtn;
    private LinearLayout messageLayout;
    /**
     * Form type from the intent, or -1 when the extra is missing, which makes onCreate close the
     * screen.
     */
    private int mode;
    private CircleProgressBar progressBarView;
    private TextView progressTipView;
    private View progressLayout;
    /**
     * Event under which submit creates the new chat; -1 when the extra is absent, which onCreate
     * accepts only for the two live forms.
     */
    private Long eventId;
    /**
     * Blocking dialog opened only by submitPicture and submitLink, so it can be null for other
     * forms; every dismiss checks for null and isShowing first.
     */
    private ProgressDialog progress;
    private static final int MAX_PROGRESS = 100;
    /**
     * Built during activity construction on the main thread, so this Handler is bound to the main
     * looper and can be fed safely from compressor, segmenter and transfer callbacks running on
     * other threads.
     */
    private ProgressHandler progressHandler = new ProgressHandler();
    private TextView musicSelectBtn;
    private Set<AudioEntry> addAudioTracks = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.create));
        setContentView(R.layout.activity_chat_form);

        // Missing extras fall back to -1 for both values, which the checks below treat as invalid.
        mode = getIntent().getIntExtra("form_type", -1);
        eventId = getIntent().getLongExtra("eventId", -1);

        // The live forms return their values to the caller instead of creating a chat, so only
        // they may run without an eventId; any other form with eventId below zero closes at once.
        if ((mode != FORM_LIVEVIDEO && mode != FORM_LIVEAUDIO) && eventId < 0) {
            finish();
            return;
        }

        // initView must run before the mode-specific init, because those methods use the view
        // fields it fills in.
        initView();
        switch (mode) {
            case FORM_LIVEVIDEO:
                initLiveVideo();
                break;
            case FORM_LIVEAUDIO:
                initLiveAudio();
                break;
            case FORM_SHORTVIDEO:
                initShortVideo();
                break;
            case FORM_PICTURE:
                initPicture();
                break;
            case FORM_LINK:
                initLink();
                break;
            case FORM_REMUX:
                initRemux();
                break;
            // An unknown form type, including the -1 default, also closes the screen.
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource differs only by the configured APP value; either one is expected to
        // hold the action_done item handled below.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            getMenuInflater().inflate(R.menu.menu_action_done_poollive, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_action_done, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            // Dispatches on the same mode as onCreate, so each form's submit matches the fields
            // its init left visible.
            switch (mode) {
                case FORM_LIVEVIDEO:
                    submitLiveVideo();
                    break;
                case FORM_LIVEAUDIO:
                    submitLiveAudio();
                    break;
                case FORM_SHORTVIDEO:
                    submitShortVideo();
                    break;
                case FORM_PICTURE:
                    submitPicture();
                    break;
                case FORM_LINK:
                    submitLink();
                    break;
                case FORM_REMUX:
                    submitRemux();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        radioGroupSelectBtn = (RadioGroup) findViewById(R.id.radioGroup_state_select);
        messageLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentEditBox = (FontEditText) findViewById(R.id.content_edit_box);
        // Only the file choice shows the message box; submitLink sends the message only while that
        // box is visible, so switching away drops typed text from the request.
        radioGroupSelectBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.radioButton_file) {
                    messageLayout.setVisibility(View.VISIBLE);
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            }
        });

        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(ChatFormActivity.this, 1);
            }
        });

        shortVideoSelectBtn = (ImageView) findViewById(R.id.shortvideo_select_btn);
        shortVideoSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickVideoActivity.pickVideo(ChatFormActivity.this);
            }
        });

        linkEditBox = (EditText) findViewById(R.id.link_edit_box);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        // Under one specific APP value the message box is hidden for every form, so no submit path
        // can send a message there except when a later step makes it visible again.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            findViewById(R.id.content_layout).setVisibility(View.GONE);
        }
        locationCheckBox = (CheckBox) findViewById(R.id.location_check_box);
        commentCheckBox = (CheckBox) findViewById(R.id.comment_check_box);
        privateCheckBox = (CheckBox) findViewById(R.id.private_check_box);
        tagSelectBtn = (TextView) findViewById(R.id.tag_select_btn);
        passcodeSelectBtn = (TextView) findViewById(R.id.passcode_select_btn);
        passcodeSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned pin arrives in onActivityResult's pin branch, which writes it into
                // this view; the submit methods read this view's text back as the passcode.
                ValidatePinActivity.startValidate(ChatFormActivity.this, null, null, getString(R.string.set_passcode_tip), false);
            }
        });
        tagSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagPopupWindow.show(ChatFormActivity.this, AppConfiguration.get().tagsId, new TagPopupWindow.Callback() {
                    @Override
                    public void callback(String name) {
                        // Each pick appends "#name#" to the existing text, so picking a then b
                        // gives "#a##b#"; the submit methods attach this text to the title.
                        tagSelectBtn.append("#" + name + "#");
                    }
                });
            }
        });

        cashpointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);
        shopurlEditBox = (EditText) findViewById(R.id.shopurl_edit_box);

        qualitySelectBtn = (TextView) findViewById(R.id.quality_select_btn);
        qualitySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ChatFormActivity.this,R.style.GarmerenDialog).setTitle(R.string.select).setItems(R.array.video_quality_names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name array and Constant.VIDEO_QUALITY_VALUES must line up index by
                        // index, since the same which picks both the shown text and the stored
                        // value.
                        String[] array = getResources().getStringArray(R.array.video_quality_names);
                        qualitySelectBtn.setText(array[which]);
                        // The tag is later cast to Float in submitLiveVideo, so the stored value
                        // must box to a Float.
                        qualitySelectBtn.setTag(Constant.VIDEO_QUALITY_VALUES[which]);
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

        });

        progressLayout = findViewById(R.id.progress_layout);
        progressBarView = (CircleProgressBar) findViewById(R.id.progress_bar_view);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        musicSelectBtn = (TextView) findViewById(R.id.music_select_btn);
        musicSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goForResult(ChatFormActivity.this, 15, REQUEST_CODE_ADD_MUSIC, "Local Music");
            }
        });
        // Shows the cached music names one per line, each followed by a newline; an empty list
        // leaves the button text empty.
        List<AudioEntry> audioEntries = CacheUtils.getMusicData();
        String nameList = "";
        for (int i = 0; i < audioEntries.size(); i++) {
            nameList += audioEntries.get(i).fileName + "\n";
        }
        musicSelectBtn.setText(nameList);
    }


    private void initLiveVideo() {
        // The init methods only change visibility; any section not hidden here keeps its layout
        // default, so live video still shows the video settings and quality picker.
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    private void initLiveAudio() {
        // Same as live video, but the video settings and quality rows are also hidden, so
        // submitLiveAudio never has a quality to send.
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        findViewById(R.id.location_layout).setVisibility(View.GONE);
        findViewById(R.id.private_layout).setVisibility(View.GONE);
        findViewById(R.id.tag_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.comment_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);
    }

    private void initShortVideo() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);

        // The path is kept as the button's tag; postVideoResource reads it back with
        // getTag().toString() as the file to compress.
        String videoPath = getIntent().getStringExtra("video_path");
        shortVideoSelectBtn.setTag(videoPath);
        // Short video, link and remux forms start with the comment box checked, which makes their
        // default subtype "0".
        commentCheckBox.setChecked(true);

        // MICRO_KIND asks the platform for its smallest thumbnail size for the preview.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
        shortVideoSelectBtn.setImageBitmap(bitmap);
    }

    private void initPicture() {
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.link_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        findViewById(R.id.music_setting_view).setVisibility(View.VISIBLE);
        findViewById(R.id.music_layout).setVisibility(View.VISIBLE);

        String picturePath = getIntent().getStringExtra("picture_path");
        // postImageResource uploads whatever path is stored in this tag, so a later photo pick
        // replaces the file that gets sent.
        pictureSelectBtn.setTag(picturePath);
        commentCheckBox.setChecked(false);

        // resize takes the view's layout params directly, so the layout must give the picture
        // button fixed pixel width and height rather than match or wrap values.
        Picasso.with(this).load(new File(picturePath)).resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height).centerCrop().into(pictureSelectBtn);
    }

    private void initLink() {
        // The radio group stays visible here, letting the user choose how submitLink treats the
        // link; the message box starts hidden and only the file choice shows it.
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setVisibility(View.GONE);
        findViewById(R.id.video_setting_view).setVisibility(View.GONE);
        findViewById(R.id.quality_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    private void initRemux() {
        // The link box stays visible because submitRemux uses its text as the video source handed
        // to cutVideo.
        radioGroupSelectBtn.setVisibility(View.GONE);
        findViewById(R.id.picture_layout).setVisibility(View.GONE);
        findViewById(R.id.shortvideo_layout).setVisibility(View.GONE);
        findViewById(R.id.title_layout).setVisibility(View.GONE);
        commentCheckBox.setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Picked photos arrive as a string array under "photos"; only the first path is used,
            // and an empty array keeps the current picture.
            if (requestCode == 2) {

                String[] photoList = data.getStringArrayExtra("photos");
                if (photoList.length > 0) {
                    String photoPath = photoList[0];
                    pictureSelectBtn.setTag(photoPath);
                    Picasso.with(this).load(new File(photoPath)).resize(pictureSelectBtn.getLayoutParams().width, pictureSelectBtn.getLayoutParams().height).centerCrop().into(pictureSelectBtn);
                }
            } else if (requestCode == 10) {

                // Picked videos arrive under "videos"; the first path becomes the upload source
                // and its thumbnail replaces the preview, and an empty array keeps the current
                // one.
                String[] videoList = data.getStringArrayExtra("videos");
                if (videoList.length > 0) {
                    String videoPath = videoList[0];
                    shortVideoSelectBtn.setTag(videoPath);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                    shortVideoSelectBtn.setImageBitmap(bitmap);
                }
            } else if (requestCode == 0) {

                // A returned pin replaces whatever passcode is shown.
                String pin = data.getStringExtra("pin");
                passcodeSelectBtn.setText(pin);
            } else if (requestCode == REQUEST_CODE_ADD_MUSIC) {

                // Unlike initView, the list is re-read from the per-profile store named after
                // PROFILE_ID; a null result clears the shown names.
                String nameList = "";
                String fileName = AppConfiguration.get().PROFILE_ID+"";
                List<AudioEntry> audioEntries = CacheUtils.getMusicDataToFile(ChatFormActivity.this, fileName + "");
                if (audioEntries != null) {
                    for (int i = 0; i < audioEntries.size(); i++) {
                        nameList += audioEntries.get(i).fileName + "\n";
                    }
                }
                musicSelectBtn.setText(nameList);
            }
        }
    }

    /**
     * Hands the values back to the caller that used startActivityForResult instead of calling the
     * server; content, shopurl, quality and passcode go in only when set, while cashpoint is
     * always put, even when empty.
     */
    private void submitLiveVideo() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            bundle.putString("content", contentEditBox.getText().toString());
        }

        bundle.putString("cashpoint", cashpointEditBox.getText().toString());
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            bundle.putString("shopurl", shopurlEditBox.getText().toString());
        }

        // The tag is set only after a pick in the quality dialog, so with no pick no quality key
        // is sent.
        if (null != qualitySelectBtn.getTag()) {
            bundle.putFloat("quality", (Float) qualitySelectBtn.getTag());
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            bundle.putString("passcode", passcodeSelectBtn.getText().toString());
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same bundle as live video without the quality key, since the quality row is hidden for this
     * form.
     */
    private void submitLiveAudio() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            bundle.putString("content", contentEditBox.getText().toString());
        }

        bundle.putString("cashpoint", cashpointEditBox.getText().toString());
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            bundle.putString("shopurl", shopurlEditBox.getText().toString());
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText())) {
            bundle.putString("passcode", passcodeSelectBtn.getText().toString());
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void submitShortVideo() {
        // Builds the create-chat fields; each optional field is added only when it has a value, so
        // the request never carries empty optional fields.
        List<NameValue> values = NameValue.list();

        // cashpoints is sent only when the text passes Util.isInteger; text such as "abc" or an
        // empty box is dropped without a message.
        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            values.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        // extrainfo joins its parts with one space: shop url "s" and passcode "42" give
        // "#shopurl=s #passcode=42"; with neither, the field is left out.
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo += "#shopurl=" + shopurlEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            values.add(new NameValue("extrainfo", extrainfo));
        }

        // geocode is sent as "lat,lng" only when the location box is checked and
        // Util.validateLocation accepts the stored coordinates.
        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            values.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }


        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            values.add(new NameValue("message", contentEditBox.getText().toString()));
        }

        // The title is the title text, a space, then the tag text: title "Hi" with tags "#a#"
        // gives "Hi #a#", while no title gives " #a#" with a leading space.
        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }

        if (!TextUtils.isEmpty(title)) {
            values.add(new NameValue("title", title));
        }

        // pf is picked by the private box and type is a fixed code; these literals are the only
        // values this form sends for them.
        values.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        values.add(new NameValue("type", "14"));
        // Under the specific APP value the subtype is fixed at 22 and passed as an int; otherwise
        // the comment box picks "0" when checked and "1" when not.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            values.add(new NameValue("subtype", 22));
        } else {
            values.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        }
        FileUtil.getDirectory("cache");
        // No dialog is shown on this path; progress comes from the progress layout that
        // ProgressHandler drives during compress, cut and upload.
        postVideoResource(values, shortVideoSelectBtn);
    }

    private void submitPicture() {
        // Opened before the request and neither cancelable nor indeterminate-free of it; submit
        // dismisses it on create failure, and postImageResource or submitFailed dismisses it after
        // the upload.
        progress = ProgressDialog.show(this, null, null, false, false);

        List<NameValue> values = NameValue.list();

        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            values.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo += "#shopurl=" + shopurlEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            values.add(new NameValue("extrainfo", extrainfo));
        }

        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            values.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }


        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            values.add(new NameValue("message", contentEditBox.getText().toString()));
        }

        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }

        if (!TextUtils.isEmpty(title)) {
            values.add(new NameValue("title", title));
        }

        values.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        values.add(new NameValue("type", "14"));
        // Unlike the short video form, the subtype here always comes from the comment box,
        // whatever the APP value.
        values.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
        postImageResource(values, pictureSelectBtn);
    }

    private void submitLink() {
        // An empty link stops before the dialog opens or any request is made.
        if (TextUtils.isEmpty(linkEditBox.getText().toString())) {
            Toast.makeText(ChatFormActivity.this, "Please enter Link...", Toast.LENGTH_SHORT).show();
            return;
        }

        final List<NameValue> values = NameValue.list();
        progress = ProgressDialog.show(this, null, null, false, false);

        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            values.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo += "#shopurl=" + shopurlEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#passcode=" + passcodeSelectBtn.getText().toString();
        }

        // The video and file choices both add "#file" and the web choice adds "#web"; with nothing
        // checked no marker is added.
        if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_video) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#file";
        } else if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_web) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#web";
        } else if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_file) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#file";
        }

        if (!TextUtils.isEmpty(extrainfo)) {
            values.add(new NameValue("extrainfo", extrainfo));
        }

        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            values.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }


        // The message is sent only while messageLayout is visible, which the radio listener allows
        // only for the file choice.
        if (!TextUtils.isEmpty(contentEditBox.getText().toString()) && messageLayout.getVisibility() == View.VISIBLE) {
            values.add(new NameValue("message", contentEditBox.getText().toString()));
        }

        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }

        if (!TextUtils.isEmpty(title)) {
            values.add(new NameValue("title", title));
        }

        values.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        values.add(new NameValue("type", "14"));
        // The file choice gets subtype "2" and goes through submitTxtFile, which downloads the
        // link and re-uploads it; other choices send the link as pageurl and call submit with no
        // task, so submit closes the screen on success.
        if (radioGroupSelectBtn.getCheckedRadioButtonId() == R.id.radioButton_file) {
            values.add(new NameValue("subtype", "2"));
            submitTxtFile(values, linkEditBox.getText().toString());
        } else {
            values.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));
            values.add(new NameValue("pageurl", linkEditBox.getText().toString()));
            submit(values, null);
        }
    }

    /**
     * Downloads the linked file into the local "file" directory, creates the chat, uploads the
     * copy as a .txt object, and sets pageurl to the uploaded URL. If the download fails, nothing
     * is sent and the progress dialog closes with a failure message.
     */
    private void submitTxtFile(final List<NameValue> values, final String txtFile) {
        // The local copy is named "chat_" plus the current millis plus the extension that
        // FileUtil.getEXT takes from the link.
        final File textFileDir = FileUtil.getDirectory("file");
        if (!textFileDir.exists()) {
            textFileDir.mkdirs();
        }
        final File textFile = new File(textFileDir, "chat_" + System.currentTimeMillis() + "." + FileUtil.getEXT(txtFile));

        // The download blocks, so it runs on a new thread; submit's callback moves back to the UI
        // thread before nextStep starts the upload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloadBinary = FileUtil.downloadBinary(txtFile, textFile.getAbsolutePath());
                if (downloadBinary) {
                    submit(values, new NextStepTask() {
                        @Override
                        public void nextStep() {
                            // No separator sits between the chat ID and the timestamp: ID 57 at
                            // time 1000 gives "flash/<account>/571000.txt".
                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + nChat.ID + System.currentTimeMillis() + ".txt";
                            final TransferMgr transferMgr = new TransferMgr(ChatFormActivity.this);
                            transferMgr.upload(key, textFile.getAbsolutePath(), new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long taskId, String path, String key) {
                                    // The local copy is deleted as soon as the upload succeeds,
                                    // before the chat update answers.
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    String url = transferMgr.getDownloadUrl(key);
                                    List<NameValue> imageValues = NameValue.list();
                                    imageValues.add(new NameValue("pageurl", url));
                                    // A null event with the new chat's ID sends pageurl as an
                                    // update to the chat that submit already created.
                                    ChatProxy.getInstance().chatApi(null, nChat.getId(), imageValues, new ChatCallback() {

                                        @Override
                                        public void callback(final Chat chat, List<Comment> comments) {
                                            ChatFormActivity.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (progress != null && progress.isShowing()) {
                                                        progress.dismiss();
                                                    }
                                                    // ret comes from the callback object and 1 counts as
                                                    // success; on any other value the chat from the
                                                    // first step stays, without this pageurl, and a
                                                    // snackbar reports it.
                                                    if (ret == 1) {
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                                finish();
                                                            }

                                                        });
                                                    } else {
                                                        Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Long taskId) {
                                    // On an upload failure the chat from the first step also
                                    // stays; submitFailed only closes the dialog and shows a
                                    // message.
                                    submitFailed();
                                }
                            });
                        }
                    });
                } else {
                    submitFailed();
                }
            }
        }).start();
    }

    private void postImageResource(final List<NameValue> values, final ImageView imageView) {
        // Creates the chat first, then uploads the picture whose path is stored in the image
        // view's tag, and finally sets the chat's fileurl to the uploaded copy.
        submit(values, new NextStepTask() {
            @Override
            public void nextStep() {
                // Key layout is "flash/<account>/sc<chatId>-<millis>.jpg", so chat 57 at time 1000
                // gives ".../sc57-1000.jpg".
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(ChatFormActivity.this);
                transferMgr.upload(key, imageView.getTag().toString(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long taskId, String path, String key) {
                        File file = new File(path);
                        if (file.exists()) {
                            // This deletes the picker's copy (PickPhotoActivity copies each pick
                            // to the cache), not the user's own photo.
                            file.delete();
                        }
                        String url = transferMgr.getDownloadUrl(key);
                        List<NameValue> imageValues = NameValue.list();
                        // The picture's URL is sent as fileurl, whereas the link and playlist
                        // paths send pageurl.
                        imageValues.add(new NameValue("fileurl", url));
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), imageValues, new ChatCallback() {

                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                ChatFormActivity.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // ret is read from the callback object; on 1 the event is
                                        // posted and the screen closes, otherwise the created chat
                                        // stays without fileurl and a snackbar reports it.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    finish();
                                                }

                                            });
                                        } else {
                                            Snackbar.make(titleEditBox, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long taskId) {
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * One stage in a chain of async steps; submit fills nChat for the first stage, and each later
     * stage gets it through the Chat constructor, so every stage can address the new chat. A
     * stage's nextStep runs only after the stage before it reports success.
     */
    private abstract class NextStepTask {
        Chat nChat;

        public NextStepTask() {
        }

        public NextStepTask(Chat chat) {
            nChat = chat;
        }

        abstract void nextStep();
    }

    private void postVideoResource(final List<NameValue> values, final ImageView imageView) {
        // Looked up once here, but created only inside nextStep, after the chat exists.
        final File cacheDir = FileUtil.getDirectory("cache");

        submit(values, new NextStepTask() {
            @Override
            public void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // The compressed output always goes to the same compress.mp4 in the cache folder,
                // and cutVideo deletes it after cutting.
                final File compressFile = new File(cacheDir, "compress.mp4");
                final String compressPath = compressFile.getAbsolutePath();

                compressVideo(imageView.getTag().toString(), compressPath, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        // Each chat's segments live in cache/<chatId>/ with the playlist named
                        // "<chatId>-.m3u8", such as cache/57/57-.m3u8; uploadBroadcast uploads
                        // every file in that folder.
                        final File videoSegmentDir = new File(cacheDir, nChat.ID + "");
                        if (!videoSegmentDir.exists()) {
                            videoSegmentDir.mkdirs();
                        }
                        File m3u8File = new File(videoSegmentDir, nChat.ID + "-.m3u8");
                        final String segmentObjectKey = m3u8File.getAbsolutePath();
                        // delay is true here, so cutVideo pauses 300 ms before cutting the freshly
                        // compressed file.
                        cutVideo(compressPath, segmentObjectKey, true, new NextStepTask(nChat) {
                            @Override
                            void nextStep() {
                                // The chat is passed on explicitly because uploadBroadcast is not
                                // a NextStepTask and needs the ID for its keys and updates.
                                uploadBroadcast(nChat, videoSegmentDir);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Like the link form, an empty link stops the submit; unlike the short video path, nothing is
     * compressed and the typed link itself is the cut source.
     */
    private void submitRemux() {
        if (TextUtils.isEmpty(linkEditBox.getText().toString())) {
            Toast.makeText(ChatFormActivity.this, "Please enter the video link.", Toast.LENGTH_SHORT).show();
            return;
        }

        final List<NameValue> values = NameValue.list();

        if (Util.isInteger(cashpointEditBox.getText().toString())) {
            values.add(new NameValue("cashpoints", cashpointEditBox.getText().toString()));
        }
        String extrainfo = "";
        if (!TextUtils.isEmpty(shopurlEditBox.getText().toString())) {
            extrainfo += "#shopurl=" + shopurlEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(passcodeSelectBtn.getText().toString())) {
            extrainfo += (!TextUtils.isEmpty(extrainfo) ? " " : "");
            extrainfo += "#passcode=" + passcodeSelectBtn.getText().toString();
        }
        if (!TextUtils.isEmpty(extrainfo)) {
            values.add(new NameValue("extrainfo", extrainfo));
        }

        if (locationCheckBox.isChecked() && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            values.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }


        if (!TextUtils.isEmpty(contentEditBox.getText().toString())) {
            values.add(new NameValue("message", contentEditBox.getText().toString()));
        }

        String title = "";
        if (!TextUtils.isEmpty(titleEditBox.getText().toString())) {
            title = titleEditBox.getText().toString();
        }

        if (!TextUtils.isEmpty(tagSelectBtn.getText().toString())) {
            title += " " + tagSelectBtn.getText().toString();
        }

        if (!TextUtils.isEmpty(title)) {
            values.add(new NameValue("title", title));
        }

        values.add(new NameValue("pf", privateCheckBox.isChecked() ? "11" : "12"));
        values.add(new NameValue("type", "14"));
        values.add(new NameValue("subtype", commentCheckBox.isChecked() ? "0" : "1"));

        // Looked up before the request, but the folders are made only inside nextStep, once the
        // chat ID for the subfolder is known.
        final File cacheDir = FileUtil.getDirectory("cache");

        submit(values, new NextStepTask() {
            @Override
            public void nextStep() {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                final File videoSegmentDir = new File(cacheDir, nChat.ID + "");
                if (!videoSegmentDir.exists()) {
                    videoSegmentDir.mkdirs();
                }
                File m3u8File = new File(videoSegmentDir, nChat.ID + "-.m3u8");
                final String segmentObjectKey = m3u8File.getAbsolutePath();

                // delay is false here, so cutting starts right away on the worker thread.
                cutVideo(linkEditBox.getText().toString(), segmentObjectKey, false, new NextStepTask(nChat) {
                    @Override
                    void nextStep() {
                        uploadBroadcast(nChat, videoSegmentDir);
                    }
                });
            }
        });
    }

    /**
     * Creates the chat under eventId first, because every follow-up upload needs the new chat's
     * ID. On ret == 1 with a non-null chat, the created chat is handed to task before nextStep
     * runs on the UI thread. With no task, the chat change is posted and the screen closes. Any
     * other result dismisses a progress dialog that is showing and shows a toast.
     */
    private void submit(final List<NameValue> values, final NextStepTask task) {
        // A null chat ID with the eventId makes this the create call; the later calls in this
        // class pass a null event with an existing chat's ID instead.
        ChatProxy.getInstance().chatApi(eventId, null, values, new ChatCallback() {

            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                // The network callback may arrive off the main thread, and both branches touch
                // views or start UI work, so the whole result is handled on the UI thread.
                ChatFormActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                // Setting nChat here is what gives the first stage of every chain
                                // the new chat; later stages copy it through their constructors.
                                task.nChat = chat;
                                task.nextStep();
                            } else { // no follow-up upload step
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            // The dialog is only dismissed if one was opened, since the short
                            // video and remux forms never open one.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(ChatFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    public static void doLiveVideoForm(Activity activity) {
        // Started for result with request code 27, while live audio uses 28, so the caller can
        // tell which live form returned the bundle; no eventId is needed for either.
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LIVEVIDEO);
        activity.startActivityForResult(intent, 27);
    }

    public static void doLiveAudioForm(Activity activity) {
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LIVEAUDIO);
        activity.startActivityForResult(intent, 28);
    }

    public static void doShortVideoForm(Activity activity,Long eventId, String videoPath) {
        // The short video and remux forms are refused when SystemUtil.checkCpuArchInfo returns
        // false, before the activity starts; these are the two forms that run the compress and
        // segment stages.
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(activity, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_SHORTVIDEO);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("eventId",eventId);
        activity.startActivity(intent);
    }

    public static void doPictureForm(Activity activity, Long eventId, String picturePath) {
        // The picture and link forms are started without a result; the caller learns of a new chat
        // only through the ChatChangedEvent these forms post.
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_PICTURE);
        intent.putExtra("picture_path", picturePath);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    public static void doLinkForm(Activity activity, Long eventId) {
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_LINK);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    public static void doRemuxForm(Activity activity, Long eventId) {
        if (!SystemUtil.checkCpuArchInfo()) {
            Toast.makeText(activity, "Your device not support this feature.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, ChatFormActivity.class);
        intent.putExtra("form_type", FORM_REMUX);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    /**
     * Called from download threads and transfer callbacks, so it moves to the UI thread; the chat
     * created earlier is left in place and only the dialog and message are handled.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // The snackbar is anchored on the title box, which exists in every form's layout
                // even when its row is hidden.
                Snackbar.make(titleEditBox, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void compressVideo(final String originFile, final String compressFile, final NextStepTask task) {
        // Compresses originFile into compressFile and runs task.nextStep on success; progress goes
        // to ProgressHandler as code 1 and the end as code 2 or 3.
        CLog.i(TAG, "Compress " + originFile);

        final CompressWrapper wrapper = new CompressWrapper(this);
        // The bitrate is a fixed setting for every short video; no form field changes it.
        wrapper.setBitrate(512);
        wrapper.setPath(originFile, compressFile);
        wrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean success, int ret) {
                if (success) {
                    progressHandler.execute(2, 0, "Compress completed");
                    if (task != null) {
                        // nextStep runs on whatever thread the compressor calls back on, so the
                        // next stage starts from there without returning to the UI thread.
                        task.nextStep();
                    }
                } else {
                    // On failure the chain stops here; the chat created by submit stays without
                    // any video.
                    progressHandler.execute(3, 0, "");
                }
            }
        });

        // Posted before the worker starts, so the reset message is queued ahead of any progress
        // message from the compressor and the handler shows them in order.
        progressHandler.execute(0, 0, "Compressing");
        (new Thread() {
            @Override
            public void run() {
                wrapper.startCompress();
            }
        }).start();
    }

    private void cutVideo(final String originFile, final String segmentObjectKey, final boolean delay, final NextStepTask task) {
        // Cuts originFile into segments with a playlist at segmentObjectKey, reports through
        // ProgressHandler and runs task.nextStep on success.
        CLog.i(TAG, "Cut " + originFile);

        final SegmentWrapper wrapper = new SegmentWrapper();
        // The segment duration is fixed for every cut; no form field changes it.
        wrapper.setDuration(1);
        wrapper.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressHandler.execute(1, progress, "");
            }

            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    progressHandler.execute(2, 0, "Cut completed");
                    if (task != null) {
                        task.nextStep();
                    }
                } else {
                    progressHandler.execute(3, 0, "");
                }
                // The source is deleted whether the cut succeeded or not; for the short video
                // chain that removes compress.mp4, so a retry must compress again.
                File file = new File(originFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        });

        (new Thread() {
            @Override
            public void run() {
                List<NameValue> values = NameValue.list();
                // Reads the duration through MediaUtil, divides by 10000 with integer division and
                // raises 0 to 1; a reading of 45000 gives 4 and anything under 10000 gives 1.
                int duration = MediaUtil.getMediaProperty(originFile, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / (10000);
                if (duration == 0) {
                    duration = 1;
                }
                values.add(new NameValue("photoid", duration));
                // This uses task.nChat, so cutVideo needs a non-null task even though the listener
                // above checks for null; the response is not waited on before cutting.
                ChatProxy.getInstance().chatApi(null, task.nChat.ID, values, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat, List<Comment> comments) {
                        if (ret == 1) {
                        }
                    }
                });

                // The 300 ms pause applies only when the caller asks for it, which the short video
                // chain does and the remux chain does not.
                if (delay) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                wrapper.cutSegment(originFile, segmentObjectKey);
            }
        }).start();
        progressHandler.execute(0, 0, "Cutting");
    }

    /**
     * Maps four codes to the progress views: 0 shows the layout, resets the bar and sets the tip;
     * 1 sets the bar to arg1; 2 fills the bar and sets the tip; 3 hides the layout and shows a
     * failure toast.
     */
    private class ProgressHandler extends Handler {
        public void execute(int what, int progress, String msg) {
            // progress goes into arg1 and the text into obj; codes 0 and 2 call toString on obj,
            // so those calls need non-null text.
            sendMessage(obtainMessage(what, progress, 0, msg));
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(0);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 1) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarView.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                // Code 2 ignores arg1 and always fills the bar to MAX_PROGRESS.
                progressBarView.setProgress(MAX_PROGRESS);
                progressTipView.setText(msg.obj.toString());
            } else if (msg.what == 3) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ChatFormActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadBroadcast(final Chat nChat, final File videoSegmentDir) {
        // Lists the segment folder once, enqueues each file with a new TransferMgr and counts
        // outcomes to decide when the whole upload has ended.
        progressHandler.execute(0, 0, "Uploading");
        final File[] itemFiles = videoSegmentDir.listFiles();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failedCount = new AtomicInteger(0);
        // Every file is uploaded under "flash/<account>/" plus its file name, except the playlist,
        // which is renamed below.
        String uploadPrefix = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        final TransferMgr transferMgr = new TransferMgr(ChatFormActivity.this);
        transferMgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String taskId, String path, String key, Long nId) {
                CLog.i(TAG, "Upload success : " + key);
                successCount.incrementAndGet();
                // Progress is the share of files uploaded so far, in whole percent: 3 of 12 gives
                // 25.
                progressHandler.execute(1, successCount.intValue() * 100 / itemFiles.length, "");

                // Each uploaded file is deleted at once, so a retry lists only the files not
                // uploaded yet.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }

                List<NameValue> values = NameValue.list();
                // Only .jpg and .m3u8 files update the chat, as fileurl and pageurl; other files
                // are just uploaded, and the update responses are not checked.
                if (path.endsWith(".jpg")) {
                    String imageUrl = transferMgr.getDownloadUrl(key);
                    values.add(new NameValue("fileurl", imageUrl));
                } else if (path.endsWith(".m3u8")) {
                    String replayUrl = transferMgr.getDownloadUrl(key);
                    values.add(new NameValue("pageurl", replayUrl));
                }
                if (values.size() > 0) {
                    ChatProxy.getInstance().chatApi(null, nChat.ID, values, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if (ret == 1) {
                            }
                        }
                    });
                }

                // All files uploaded ends in success; otherwise, once successes plus failures
                // cover every file, the retry dialog follows.
                if( successCount.intValue() == itemFiles.length ) {
                    progressHandler.execute(2, MAX_PROGRESS, "Upload completed");
                    completed(true);
                } else if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            @Override
            public void onProgress(int completed, int percent) {
            }

            @Override
            public void onFailure() {
                // A failure only counts; when it is the last file to finish, the retry dialog is
                // offered.
                failedCount.incrementAndGet();
                if (successCount.intValue() + failedCount.intValue() == itemFiles.length) {
                    completed(false);
                }
            }

            // Runs on the UI thread; success deletes the segment folder, posts the event and
            // closes, while failure asks whether to retry.
            public void completed(final boolean success ) {
                ChatFormActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            FileUtil.deleteDirectory(videoSegmentDir);
                            EventBus.getBus().post(new ChatChangedEvent(2, nChat));
                            finish();
                        } else {
                            // The failure count in the message covers this attempt only; each
                            // retry starts new counters and a new TransferMgr.
                            new AlertDialog.Builder(ChatFormActivity.this, R.style.GarmerenDialog).setMessage(failedCount.intValue() + " segments upload failed.\nDo you want to try again?").setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A retry re-lists the folder, so it enqueues only the files
                                    // left after the deletions above.
                                    uploadBroadcast(nChat, videoSegmentDir);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel closes the screen and leaves the chat and any unsent
                                    // segment files in place.
                                    finish();
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                });
            }
        });
        // An empty folder enqueues nothing, so neither completion path runs and the progress
        // layout stays on "Uploading".
        for (File file : itemFiles) {
            if (file.getName().endsWith("-.m3u8")) {
                // The playlist "<id>-.m3u8" is stored as "<id>-vod.m3u8", so "57-.m3u8" becomes
                // "flash/<account>/57-vod.m3u8"; its local path still ends in .m3u8, so onSuccess
                // sets pageurl.
                transferMgr.enqueue(nChat.ID, uploadPrefix + file.getName().replaceAll("-.m3u8", "-vod.m3u8"), file.getAbsolutePath(), 0);
            } else {
                transferMgr.enqueue(nChat.ID, uploadPrefix + file.getName(), file.getAbsolutePath(), 0);
            }
        }
    }
}
