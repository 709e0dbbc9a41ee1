/*
 * Runs a multi-step form that collects the details of a match post and then creates it as a chat
 * through ChatProxy. Each step fragment posts an Otto event that a @Subscribe handler here
 * receives. The handler copies the values into fields and replaces the container with the next
 * fragment. After step three, or after the extra type step when isShowList is set, submitMatchMsg
 * fetches the event, builds the request parameters and submits them. With a cover image, the chat
 * is created first and the image is uploaded and attached afterwards. Bus registration in onCreate
 * must be matched by unregistering in onDestroy.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.garmeren.android.events.MatchFormStepThreeEvent;
import com.garmeren.android.events.MatchFormStepTwoEvent;
import com.garmeren.android.fragments.MatchStepOneFragment;
import com.garmeren.android.fragments.MatchStepThreeFragment;
import com.garmeren.android.fragments.MatchStepTwoFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MatchFormActivity extends DefaultActivity {
    private static final String TAG = MatchFormActivity.class.getSimpleName();

    /**
     * Form values copied from the step events; each stays null until its step's event arrives, and
     * submitMatchMsg reads them, so submission only makes sense once steps one to three have all
     * posted.
     */
    private String mTitle;
    private String mPlayer;
    private String mCover;
    private String mStartTime;
    private String mProject;
    private String mEarn;
    private String mCash;
    private String mEggs;
    private String mLink;
    private boolean mRtmp;
    /**
     * stepFragment follows whichever step is showing, while mFragment keeps step one and
     * mSecondFragment keeps step three so onActivityResult can still reach them after later steps
     * replace them.
     */
    private Fragment stepFragment;
    private Fragment mFragment;
    private Fragment mSecondFragment;
    /**
     * When true, a type-picking step follows step three and the title is fixed to "Match Post";
     * otherwise eventId itself is used as the chat type.
     */
    public boolean isShowList;
    private Long eventId;
    private Long mEventTypeId;
    private View progressLayout;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        progressLayout = findViewById(R.id.progress_layout);
        // getLongExtra falls back to -1 when the launcher put no "eventId" extra.
        eventId = getIntent().getLongExtra("eventId", -1);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        if (isShowList) {
            setActionBarTitle("Match Post");
        } else {
            setActionBarTitle(getIntent().getStringExtra("event_title"));
        }
        // Registration lets the @Subscribe step methods receive the fragments' events.
        EventBus.getBus().register(this);
        initFragment();
    }

    private void initFragment() {
        stepFragment = MatchStepOneFragment.newInstance();
        mFragment = stepFragment;
        // Because this first transaction is added to the back stack, the stack holds exactly one
        // entry while step one shows, which onBackPressed relies on.
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "one")
                .show(stepFragment).commit();
    }

    private void submitMatchMsg() {
        // The event is fetched before building the request because pageurl needs its RTMP domain;
        // a finishing activity, a failed result or a null event ends the flow silently.
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (isFinishing()
                        || ret != 1
                        || event == null) {
                    return;
                }
                // The parameters are built and submitted on the UI thread, where the form fields
                // are written.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("title", mTitle));
                        nvs.add(new NameValue("message", mProject));
                        nvs.add(new NameValue("address", mPlayer));
                        // Packs three values into one string; earn "5", time "20:00" and eggs "3"
                        // give "#earn=5 #time=20:00 #eggs=3", and a null field is concatenated as
                        // "null".
                        nvs.add(new NameValue("extrainfo", "#earn=" + mEarn + " #time=" + mStartTime + " #eggs=" + mEggs));
                        // Turns the entered amount into hundredths, so "12.5" is sent as 1250.
                        // Double.valueOf throws when mCash is null or not a number. The product is
                        // rounded, so double error does not lose a cent ("19.99" gives 1999).
                        nvs.add(new NameValue("cashpoints", (int) Math.round(Double.valueOf(mCash) * 100)));

                        nvs.add(new NameValue("type", 34));
                        nvs.add(new NameValue("pageurl", Util.parseRtmpVhost(mLink, event.getRtmpDomain())));
                        if (mLink.startsWith("rtmp://")) {
                            nvs.add(new NameValue("subtype", 20));
                        } else {
                            nvs.add(new NameValue("subtype", 22));
                        }
                        // A cover containing ".img" takes the two-stage path of creating the chat
                        // and then uploading the image; with no cover the chat is created and the
                        // activity finishes.
                        if (mCover != null) {
                            if (mCover.contains(".img")) {
                                postImageResource(nvs);
                            }
                        } else {
                            submit(nvs, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads the local file at mLink under a key built from the type id, account id and current
     * time, then adds its URL as pageurl and continues with the same cover branch as
     * submitMatchMsg.
     */
    private void postVideoResource(final List<NameValue> nvs) {
        final TransferMgr transferMgr = new TransferMgr(this);
        File file = new File(mLink);
        transferMgr.upload("flash/" + String.valueOf(mEventTypeId) + "/" + String.valueOf(AppConfiguration.get().ACCOUNT_ID)
                        + System.currentTimeMillis() + "." + mLink.substring(mLink.lastIndexOf(".")),
                mLink, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localPath, String key) {
                        String url;
                        // The URL comes from the OSS client when TransferMgr.mOss is set,
                        // otherwise it is formed from the S3 bucket name and the key.
                        if (TransferMgr.mOss != null) {
                            url = transferMgr.getDownloadUrl(key);
                        } else {
                            url = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                        }
                        nvs.add(new NameValue("pageurl", url));

                        if (mCover != null) {
                            if (mCover.contains(".img")) {
                                postImageResource(nvs);
                            }
                        } else {
                            submit(nvs, null);
                        }
                    }

                    @Override
                    public void onFailure(Long id) {
                        // On upload failure nothing is submitted; only a snackbar is shown.
                        Snackbar.make(progressLayout, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    private void postImageResource(final List<NameValue> nvs) {
        // The chat is created first because the image key embeds the new chat's ID, which submit
        // hands to the task before calling nextStep.
        submit(nvs, new NextStepTask() {
            @Override
            void nextStep() {
                // With account 42, chat 9 and time 1000 the key is "flash/42/sc9-1000.jpg".
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc"
                        + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(MatchFormActivity.this);
                transferMgr.upload(key, mCover, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String localPath, String key) {
                        // The local cover file is deleted once the upload succeeds.
                        File file = new File(localPath);
                        if (file.exists()) {
                            file.delete();
                        }

                        String url = transferMgr.getDownloadUrl(key);
                        // A fresh list that shadows the outer one, so the update call sends only
                        // fileurl.
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("fileurl", url));

                        // Passing null as the type and the chat's id makes this call update the
                        // existing chat, unlike submit, which passes the type and no id.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nvs, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> data) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Posting ChatChangedEvent with code 2 and the
                                                    // updated chat lets subscribers refresh before this
                                                    // activity closes.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    finish();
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
                    public void onFailure(Long id) {
                        // At this point the chat already exists; only the image upload failed.
                        submitFailed();
                    }
                });
            }
        });
    }

    private void submit(List<NameValue> nvs, final NextStepTask task) {
        // Creates the chat under mEventTypeId; on success it either runs the follow-up task or
        // announces the chat and finishes, and on failure it shows a toast.
        ChatProxy.getInstance().chatApi(mEventTypeId, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat nChat, List<Comment> data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1
                                && nChat != null) {
                            if (task != null) {
                                // nChat must be set before nextStep, which reads it for the image
                                // key and the update call.
                                task.nChat = nChat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, nChat));
                                finish();
                            }
                        } else {
                            Toast.makeText(MatchFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the form; onCreate reads the "eventId", "isShow" and "event_title" extras.
     */
    public static void doMarchForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, MatchFormActivity.class);
        intent.putExtra("form_type", 30);
        intent.putExtra("eventId", eventId);
        intent.putExtra("isShow", isShow);
        intent.putExtra("event_title", title);
        context.startActivity(intent);
    }

    private void submitFailed() {
        // Posted to the UI thread because it is called from the upload listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void stepOne(MatchFormStepOneEvent event) {
        mTitle = event.title;
        mPlayer = event.player;
        mCover = event.cover;
        stepFragment = MatchStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "two")
                .show(stepFragment).commit();
    }

    @Subscribe
    public void stepTwo(MatchFormStepTwoEvent event) {
        mStartTime = event.time;
        mProject = event.project;
        mEarn = event.earn;
        mCash = event.cash;
        stepFragment = MatchStepThreeFragment.newInstance(isShowList);
        mSecondFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "three")
                .show(stepFragment).commit();
    }

    @Subscribe
    public void stepThree(MatchFormStepThreeEvent event) {
        mEggs = event.eggs;
        mLink = event.path;
        mRtmp = event.rtmp;

        if (isShowList) {
            setActionBarTitle("Match Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment, "type")
                    .show(stepFragment).commit();
        } else {
            mEventTypeId = eventId;
            submitMatchMsg();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent event) {
        mEventTypeId = event.eventType;
        submitMatchMsg();
    }

    // Follow-up work that runs once the chat has been created.
    private abstract class NextStepTask {
        /**
         * Filled by submit with the newly created chat before nextStep runs.
         */
        Chat nChat;
        abstract void nextStep();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the kept step-one and step-three fragments whichever step is currently
        // showing.
        if (mFragment != null && mFragment instanceof MatchStepOneFragment) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (mSecondFragment != null && mSecondFragment instanceof MatchStepThreeFragment) {
            mSecondFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With only step one on the stack the activity finishes rather than popping to an empty
        // container; super.onBackPressed still runs afterwards.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering step events to a destroyed activity.
        EventBus.getBus().unregister(this);
    }
}
