/*
 * Runs a multi-step form for posting a market item. Each step fragment posts an event on the bus,
 * and this activity stores that step's values and swaps in the next fragment. When the last step
 * is reached, submitMarketMsg creates a chat through ChatProxy. With no media the chat is created
 * directly. A video is uploaded first and its URL is sent with the chat. An image is uploaded only
 * after the chat exists, because its object key includes the new chat ID, and is then attached by
 * a second chatApi call. Bus registration in onCreate and unregistration in onDestroy bound the
 * period in which step events are received.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepOneEvent;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.events.FormStepTwoEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MarketFormActivity extends DefaultActivity {
    private static final String TAG = "MarketFormActivity";
    private String mTitle;
    private String mContent;
    private String mLink;
    private String mPrice;
    /**
     * Media path chosen at step three; a ".mp4" or ".img" substring picks the upload branch, and
     * null means no media at all.
     */
    private String mTag;
    /**
     * Parent ID passed to chatApi when creating the chat; it comes from eventId when no type list
     * is shown, otherwise from the type step.
     */
    private Long mGoodsTypeId;
    private Fragment stepFragment;
    /**
     * When true, the current lat and lng from AppConfiguration are sent as a "lat,lng" geocode.
     */
    private boolean isChecked;

    private View progressLayout;
    private TextView progressTipView;
    private ProgressDialog progress;
    /**
     * Holds only the step-three fragment, so onActivityResult can forward results to it.
     */
    private Fragment mFragment;
    /**
     * Falls back to -1 when the launching intent carries no "eventId".
     */
    private Long eventId;
    /**
     * When true, a goods-type step follows step three and the action bar shows "MarketPlace"
     * instead of the event title.
     */
    public boolean isShowList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_form);
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView=(TextView)findViewById(R.id.progress_tip_view);
        eventId = getIntent().getLongExtra("eventId", -1L);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        setActionBarTitle(isShowList ? "MarketPlace" : getIntent().getStringExtra("event_title"));
        EventBus.getBus().register(this);

        initFragment();
    }

    /**
     * Step one is also pushed onto the back stack, so a count of 1 in onBackPressed means the user
     * is still on the first step.
     */
    private void initFragment() {
        stepFragment = FormStepOneFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "one")
                .show(stepFragment)
                .commit();
    }

    /**
     * Gathers every collected value into request parameters and opens a non-cancelable progress
     * dialog that the later callbacks must dismiss or end with finish(); "type" 30 matches the
     * form_type extra set by doMarketPostForm.
     */
    private void submitMarketMsg() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", mTitle));
        params.add(new NameValue("message", mContent));
        if (isChecked) {
            params.add(new NameValue("geocode",
                    AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if (!TextUtils.isEmpty(mLink)) {
            params.add(new NameValue("pageurl", mLink));
        }
        params.add(new NameValue("cashpoints", mPrice));
        params.add(new NameValue("type", Integer.valueOf(30)));
        progress = ProgressDialog.show(MarketFormActivity.this, null, null, false, false);

        // For example, a tag of "/sdcard/clip.mp4" takes the video branch, while a null tag
        // submits text only.
        if (mTag == null) {
            submit(params, null);
        } else {
            if (mTag.contains(".mp4")) {
                postVideoResource(params);
            } else if (mTag.contains(".img")) {
                postImageResource(params);
            }
        }
    }

    /**
     * Creates the chat first, then uploads the image as flash/<account>/sc<chatId>-<millis>.jpg,
     * deletes the local file, and attaches the download URL to the chat with a second chatApi
     * call.
     */
    private void postImageResource(final List<NameValue> params) {
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {
                String prefix = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis();
                final String fileName = prefix + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(MarketFormActivity.this);
                transferMgr.upload(fileName, mTag, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String filePath, String objKey) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            f.delete();
                        }
                        String url = transferMgr.getDownloadUrl(objKey);
                        List<NameValue> fileParams = NameValue.list();
                        fileParams.add(new NameValue("fileurl", url));

                        // A null parent with the new chat's ID targets the chat just created
                        // instead of creating another one.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), fileParams, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // On success the change is broadcast and the activity
                                        // closes; otherwise the form stays open so the user can
                                        // try again.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    finish();
                                                }
                                            });
                                        } else {
                                            Snackbar.make(progressLayout, R.string.tip_update_failed,
                                                    Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        submitFailed(R.string.tip_upload_image_file_failed);
                    }
                });
            }
        });
    }

    /**
     * Uploads before the chat exists; for example, tag "/x/clip.mp4" with goods type 7 gives the
     * key flash/7/clip.mp4, and the resulting URL is appended as a pageurl parameter after any
     * link already present.
     */
    private void postVideoResource(final List<NameValue> params) {
        final TransferMgr transferMgr = new TransferMgr(this);
        String objectKey;
        File f = new File(mTag);
        objectKey = "flash/" + mGoodsTypeId + "/" + f.getName();
        transferMgr.upload(objectKey, mTag, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String filePath, String objectKey) {
                String url = transferMgr.getDownloadUrl(objectKey);
                params.add(new NameValue("pageurl", url));
                submit(params, null);
            }

            @Override
            public void onFailure(Long id) {
                submitFailed(R.string.tip_submit_failed);
            }
        });
    }

    /**
     * Creates the chat under mGoodsTypeId. With a task, the new chat is handed to it for a
     * follow-up step. Without one, the change is broadcast and the activity closes. The progress
     * dialog is dismissed on failure; success relies on finish().
     */
    private void submit(List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mGoodsTypeId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The task's nChat is filled in before nextStep runs, because the image
                        // step reads nChat.ID to build its key.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(MarketFormActivity.this,
                                    R.string.tip_submit_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Carries the newly created chat into a follow-up step; nChat must be set before nextStep is
     * called.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * With isShow true the goods-type step is added and the title argument is not shown; with
     * false, eventId becomes the goods type directly.
     */
    public static void doMarketPostForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, MarketFormActivity.class);
        intent.putExtra("form_type", 30);
        intent.putExtra("eventId", eventId);
        intent.putExtra("isShow", isShow);
        intent.putExtra("event_title", title);
        context.startActivity(intent);
    }

    /**
     * Dismisses the progress dialog and shows the message on the UI thread, so upload listener
     * callbacks can call it from any thread.
     */
    private void submitFailed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(progressLayout,
                        message,
                        Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the step-three fragment receives forwarded results.
        if (mFragment != null && mFragment instanceof FormStepThreeFragment) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each step adds a back stack entry, so Back returns to the previous step with its fragment
     * restored.
     */
    @Subscribe
    public void stepOne(FormStepOneEvent obj) {
        mTitle = obj.title;
        mContent = obj.content;
        stepFragment = FormStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "two")
                .show(stepFragment)
                .commit();
    }

    @Subscribe
    public void stepTwo(FormStepTwoEvent obj) {
        mPrice = obj.price;
        stepFragment = FormStepThreeFragment.newInstance(isShowList);
        mFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "three")
                .show(stepFragment)
                .commit();
    }

    @Subscribe
    public void stepThree(FormStepThreeEvent obj) {
        // The tag is cast to a String, so the step-three event must carry a path string or null.
        mTag = (String) obj.tag;
        isChecked = obj.isChecked;
        mLink = obj.link;

        if (isShowList) {
            setActionBarTitle("Goods Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment, "type")
                    .show(stepFragment)
                    .commit();
        } else {
            // Without a type list, the event ID serves as the parent of the new chat.
            mGoodsTypeId = eventId;
            submitMarketMsg();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent obj) {
        mGoodsTypeId = obj.eventType;
        submitMarketMsg();
    }

    @Override
    public void onBackPressed() {
        // A single back stack entry means step one is showing, so Back closes the whole form.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
