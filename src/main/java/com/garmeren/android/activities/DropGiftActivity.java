/*
 * Screen where the host user drops a gift at a map position, with a title, a message, a link,
 * points, cash points, a count and one photo. goEdit starts it with LAT and LNG extras, which
 * configView shows as "lat,lng" text. The location and photo views open picker screens; their
 * results come back through onActivityResult and are kept in the location text and in the photo
 * view's tag. The finish action runs validateData, uploads the tagged photo through TransferMgr,
 * and then posts the form as name/value arguments to the chat API. The shared progress dialog is
 * dismissed when validation fails, when the upload fails, and when the chat call answers.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class DropGiftActivity extends DefaultActivity implements View.OnClickListener{

    /**
     * onActivityResult reads a result as a chosen photo list when it carries this request code.
     */
    private static final int REQUEST_SELECT_PHOTO = 2;

    /**
     * onActivityResult reads a result as a picked map position when it carries this request code.
     */
    private static final int REQUEST_SELECT_MAP = 4;

    private ActionBar actionBar;

    private Chat chat;

    private TextView headBar;

    private EditText titleEditBox;

    private EditText contentEditBox;

    private EditText linkEditBox;

    private EditText maxCountEditBox;

    private EditText pointEditBox;

    private EditText cashPointEditBox;

    private TextView locationEditView;

    private TextView addressEditView;

    /**
     * Its tag holds the chosen photo path. The tag stays null until a photo is picked, and
     * validateData rejects the form while it is null.
     */
    private View selectPhotoView;

    private ImageView photoSampleView;

    /**
     * Shown by the finish action and dismissed later by the upload or chat callbacks, which is why
     * it is a field and not a local.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_gift);

        actionBar = getSupportActionBar();

        headBar = (TextView) findViewById(R.id.header_bar);

        titleEditBox = (EditText) findViewById(R.id.title_edit_box);

        contentEditBox = (EditText) findViewById(R.id.content_edit_box);

        linkEditBox = (EditText) findViewById(R.id.link_edit_box);

        pointEditBox = (EditText) findViewById(R.id.point_edit_box);

        cashPointEditBox = (EditText) findViewById(R.id.cashpoint_edit_box);

        maxCountEditBox = (EditText) findViewById(R.id.max_count_edit_box);

        locationEditView = (TextView) findViewById(R.id.location_edit_view);
        locationEditView.setOnClickListener(this);

        addressEditView = (TextView) findViewById(R.id.address_edit_view);
        addressEditView.setOnClickListener(this);

        selectPhotoView = findViewById(R.id.select_photo_view);
        selectPhotoView.setOnClickListener(this);

        photoSampleView = (ImageView) findViewById(R.id.photo_sample_view);

        configView();
    }

    private void configView(){
        User user = UserProxy.getInstance().getHostUser();
        // The title is prefilled with the host user's account name. It is still sent only if the
        // box is not empty when the form is posted.
        titleEditBox.setText("Hi there!Please claim your gift from "+user.getAccountName());

        // A missing extra reads as 0, so the text becomes "0.0,0.0"; LAT 1.5 with LNG 2.25 gives
        // "1.5,2.25". This same text is later sent as the geocode.
        locationEditView.setText(getIntent().getDoubleExtra("LAT",0)+","+getIntent().getDoubleExtra("LNG",0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the earlier photo and location as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_PHOTO) {
                String[] photos = data.getStringArrayExtra("photos");
                // Only the first path is used, so picking three photos keeps photos[0]. The path
                // is stored in the tag so validateData and the upload can read it.
                if (photos.length > 0) {
                    String photoPath = photos[0];
                    selectPhotoView.setTag(photoPath);
                    Picasso.with(this).load(new File(photoPath)).into(photoSampleView);
                }
            }
            else if (requestCode == REQUEST_SELECT_MAP) {
                // Missing coordinates fall back to 0, which overwrites the shown location with
                // "0.0,0.0".
                double lat = data.getDoubleExtra("lat", 0);

                double lng = data.getDoubleExtra("lng", 0);

                locationEditView.setText(lat + "," + lng);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_finish, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The home button closes the screen, and the item is still passed on to super at the end.
        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.action_finish) {
            // The dialog is shown before validation runs, so every path below, including a
            // rejected form, has to dismiss it.
            progress = ProgressDialog.show(DropGiftActivity.this, null, "Uploading");

            if (validateData()) {
                final TransferMgr transferMgr = new TransferMgr(this);

                // The tag is non-null here because validateData has already checked it.
                File file = new File(selectPhotoView.getTag().toString());

                transferMgr.upload(
                        "cover/" + AppConfiguration.get().geoId + "/" + file.getName(),
                        selectPhotoView.getTag().toString(),
                        new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, final String file, String path) {
                                // Once the upload succeeds, the local file named by the listener's
                                // file argument is deleted.
                                final File f = new File(file);
                                if(f.exists()){
                                    f.delete();
                                }
                                // The URL built from the uploaded path is the only place the photo
                                // reaches the chat request, under "fileurl".
                                final String fileUrl = transferMgr.getDownloadUrl(path);

                                List<NameValue> args = NameValue.list();
                                args.add(new NameValue("fileurl", fileUrl));

                                // Title and message are sent only when they are non-empty. Link
                                // and count are sent as typed, even when empty.
                                if(!TextUtils.isEmpty(titleEditBox.getText().toString()))
                                    args.add(new NameValue("title", titleEditBox.getText().toString()));

                                if(!TextUtils.isEmpty(contentEditBox.getText().toString()))
                                    args.add(new NameValue("message", contentEditBox.getText().toString()));

                                // Points and cash points have already passed validateData's
                                // integer checks, but they are sent as their original text.
                                args.add(new NameValue("points", pointEditBox.getText().toString()));
                                args.add(new NameValue("cashpoints", cashPointEditBox.getText().toString()));
                                args.add(new NameValue("geocode", locationEditView.getText().toString()));
                                args.add(new NameValue("pageurl", linkEditBox.getText().toString()));
                                // The max-count box's text is sent under the "photoid" key.
                                args.add(new NameValue("photoid", maxCountEditBox.getText().toString()));

                                // The fixed type value 21 is sent with every gift.
                                args.add(new NameValue("type", Integer.valueOf(21)));

                                ChatProxy.getInstance().chatApi(AppConfiguration.get().geoId, null, args, new ChatCallback() {
                                    @Override
                                    public void callback(Chat chat1, List<Comment> comments) {
                                        // The screen closes only when ret is 1 and a chat came
                                        // back. On any other answer it stays open with the form
                                        // intact, but the dialog is dismissed either way.
                                        if (ret == 1 && chat1 != null) {
                                            DropGiftActivity.this.finish();
                                        }
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Long id) {
                                // The toast and the dismiss are posted to the UI thread, because
                                // this listener call can arrive elsewhere.
                                DropGiftActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DropGiftActivity.this, "Upload image file failed", Toast.LENGTH_SHORT).show();
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();
                                    }
                                });
                            }
                        });
            }
            else if (progress != null && progress.isShowing()) {
                // nothing will be uploaded, so the blocking dialog must go away
                progress.dismiss();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false. Points
     * are checked before cash points, because point is parsed first and is needed for the last
     * check.
     */
    private boolean validateData(){
        if(selectPhotoView.getTag() == null){
            Toast.makeText(this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(TextUtils.isEmpty(pointEditBox.getText().toString())){
            Toast.makeText(this, R.string.tip_point_can_not_be_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The integer check comes before Integer.parseInt, so text such as "abc" ends in a toast
        // rather than a NumberFormatException.
        if(!Util.isInteger(pointEditBox.getText().toString())){
            Toast.makeText(this, R.string.tip_point_should_be_integer, Toast.LENGTH_SHORT).show();
            return false;
        }

        int point = Integer.parseInt(pointEditBox.getText().toString());

        if(TextUtils.isEmpty(cashPointEditBox.getText().toString())){
            Toast.makeText(this, R.string.tip_cashpoint_can_not_be_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!Util.isInteger(cashPointEditBox.getText().toString())){
            Toast.makeText(this, R.string.tip_cashpoint_should_be_integer, Toast.LENGTH_SHORT).show();
            return false;
        }

        int cashValue = Integer.parseInt(cashPointEditBox.getText().toString());

        // At least one of the two values must be non-zero: points "0" with cash "0" is rejected,
        // while "0" with "5" passes.
        if(cashValue == 0 && point == 0){
            Toast.makeText(this, R.string.tip_point_cashpoint_can_not_be_zero_together, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three views registered in onCreate. Clicks on the address view do
        // nothing.
        int vid = v.getId();
        if (vid == R.id.select_photo_view) {
            PickPhotoActivity.pickPhoto(this, 1);
        }
        else if (vid == R.id.location_edit_view) {
            PinMapActivity.pinMap(this);
        }
        else if (vid == R.id.address_edit_view) {
        }
    }

    /**
     * Entry point that starts the screen; configView reads the coordinates back from the LAT and
     * LNG extras.
     */
    public static void goEdit(Activity activity, Double lat, Double lng) {
        Intent intent = new Intent(activity, DropGiftActivity.class);
        intent.putExtra("LAT",lat);
        intent.putExtra("LNG",lng);
        activity.startActivity(intent);
    }
}
