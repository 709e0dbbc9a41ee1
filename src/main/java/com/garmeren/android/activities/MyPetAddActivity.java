/*
 * Builds a form for creating a post tied to the Event handed over by doCommonForm, then sends it
 * to the server as a chat along with up to four picked images or videos. On Done, the title and
 * message are checked, the filter-bar choices go into FIELDS, and submitMsg chooses a path from
 * the first picked file. For an image, the chat is created first and the image is then uploaded
 * and attached. For a video, the upload comes first and its URL goes into the create request. Any
 * further files are uploaded and posted as comments by postComment, and the screen closes once
 * they succeed.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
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
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.garmeren.module.cupid.activity.PickCoverActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shares mPath, FIELDS, progress and mEvent across the form, the upload callbacks and the adapter,
 * so every callback that touches them is moved onto the UI thread first.
 */
public class MyPetAddActivity extends DefaultActivity {
    /**
     * Static, so it carries the Event from doCommonForm into the new instance, and every open
     * instance sees the latest value.
     */
    private static Event mEvent;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText priceEditBox;
    private EditText messageEditBox;
    private EditText webEditBox;
    private EditText locationEditBox;
    private View progressLayout;
    private RecyclerView rcyImagList;
    private ImageViewChooseAdapter mAdapter;
    private ImageView pictureSelectBtn;
    private ImageView goMap;
    /**
     * Ordered paths of the picked media. Index 0 decides whether the post is an image or a video
     * post, and indexes 1 and up become comments. The picker button hides when the count reaches
     * 4.
     */
    private List<String> mPath = new ArrayList<>();
    /**
     * Five option slots that default to "0", meaning not chosen. On Done they are overwritten from
     * the filter-bar parameters, and submitMsg sends slots 0 to 3 only when they differ from "0".
     */
    private final String[] FIELDS = new String[5];
    {
        // Instance initializer, so the slots hold "0" before onCreate runs and even if the filter
        // bar never reports.
        for (int i = 0 ; i < 5; i++)
            FIELDS[i] = "0";
    }
    /**
     * Counts the comment successes in postComment, so that a post finishes only after its last
     * extra comment.
     */
    private int mTotle;
    /**
     * Set only from the pin-map result and used only for the reverse-geocoding lookup that fills
     * the location box.
     */
    private double mLat;
    private double mLng;
    private ProgressDialog progress;
    private OptionFilterBar filterBar;
    private TextView progressTipView;
    /**
     * Latest map from the filter bar, keyed by option index. It stays null until the user changes
     * a filter.
     */
    private Map<Integer, String> parameters;
    private String currentChoose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmypet);
        // mEvent is set by doCommonForm. It is lost when the process is recreated, so the screen closes.
        if (mEvent == null) {
            finish();
            return;
        }
        setActionBarTitle(mEvent.DeviceName);
       init();
    }

    /**
     * Views must be found before listeners and data are attached to them, so the order here
     * matters.
     */
    private void init(){
        String offsetGeo = AppConfiguration.get().offsetGeo;
        initView();
        initListener();
        initData();

    }

    private void initView(){
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        titleEditBox = (EditText) findViewById(R.id.title_edit_box);
        contentEditBox = (EditText) findViewById(R.id.content_edit_box);
        priceEditBox = (EditText) findViewById(R.id.price_edit_box);
        messageEditBox = (EditText) findViewById(R.id.message_edit_box);
        webEditBox = (EditText) findViewById(R.id.web_edit_box);
        locationEditBox = (EditText) findViewById(R.id.location_edit_box);
        pictureSelectBtn = (ImageView) findViewById(R.id.picture_select_btn);
        goMap = (ImageView)findViewById(R.id.go_map);
        rcyImagList = (RecyclerView) findViewById(R.id.rcy_img_list);
        // The filter bar and its menu panel are linked in both directions, so each can reach the
        // other.
        filterBar = (OptionFilterBar) findViewById(R.id.search_option_layout);

        OptionMenuPanel menuPanel = (OptionMenuPanel) findViewById(R.id.search_menu_layout);
        filterBar.setMenuPanel(menuPanel);
        menuPanel.setFilterBar(filterBar);
    }

    private void initListener(){

        // Replaces the whole map on every change. FIELDS is filled from it only when Done is
        // pressed.
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {
            @Override
            public void onFilter(int pos, int menuPos) {
                parameters = filterBar.getParameters();
            }
        });
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> typelist = new ArrayList<>();
                NameValue imagenv = new NameValue(getString(R.string.picture), 1);
                NameValue videonv = new NameValue(getString(R.string.video), 2);
                typelist.add(imagenv);
                // Request code 30 matches the branch in onActivityResult that appends the first
                // returned photo path.
                PickCoverActivity.pickPhoto(MyPetAddActivity.this,30,1);
            }
        });
        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PinMapActivity.pinMap(MyPetAddActivity.this);
            }
        });
    }

    private void initData(){
        // A horizontal strip that previews the picked files in mPath order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false);
        rcyImagList.setLayoutManager(linearLayoutManager);
        DividerDecoration dividerDecoration = new DividerDecoration(this);
        rcyImagList.addItemDecoration(dividerDecoration);
        // Keeps an existing adapter instead of making a new one, so the holders keep reading the
        // same mPath.
        if (mAdapter == null)
            mAdapter = new ImageViewChooseAdapter();
        rcyImagList.setAdapter(mAdapter);

        List<OptionFilterConfig> configs = new ArrayList<>();
        // Checks keys sField_1 to sField_5. Each key that is present becomes one filter whose
        // texts are its value split on "|", and its index is one less than the key number. For
        // example, sField_2 = "A|B|C" gives index 1 with three options. Missing keys are skipped,
        // so the indexes can have gaps.
        for(int i = 1;i<6;i++) {
            if (mEvent.hasTransferInfo("sField_" + i)) {
                String temp = mEvent.getTransferInfo("sField_" + i);
                String[] sub = mEvent.getTransferInfo("sField_" + i).split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = i - 1;
                config.key = "sField_" + i;
                config.texts = sub;
                configs.add(config);
            }
        }
        filterBar.setData(configs);
    }


    /**
     * Collects the form into request parameters, shows the blocking dialog, then sends through one
     * of three paths: an image post, a video post, or a plain submit with no follow-up task.
     */
    private void submitMsg(){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", titleEditBox.getText().toString().trim()));

        // The web URL is sent only when the box holds more than whitespace.
        if (!TextUtils.isEmpty(webEditBox.getText().toString().trim()))
            params.add(new NameValue("pageurl", webEditBox.getText().toString().trim()));

        params.add(new NameValue("message", messageEditBox.getText().toString().trim()));
        // Every create and update request in this screen sends type 79.
        params.add(new NameValue("type", 79));

        // Points and time count are added only when the event carries both keys. If only one is
        // present, neither is sent.
        if (mEvent.hasTransferInfo("stayTime") && mEvent.hasTransferInfo("meetUp")){
            String timecount = mEvent.getTransferInfo("stayTime");
            String mLocation = mEvent.getTransferInfo("meetUp");
            params.add(new NameValue("points", mLocation));
            params.add(new NameValue("timecount", timecount));
        }

        // Slots map by position: 0 to subtype, 1 to originalid, 2 to fromid, 3 to referenceid.
        if (!"0".equals(FIELDS[0]))
        params.add(new NameValue("subtype", FIELDS[0]));
        if (!"0".equals(FIELDS[1]))
        params.add(new NameValue("originalid", FIELDS[1]));
        if (!"0".equals(FIELDS[2]))
        params.add(new NameValue("fromid", FIELDS[2]));
        if (!"0".equals(FIELDS[3]))
        params.add(new NameValue("referenceid", FIELDS[3]));

        // Non-cancelable dialog. It is dismissed by the success paths, by the failure toasts in
        // submit, and by submitFailed.
        progress = ProgressDialog.show(MyPetAddActivity.this,null,null,false,false);
       // Only the first path is checked. A name containing ".mp4" is sent as a video, and any
       // other file as an image.
       if (mPath.size() > 0){
           if (mPath.get(0).contains(".mp4")){
               postVideoResource(params);
           }else {
               postImageResource(params);
           }
       }else {
           submit(params,null);
       }
    }

    /**
     * Creates the chat first without media. The continuation then uploads the first image and
     * updates the chat, because the storage key needs the new chat's ID.
     */
    private void postImageResource(final List<NameValue> params){

        final NextStepTask task = new NextStepTask() {

            @Override
            public void nextStep() {
                // The key combines the account ID, the new chat's ID and the current time in
                // milliseconds, so repeated uploads for one chat get different keys.
                final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(MyPetAddActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        // The local copy at the uploaded path is deleted once the upload succeeds.
                        File file = new File(path);
                        if (file.exists())
                            file.delete();
                        String URL = transferMgr.getDownloadUrl(key);
                        final List<NameValue> list = NameValue.list();
                        list.add(new NameValue("fileurl", URL));
                        list.add(new NameValue("type", 79));
                        // A null event ID together with the chat's ID targets the chat that was
                        // just created, adding its fileurl.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), list, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing())
                                            progress.dismiss();
                                        // Only ret equal to 1 counts as success. The event is then
                                        // posted and the extra files are handed to postComment.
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
                    public void onFailure(Long id) {
                        submitFailed();
                    }
                });
            }
        };
        submit(params,task);
    }
    /**
     * Uploads the first video before the chat exists, then creates the chat with the video's URL
     * as "pageurl". Any further items are then sent as comments, as in postImageResource.
     */
    private void postVideoResource(final List<NameValue> params){
        final TransferMgr transferMgr = new TransferMgr(this);
        File file = new File(mPath.get(0));
        // The key uses the event ID and the file's own name, so two videos with the same name in
        // one event share a key.
        final String key = "flash/" + mEvent.ID + "/" + file.getName();
        transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {

                // Takes the download URL from the transfer manager when mOss is set, and otherwise
                // builds a plain http URL from the configured bucket and the key.
                String url = TransferMgr.mOss != null ? transferMgr.getDownloadUrl(key) : "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                params.add(new NameValue("pageurl", url));
                // With a single file there is no task, so submit itself dismisses the dialog,
                // posts the change event and finishes. With more files, the task does the same,
                // except it calls postComment in place of finish.
                submit(params, mPath.size() > 1 ? new NextStepTask() {
                    @Override
                    public void nextStep() {
                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                        EventBus.getBus().post(new ChatChangedEvent(2, nChat));
                        postComment(nChat);
                    }
                } : null);
            }

            @Override
            public void onFailure(Long id) {
                submitFailed();
            }

        });
    }

    /**
     * Creates the chat for mEvent. On success it either hands the new chat to the task or closes
     * the screen. On failure it dismisses the dialog and shows a toast.
     */
    private void submit(final List<NameValue> params, final NextStepTask task){
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both ret equal to 1 and a non-null chat are needed. Otherwise the task
                        // never runs.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                // nChat must be set before nextStep, because the continuations
                                // read it to build keys and make calls.
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                if (progress != null && progress.isShowing())
                                    progress.dismiss();
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            if (progress != null && progress.isShowing())
                                progress.dismiss();
                            Toast.makeText(MyPetAddActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Uploads each file after the first at the same time and posts it as a comment on the chat.
     * When there are no extra files, it cleans up and closes at once.
     */
    private void postComment(final Chat chat){

        if (mPath.size() > 1) {
            for (int i = 1; i < mPath.size(); i++) {

                // Paths containing ".img" go the image route and paths containing ".mp4" go the
                // video route. A path containing neither is skipped and never counts toward
                // closing.
                if (mPath.get(i).contains(".img")) {
                    // For comment images the key uses the chat's following ID, not the chat ID,
                    // plus the current time.
                    final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                    final TransferMgr transferMgr = new TransferMgr(this);
                    transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            String URL = transferMgr.getDownloadUrl(key);
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("pageurl", URL));
                            list.add(new NameValue("message", "host post"));
                            // Sends the comment under the chat's following ID and chat ID. The
                            // fixed arguments 6 and 48 are passed as they stand.
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, list, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {

                                                // Each successful image comment but the last
                                                // only counts, and the last one closes the
                                                // screen. With two items, the first success
                                                // closes it.
                                                if (mTotle < mPath.size() - 2){
                                                    mTotle++;
                                                }else{
                                                    // Clears the "picture" working directory before
                                                    // closing, just as the no-extra-files branch does.
                                                    FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
                                                    finish();
                                                }
                                            } else {
                                                Toast.makeText(MyPetAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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
                    final TransferMgr transferMgr = new TransferMgr(this);
                    File file = new File(mPath.get(i));
                    final String key = "flash/" + mEvent.ID + "/" + file.getName();
                    transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, String key) {
                            final String url = TransferMgr.mOss != null ? transferMgr.getDownloadUrl(key) : "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                            List<NameValue> list = NameValue.list();
                            list.add(new NameValue("pageurl", url));
                            list.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, list, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {

                                                // A successful video comment closes the screen right
                                                // away, without checking the mTotle count.
                                                finish();
                                            } else {
                                                Toast.makeText(MyPetAddActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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
        }else{
            // Reached when only one file was picked.
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }
    }
    /**
     * Continuation that submit runs after the chat is created. submit fills nChat first, so
     * nextStep can use the new chat.
     */
    private abstract  class NextStepTask{
        Chat nChat;
        abstract void nextStep();
    }

    /**
     * Posts its work to the UI thread, so upload listeners can call it from any thread. It leaves
     * the activity open so the user can try again.
     */
    private void submitFailed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                Toast.makeText(MyPetAddActivity.this, R.string.tip_upload_image_file_failed, Toast.LENGTH_SHORT).show();

            }
        });
    }
    /**
     * Handles three results: 30 appends a photo, 10 appends a video, and 4 reverse-geocodes a
     * pinned point. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (requestCode == 30) {
                // Only the first returned path is added, so each pick adds at most one file.
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    mPath.add(photos[0]);
                    // Reaching exactly 4 hides the picker button. Deleting an item from the strip
                    // shows it again.
                    if (mPath.size() == 4)
                        pictureSelectBtn.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 10) {
                String[] videos = data.getStringArrayExtra("videos");
                if (videos.length > 0) {
                    mPath.add(videos[0]);
                    if (mPath.size() == 4)
                        pictureSelectBtn.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            }else if (requestCode == 4){
                // A missing extra defaults to 0.
                mLat = data.getDoubleExtra("lat", 0);
                mLng = data.getDoubleExtra("lng", 0);
                GeocoderProxy geocoderProxy = new GeocoderProxy(this);
                geocoderProxy.searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean result, final GpsLocation gpsLocation) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The location box changes only when the lookup reports success.
                                if (result)
                                    locationEditBox.setText(gpsLocation.address);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Stores the event in the static field before starting the screen, because onCreate finishes
     * at once when mEvent is null.
     */
    public static void doCommonForm(Context context, Event event, String message){
        mEvent = event;
        Intent intent = new Intent(context, MyPetAddActivity.class);
        context.startActivity(intent);
    }

    /**
     * Reads mPath directly, so every change to that list must be followed by notifyDataSetChanged.
     */
    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder>{

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_choose, parent, false);
            return new ImageItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageItemHolder holder, int position) {
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    /**
     * Keeps the path it last bound, so its delete button removes the right entry after the view is
     * recycled.
     */
    private class ImageItemHolder extends RecyclerView.ViewHolder{
        private final ImageView imageItem;
        private final ImageView delImageItem;
        private String path;
        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView) itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                   // Removes by value, which takes out the first equal string. If the same path
                   // was picked twice, one copy stays.
                   mPath.remove(path);
                    if (mPath.size() < 4)
                    pictureSelectBtn.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                }
            });

        }

        public void bindData(String actionValue) {
            path = actionValue;
            // Video thumbnails are made synchronously on the UI thread, while images load
            // asynchronously through Picasso. resize uses the item layout's width and height, so
            // those must be positive pixel sizes.
            if (actionValue.contains(".mp4")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(actionValue, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            }else{
                Picasso.with(MyPetAddActivity.this)
                        .load(new File(actionValue))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop()
                        .into(imageItem);
            }

        }
    }


    /**
     * Adds the Done action to the menu whenever it is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The break sits after the braces, so Home closes the screen without reaching the Done
            // case.
            case android.R.id.home:{
                finish();
            }
            break;
            case R.id.action_done:{
                // Copies only parameter keys below 5 into FIELDS. Keys 5 and up are ignored, and
                // slots with no parameter keep their earlier value.
                if (parameters != null && parameters.size() != 0) {
                    for (Integer parameterpos : parameters.keySet()) {
                        if (parameterpos < 5) {
                            FIELDS[parameterpos] = parameters.get(parameterpos);
                        }
                    }
                }

                // Checks run in order: title, message, then at least one file. The first check
                // that fails shows a toast and stops the submit.
                if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())){
                    Toast.makeText(MyPetAddActivity.this, R.string.enter_title, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(messageEditBox.getText().toString().trim())){
                    Toast.makeText(MyPetAddActivity.this, R.string.enter_content, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (mPath.size() == 0){
                    Toast.makeText(MyPetAddActivity.this,R.string.choose_image_video,Toast.LENGTH_SHORT).show();
                    break;
                }

                submitMsg();
            }
        }
        // Passes every item to the superclass, including Home and Done after they have been
        // handled here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
