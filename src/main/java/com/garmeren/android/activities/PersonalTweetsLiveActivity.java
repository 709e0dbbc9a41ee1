/*
 * Publishes an entry with a link, an optional title and a cover image into one of three configured
 * channels: the ad channel when flag is 1, the slideshow channel when it is 2, and the post
 * channel otherwise. A cover picked through PickPhotoActivity comes back in onActivityResult,
 * which keeps its path in the path field and in imageCover's tag. Selecting a menu item validates
 * the fields and calls submitMatchMsg, which reads the channel event for its RTMP domain and
 * builds the fields to send. When path is null, the entry is submitted directly; when path
 * contains ".img", postImageResource submits it, uploads the image and then attaches the file URL
 * to the new chat.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class PersonalTweetsLiveActivity extends DefaultActivity {

    public static final String TAG = "PersonalTweetsLiveActivity";

    /**
     * submit sets nChat to the created chat before calling nextStep, so nextStep can rely on nChat
     * being non-null.
     */
    private abstract class NextStepTask {
        Chat nChat;
        abstract void nextStep();
    }

    private Event mChannel;
    private Long channelId;


    private String mTitle;
    private String mLink;
    private FontEditText etTitle;
    private FontEditText etLink;
    private String path;


    private ImageView imageCover;
    private FontTextView tvTitle;
    private View progressLayout;
    private ProgressDialog progress;

    /**
     * Read from the "flag" extra and 0 when absent; it selects the channel, the title and whether
     * a title is required and sent.
     */
    private int flag=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent!=null)
            flag=intent.getIntExtra("flag",0);
        setContentView(R.layout.activity_personal_tweets_live);
        tvTitle= (FontTextView) findViewById(R.id.title_tv_ptlactivity);
        etTitle= (FontEditText) findViewById(R.id.title_et_ptlactivity);
        etLink= (FontEditText) findViewById(R.id.link_et_ptlactivity);
        imageCover = (ImageView) findViewById(R.id.picture_select_btn);
        progressLayout = findViewById(R.id.progress_layout);
        // Ad posts hide the title fields; submitMatchMsg also leaves "title" out of the request
        // for this flag.
        if(flag==1) {
            channelId= AppConfiguration.get().adid;
            setActionBarTitle(getString(R.string.publish_advertisement));
            tvTitle.setVisibility(View.GONE);
            etTitle.setVisibility(View.GONE);
        }else if(flag==2){
            setActionBarTitle(getString(R.string.slideshow));
            channelId=AppConfiguration.get().bannerId;
        } else{
            setActionBarTitle(getString(R.string.title_ptlactivity));
            channelId = AppConfiguration.get().postId;
        }
        imageCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickPhotoActivity.pickPhoto(PersonalTweetsLiveActivity.this, 1);
            }
        });
    }

    /**
     * Fetches the channel event first because the page URL is rewritten with its RTMP domain. The
     * fields are built only if the event loaded and the activity is not finishing.
     */
    private void submitMatchMsg() {
        EventProxy.getInstance().getEvent(channelId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<NameValue> nvs = NameValue.list();
                                if(flag!=1) {
                                    nvs.add(new NameValue("title", mTitle));
                                }
                                nvs.add(new NameValue("type", 14));
                                // The link is passed through Util.parseRtmpVhost with the
                                // channel's RTMP domain before it is sent as "pageurl".
                                nvs.add(new NameValue("pageurl", Util.parseRtmpVhost(mLink, event.getRtmpDomain())));
                                if (mLink.startsWith("rtmp://"))
                                    nvs.add(new NameValue("subtype", 21));
                                if (path != null) {
                                    if (path.contains(".img")) {
                                        postImageResource(nvs);
                                    }
                                } else
                                    submit(nvs, null);
                            }
                        });

                    }
                }
            }
        });
    }

    private void postImageResource(List<NameValue> nvs){
        // The entry is created first because the upload key needs the new chat's ID.
        submit(nvs, new NextStepTask() {
            @Override
            void nextStep() {
                // For example, account 7 and chat 42 give a key of the form
                // "flash/7/sc42-<millis>.jpg", where the milliseconds keep repeated uploads apart.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() +".jpg";
                final TransferMgr transferMgr = new TransferMgr(PersonalTweetsLiveActivity.this);
                // Uploads the file named by imageCover's tag, trimmed, which onActivityResult set
                // to the picked path.
                transferMgr.upload(key, imageCover.getTag().toString().trim(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String url) {
                        // This path is the one reported by the upload listener, not the field; the
                        // local file is deleted once the upload succeeds.
                        File file = new File(path);
                        if (file.exists()) file.delete();
                        final String uri = transferMgr.getDownloadUrl(url);
                        List<NameValue> nvs = NameValue.list();
                        nvs.add(new NameValue("fileurl", uri));
                        // Passing a null channel and the chat's id sends "fileurl" for the entry
                        // just created rather than creating a new one.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nvs, new ChatCallback(){
                            @Override
                            public void callback(final Chat chat, final List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable(){
                                                public void run() {
                                                    // The same ChatChangedEvent type 2 as in submit is
                                                    // posted, so listeners see the entry only after its
                                                    // image is attached.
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
                        // A failed upload leaves the chat already created by submit and only shows
                        // the failure message.
                        submitFailed();
                    }
                });
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated prepares from stacking duplicate done items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A field is copied only when it is non-blank, so blank input keeps the earlier value.
        // Every menu item runs this validation, because the item id is not checked.
        if (!TextUtils.isEmpty(etLink.getText().toString().trim()))
            mLink = etLink.getText().toString();
        if (!TextUtils.isEmpty(etTitle.getText().toString().trim()))
            mTitle = etTitle.getText().toString();
        // Ad posts need only a link and a cover image; the other flags also need a title.
        if (flag == 1) {
            if (!TextUtils.isEmpty(etLink.getText().toString().trim()) && imageCover.getTag() != null && !TextUtils.isEmpty(imageCover.getTag().toString().trim())) {
                submitMatchMsg();
            } else
                Toast.makeText(this, R.string.info_ptlactivity, Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(etTitle.getText().toString().trim()) && !TextUtils.isEmpty(etLink.getText().toString().trim()) && imageCover.getTag() != null && !TextUtils.isEmpty(imageCover.getTag().toString().trim())) {
                submitMatchMsg();
            } else
                Toast.makeText(this, R.string.info_ptlactivity, Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 2 are handled, and only the first entry of "photos" is
        // used.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    path = photos[0];
                    imageCover.setTag(path);
                    // The picked image is resized to the cover view's layout width and height and
                    // center-cropped.
                    Picasso.with(this).load(new File(path)).resize(imageCover.getLayoutParams().width, imageCover.getLayoutParams().height).centerCrop().into(imageCover);
                }
            }
        }
    }

    /**
     * Creates the entry in channelId. With no task, it posts ChatChangedEvent type 2 and closes;
     * with a task, it hands the created chat to it. A failed call or a null chat only shows a
     * toast.
     */
    private void submit(List<NameValue> nvs, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(channelId, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else
                            Toast.makeText(PersonalTweetsLiveActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread because the upload listener may call back elsewhere; it dismisses
     * progress only when it is showing.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without a flag the activity uses flag 0, the personal post channel.
     */
    public static void goActivity(Context context){
        Intent intent = new Intent(context, PersonalTweetsLiveActivity.class);
        context.startActivity(intent);
    }

    public static void goActivity(Context context,int flag){
        Intent intent = new Intent(context, PersonalTweetsLiveActivity.class);
        intent.putExtra("flag",flag);
        context.startActivity(intent);
    }
}
