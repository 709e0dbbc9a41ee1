/*
 * Drives a form that posts a type-60 chat to mEvent with a photo, title, message and map location.
 * The host calls setEvent, setPhotoPath and setLocation. The photo and map buttons start
 * PickPhotoActivity and PinMapActivity with request codes 46 and 47. On submit, the photo is first
 * uploaded through TransferMgr if there is no photoUrl yet, and submit then sends the fields
 * through ChatProxy. A ret of 1 posts NewRoomEvent and clears the form. Both steps share one
 * ProgressDialog.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;

import java.io.File;
import java.util.List;

public class Form60View {
    private static final String TAG = "Form60";
    private Activity mActivity;
    private View contentView;
    private EditText titleBox;
    private EditText questionBox;
    private ImageView pickPhotoBtn;
    private ImageView pinMapBtn;
    private View submitBtn;
    private ProgressDialog progressDialog;
    private Double lat, lng;
    private String address;
    private String photoPath;
    private String photoUrl;
    private Event mEvent;

    public Form60View(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.timeline_form_60, null, false);
            titleBox = (EditText) contentView.findViewById(R.id.form_title_box);
            questionBox = (EditText) contentView.findViewById(R.id.form_message_box);
            pickPhotoBtn = (ImageView) contentView.findViewById(R.id.pick_form_photo_btn);
            pickPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PickPhotoActivity.pickPhoto(mActivity, 46, 1);
                }
            });
            pinMapBtn = (ImageView) contentView.findViewById(R.id.pin_form_map_btn);
            pinMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PinMapActivity.pinMap(mActivity, 47);
                }
            });
            submitBtn = contentView.findViewById(R.id.form_submit_btn);
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The photo is the only field checked here. Title, message and location may be
                    // empty.
                    if (TextUtils.isEmpty(photoPath)) {
                        Toast.makeText(mActivity, "Please pick a photo.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // photoUrl is kept after an upload succeeds, so if the submit then fails, the
                    // next click resubmits the same URL without uploading again.
                    if (TextUtils.isEmpty(photoUrl)) {
                        upload();
                    } else {
                        submit();
                    }
                }
            });
        }
        return contentView;
    }

    private void upload() {
        showProgress();

        // e.g. event 7 and account 42 at millis 1000 give flash/7/sc42-1000.jpg. mEvent must
        // already be set.
        String remote = "flash/" + mEvent.ID + "/sc" + AppConfiguration.get().ACCOUNT_ID + "-" + System.currentTimeMillis() + ".jpg";

        final TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.upload(remote, photoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String photoPath, String remotePath) {
                // The file at the path reported by the listener is deleted once the upload
                // succeeds. submit is then called directly, so the progress dialog stays open from
                // upload through submit.
                File file = new File(photoPath);
                if (file.exists()) {
                    file.delete();
                }
                photoUrl = transferMgr.getDownloadUrl(remotePath);
                submit();
            }

            @Override
            public void onFailure(Long id) {
                // photoUrl stays empty after a failure, so the next click uploads again.
                hideProgress();
            }
        });

    }

    private void submit() {
        showProgress();
        List<NameValue> keyValues = NameValue.list();
        keyValues.add(new NameValue("fileurl", photoUrl));
        keyValues.add(new NameValue("title", titleBox.getText().toString()));
        keyValues.add(new NameValue("message", questionBox.getText().toString()));
        // Concatenates the Double fields: 1.5 and 2.25 give "1.5,2.25", and unset fields give
        // "null,null".
        keyValues.add(new NameValue("geocode", lat + "," + lng));
        keyValues.add(new NameValue("type", Integer.valueOf(60)));
        keyValues.add(new NameValue("address", address));
        ChatProxy.getInstance().chatApi(mEvent.ID, null, keyValues, new ChatCallback() {
            @Override
            public void callback(Chat newRoom, List<Comment> comments) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes whatever ret is. Only a ret of 1 resets the form, so
                        // after a failure the typed text and the photo are kept.
                        if (ret == 1) {
                            EventBus.getBus().post(new NewRoomEvent(mEvent.ID));
                            reset();
                        }
                        hideProgress();
                    }
                });
            }
        });
    }

    private void showProgress() {
        // At most one dialog is shown. A call while one is already open does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    /**
     * Requires getContentView to have run, because pinMapBtn is only looked up there. The white
     * tint and filled background mark the location as chosen.
     */
    public void setLocation(Double lat, Double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        pinMapBtn.setColorFilter(0xffffffff);
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
        pickPhotoBtn.setColorFilter(0xffffffff);
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
    }

    /**
     * Restores the outlined action_blue look that setLocation and setPhotoPath replaced.
     */
    public void reset() {
        lat = null;
        lng = null;
        address = null;
        photoPath = null;
        photoUrl = null;
        titleBox.setText("");
        questionBox.setText("");
        pickPhotoBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pickPhotoBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);
        pinMapBtn.setColorFilter(mActivity.getResources().getColor(R.color.action_blue));
        pinMapBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border_1);
    }

}
