/*
 * Shows a preview of a story to share (title or message, link, and an image or video thumbnail).
 * When the post button is tapped, it uploads any local image and video through TransferMgr and
 * replaces the local paths with the returned download URLs. It then serializes the story as JSON
 * and hands it to ChainUtil.sendStory with a key read from PersistStorage. The imageLoaded and
 * videoLoaded flags are shared by the click handler and each upload's success callback, and the
 * send runs only once both are true. The views must be bound by initView before initData and
 * initListener run.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ShareStoryUiFragment extends Fragment {

    private FragmentActivity activity;
    private View contentView;
    private EditText edtMessage;

    /**
     * Passed unchanged to ChainUtil.sendStory; nothing else in this class reads it.
     */
    private String onChain;

    private TextView shareTitle;
    private TextView shareContext;

    /**
     * Once an upload succeeds, its local path in mImageurl or mVideoUrl is replaced by a download
     * URL, so any later send uses the remote address.
     */
    private String mlink, mMessage, mImageurl, mTitle, mVideoUrl;
    private long eventId;

    private ImageView ivPost;
    private ImageView ivShareIcon;
    private ProgressDialog progress;
    /**
     * Upload-done flags. They are only ever set to true, so a repeated tap skips uploads that
     * already finished.
     */
    private boolean imageLoaded,videoLoaded;

    /**
     * Copies each argument straight into the new instance's fields. The bundle set as arguments is
     * empty, so these values are held only in the fields.
     */
    public static ShareStoryUiFragment newInstance(String onChain, long eventId, String link, String title,
                                                   String message, String imageUrl, String videoUrl) {
        ShareStoryUiFragment fragment = new ShareStoryUiFragment();
        fragment.onChain = onChain;
        fragment.eventId = eventId;
        fragment.mlink = link;
        fragment.mMessage = message;
        fragment.mTitle = title;
        fragment.mImageurl = imageUrl;
        fragment.mVideoUrl = videoUrl;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.share_story_action, container, false);
        // Replaces the context captured in onAttach with the host activity, which Picasso, the
        // dialogs and the transfer managers then use.
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * initView must run first because initData and initListener read the views it binds.
     */
    private void init() {
        initView();
        initData();
        initListener();

    }

    /**
     * The title view shows the title, or else the message. For the icon, a non-empty image path
     * takes precedence over the video. If that image file does not exist, the icon keeps its
     * inflated state and the video is not considered.
     */
    private void initData() {
        if (!TextUtils.isEmpty(mTitle)) {
            shareTitle.setText(mTitle);
            shareTitle.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(mMessage)) {
            shareTitle.setText(mMessage);
            shareTitle.setVisibility(View.VISIBLE);
        } else {
            shareTitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mlink)) {
            shareContext.setVisibility(View.VISIBLE);
            shareContext.setText(mlink);
        } else {
            shareContext.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mImageurl)) {
            File imageFile = new File(mImageurl);
            if (imageFile.exists()) {
                ivShareIcon.setTag(mImageurl);
                // The image is resized to the icon's layout-param width and height, then
                // center-cropped to fill them.
                Picasso.with(activity)
                        .load(imageFile)
                        .resize(ivShareIcon.getLayoutParams().width, ivShareIcon.getLayoutParams().height)
                        .centerCrop()
                        .into(ivShareIcon);
                ivShareIcon.setVisibility(View.VISIBLE);
            }
        } else if (!TextUtils.isEmpty(mVideoUrl)) {
            ivShareIcon.setTag(mVideoUrl);
            // A path ending in mp4 or vod gets a micro-size frame from ThumbnailUtils. Any other
            // video path is handed to Picasso and decoded as an image file.
            if (mVideoUrl.endsWith("mp4")|| mVideoUrl.endsWith("vod")) {
                Bitmap videoThumbnaili = ThumbnailUtils.createVideoThumbnail(mVideoUrl, MediaStore.Video.Thumbnails.MICRO_KIND);
                ivShareIcon.setImageBitmap(videoThumbnaili);
            }else {
                Picasso.with(activity)
                        .load(new File(mVideoUrl))
                        .resize(ivShareIcon.getLayoutParams().width, ivShareIcon.getLayoutParams().height)
                        .centerCrop()
                        .into(ivShareIcon);
            }

            ivShareIcon.setVisibility(View.VISIBLE);
        } else {
            ivShareIcon.setVisibility(View.GONE);
        }

    }

    private void initView() {
        ivPost = (ImageView) contentView.findViewById(R.id.iv_post);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
        ivShareIcon = (ImageView) contentView.findViewById(R.id.iv_share_icon);

        shareTitle = (TextView) contentView.findViewById(R.id.share_title);
        shareContext = (TextView) contentView.findViewById(R.id.tv_share_context);
    }

    private void initListener() {
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        ivPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the wait dialog unless one is already up, so repeated taps don't stack
                // dialogs.
                if ((progress == null || !progress.isShowing())) {
                    progress = ProgressDialog.show(activity, null, getResources().getString(R.string.please_wait));
                    progress.show();
                }
                // The two flags gate the send. Each upload not yet done sets its flag from its
                // own success callback; whichever callback finishes last triggers the send. An
                // upload that already succeeded is not repeated. With no media both flags are
                // true and the send happens right away.
                if (!TextUtils.isEmpty(mImageurl) && !imageLoaded) {
                    postImageResource(mImageurl);
                } else {
                    imageLoaded = true;
                }
                if (!TextUtils.isEmpty(mVideoUrl) && !videoLoaded) {
                    // A path containing ".mp4" goes to postVideoResource, e.g. "/x/a.mp4".
                    // Otherwise, a path ending with "vod" is uploaded by postShortVideoResource
                    // under an mp4 name. Any other path is not uploaded and is sent unchanged.
                    // This test uses contains, unlike the endsWith test in initData.
                    if (mVideoUrl.contains(".mp4")) {
                        postVideoResource(mVideoUrl);
                    } else if (mVideoUrl.endsWith("vod")) {
                        // replaceAll swaps every "vod" in the file name, not only the extension:
                        // "clip.vod" gives "clip.mp4", and "vodcast.vod" gives "mp4cast.mp4".
                        String fileName = new File(mVideoUrl).getName().replaceAll("vod", "mp4");
                        postShortVideoResource(fileName, mVideoUrl);
                    } else {
                        videoLoaded = true;
                    }
                } else {
                    videoLoaded = true;
                }
                if (imageLoaded && videoLoaded){
                    sendStoryToEos(onChain, mImageurl, mVideoUrl);

                }

            }
        });
    }

    private void postShortVideoResource(String fileName , String videoPath) {

        final TransferMgr transferMgr = new TransferMgr(activity);
        // The key is flash/<eventId>/<ACCOUNT_ID>-<fileName>. For example, event 42, account 7 and
        // "clip.mp4" give "flash/42/7-clip.mp4".
        String key = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + fileName;
        // The current time in milliseconds serves as the id of the queue entry.
        long id = System.currentTimeMillis();
        transferMgr.enqueue(id, key, videoPath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int n=0;

            @Override
            public void onSuccess(String key, String path, String url, Long id) {
                // The local file named by the callback's path is deleted first. The flag and URL
                // updates then run on the UI thread, where the click handler also reads them.
                File file = new File(path);
                if (file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoLoaded = true;
                        // Converts the url reported by the queue into the address that is stored
                        // in the story.
                        mVideoUrl = transferMgr.getDownloadUrl(url);

                        if (imageLoaded && videoLoaded){
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);

                        }

                    }
                });
            }

            // videoLoaded stays false here, so the next tap on post enqueues this upload again.
            // The image flag is unaffected.
            @Override
            public void onFailure() {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity,"error" , Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onProgress(int key, int number) {

            }
        });

    }

    private void postImageResource(String path) {
        // For example, account 7, event 42 and time 1000 ms give "flash/7/sc42-1000.jpg". The
        // timestamp gives distinct keys to uploads made at different milliseconds.
        String imgUrl = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + "sc" + eventId + "-" + System.currentTimeMillis() + ".jpg";
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(imgUrl, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long order, String path, String key) {
                File file = new File(path);
                if (file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoaded = true;
                        // Converts the uploaded key into the download URL that replaces the local
                        // path in mImageurl.
                        mImageurl = transferMgr.getDownloadUrl(key);
                        if (imageLoaded && videoLoaded){
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);
                        }

                    }
                });
            }

            // imageLoaded stays false here, so the next tap uploads the image again.
            @Override
            public void onFailure(Long order) {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity,"error" , Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postVideoResource(String path) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        File file = new File(path);
        // For example, event 42, time 1000 ms and file "a.mp4" give "flash/42-1000/a.mp4". Unlike
        // the image key, this one does not include the account id.
        String videoUrl = "flash/" + eventId + "-" + System.currentTimeMillis() + "/" + file.getName();
        transferMgr.upload(videoUrl, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long order, String path, String key) {
                File file = new File(path);
                if (file.exists()){
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoLoaded = true;
                        mVideoUrl = transferMgr.getDownloadUrl(key);
                        if (imageLoaded && videoLoaded){
                            sendStoryToEos(onChain, mImageurl, mVideoUrl);

                        }

                    }
                });

            }

            @Override
            public void onFailure(Long order) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity,"error" , Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Called with the current field values from the click handler and from each upload's success
     * callback. It is also called from its own retry button with the same arguments it received.
     * Fields that are empty are left unset on the bean, and the bean is sent as JSON.
     */
    private void sendStoryToEos(String onChain, String imageUrl, String videoUrl) {

        EosHotNewsBean newsBean = new EosHotNewsBean();
        newsBean.setCreate_time(System.currentTimeMillis());
        if (!TextUtils.isEmpty(mlink)) {
            newsBean.setLink_url(mlink);
        }
        // The description is always set, to "" when the box is blank. Link, title and media are
        // set only when they are non-empty.
        if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
            newsBean.setDescription(edtMessage.getText().toString());
        } else {
            newsBean.setDescription("");
        }
        if (!TextUtils.isEmpty(mTitle)) {
            newsBean.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            newsBean.setVideo_url(videoUrl);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            newsBean.setImage_url(imageUrl);
        }

        Gson gson = new Gson();
        String newsJson = gson.toJson(newsBean);

        if ((progress == null || !progress.isShowing())) {
            progress = ProgressDialog.show(activity, null, getResources().getString(R.string.please_wait));
            progress.show();
        }

        // Looks in the PersistStorage file named by the md5 of "eos_keys_" plus APP, under
        // "_user_pvk" followed by the account id. It yields "" when the entry is absent.
        String privateKey = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        if (!TextUtils.isEmpty(privateKey)) {

            ChainUtil.sendStory(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), newsJson, "", privateKey, new StateCallback() {
                @Override
                public void callback(boolean success) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // On success, a StoryCreateEvent is posted on the EventBus. The stay_app
                    // button opens MainActivity and finishes this activity, while leave_app only
                    // finishes it.
                    if (success) {
                        EventBus.getBus().post(new StoryCreateEvent());
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setMessage(R.string.tip_send_success)
                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                        activity.finish();
                                    }
                                })
                                .setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();

                    } else {
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setMessage(R.string.tip_send_failed)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Resends with the URLs this call received, so no upload
                                        // is repeated.
                                        sendStoryToEos(onChain, imageUrl, videoUrl);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();
                    }
                }
            });

        } else {
            // With no stored key, only the wait dialog is dismissed. Nothing is sent and no
            // message is shown.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
