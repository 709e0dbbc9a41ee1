/*
 * Runs a multi-step form that creates a forum post and its attachments. Step fragments report back
 * over the event bus: step one supplies title and message, step two the attachment paths, link and
 * location flag, and an optional type step supplies the event type id. Each handler stores its
 * values in fields before moving on. submitChatMsg then validates and builds the request. A
 * leading video is uploaded before the post is created, a leading image after it, and each further
 * attachment is uploaded and sent as a comment on the created post, with callbacks hopping back to
 * the UI thread to dismiss the shared progress dialog, report failure or finish.
 */
package com.garmeren.module.forum;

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
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.module.market.FormStepTypeFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * Keeps the collected input in fields so the bus handlers and the chained upload callbacks can all
 * read it. The handlers are expected to run in the order stepOne, stepTwo, then optionally
 * stepType, because submitChatMsg reads mTitle, mContentMsg and mPath set by the earlier steps.
 */
public class ForumFormActivity extends DefaultActivity {

    private static final String TAG = "ForumFormActivity";
    private String mTitle;
    private String mContentMsg;
    /**
     * Local file paths of the chosen attachments. The first entry decides how the post is created,
     * and entries from index 1 on are each posted as a comment on it.
     */
    private List<String> mPath;
    private String mLink;
    private LinearLayout llContainer;
    /**
     * Event type id passed to chatApi when creating the post and used in video upload keys. It is
     * copied from eventId when no type step is shown, else taken from the type step's event.
     */
    private Long mEventTypeId;
    /**
     * Shared by every branch: created in submitChatMsg only after validation passes, and dismissed
     * by the failure paths.
     */
    private ProgressDialog progress;
    private Fragment stepFragment;
    /**
     * From the isShow extra. When true, the screen is titled Create Forum and a type-choosing step
     * is inserted after step two.
     */
    private boolean isShowList;
    /**
     * Holds -1 when the starting intent carried no eventId extra, because that is the default
     * given to getLongExtra.
     */
    private Long eventId;
    /**
     * Location opt-in from step two. Geocode is only sent when this is true and the stored
     * coordinates pass validation.
     */
    private boolean mChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // Registered before any fragment is added, so step events posted by the fragments reach
        // the @Subscribe handlers below. It is paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
        Intent intent = this.getIntent();
        eventId = intent.getLongExtra("eventId", -1L);
        isShowList = intent.getBooleanExtra("isShow", false);
        String title = intent.getStringExtra("title");
        // Without the type step, the caller's title is shown; a null title extra is passed through
        // as is.
        setActionBarTitle(isShowList ? "Create Forum" : title);
        initView();
        initFragment();
    }

    private void initFragment() {
        stepFragment = ForumStepOneFragment.newInstance();
        // Step one is also put on the back stack, so the back stack count is 1 while it shows,
        // which onBackPressed relies on.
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

    @Override
    public void onBackPressed() {
        // Count 1 means only step one remains. Popping it would leave the container empty, so the
        // activity finishes instead; super still runs afterwards and pops or closes as usual.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 1)
            finish();
        super.onBackPressed();
    }


    private void initView() {
        // The container is kept only as the anchor view for Snackbar messages.
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
    }

    /**
     * Validates the collected input, builds the post parameters, shows the progress dialog and
     * picks an upload route from the first attachment path. Validation failures return before the
     * dialog exists, so they have nothing to dismiss.
     */
    private void submitChatMsg() {
        List<NameValue> nvList = NameValue.list();
        // Title is checked before message, so with both empty only the title tip is shown.
        if (TextUtils.isEmpty(mTitle)) {
            Snackbar.make(llContainer, R.string.tip_title_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        }
        nvList.add(new NameValue("title", mTitle));
        if (TextUtils.isEmpty(mContentMsg)) {
            Snackbar.make(llContainer, R.string.tip_message_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        }
        nvList.add(new NameValue("message", mContentMsg));
        // Coordinates are joined as "lat,lng", e.g. lat 1.5 and lng 2.5 give "1.5,2.5". They are
        // read from the shared AppConfiguration, not from this form.
        if (mChecked && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            String latlng = AppConfiguration.get().lat + "," + AppConfiguration.get().lng;
            nvList.add(new NameValue("geocode", latlng));
        }
        // An empty or null link is simply left out of the request.
        if (!TextUtils.isEmpty(mLink)) {
            nvList.add(new NameValue("pageurl", mLink));
        }
        nvList.add(new NameValue("type", Integer.valueOf(29)));
        // Non-cancelable, so the user cannot leave it behind while uploads run; it stays up until
        // a failure path dismisses it or the activity finishes.
        progress = ProgressDialog.show(this, null, null, false, false);

        // Routing example: ["a.mp4", "b.img"] uploads a.mp4 first then creates the post, while
        // ["b.img"] creates the post first then uploads. An empty list creates a text-only post.
        if (mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(nvList);
            } else if (mPath.get(0).contains(".img")) {
                postImageResource(nvList);
            }
        } else {
            submit(nvList, null);
        }
    }

    /**
     * Image route: creates the post through submit with a NextStepTask, and only once the created
     * chat is known uploads the first image, attaches its URL to the post, and then posts any
     * remaining attachments as comments.
     */
    private void postImageResource(final List<NameValue> nvList) {
        submit(nvList, new NextStepTask() {
            @Override
            void nextStep() {
                // The key embeds account id, chat id and the current time, e.g. account 7, chat
                // 42, time 1000 gives "flash/7/sc42-1000.jpg".
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";

                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // The local copy of the first image is deleted once its upload succeeds;
                        // extra attachments further down keep their files.
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        final String downloadUrl = transferMgr.getDownloadUrl(key);
                        List<NameValue> nvList = NameValue.list();
                        nvList.add(new NameValue("fileurl", downloadUrl));
                        // Passes the created chat's id with a null type id, so this call targets
                        // the existing post with the new fileurl. A non-success reply is reported
                        // as tip_update_failed.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nvList, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> commentList) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismissed before checking the reply, so the dialog
                                        // closes on both success and failure of this call.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // ret == 1 is treated as success here and in every
                                        // callback below; anything else shows a failure tip.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                                    // Same attachment fan-out as in submit, but keyed on
                                                    // nChat from the task instead of the callback's
                                                    // chat.
                                                    if (mPath.size() > 1) {
                                                        String type;
                                                        for (int i = 1; i < mPath.size(); i++) {
                                                            if (mPath.get(i).contains(".img")) {
                                                                type = ".jpg";
                                                                // The trailing "-" + i keeps keys distinct when
                                                                // several uploads start in the same millisecond,
                                                                // e.g. "flash/7/sc9-1000-1.jpg" and
                                                                // "flash/7/sc9-1000-2.jpg".
                                                                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + type;
                                                                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long id, String path, String key) {
                                                                        final String downloadUrl = transferMgr.getDownloadUrl(key);
                                                                        List<NameValue> nvList = NameValue.list();
                                                                        nvList.add(new NameValue("pageurl", downloadUrl));
                                                                        nvList.add(new NameValue("message", "host post"));

                                                                        // The comment targets the post through both its
                                                                        // following id and its id, carrying the uploaded
                                                                        // file URL as pageurl.
                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nvList, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(final Comment comment) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (ret == 1) {
                                                                                            // with two extra attachments the first reply is only counted
                                                                                            if (mTotle == 0 && mPath.size() == 3) {
                                                                                                mTotle++;
                                                                                            } else {
                                                                                                // Trace: with mPath of size 2 the single reply
                                                                                                // finishes the activity at once. With size 3 the
                                                                                                // first image reply only raises mTotle from 0 to 1,
                                                                                                // and the next reply finishes.
                                                                                                finish();
                                                                                            }
                                                                                        } else {
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long id) {
                                                                        // An upload failure of an extra attachment only
                                                                        // shows the failure tip; attachments already sent
                                                                        // stay on the post.
                                                                        submitFailed();
                                                                    }
                                                                });
                                                            } else if (mPath.get(i).contains(".mp4")) {
                                                                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                File file = new File(mPath.get(i));
                                                                // Video keys use the event type id and the file's
                                                                // own name, e.g. type 5 and "/sdcard/a.mp4" give
                                                                // "flash/5/a.mp4".
                                                                transferMgr.upload("flash/" + String.valueOf(mEventTypeId) + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(Long id, String path, String key) {
                                                                        String downloadUrl;
                                                                        // When the static mOss client is set, the transfer
                                                                        // manager builds the URL; otherwise it is assembled
                                                                        // from the configured S3 bucket and the key.
                                                                        if (TransferMgr.mOss != null)
                                                                            downloadUrl = transferMgr.getDownloadUrl(key);
                                                                        else
                                                                            downloadUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                                                                        List<NameValue> nvList = NameValue.list();
                                                                        nvList.add(new NameValue("pageurl", downloadUrl));
                                                                        nvList.add(new NameValue("message", "host post"));

                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), 6, 48, nvList, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(Comment comment) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (ret == 1) {
                                                                                            // A successful video reply finishes straight away
                                                                                            // without touching mTotle, so any attachment still
                                                                                            // uploading completes after the screen is gone.
                                                                                            finish();
                                                                                        } else {
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Long id) {
                                                                        submitFailed();
                                                                    }
                                                                });

                                                            }
                                                        }
                                                    } else {
                                                        // No extra attachments, so the post is complete once
                                                        // the first image URL is attached.
                                                        ForumFormActivity.this.finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            Snackbar.make(llContainer, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        // A failed first-image upload leaves the already created post without its
                        // file and only shows the failure tip.
                        submitFailed();
                    }
                });
            }
        });
    }

    /**
     * Video route: uploads the first video before any post exists, then adds its URL to the same
     * parameter list and creates the post through submit with no follow-up task, so extras are
     * handled by submit's own loop.
     */
    private void postVideoResource(final List<NameValue> nvList) {
        final TransferMgr transferMgr = new TransferMgr(this);
        File file = new File(mPath.get(0));
        transferMgr.upload("flash/" + mEventTypeId + "/" + file.getName(), mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                String downloadUrl;
                if (TransferMgr.mOss != null)
                    downloadUrl = transferMgr.getDownloadUrl(key);
                else
                    downloadUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                // Mutates the list built by submitChatMsg, so the URL goes out with title and
                // message in one create call.
                nvList.add(new NameValue("pageurl", downloadUrl));
                submit(nvList, null);
            }

            @Override
            public void onFailure(Long id) {
                // Failure here shows tip_submit_failed rather than submitFailed's upload message,
                // because no post has been created yet.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        Snackbar.make(llContainer, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * Creates the post with the current mEventTypeId. On success it either hands the new chat to
     * the task or announces it and posts every attachment after the first as a comment; on failure
     * it dismisses the dialog and shows a toast.
     */
    private void submit(final List<NameValue> nvList, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEventTypeId, null, nvList, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> commentList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both a success code and a non-null chat are required, since every later
                        // step needs the chat's ids.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                // nChat must be assigned before nextStep runs because the image
                                // route reads it for its upload key and update call.
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                // The change event is posted before the extra attachments upload,
                                // so listeners see the new post while comments are still being
                                // added.
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                if (mPath.size() > 1) {
                                    String type;
                                    // Starts at index 1 because entry 0 was already sent with the
                                    // post. Each iteration starts its upload without waiting, so
                                    // replies can arrive in any order.
                                    for (int i = 1; i < mPath.size(); i++) {
                                        if (mPath.get(i).contains(".img")) {
                                            type = ".jpg";
                                            // Key built from account id, the chat's following id,
                                            // the time and the index, matching the image route's
                                            // extra keys.
                                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + type;
                                            final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long id, String path, String key) {
                                                    final String downloadUrl = transferMgr.getDownloadUrl(key);
                                                    List<NameValue> nvList = NameValue.list();
                                                    nvList.add(new NameValue("pageurl", downloadUrl));
                                                    nvList.add(new NameValue("message", "host post"));

                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, nvList, new CommentCallback() {
                                                        @Override
                                                        public void callback(final Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ret == 1) {
                                                                        // with two extra attachments the first reply is only counted
                                                                        if (mTotle == 0 && mPath.size() == 3) {
                                                                            mTotle++;
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    } else {
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {
                                                    submitFailed();
                                                }
                                            });
                                        } else if (mPath.get(i).contains(".mp4")) {
                                            // Each video gets its own TransferMgr, captured final
                                            // by the listener so getDownloadUrl runs on the
                                            // instance that uploaded it.
                                            final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            File file = new File(mPath.get(i));
                                            transferMgr.upload("flash/" + String.valueOf(mEventTypeId) + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long id, String path, String key) {
                                                    String downloadUrl;
                                                    if (TransferMgr.mOss != null)
                                                        downloadUrl = transferMgr.getDownloadUrl(key);
                                                    else
                                                        downloadUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                                                    List<NameValue> nvList = NameValue.list();
                                                    nvList.add(new NameValue("pageurl", downloadUrl));
                                                    nvList.add(new NameValue("message", "host post"));

                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, nvList, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ret == 1) {
                                                                        finish();
                                                                    } else {
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {
                                                    submitFailed();
                                                }
                                            });

                                        }
                                    }
                                } else {
                                    // Single-attachment or text-only posts are complete here, so
                                    // the activity closes without waiting for anything else.
                                    ForumFormActivity.this.finish();
                                }
                            }
                        } else {
                            // Failure on the create call dismisses the dialog so the user can edit
                            // and resubmit.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(ForumFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts this activity with the extras onCreate reads. eventId becomes the event type id when
     * isShow is false, or is passed to the type step when it is true.
     */
    public static void doChatMsgForm(Context context, Long eventId, String title, boolean isShow) {
        Intent intent = new Intent(context, ForumFormActivity.class);
        intent.putExtra("form_type", 29);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("isShow", isShow);
        context.startActivity(intent);
    }

    /**
     * Follow-up step run by submit after the post is created. submit fills nChat with the created
     * chat and then calls nextStep on the UI thread.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Shared upload failure handler. It runs on the UI thread because upload listeners call it
     * from their callbacks, dismisses the dialog if still showing and shows the upload failure
     * tip.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ForumFormActivity.this.progress != null && ForumFormActivity.this.progress.isShowing()) {
                    ForumFormActivity.this.progress.dismiss();
                }
                Snackbar.make(llContainer, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts image comment replies already received; it starts at 0 and is only raised in the
     * three-path case.
     */
    private int mTotle;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while step two is the current fragment; the instanceof test
        // also rules out null.
        if (stepFragment != null && stepFragment instanceof ForumStepTwoFragment)
            stepFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void stepOne(ForumStepOneEvent event) {
        mTitle = event.title;
        mContentMsg = event.message;
        // isShowList is passed to step two, letting the fragment adapt to whether a type step
        // follows.
        stepFragment = ForumStepTwoFragment.newInstance(isShowList);
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "two").show(stepFragment).commit();
    }

    @Subscribe
    public void stepTwo(ForumStepTwoEvent event) {
        mPath = event.path;
        mLink = event.link;
        mChecked = event.checked;

        // The type step receives eventId and reports its choice through stepType, which submits.
        if (isShowList) {
            setActionBarTitle("Forum Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "type").show(stepFragment).commit();
        } else {
            // Without a type step the caller's eventId is used directly as the type id, so
            // submitChatMsg always sees mEventTypeId set.
            mEventTypeId = eventId;
            submitChatMsg();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent event) {
        mEventTypeId = event.eventType;
        submitChatMsg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
