/*
 * Collects a custom post for the Event held in the static field: a title, a message, a price, an
 * optional web link, a map location, filter options, and photos or videos (the picker button hides
 * once four are chosen). It then sends the post in stages. The done menu item validates the form
 * and calls submitMsg, which builds the request parameters and branches on the first media path. A
 * video is uploaded before the chat is created so its URL goes with it, while a photo is uploaded
 * after the chat exists and attached by a second chatApi call. Each remaining path is then
 * uploaded and posted as a comment, and the form finishes once enough comments succeed.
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
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.optionfilter.OptionFilterBar;
import com.garmeren.android.widget.optionfilter.OptionFilterConfig;
import com.garmeren.android.widget.optionfilter.OptionMenuPanel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomFormActivity extends DefaultActivity {

    /**
     * Filter choices copied in from the filter bar when done is pressed, indexed by option index.
     * A "0" means nothing was chosen and keeps the matching parameter out of the request;
     * submitMsg reads indices 0 to 3.
     */
    private final String FIELDS[] = {"0", "0", "0", "0", "0"};

    private RecyclerView rcyImagList;
    private ImageViewChooseAdapter mAdapter;

    private ImageView pictureSelectBtn;
    private ImageView goMap;
    private EditText titleEditBox;
    private EditText contentEditBox;
    private EditText priceEditBox;
    private EditText webEditBox;
    private EditText locationEditBox;

    private String currentChoose;

    /**
     * Static, so doCommonForm must set it before the activity starts. onCreate closes the form if
     * it is still null, since initData reads it straight away.
     */
    private static Event mEvent;
    private ProgressDialog progress;

    private View progressLayout;
    private TextView progressTipView;


    private OptionFilterBar filterBar;
    /**
     * Latest selection map from the filter bar, keyed by option index; it stays null until the
     * first onFilter call.
     */
    private Map<Integer, String> parameters;

    /**
     * Chosen media paths in pick order. Index 0 becomes the chat's own media and the rest become
     * comments. The list also backs the thumbnail row, so each change here is followed by
     * notifyDataSetChanged.
     */
    private List<String> mPath = new ArrayList<>();
    /**
     * Picked map position. Both stay 0 until a location result arrives, and the done check treats
     * a 0 in either as no location.
     */
    private double mLat, mLng;

    /**
     * Counts how many comment uploads have finished. It is used to delay finish() until every
     * extra file has been posted.
     */
    private int mTotle;

    /**
     * Read from the "type" extra and 0 when absent. A value of 14 sends post type 14; anything
     * else sends type 30.
     */
    private int chatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mEvent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_form_type);
        setActionBarTitle(mEvent.DeviceName);
        chatType = getIntent().getIntExtra("type", 0);
        init();
    }

    /**
     * Order matters: views must be found before listeners attach to them, and initData fills the
     * filter bar only after its menu panel is linked.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    private void initView() {
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        titleEditBox = (EditText)findViewById(R.id.title_edit_box);
        contentEditBox = (EditText)findViewById(R.id.content_edit_box);
        priceEditBox = (EditText)findViewById(R.id.price_edit_box);
        webEditBox = (EditText)findViewById(R.id.web_edit_box);
        locationEditBox = (EditText)findViewById(R.id.location_edit_box);
        pictureSelectBtn = (ImageView)findViewById(R.id.picture_select_btn);
        goMap = (ImageView)findViewById(R.id.go_map);
        rcyImagList = (RecyclerView)findViewById(R.id.rcy_img_list);
        filterBar = (OptionFilterBar) findViewById(R.id.search_option_layout);
        OptionMenuPanel menu = (OptionMenuPanel) findViewById(R.id.search_menu_layout);
        // Links the bar and its drop-down panel both ways so each can reach the other.
        filterBar.setMenuPanel(menu);
        menu.setFilterBar(filterBar);
    }

    private void initListener() {
        filterBar.setListener(new OptionFilterBar.OnFilterListener() {

            @Override
            public void onFilter(int index, int option) {
                // Takes the bar's whole selection each time; it is copied into FIELDS only when
                // done is pressed.
                parameters = filterBar.getParameters();
            }
        });
        pictureSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> nameValues = new ArrayList<>();
                NameValue item1 = new NameValue(getString(R.string.picture),1);
                NameValue item2 = new NameValue(getString(R.string.video),2);
                nameValues.add(item1);
                nameValues.add(item2);
                // Option values 1 and 2 from the list above decide which picker opens; the chosen
                // file comes back through onActivityResult.
                OptionListDialog.show(CustomFormActivity.this, nameValues, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int type) {
                        if (type == 1) {
                            currentChoose = "photo";
                            PickPhotoActivity.pickPhoto(CustomFormActivity.this, 1);
                        } else if (type == 2) {
                            currentChoose = "video";
                            PickVideoActivity.pickVideo(CustomFormActivity.this);
                        }
                    }
                });
            }
        });

        goMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen coordinates return in onActivityResult under request code 4.
                PinMapActivity.pinMap(CustomFormActivity.this);
            }
        });
    }

    private void initData() {
        // A horizontal row of thumbnails separated by dividers.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rcyImagList.setLayoutManager(mLayoutManager);
        rcyImagList.addItemDecoration(new DividerDecoration(this));
        // Keeps an existing adapter, so a later initData call still shows the same mPath-backed
        // list.
        if(mAdapter == null){
            mAdapter = new ImageViewChooseAdapter();
        }
        rcyImagList.setAdapter(mAdapter);
        List<OptionFilterConfig> datas = new ArrayList<>();
        // Reads sField_1 to sField_5 from the event, where each present value is a |-separated
        // option list. For example, sField_2 = "A|B|C" gives a config with index 1, key sField_2
        // and texts A, B, C. A missing key leaves a gap in the indices rather than shifting later
        // ones down.
        for (int i = 1; i < 6; i++) {
            if(mEvent.hasTransferInfo("sField_"+i)){
                String values = mEvent.getTransferInfo("sField_"+i);
                String[] texts = values.split("\\|");
                OptionFilterConfig config = new OptionFilterConfig();
                config.index = i-1;
                config.key = "sField_"+i;
                config.texts = texts;
                datas.add(config);
            }
        }
        filterBar.setData(datas);
    }




    /**
     * Builds the request parameters from the form and picks the upload flow. It is called only
     * after onOptionsItemSelected has validated the fields and copied the filter choices into
     * FIELDS.
     */
    private void submitMsg(){
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title",titleEditBox.getText().toString().trim()));
        params.add(new NameValue("message",contentEditBox.getText().toString().trim()));
        // Sent as "lat,lng", so 52.1 and 4.3 become "52.1,4.3".
        params.add(new NameValue("geocode",mLat+","+ mLng));
        // The web link is optional and is sent only when non-blank. Title, message and price are
        // always added, and the done checks already require them to be non-blank.
        if(!TextUtils.isEmpty(webEditBox.getText().toString().trim())){
            params.add(new NameValue("pageurl",webEditBox.getText().toString().trim()));
        }
        params.add(new NameValue("cashpoints",priceEditBox.getText().toString().trim()));
        if(chatType == 14) {
            params.add(new NameValue("type",14));
        }else{
            params.add(new NameValue("type",30));
        }
        // Each "0" entry means no filter choice, so that parameter is left out of the request.
        if(!"0".equals(FIELDS[0])) {
            params.add(new NameValue("subtype", FIELDS[0]));
        }
        if(!"0".equals(FIELDS[1])) {
            params.add(new NameValue("originalid", FIELDS[1]));
        }
        if(!"0".equals(FIELDS[2])) {
            params.add(new NameValue("fromid", FIELDS[2]));
        }
        if(!"0".equals(FIELDS[3])) {
            params.add(new NameValue("referenceid", FIELDS[3]));
        }
        // Not cancelable. Only the image path and the failure handlers dismiss it. A successful
        // video or plain submit leaves it showing until the activity finishes.
        progress = ProgressDialog.show(this, null, null, false, false);
        // The first path decides the flow by substring: ".mp4" goes through the video flow and
        // ".img" through the photo flow.
        if (mPath.size() > 0) {
            if (mPath.get(0).contains(".mp4")) {
                postVideoResource(params);
            } else if(mPath.get(0).contains(".img")){
                postImageResource(params);
            }
        } else {
            submit(params, null);
        }
    }

    /**
     * Creates the chat first. Then, in nextStep, it uploads the first photo under a name built
     * from the new chat ID, attaches its download URL as fileurl to that chat, and hands over to
     * postComment. submit fills nChat before nextStep runs.
     */
    private void postImageResource(final List<NameValue> params){

        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                // For example, account 7, chat 123 and time 1000 give flash/7/sc123-1000.jpg.
                String resName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
                transferMgr.upload(resName, mPath.get(0), new TransferUploadListener() {

                    @Override
                    public void onSuccess(Long id, String filePath, String key) {
                        // The local copy is removed once uploaded, and only if the reported path
                        // still exists.
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        String url = transferMgr.getDownloadUrl(key);
                        List<NameValue> nameValues = NameValue.list();
                        nameValues.add(new NameValue("fileurl", url));
                        // Passes the new chat's ID and no event ID, the reverse of the arguments
                        // submit uses, to add the file URL to the chat just made.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), nameValues, new ChatCallback() {

                            @Override
                            public void callback(final Chat chat, final List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismissed before ret is checked, so it closes on both
                                        // success and failure of this call.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }

                                        // A ret of 1 counts as success, as in the other callbacks.
                                        // On success the change is announced and the remaining
                                        // media go out as comments on nChat, not on the returned
                                        // chat.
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
        });
    }


    /**
     * Uploads the first video before any chat exists, keyed by event ID and file name. It then
     * adds the download URL as pageurl and creates the chat with no follow-up task, so submit goes
     * straight to postComment.
     */
    private void postVideoResource(final List<NameValue> params){

        final TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
        final File file = new File(mPath.get(0));
        // For example, event 55 and /sdcard/clip.mp4 give flash/55/clip.mp4.
        transferMgr.upload("flash/" + mEvent.ID+ "/" + file.getName(), mPath.get(0), new TransferUploadListener() {

            @Override
            public void onSuccess(Long id, String filePath, String key) {
                String url = transferMgr.getDownloadUrl(key);
                params.add(new NameValue("pageurl",url));

                submit(params, null);
            }

            @Override
            public void onFailure(Long id) {
                // Upload callbacks are not assumed to run on the UI thread, so dialog and Snackbar
                // work is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        Snackbar.make(progressTipView, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Creates the chat for mEvent from params. On success with a task, the task runs the next
     * stage on the new chat; without one, the chat is announced and postComment runs. A failed
     * result or a null chat dismisses the dialog and shows a toast, and the form stays open for
     * another try.
     */
    private void submit(final List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEvent.ID, null, params, new ChatCallback() {

            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                postComment(chat);
                            }
                        } else {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(CustomFormActivity.this,R.string.tip_submit_failed,Toast.LENGTH_SHORT).show();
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
        // For example, three paths mean two comments, so the second success makes mTotle 2, which
        // is at least 3 - 1, and the form finishes. Failed comments never count.
        mTotle++;
        if (mTotle >= mPath.size() - 1) {
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }
    }

    /**
     * Index 0 was already used by the chat itself, so only mPath entries 1 and up are uploaded.
     * Each one becomes a comment on the chat. Uploads run in parallel, and the last one to
     * complete calls finish().
     */
    private void postComment(final Chat chat){
        if(mPath.size() > 1){
            for(int i = 1; i < mPath.size(); i++){
                if(mPath.get(i).contains(".img")) {
                    // The name uses the following ID rather than the chat ID. The loop index keeps
                    // names apart when uploads start in the same millisecond.
                    String resName = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + System.currentTimeMillis() + "-" + i + ".jpg";
                    final TransferMgr transferMgr = new TransferMgr(this);
                    transferMgr.upload(resName, mPath.get(i), new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String filePath, String key) {
                            String url = transferMgr.getDownloadUrl(key);
                            List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("pageurl", url));
                            nameValues.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, nameValues, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ret == 1){
                                                // Each success counts up, and only the last comment
                                                // upload deletes the picture directory and finishes.
                                                commentPosted();
                                            }else{
                                                Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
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
                }else if(mPath.get(i).contains(".mp4")) {
                    // Extra videos keep their file name under the event ID folder, the same naming
                    // that postVideoResource uses.
                    final TransferMgr transferMgr = new TransferMgr(CustomFormActivity.this);
                    final File file = new File(mPath.get(i));
                    transferMgr.upload("flash/" + mEvent.ID + "/" + file.getName(), mPath.get(i), new TransferUploadListener() {

                        @Override
                        public void onSuccess(Long id, String filePath, String key) {
                            String url = transferMgr.getDownloadUrl(key);
                            List<NameValue> nameValues = NameValue.list();
                            nameValues.add(new NameValue("pageurl", url));
                            nameValues.add(new NameValue("message", "host post"));
                            CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 48, nameValues, new CommentCallback() {
                                @Override
                                public void callback(Comment comment) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ret == 1) {
                                                commentPosted();
                                            } else {
                                                Toast.makeText(CustomFormActivity.this, R.string.tip_send_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // A failed extra upload only dismisses the dialog and warns; it never
                            // reaches commentPosted.
                            submitFailed();
                        }
                    });
                }
            }
        }else{
            // With only the primary media there is nothing left to attach, so the form closes at
            // once.
            FileUtil.deleteDirectory(FileUtil.getDirectory("picture"), false);
            finish();
        }
    }

    /**
     * Carries the chat created by submit into the next upload stage; submit sets nChat just before
     * calling nextStep.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Shared failure handler for the photo and extra uploads. It moves to the UI thread because
     * upload listeners call it.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(CustomFormActivity.this,R.string.tip_upload_image_file_failed,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks change nothing.
        if(resultCode == RESULT_OK){
            // Only the first returned path is kept, so each pick adds at most one item. Reaching
            // four hides the picker button, and the delete handler shows it again below four.
            if(requestCode == 2){
                String[] paths = data.getStringArrayExtra("photos");
                if(paths.length > 0) {
                    mPath.add(paths[0]);
                    if(mPath.size() == 4){
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }else if(requestCode == 10){
                String[] files = data.getStringArrayExtra("videos");
                if (files.length > 0) {
                    mPath.add(files[0]);
                    if(mPath.size() == 4){
                        pictureSelectBtn.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }else if(requestCode == 4){
                // Missing extras read as 0, which the done check later treats as no location.
                mLat = data.getDoubleExtra("lat",0);
                mLng = data.getDoubleExtra("lng",0);
                GeocoderProxy proxy = new GeocoderProxy(this);
                // The reverse lookup fills only the visible address box; mLat and mLng are what
                // gets submitted.
                proxy.searchAddressByGeo(mLat, mLng, new SearchAddressCallback() {

                    @Override
                    public void callback(boolean bSuccess, final GpsLocation location) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bSuccess)
                                    locationEditBox.setText(location.address);
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Sets the static event before starting, so onCreate can read it. With no type extra, chatType
     * is 0 and the post is sent as type 30.
     */
    public static void doCommonForm(Context context, Event event) {
        mEvent = event;
        Intent intent = new Intent(context, CustomFormActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as the method above, but passes the type extra; 14 selects post type 14.
     */
    public static void doCommonForm(Context context, Event event,int type) {
        mEvent = event;
        Intent intent = new Intent(context, CustomFormActivity.class);
        intent.putExtra("type",type);
        context.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            // Copies filter choices into FIELDS. Keys 5 and above are dropped so the index stays
            // inside the five-entry array, and entries missing from the map keep their earlier
            // value.
            if (parameters != null && parameters.size() != 0) {
                for (Integer key : parameters.keySet()) {
                    if(key < 5) {
                        FIELDS[key] = parameters.get(key);
                    }
                }
            }
            // The checks run in this order and stop at the first failure with a toast, leaving the
            // form as it is: title, content, price, location, then at least one media item.
            if (TextUtils.isEmpty(titleEditBox.getText().toString().trim())) {
                Toast.makeText(CustomFormActivity.this,R.string.enter_title,Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if (TextUtils.isEmpty(contentEditBox.getText().toString().trim())) {
                Toast.makeText(CustomFormActivity.this,R.string.enter_content,Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if (TextUtils.isEmpty(priceEditBox.getText().toString().trim())) {
                Toast.makeText(CustomFormActivity.this,R.string.please_enter_price,Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // A zero latitude or longitude counts as no location picked, since both start at 0.
            if(mLng == 0||mLat == 0){
                Toast.makeText(CustomFormActivity.this,R.string.location_required,Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if (mPath.size() == 0) {
                Toast.makeText(CustomFormActivity.this, R.string.choose_image_video, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            submitMsg();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private class ImageViewChooseAdapter extends RecyclerView.Adapter<ImageItemHolder> {

        @Override
        public ImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.image_item_choose,parent,false);
            return new ImageItemHolder(contactView);
        }

        @Override
        public void onBindViewHolder(ImageItemHolder holder, int position) {
            // Holders bind straight to mPath, so the row follows the list order.
            holder.bindData(mPath.get(position));
        }

        @Override
        public int getItemCount() {
            return mPath.size();
        }
    }

    private class ImageItemHolder extends RecyclerView.ViewHolder {
        private final ImageView imageItem;
        private final ImageView delImageItem;
        private String path;

        private ImageItemHolder(View itemView) {
            super(itemView);
            imageItem = (ImageView) itemView.findViewById(R.id.image_item);
            delImageItem = (ImageView)itemView.findViewById(R.id.del_image_item);
            delImageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by value, meaning the first equal path, not by position; two
                    // identical paths are therefore removed one at a time.
                    mPath.remove(path);
                    if (mPath.size() < 4) {
                        pictureSelectBtn.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void bindData(String path) {
            this.path = path;
            // Videos are recognised by ".mp4" in the path and get a small generated thumbnail.
            // Everything else is loaded as an image file by Picasso, cropped to the item's layout
            // size.
            if(path.contains(".mp4")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                imageItem.setImageBitmap(bitmap);
            }else {
                Picasso.with(CustomFormActivity.this)
                        .load(new File(path))
                        .resize(imageItem.getLayoutParams().width, imageItem.getLayoutParams().height)
                        .centerCrop()
                        .into(imageItem);
            }
        }
    }

}
