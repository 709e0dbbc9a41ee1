/*
 * Runs a multi-step job posting form whose steps are fragments that report back through the Otto
 * bus. stepOne stores the title and content and shows step two. stepTwo stores price, tag and
 * location, then either shows a type picker (when isShow was set), whose FormStepTypeEvent reaches
 * stepType, or submits at once using the eventId from the intent. submitJobPost chooses a path
 * from the tag: a video is uploaded before the chat is created, an image is uploaded after
 * creation and then linked by an update call, and no tag means a plain create. A successful post
 * broadcasts a ChatChangedEvent and closes the activity. The bus registration in onCreate and
 * unregistration in onDestroy bracket all of this.
 */
package com.garmeren.module.job;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.module.market.FormStepTypeFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class JobFormActivity extends DefaultActivity {

    private static final String TAG = "JobFormActivity";
    private LinearLayout llContainer;
    /**
     * Blocking dialog shown from submission until success or failure; failure paths dismiss it.
     */
    private ProgressDialog progress;
    private String mTitle;
    private String mContent;
    /**
     * Location values from step two, joined as "lat,lng" when the post is built.
     */
    private Object mLat;
    private Object mLng;
    private String mPrice;
    private String mTag;
    private Long mEventTypeId;
    /**
     * Set only when step two is shown; activity results are forwarded to it.
     */
    private Fragment mFragment;
    private boolean isShowList;
    /**
     * Event type id passed in by the launcher, or -1 when the extra is absent.
     */
    private Long eventId;
    private Fragment stepFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_form);
        // Registration must come before the first step fragment is shown, because the step events
        // arrive on this bus.
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        eventId = intent.getLongExtra("eventId", -1L);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        // With the type list on, the title is fixed; otherwise the launcher's title extra is used.
        setActionBarTitle(isShowList ? "Create Job" : intent.getStringExtra("title"));
        initView();

    }

    private void initView() {
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
        initFragment();
    }

    private void initFragment() {
        stepFragment = JobStepOneFragment.newInstance();
        // Every step is pushed on the back stack, so onBackPressed can tell when only the first
        // step remains.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "one").show(stepFragment).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the create request from the values gathered by the step events, so it must run only
     * after stepTwo, and after stepType when the type list is shown.
     */
    private void submitJobPost() {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("title", mTitle));
        nvs.add(new NameValue("message", mContent));
        nvs.add(new NameValue("geocode", mLat + "," + mLng));
        // cashpoints is sent only when step two produced a non-empty price.
        if (!TextUtils.isEmpty(mPrice))
            nvs.add(new NameValue("cashpoints", mPrice));
        // Same value the launcher puts in the form_type extra.
        nvs.add(new NameValue("type", Integer.valueOf(28)));
        progress = ProgressDialog.show(this, null, null, false, false);
        if (!TextUtils.isEmpty(mTag)) {
            // The ".mp4" check runs first, so a tag containing both markers takes the video path.
            if (mTag.contains(".mp4")) {
                postVideoResource(nvs);
            } else if (mTag.contains(".img")) {
                postImageResource(nvs);
            }
        } else
            submit(nvs, null);
    }

    /**
     * Creates the chat first, then uploads the image under a key built from the account id and the
     * new chat id (account 42 and chat 7 give "flash/42/sc7-<millis>.jpg"), deletes the local
     * file, and sends the download URL as fileurl in an update to that chat.
     */
    private void postImageResource(List<NameValue> nvs) {
        submit(nvs, new NextStepTask() {
            @Override
            void nextStep() {
                String pageName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(JobFormActivity.this);
                transferMgr.upload(pageName, mTag, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localFile, String key) {
                        File file = new File(localFile);
                        if (file.exists())
                            file.delete();
                        String url = transferMgr.getDownloadUrl(key);
                        List<NameValue> updateNv = NameValue.list();
                        updateNv.add(new NameValue("fileurl", url));
                        updateNv.add(new NameValue("tmp", Long.valueOf(System.currentTimeMillis())));
                        // A null first argument with the chat id updates the existing chat; submit
                        // passes the type id and a null chat id to create one.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), updateNv, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> list) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Broadcasts the chat returned by the update call,
                                                    // which carries the fileurl.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    JobFormActivity.this.finish();
                                                }
                                            });
                                        } else
                                            Snackbar.make(llContainer, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        // The chat was already created by this point; this only dismisses the
                        // dialog and shows the upload message.
                        submitFailed(R.string.tip_upload_image_file_failed);
                    }
                });
            }
        });
    }

    /**
     * Video posts upload first and then create the chat with pageurl. The dialog is dismissed
     * on upload failure.
     */
    private void postVideoResource(final List<NameValue> nvs) {
        final TransferMgr transferMgr = new TransferMgr(this);
        File videoFile = new File(mTag);
        // Video keys use the event type id and the local file name, not the account or a chat id.
        String pageName = "flash/" + mEventTypeId + "/" + videoFile.getName();
        transferMgr.upload(pageName, mTag, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String localFile, String key) {
                // Takes the URL from the transfer manager when TransferMgr.mOss is set; otherwise
                // builds it from the S3 bucket host and the upload key.
                String url = TransferMgr.mOss != null ? transferMgr.getDownloadUrl(key) : "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                nvs.add(new NameValue("pageurl", url));
                submit(nvs, null);
            }

            @Override
            public void onFailure(Long id) {
                submitFailed(R.string.tip_submit_failed);
            }
        });
    }

    /**
     * Sends the create request. With a task, the new chat is handed to the task and the activity
     * stays open; without one, it announces the chat and finishes.
     */
    private void submit(List<NameValue> nvs, final NextStepTask task) {
        // Each request carries the current time in milliseconds as tmp.
        nvs.add(new NameValue("tmp", Long.valueOf(System.currentTimeMillis())));
        ChatProxy.getInstance().chatApi(mEventTypeId, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both ret == 1 and a returned chat. On failure the progress
                        // dialog is dismissed.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                // nChat must be set before nextStep, because the image step reads
                                // the chat id from it.
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                JobFormActivity.this.finish();
                            }
                        } else {
                            submitFailed(R.string.tip_submit_failed);
                        }
                    }
                });
            }
        });

    }

    /**
     * Launches the form. isShow decides whether the type picker step appears after step two.
     */
    public static void doJobPostForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, JobFormActivity.class);
        intent.putExtra("form_type", 28);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("isShow", isShow);
        context.startActivity(intent);
    }

    /**
     * Posts to the UI thread, so upload and network callbacks on any thread can call it.
     */
    private void submitFailed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                Snackbar.make(llContainer, message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void stepOne(JobStepOneEvent one) {
        mTitle = one.title;
        mContent = one.content;
        stepFragment = JobStepTwoFragment.newInstance(isShowList);
        mFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "two").show(stepFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only step two receives results; mFragment stays null until stepOne runs.
        if (mFragment != null && mFragment instanceof JobStepTwoFragment)
            mFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void stepTwo(JobStepTwoEvent event) {
        mPrice = event.price;
        mTag = event.tag;
        mLat = event.lat;
        mLng = event.lng;
        if (isShowList) {
            setActionBarTitle("Job Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "type").show(stepFragment).commit();
        } else {
            // Without the type list, the launcher's eventId is used as the event type for the
            // post.
            mEventTypeId = eventId;
            submitJobPost();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent type) {
        mEventTypeId = type.eventType;
        submitJobPost();
    }

    @Override
    public void onBackPressed() {
        // With only step one on the stack, the activity finishes instead of popping to an empty
        // container.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        super.onBackPressed();
    }

    /**
     * Deferred work run after a chat is created; submit fills nChat with the new chat before
     * calling nextStep.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
