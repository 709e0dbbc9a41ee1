/*
 * Loads an image from a URL or from the photo picker, lets the user rotate and crop it, and saves
 * the crop to a temporary PNG. With a positive account id the saved crop is uploaded as that
 * account's profile picture. After the upload the local file is deleted, cached faces are cleared
 * and a ChangedHeadIconEvent is posted. Without an account the saved path is returned to the
 * caller as the activity result. A blocking progress dialog is shown from Done until any success
 * or error path dismisses it.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChangedHeadIconEvent;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CropImageActivity extends DefaultActivity {
    public static final int FLAG_PROFILE_ICON = 0;
    public static final int FLAG_COVER_BACKGROUND = 1;
    public static final int FLAG_OTHER = 2;
    private static final String TAG = "CropImageActivity";

    private ActionBar actionBar;
    private String url;
    private Long accountId;

    private ProgressDialog progressDialog;

    private CropImageView mCropView;

    /**
     * The URL is optional; when it is absent, onCreate opens the photo picker instead of loading a
     * remote image.
     */
    public static void cropImage(Context context, Long accountId, String url) {
        Intent intent = new Intent(context, CropImageActivity.class);
        if (!TextUtils.isEmpty(url))
            intent.putExtra("URL", url);
        intent.putExtra("ACCOUNTID", accountId);
        context.startActivity(intent);
    }

    public static void cropImage(Activity activity) {
        // No extras are set, so accountId stays null and the crop comes back as a "path" result
        // under request code 34.
        activity.startActivityForResult(new Intent(activity, CropImageActivity.class), 34);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.edit));
        setContentView(R.layout.activity_crop_image);
        if (getIntent().hasExtra("URL"))
            url = getIntent().getStringExtra("URL");

        // accountId stays null unless the extra is present, which decides between upload and
        // returning a path after saving.
        if (getIntent().hasExtra("ACCOUNTID"))
            accountId = getIntent().getLongExtra("ACCOUNTID", 0);

        actionBar = getSupportActionBar();

        mCropView = (CropImageView) findViewById(R.id.cropImageView);

        findViewById(R.id.buttonPickImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PickPhotoActivity.pickPhoto(CropImageActivity.this, 1);
            }
        });
        findViewById(R.id.buttonRotateLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        findViewById(R.id.buttonRotateRight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mCropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A dialog that cannot be cancelled blocks input while cropping, saving and any
                // upload run.
                progressDialog = ProgressDialog.show(CropImageActivity.this, null, null, false, false);
                // The temp file has a fixed name, so each crop overwrites the previous one.
                Uri tempUri = Uri.fromFile(getTempFile());
                mCropView.startCrop(tempUri, new CropCallback() {
                    @Override
                    public void onSuccess(Bitmap cropped) {

                    }

                    @Override
                    public void onError() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }, new SaveCallback() {
                    @Override
                    public void onSuccess(Uri outputUri) {
                        // with an account the crop becomes its profile icon, otherwise the path is returned
                        if (accountId != null && accountId > 0) {
                            TransferMgr transfer = new TransferMgr(CropImageActivity.this, TransferConfig.get().profileDomain);
                            // The upload key is the account id under "profile/", e.g. account 42
                            // gives "profile/42".
                            String keyname = "profile/" + String.valueOf(accountId);
                            transfer.upload(keyname, outputUri.getPath(), new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long taskId, String localFile, String remoteUrl) {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    // The local cropped file is removed once uploaded, since the
                                    // server copy replaces it.
                                    File file = new File(localFile);
                                    if (file.exists())
                                        file.delete();

                                    CommonProxy.getInstance().analyzeProfileLegal();

                                    // Memory and disk face caches for the account are cleared so
                                    // later loads fetch the new icon.
                                    FaceLoader.removeFace(accountId);
                                    FaceLoader.removeFaceCache(CropImageActivity.this, accountId);

                                    // The event is posted and the screen closed on the UI thread,
                                    // without relying on the thread the upload listener runs on.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ChangedHeadIconEvent event = new ChangedHeadIconEvent();
                                            EventBus.getBus().post(event);
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Long taskId) {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }
                            });
                        } else {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Without an account, the saved file's path goes back to the caller in
                            // the "path" extra.
                            Intent intent = new Intent();
                            intent.putExtra("path", outputUri.getPath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
            }
        });

        // Picasso loads the given URL straight into the crop view; otherwise the picker opens at
        // once.
        if (url != null) {
            Picasso.with(this).load(url).into(mCropView);
        } else {
            PickPhotoActivity.pickPhoto(this, 1);
        }
    }

    private File getTempFile() {
        // The picture directory is created if missing so the cropper has somewhere to write.
        File directory = FileUtil.getDirectory("picture");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return new File(directory, "cropped.png");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2, the first path in the "photos" array is loaded into the crop view;
        // an empty array changes nothing, and a cancelled pick closes the screen because there is
        // no image to crop.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String[] paths = data.getStringArrayExtra("photos");
                if (paths.length > 0) {
                    String path = paths[0];
                    File file = new File(path);
                    Picasso.with(this).load(file).into(mCropView);
                }
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

}
