/*
 * Drives a three-page form for creating a campaign and then submits it as a chain of asynchronous
 * steps. The action bar's next item validates the shown page before stacking the following one,
 * and the done item validates the last page and starts submission. Submission is a small state
 * machine: submitStep names the pending step, submitCampaign dispatches on it, and each step's
 * success callback sets the next step and calls submitCampaign again. Results passed between steps
 * live in fields: the created event and its id, the room ids, the cover and video paths and the
 * uploaded urls. A failed step only closes the progress dialog, so submitStep keeps the failed
 * step and a later done press resumes there.
 */
package com.garmeren.module.fund.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.fund.fragment.FundFirstFragment;
import com.garmeren.module.fund.fragment.FundSecondFragment;
import com.garmeren.module.fund.fragment.FundThirdFragment;

import java.io.File;
import java.util.List;

import org.m4m.CompressWrapper;

public class CreateFundActivity extends DefaultActivity {
    private static final String TAG = "CreateFundActivity";

    /**
     * Step ids in declaration order; the order the chain runs in is set by each callback, so cover
     * upload follows the news room and compression follows the cover.
     */
    private static final int STEP_ADDEVENT = 0;
    private static final int STEP_CREATE_CHAT_ROOM = STEP_ADDEVENT + 1;
    private static final int STEP_CREATE_NEWS_ROOM = STEP_CREATE_CHAT_ROOM + 1;
    private static final int STEP_UPLOAD_COVER = STEP_CREATE_NEWS_ROOM + 1;
    private static final int STEP_COMPRESS = STEP_UPLOAD_COVER + 1;
    private static final int STEP_UPLOAD_VIDEO = STEP_COMPRESS + 1;
    private static final int STEP_UPDATEEVENT = STEP_UPLOAD_VIDEO + 1;

    private FundFirstFragment firstFragment;
    private FundSecondFragment secondFragment;
    private FundThirdFragment thirdFragment;

    private Fragment currentFragment;

    /**
     * Only success callbacks advance this, so it survives a failed step.
     */
    private int submitStep = STEP_ADDEVENT;
    /**
     * The local paths are captured from the third page in addEvent and the urls are filled by the
     * upload steps; videoPath is switched to the compressed file once compression completes.
     */
    private String coverPath, coverUrl, videoPath, videoUrl;
    private ProgressDialog progressDialog;
    /**
     * fundId is the id returned by the create call and is what the room and update calls use;
     * eventId comes from the launching intent and only feeds the second page.
     */
    private Long fundId, eventId, chatRoomId, newsRoomId;
    private Event fund;
    /**
     * Read from the launch extra and 0 when absent; the value 63 turns off room creation and the
     * transferinfo field and changes the create parameters.
     */
    private Integer eventStartUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("Create a Campaign");
        setContentView(R.layout.activity_container);

        // An intent lacking EVENT_ID closes the activity before any page is created.
        if (!getIntent().hasExtra("EVENT_ID")) {
            finish();
            return;
        }

        eventId = getIntent().getLongExtra("EVENT_ID", 0);
        eventStartUp = getIntent().getIntExtra("EVENT_STARTUP", 0);

        // The three pages are created once, so navigation always reuses the same instances.
        firstFragment = new FundFirstFragment();
        secondFragment = FundSecondFragment.newInstance(eventId);
        thirdFragment = new FundThirdFragment();

        EventBus.getBus().register(this);
        setFragment(firstFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any branch may set error; a non-empty message blocks the move and is shown in one
        // snackbar at the end.
        String error = null;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_next) {
            // The shown page decides which form is checked; on the third page next does nothing.
            if (currentFragment instanceof FundFirstFragment) {
                error = firstFragment.validateForm();
                if (TextUtils.isEmpty(error)) {
                    setFragment(secondFragment);
                }
            } else if (currentFragment instanceof FundSecondFragment) {
                error = secondFragment.validateForm();
                if (TextUtils.isEmpty(error)) {
                    setFragment(thirdFragment);
                }
            }
        } else if (item.getItemId() == R.id.action_done) {
            // Done always validates the third page, and a resumed submission after a failure also
            // passes through this check.
            error = thirdFragment.validateForm();
            if (TextUtils.isEmpty(error)) {
                submitCampaign();
            }
        }

        if (!TextUtils.isEmpty(error)) {
            Snackbar.make(getWindow().getDecorView(), error, Snackbar.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitCampaign() {
        // Runs again after every successful step and only reads submitStep, e.g. after addEvent
        // sets STEP_CREATE_CHAT_ROOM the next call goes to createRoom(65).
        showProgress();

        if (submitStep == STEP_ADDEVENT) {
            addEvent();
        } else if (submitStep == STEP_CREATE_CHAT_ROOM) {
            // Room creation is skipped entirely for startup 63.
            if (eventStartUp != 63) {
                createRoom(65);
            }
        } else if (submitStep == STEP_CREATE_NEWS_ROOM) {
            if (eventStartUp != 63) {
                createRoom(69);
            }
        } else if (submitStep == STEP_COMPRESS) {
            compressVideo();
        } else if (submitStep == STEP_UPLOAD_COVER) {
            uploadCover();
        } else if (submitStep == STEP_UPLOAD_VIDEO) {
            uploadVideo();
        } else if (submitStep == STEP_UPDATEEVENT) {
            updateEvent();
        }
    }

    private void showProgress() {
        // The null check lets every step call this: one dialog serves the whole chain and is only
        // recreated after dismissProgress or finishPage clears it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CreateFundActivity.this);
                    // Non-cancelable so the user cannot back out of a chain mid-step.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void addEvent() {
        // Each page appends its own fields to one shared list, in page order.
        List<NameValue> valueList = NameValue.list();
        firstFragment.setApiParams(valueList);
        if (eventStartUp != 63)
            secondFragment.setApiParams(valueList);
        else
            secondFragment.setApiParams(valueList, Integer.valueOf(63));

        thirdFragment.setApiParams(valueList);
        // The paths are read only here, so a resumed later step uses the values captured at create
        // time.
        coverPath = thirdFragment.getCoverPath();
        videoPath = thirdFragment.getVideoPath();
        valueList.add(new NameValue("weekendflag", Integer.valueOf(12)));
        if (eventStartUp == 63)
            valueList.add(new NameValue("startup", Integer.valueOf(63)));
        else
            valueList.add(new NameValue("startup", Integer.valueOf(33)));

        // Passes null as the id here, while updateEvent passes fundId to the same method.
        EventProxy.getInstance().eventApi(null, valueList, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret is read from the callback object; only ret 1 together with an event counts
                // as success.
                if (ret == 1 && event != null) {
                    fund = event;
                    fundId = event.ID;
                    // Events for which isShopUs is true skip both rooms and go straight to the
                    // cover step.
                    if (event.isShopUs()) {
                        submitStep = STEP_UPLOAD_COVER;
                    } else {
                        submitStep = STEP_CREATE_CHAT_ROOM;
                    }
                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * One method serves both rooms; which id the result fills is decided by submitStep, not by
     * type.
     */
    private void createRoom(Integer type) {
        List<NameValue> valueList = NameValue.list();
        valueList.add(new NameValue("title", fund.DeviceName));
        valueList.add(new NameValue("type", type));
        valueList.add(new NameValue("referenceid", fundId));

        LikeProxy.getInstance().likeApi(fundId, null, valueList, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (ret == 1 && like != null) {
                    // The chat room always precedes the news room, so the else branch means the
                    // news room just finished.
                    if (submitStep == STEP_CREATE_CHAT_ROOM) {
                        chatRoomId = like.ID;
                        submitStep = STEP_CREATE_NEWS_ROOM;
                    } else {
                        newsRoomId = like.ID;
                        // With no cover the chain jumps straight to the update, skipping
                        // compression and video upload even if a video path is set.
                        if (TextUtils.isEmpty(coverPath)) {
                            submitStep = STEP_UPDATEEVENT;
                        } else {
                            submitStep = STEP_UPLOAD_COVER;
                        }
                    }

                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    private void compressVideo() {
        String source = videoPath;
        // Output sits beside the source with .zip appended, e.g. clip.mp4 becomes clip.mp4.zip,
        // and that file is what uploadVideo sends.
        final String target = videoPath + ".zip";
        CLog.e(TAG, source + "  " + new File(source).exists() + "\n" + target + "  " + new File(target).exists());
        final CompressWrapper compressWrapper = new CompressWrapper(this);
        compressWrapper.setBitrate(512);
        compressWrapper.setPath(source, target);
        compressWrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompleted(boolean success, int streamNo) {
                submitStep = STEP_UPLOAD_VIDEO;
                // Swapping videoPath here is what makes uploadVideo send the compressed file.
                videoPath = target;
                submitCampaign();
            }
        });
        // Compression runs on its own thread so the UI thread is not held while it works.
        new Thread() {

            @Override
            public void run() {
                compressWrapper.startCompress();
            }
        }.start();
    }

    private void uploadCover() {
        // A Link cover is already the cover's url: it goes on as an uploaded cover does.
        if (coverPath.startsWith("http")) {
            coverUrl = coverPath;
            submitStep = TextUtils.isEmpty(videoPath) ? STEP_UPDATEEVENT : STEP_COMPRESS;
            submitCampaign();
            return;
        }
        // The key is per account and per millisecond, e.g. flash/ACCOUNT_ID/timestamp.jpg, so two
        // uploads from one account differ only by their timestamp.
        final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".jpg";
        final TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(key, coverPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long ID, String localPath, String s3Key) {
                // The url of the stored key, not the local path, is what updateEvent later sends.
                coverUrl = transferMgr.getDownloadUrl(s3Key);
                if (TextUtils.isEmpty(videoPath)) {
                    submitStep = STEP_UPDATEEVENT;
                } else {
                    submitStep = STEP_COMPRESS;
                }

                submitCampaign();

                // Deletion happens after submitCampaign is called; later steps only read coverUrl.
                File file = new File(localPath);
                if (file.exists())
                    file.delete();
            }

            @Override
            public void onFailure(Long ID) {
                dismissProgress();
            }
        });
    }

    private void uploadVideo() {
        final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".mp4";
        final TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(key, videoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long ID, String localPath, String s3Key) {
                videoUrl = transferMgr.getDownloadUrl(s3Key);
                submitStep = STEP_UPDATEEVENT;

                submitCampaign();

                // The file uploaded here is the compressed copy, so deleting it leaves the picked
                // video in place.
                File file = new File(localPath);
                if (file.exists())
                    file.delete();
            }

            @Override
            public void onFailure(Long ID) {
                dismissProgress();
            }
        });
    }

    public void updateEvent() {
        List<NameValue> valueList = NameValue.list();
        // Room ids go in one text field, e.g. chat 5 and news 9 give "#chatRoom=5 #newsRoom=9"; on
        // the isShopUs path both ids are still null and print as null.
        if (eventStartUp != 63)
            valueList.add(new NameValue("transferinfo", "#chatRoom=" + chatRoomId + " #newsRoom=" + newsRoomId));

        // One coverurl field carries the video url when a video was uploaded, otherwise the cover
        // url.
        valueList.add(new NameValue("coverurl", videoUrl != null ? videoUrl : coverUrl));
        EventProxy.getInstance().eventApi(fundId, valueList, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The returned event is not read; only ret decides between closing the page and
                // closing the dialog.
                if (ret == 1) {
                    finishPage();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    private void finishPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before finish so it does not outlive the activity.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
            }
        });
    }

    private void setFragment(Fragment newFragment) {
        currentFragment = newFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransation = fragmentManager.beginTransaction();
        // Pages are added on top rather than replaced, and each add goes on the back stack, so a
        // back press pops the top page and uncovers the previous one.
        fragmentTransation.add(R.id.fragment_container, currentFragment);
        fragmentTransation.addToBackStack(null);
        fragmentTransation.commit();
    }

    @Override
    public void onBackPressed() {
        // currentFragment is stepped back by hand to match the page the back stack uncovers; on
        // the first page the activity finishes instead.
        if (currentFragment instanceof FundFirstFragment) {
            finish();
        } else if (currentFragment instanceof FundSecondFragment) {
            currentFragment = firstFragment;
        } else if (currentFragment instanceof FundThirdFragment) {
            currentFragment = secondFragment;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result arriving while, say, the third page is shown goes to thirdFragment only.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a startup extra the activity reads 0, which takes the non-63 path.
     */
    public static void createFund(Context context, Long eventId) {
        Intent intent = new Intent(context, CreateFundActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        context.startActivity(intent);
    }

    /**
     * Same launch as above, but the given startup value selects the path taken during submission.
     */
    public static void createFund(Context context, Long eventId, Integer startup) {
        Intent intent = new Intent(context, CreateFundActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        intent.putExtra("EVENT_STARTUP", startup);
        context.startActivity(intent);
    }
}
