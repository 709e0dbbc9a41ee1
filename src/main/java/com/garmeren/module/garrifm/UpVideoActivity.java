/*
 * Form for posting a video, with optional extra images or videos, to an event chosen before
 * launch. doCommonForm stores the event in a static field and starts the screen, where the user
 * enters a title and description and picks files into mPath. The done action checks Play Services,
 * the Google account and the network, then MakeRequestTask uploads mPath's first file to YouTube
 * in the background and submit posts a chat to the event carrying the watch URL. A second chain,
 * postImageResource to submit to nextStep to postComment, uploads files through TransferMgr and
 * attaches each file after the first as a comment, closing the form once every comment has
 * succeeded. mPath is shared by the list adapter, the result handler and all upload steps, and its
 * first entry is always treated as the main file.
 */
package com.garmeren.module.garrifm;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.DividerDecoration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that the results forwarded from
 * onRequestPermissionsResult have somewhere to land.
 */
public class UpVideoActivity extends DefaultActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Key in this activity's private preferences; onActivityResult stores the picked account name
     * under it and chooseAccount reads it back.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Static so that doCommonForm can hand the event over without putting it in the Intent; each
     * launch overwrites it, and every instance sees the same value.
     */
    private static Event mEvent;


    private View progressLayout;
    private TextView progressTipView;

    private EditText titleEditBox;

    private EditText contentEditBox;

    private ImageView pictureSelectBtn;

    private RecyclerView rcyImagList;

    /**
     * Selected file paths in pick order. Index 0 is the main upload, and indexes 1 and up become
     * comments in postComment. The adapter renders this same list, so any change to it needs
     * notifyDataSetChanged.
     */
    private List<String> mPath = new ArrayList<>();

    /**
     * Created at most once, because initData only builds it when it is still null.
     */
    private ImageViewChooseAdapter mAdapter;

    private ProgressDialog progress;

    /**
     * Counts finished comments in postComment. Only the last comment's success finishes the
     * activity.
     */
    private int mTotle;

    /**
     * OAuth credential built in onCreate. Its account name stays null until the picker result sets
     * it, and getResultsFromApi will not upload until it is set.
     */
    GoogleAccountCredential mCredential;
    ProgressDialog mProgress;

    /**
     * Kept apart from codes 2 and 10, which onActivityResult reads as photo and video picker
     * results, so that the switch and the picker checks never match the same result.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Scopes requested through GoogleAccountCredential.usingOAuth2 in onCreate.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.force-ssl", "https://www.googleapis.com/auth/youtube.readonly"};


    /**
     * Continuation for submit: submit stores the created chat in nChat and only then calls
     * nextStep on the UI thread, so nextStep can rely on nChat not being null.
     */
    private abstract class NextStepTask {
        Chat nChat;

        NextStepTask() {
        }

        abstract void nextStep();
    }

    /**
     * Read from the "type" extra; it is 0 when the screen was opened through the two-argument
     * doCommonForm.
     */
    private int chatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_video);
        // mEvent must already be set by doCommonForm. Starting this activity any other way leaves
        // it stale, or null after the process is recreated, and then the screen closes.
        if (mEvent == null) {
            finish();
            return;
        }
        setActionBarTitle(mEvent.DeviceName);
        chatType = getIntent().getIntExtra("type", 0);
        // The ExponentialBackOff spaces out the retries the credential makes when it fetches
        // tokens.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        init();

    }

    /**
     * Views must be looked up before listeners are attached and before the adapter is set, because
     * both use the fields that initView fills.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    private void initView() {
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);

        titleEditBox = (EditText) findViewById(R.id.title_edit_box);

        contentEditBox = (EditText) findViewById(R.id.content_edit_box);

        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);

        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);
    }

    private void initListener() {

        //continue select pic
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked path comes back through onActivityResult, which appends it to mPath
                // and refreshes the list.
                PickVideoActivity.pickVideo(UpVideoActivity.this);
            }
        });
    }

    private void initData() {
        // keep and render the last selected photos
        LinearLayoutManager layoutManager_h = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rcyImagList.setLayoutManager(layoutManager_h);
        rcyImagList.addItemDecoration(new DividerDecoration(this));
        // Reusing the existing adapter keeps it bound to the same mPath list when initData runs
        // again.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);
    }


    /**
     * Creates the chat first, then uploads mPath's first file, sends the file's URL for that chat,
     * and finally posts the remaining files as comments through postComment.
     */
    private void postImageResource(final List<NameValue> requestParams) {
        submit(requestParams, new NextStepTask() {
            @Override
            public void nextStep() {
                // The name is built from the account id, the new chat's id and the current time in
                // milliseconds; for example, chat 42 gives flash/<account id>/sc42-<millis>.jpg.
                final String remoteFile = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(UpVideoActivity.this);
                transferMgr.upload(remoteFile, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long reqID, String file, String barUrl) {
                        // Removes the local file named by the upload callback once it is stored
                        // remotely; nothing happens if it is already gone.
                        File f = new File(file);
                        if (f.exists()) {
                            f.delete();
                        }

                        final String url = transferMgr.getDownloadUrl(barUrl);
                        final List<NameValue> urlParams = NameValue.list();
                        urlParams.add(new NameValue("fileurl", url));
                        // Second chatApi call: the event id is null and the new chat's id is
                        // passed instead, with the fileurl parameter.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), urlParams, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }

                                        // Posts the remaining files only on success; on failure
                                        // the progress dialog is dismissed and a snackbar shows
                                        // the error.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    postComment(nChat);
                                                }
                                            });
                                        } else {
                                            Snackbar.make(progressLayout, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long reqID) {
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * Posts requestParams as a new chat under mEvent's id. On success it either runs task with the
     * created chat or, when task is null, only broadcasts a ChatChangedEvent.
     */
    private void submit(final List<NameValue> requestParams, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEvent.ID, null, requestParams, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Both conditions are needed, since nextStep and the event both use the
                        // chat. Any other outcome only shows a toast and leaves the form open.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                            }
                        } else {
                            Toast.makeText(UpVideoActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts a posted comment; the last one deletes the picture directory and closes the form.
     */
    private void commentPosted() {
        mTotle++;
        // Only successful comments reach this counter; a failed upload or comment never increments
        // it, so after any failure the form stays open.
        if (mTotle >= mPath.size() - 1) {
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }
    }

    /**
     * Uploads every path after the first and sends each one as a comment on the given chat. With
     * only one path there is nothing to attach, so it cleans up and closes at once.
     */
    private void postComment(final Chat chat) {

        if (mPath.size() > 1) {
            for (int i = 1; i < mPath.size(); i++) {

                // Matches by substring anywhere in the path, not by suffix. A path containing
                // neither ".img" nor ".mp4" is not uploaded.
                if (mPath.get(i).contains(".img")) {
                    // Keyed by the chat's following id rather than its own id, with a millisecond
                    // suffix. The loop index keeps uploads started in the same millisecond apart.
                    final String remoteFile = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + ".jpg";
                    final TransferMgr transferMgr = new TransferMgr(this);
                    transferMgr.upload(remoteFile, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long reqID, String file, String barUrl) {
                            final String url = transferMgr.getDownloadUrl(barUrl);
                            final List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", url));
                            params.add(new NameValue("message", "host post"));
                            // The comment carries the uploaded file's URL; the video branch below
                            // sends the same arguments.
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                // Example: with paths [v, a.img, b.img], the first
                                                // success raises mTotle from 0 to 1 and the second
                                                // success finishes.
                                                commentPosted();

                                            } else {
                                                Toast.makeText(UpVideoActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long reqID) {
                            submitFailed();
                        }
                    });
                } else if (mPath.get(i).contains(".mp4")) {
                    // The video branch keys the remote file by the event id and the local file
                    // name, with no timestamp, unlike the image branch.
                    final TransferMgr transferMgr = new TransferMgr(this);
                    final File file = new File(mPath.get(i));
                    transferMgr.upload("flash/" + mEvent.ID + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long reqID, String file, String barUrl) {
                            String url;
                            // The URL comes from the transfer manager when TransferMgr.mOss is
                            // set, and otherwise is built directly from the configured S3 bucket
                            // host and the returned key.
                            if (TransferMgr.mOss != null) {
                                url = transferMgr.getDownloadUrl(barUrl);
                            } else {
                                url = "http://" + TransferConfig.get().getS3Bucket() + "/" + barUrl;
                            }

                            final List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pageurl", url));
                            params.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, params, new CommentCallback() {
                                @Override
                                public void callback(final Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {


                                            // Like an image comment, only the last success
                                            // finishes the activity.
                                            if (ret == 1) {
                                                commentPosted();
                                            } else {
                                                Toast.makeText(UpVideoActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long reqID) {
                            submitFailed();
                        }
                    });
                }
            }
        } else {
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }
    }

    /**
     * Upload listeners call this, so it switches to the UI thread before it touches the dialog or
     * shows the toast.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(UpVideoActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Stores event in the shared static field before starting the activity, since onCreate reads
     * it from there; the "type" extra is left unset, so chatType is 0.
     */
    public static void doCommonForm(final Context context, final Event event) {
        mEvent = event;
        Intent intent = new Intent(context, UpVideoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument form, but also passes type as the "type" extra that onCreate reads
     * into chatType.
     */
    public static void doCommonForm(final Context context, final Event event, final int type) {
        mEvent = event;
        Intent intent = new Intent(context, UpVideoActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the done action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just closes the form; nothing selected is posted.
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_done) {
            // The checks run in order: title, then description, then at least one file. Text is
            // trimmed first, so a field of only whitespace counts as empty and only the first
            // missing item is reported.
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Toast.makeText(UpVideoActivity.this, R.string.enter_title, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                Toast.makeText(UpVideoActivity.this, R.string.enter_content, Toast.LENGTH_SHORT).show();
            } else if (mPath.size() == 0) {
                Toast.makeText(UpVideoActivity.this, R.string.choose_image_video, Toast.LENGTH_SHORT).show();
            } else {
                // Entry to the YouTube upload, which may first detour through the Play Services,
                // account or authorization screens.
                getResultsFromApi();
            }

        }

        // Super still runs after the item is handled, and its return value is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows one tile per entry in mPath, in the same order.
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            // Binds by position into mPath, so a stale position after a removal would point at a
            // different file; that is why the delete handler refreshes the whole list.
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    /**
     * One tile with a preview and a delete button. The path it holds is what the delete button
     * removes.
     */
    private class ImageItemHolder extends RecyclerView.ViewHolder {
        private final ImageView imageItem;
        private final ImageView delImageItem;

        /**
         * Reset on each bind, so a recycled holder always deletes the file it is currently
         * showing.
         */
        private String path;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove(Object) drops the first equal entry, so if the same path was
                    // picked twice only the earlier copy is removed.
                    mPath.remove(path);
                    // The select button hides at four files in onActivityResult, and dropping
                    // below four brings it back.
                    if (mPath.size() < 4) {
                        pictureSelectBtn.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String path) {
            this.path = path;
            // Uses the same substring test as postComment: a path containing ".mp4" gets a video
            // frame thumbnail and anything else is loaded as an image.
            if (path.contains(".mp4")) {
                // ThumbnailUtils returns null when it cannot read a frame, and setting null simply
                // leaves the tile blank.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            } else {
                // Resizes to the ImageView's layout size and center-crops, so the image fills the
                // tile.
                Picasso.with(UpVideoActivity.this)
                        .load(new File(path))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop().into(imageItem);
            }
        }
    }


    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        // The checks run in order, and each unmet precondition starts its own flow. The Play
        // Services dialog, account picker and authorization screens all report to
        // onActivityResult, which calls this again, so the upload only starts once every check
        // passes.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            Toast.makeText(this, "No network connection available.", Toast.LENGTH_SHORT).show();
        } else {
            // The callback fires from onPostExecute only when the API returned a non-empty video.
            new MakeRequestTask(mCredential, new CallBackSub() {
                @Override
                public void backData(final Video video) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Builds the chat from the video the API returned rather than from the
                            // edit boxes, so the title and message are the ones stored on YouTube.
                            List<NameValue> nameValues = NameValue.list();

                            nameValues.add(new NameValue("title", video.getSnippet().getTitle()));
                            nameValues.add(new NameValue("message", video.getSnippet().getDescription()));
                            nameValues.add(new NameValue("type", 14));
                            // The watch link is built from the id the API assigned to the uploaded
                            // video.
                            nameValues.add(new NameValue("pageurl", "https://www.youtube.com/watch?v=" + video.getId()));
                            nameValues.add(new NameValue("subtype", 15));
                            // With a null task, submit only broadcasts a ChatChangedEvent;
                            // postComment is not reached on this path.
                            submit(nameValues, null);
                        }
                    });
                }
            }).execute();
        }
    }

    /**
     * Attempts to set the account used with the API credentials by showing an
     * account picker dialog to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // Without GET_ACCOUNTS the credential cannot be given an account, so the permission is
        // requested first and EasyPermissions reruns this method once it is granted.
        if (EasyPermissions.hasPermissions(
                getApplication(), Manifest.permission.GET_ACCOUNTS)) {
            String accountName = getPreferences(Context.MODE_PRIVATE)
                    .getString(PREF_ACCOUNT_NAME, null);
            // Both branches launch the same account picker, so a saved name does not skip the
            // picker; the choice returns through REQUEST_ACCOUNT_PICKER.
            if (accountName != null) {
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code indicating the result of the incoming
     *                    activity result.
     * @param data        Intent (containing result data) returned by incoming
     *                    activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the Play Services, account and authorization results; each success calls
        // getResultsFromApi again to retry the upload.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(UpVideoActivity.this, "This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.", Toast.LENGTH_SHORT).show();
                } else {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The account is saved to preferences and applied to the credential before
                // retrying, so the retry gets past the account check. A cancelled picker or a
                // missing name leaves things as they were.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                        mCredential.setSelectedAccountName(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A refused authorization ends the attempt quietly; the user has to tap done
                // again.
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }


        // Runs for every result, including the Google ones above; those codes never equal 2 or 10,
        // so they do nothing here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Only the first returned path is kept, so each pick adds exactly one file to
                // mPath.
                String[] images = data.getStringArrayExtra("photos");
                if (images.length > 0) {
                    mPath.add(images[0]);
                    // Hides the select button once four files are chosen; the tile delete handler
                    // shows it again.
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10) {
                // The video picker returns its paths under "videos" and is handled the same way as
                // photos.
                String[] photos = data.getStringArrayExtra("videos");
                if (photos.length > 0) {
                    mPath.add(photos[0]);
                    if (mPath.size() == 4) {
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     *
     * @param requestCode  The request code passed in requestPermissions(Activity, String, int, String[]).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the callbacks below and the rerun of
        // chooseAccount.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }


    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network counts as offline, the same as a network that exists but is not
        // connected.
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS, including an out-of-date install, counts as unavailable.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // When the problem cannot be fixed by the user, no dialog is shown and the done tap has no
        // visible effect.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog reports back under REQUEST_GOOGLE_PLAY_SERVICES, and a RESULT_OK there
        // restarts getResultsFromApi.
        Dialog dialog = apiAvailability.getErrorDialog(
                UpVideoActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * Runs the YouTube insert off the UI thread. Errors go through onCancelled, and a usable video
     * goes to the CallBackSub on the UI thread.
     */
    public class MakeRequestTask extends AsyncTask<Void, Void, Video> {
        private YouTube mService = null;
        private Exception mLastError = null;
        private CallBackSub callBackSub;

        MakeRequestTask(GoogleAccountCredential credential, CallBackSub callBackSub) {

            // Builds the client from the credential passed in, so the account selected in the
            // credential is the one that uploads.
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.callBackSub = callBackSub;
            mService = new YouTube.Builder(
                    httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        /**
         * Background task to call YouTube Data API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected Video doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                // The error is kept for onCancelled; cancel(true) makes AsyncTask call onCancelled
                // instead of onPostExecute.
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Upload the first selected file as a YouTube video with the entered
         * title and description.
         *
         * @return the inserted video returned by the API.
         * @throws IOException
         */
        private Video getDataFromApi() throws IOException {
            // The snippet takes the trimmed text from the two edit boxes, which
            // onOptionsItemSelected has already checked are not empty.
            Video video = new Video();

            VideoSnippet videoSnippet = new VideoSnippet();
            videoSnippet.setTitle(titleEditBox.getText().toString().trim());
            videoSnippet.setDescription(contentEditBox.getText().toString().trim());

            video.setSnippet(videoSnippet);
            // Always uploads mPath's first entry; the other selected files are not part of this
            // request.
            File mFile = new File(mPath.get(0));
            BufferedInputStream mInputStream = new BufferedInputStream(new FileInputStream(mFile));
            InputStreamContent mediaContent =
                    new InputStreamContent(
                            "video/*", mInputStream);
            // The length comes from the file on disk, so the client knows the full size of the
            // stream up front.
            mediaContent.setLength(mFile.length());
            return mService.videos()
                    .insert("", video, mediaContent)
                    .execute();
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Video output) {
            // Video is a map of its JSON fields, so size 0 means the response carried no data.
            if (output == null || output.size() == 0) {
                Toast.makeText(UpVideoActivity.this, "No results returned.", Toast.LENGTH_SHORT).show();
            } else {
                callBackSub.backData(output);
            }
        }

        @Override
        protected void onCancelled() {
            // Sorts the stored error: a Play Services problem shows the fix-up dialog, an auth
            // problem launches the consent screen, and anything else shows its message.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Consent returns under REQUEST_AUTHORIZATION, and a RESULT_OK there runs
                    // getResultsFromApi again.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            UpVideoActivity.REQUEST_AUTHORIZATION);
                } else {
                    Toast.makeText(UpVideoActivity.this, "The following error occurred:\n"
                            + mLastError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when the task was cancelled without an error being stored.
                Toast.makeText(UpVideoActivity.this, "Request cancelled.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the inserted video on the UI thread from onPostExecute.
     */
    public interface CallBackSub {
        void backData(Video data);
    }

    /**
     * Left empty because the grant is handled by the AfterPermissionGranted annotation on
     * chooseAccount.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }
}
