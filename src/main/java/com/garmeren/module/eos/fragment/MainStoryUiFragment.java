/*
 * Composes a story from a text message, up to four picked or recorded images and videos, and an
 * optional voice clip, then uploads the media and publishes the story. Pressing post starts one
 * upload for each adapter item, each through its own TransferMgr. Each success callback runs on
 * the UI thread, appends its download URL to a comma-joined field and increments a shared counter.
 * The callback that brings the counter up to the item count then either uploads the voice clip or
 * publishes. Publishing goes to the chat API when onChain is empty; otherwise the story is
 * serialized to JSON and sent through ChainUtil with a locally stored private key. Results from
 * picker and recorder activities fill the adapter, the message box and the voice tag in
 * onActivityResult.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.TipFailedEosStoryEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.fragments.helper.ImageViewChooseAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.activity.ShortVideoAndVoiceActivity;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The upload callbacks share state through the fields below, so each post press must reset them
 * before any upload starts.
 */
public class MainStoryUiFragment extends Fragment {

    private View contentView;
    private FragmentActivity activity;
    private RecyclerView rcyListImg;
    private ImageView videoItem, audioItem, voiceItem;
    private ImageView ivVoice, ivChooseImage, ivDelVoice;
    private RelativeLayout rlVoiceControl;
    private TextView tvPost;
    private EditText edtMessage;
    /**
     * Used in remote upload paths, as the chat API target and followingid, and passed to
     * ShortVideoAndVoiceActivity.
     */
    private long eventId;
    /**
     * An empty or null value sends the story through the chat API; any other value is passed as
     * the first argument to ChainUtil.sendStory.
     */
    private String onChain;
    /**
     * Counts finished image and video uploads in the current post; reset to 0 on each press and
     * compared with items.size() to detect the last upload.
     */
    private int totalCount = 0;
    private ImageViewChooseAdapter mAdapter;
    /**
     * Holds "photo" or "video" from the last option chosen, so onActivityResult only adds a result
     * of that kind.
     */
    private String currentChoose;
    /**
     * Snapshot of the adapter items taken at post time; its size is the number of upload successes
     * to wait for.
     */
    private List<Chat> items;
    /**
     * Each URL field holds comma-joined download URLs, so two uploaded images give "u1,u2"; all
     * three are set to null at the start of each post.
     */
    private String mImageurl, mVideoUrl, mVoiceUrl;
    private ProgressDialog progress;
    /**
     * Grows with every image upload for the life of the fragment and is not reset per post.
     */
    private int imageSeq = 0;

    /**
     * The arguments bundle stays empty; onChain and eventId are kept only in the instance fields.
     */
    public static MainStoryUiFragment newInstance(String onChain, long eventId) {
        MainStoryUiFragment fragment = new MainStoryUiFragment();
        fragment.onChain = onChain;
        fragment.eventId = eventId;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity context is kept here; onCreateView later overwrites the field
        // with getActivity().
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_add_story_action, container, false);
        // Registers this fragment on the app event bus each time the view is created.
        EventBus.getBus().register(this);
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * Order matters: initView looks up the views that initData and initListener then use, so
     * running either of those first would hit null fields.
     */
    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initData() {
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        rcyListImg.setLayoutManager(manager);
        // An existing adapter is reused, so picked items survive a new view within the same
        // fragment instance.
        if (mAdapter == null) {
            mAdapter = new ImageViewChooseAdapter(activity);
        }
        rcyListImg.setAdapter(mAdapter);
    }

    private void initView() {
        tvPost = (TextView) contentView.findViewById(R.id.tv_post);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
        ivVoice = (ImageView) contentView.findViewById(R.id.iv_voice);
        ivChooseImage = (ImageView) contentView.findViewById(R.id.iv_choose_image);
        rlVoiceControl = (RelativeLayout) contentView.findViewById(R.id.rl_voice_control);
        ivDelVoice = (ImageView) contentView.findViewById(R.id.iv_del_voice);
        voiceItem = (ImageView) contentView.findViewById(R.id.voice_item);
        videoItem = (ImageView) contentView.findViewById(R.id.video_item);
        audioItem = (ImageView) contentView.findViewById(R.id.audio_item);
        rcyListImg = (RecyclerView) contentView.findViewById(R.id.rcy_list_img);
    }

    private void initListener() {
        // The close button delegates to the activity's back handling.
        contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        tvPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post needs a non-empty message; otherwise only a toast is shown and nothing is
                // uploaded.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    // A new wait dialog is created only when none is showing, so repeated taps do
                    // not stack dialogs.
                    if (progress == null || !progress.isShowing()) {
                        progress = ProgressDialog.show(activity, null, getResources().getString(R.string.please_wait));
                        progress.show();
                    }
                    // Clears per-post state so a second press does not append to URLs or counts
                    // left from an earlier attempt.
                    totalCount = 0;
                    mImageurl = null;
                    mVideoUrl = null;
                    mVoiceUrl = null;
                    items = mAdapter.getItems();
                    // Type 1 items go to the image upload. Type 2 items containing ".mp4" anywhere
                    // go to the video upload. Type 2 items ending in "vod" go to the short video
                    // upload, keyed by the file name with every "vod" replaced by "mp4":
                    // "/x/vodclip.vod" gives "mp4clip.mp4".
                    if (items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            Chat chat = items.get(i);
                            if (chat.Type.intValue() == 1) {
                                postImageResource(chat.PageUrl);
                            } else if (chat.Type.intValue() == 2) {
                                if (chat.PageUrl.contains(".mp4")) {
                                    postVideoResource(chat.PageUrl);
                                } else if (chat.PageUrl.endsWith("vod")) {
                                    String s = new File(chat.PageUrl).getName();
                                    s = s.replaceAll("vod", "mp4");
                                    postShortVideoResource(s, chat.PageUrl);
                                }
                            }
                        }
                    } else {
                        if (null != ivVoice.getTag()) {
                            String url = ivVoice.getTag().toString();
                            // Only a voice tag ending in "m4a" is uploaded; any other non-null tag
                            // leads to publishing without audio.
                            if (url.endsWith("m4a")) {
                                File file = new File(url);
                                String nameStr = file.getName();
                                postShortVoiceResource(nameStr, url);
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        } else {
                            sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                        }
                    }
                } else {
                    Toast.makeText(activity, "message is null", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivChooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most four images and videos are allowed; at four, a toast is shown instead of
                // the chooser.
                if (mAdapter.getItemCount() < 4) {
                    List<NameValue> items = new ArrayList<>();
                    NameValue nameValue1 = new NameValue(getString(R.string.picture), 1);
                    NameValue nameValue2 = new NameValue(getString(R.string.video), 2);
                    items.add(nameValue1);
                    items.add(nameValue2);

                    // Option id 1 is picture and id 2 is video, matching the NameValue ids built
                    // above.
                    OptionListDialog.show(activity, items, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            if (id == 1) {
                                currentChoose = "photo";
                                PickPhotoActivity.pickPhoto(activity, 1);
                            } else if (id == 2) {
                                currentChoose = "video";
                                PickVideoActivity.pickVideo(activity);
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity, R.string.tip_pic_video_account, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivDelVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tag makes the next post skip the voice upload.
                rlVoiceControl.setVisibility(View.GONE);
                ivVoice.setTag(null);
            }
        });
        videoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getItemCount() < 4) {
                    // The recorder opened here adds to the same four-item limit; the voice and
                    // audio buttons below open it without that check.
                    ShortVideoAndVoiceActivity.go(activity, eventId, 2);
                } else {
                    Toast.makeText(activity, R.string.tip_pic_video_account, Toast.LENGTH_SHORT).show();
                }
            }
        });
        voiceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortVideoAndVoiceActivity.go(activity, eventId, 1);
            }
        });
        audioItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortVideoAndVoiceActivity.go(activity, eventId, 3);
            }
        });
    }

    /**
     * The remote path is "flash/<eventId>/<accountId>-<key>", so event 7, account 42 and key
     * "clip.mp4" give "flash/7/42-clip.mp4". The queue listener handles the single enqueued file.
     */
    private void postShortVideoResource(final String key, final String filePath) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String remotePath = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + key;
        transferMgr.enqueue(System.currentTimeMillis(), remotePath, filePath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int count = 0;

            @Override
            public void onProgress(int index, int progress) {

            }

            @Override
            public void onFailure() {
                // On failure only a toast is shown; totalCount does not advance, so the publish
                // step is not reached from this upload.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String localPath, String dstPath, String s2, Long size) {
                // Deletes the file at dstPath once the upload succeeds.
                File file = new File(dstPath);
                if (file.exists()) {
                    file.delete();
                }
                // Moves the bookkeeping to the UI thread, so the counter, URL fields and views are
                // touched from one thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalCount++;
                        if (TextUtils.isEmpty(mVideoUrl)) {
                            mVideoUrl = transferMgr.getDownloadUrl(s2);
                        } else {
                            mVideoUrl = mVideoUrl + "," + transferMgr.getDownloadUrl(s2);
                        }
                        // Only the upload that brings the count up to items.size() moves on, to
                        // the voice upload or to publishing.
                        if (totalCount == items.size()) {
                            if (null != ivVoice.getTag()) {
                                String url = ivVoice.getTag().toString();
                                if (url.endsWith("m4a")) {
                                    File file = new File(url);
                                    String nameStr = file.getName();
                                    postShortVoiceResource(nameStr, url);
                                } else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same "flash/<eventId>/<accountId>-<key>" path as short videos. It is the last
     * upload in a post: success replaces mVoiceUrl rather than appending, then publishes.
     */
    private void postShortVoiceResource(final String key, final String filePath) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        final String remotePath = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + key;
        transferMgr.enqueue(System.currentTimeMillis(), remotePath, filePath, 1);
        transferMgr.setQueueListener(new TransferQueueListener() {
            int count = 0;

            @Override
            public void onProgress(int index, int progress) {

            }

            @Override
            public void onFailure() {
                // As with short videos, failure only shows a toast, and publishing is not reached.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String localPath, String dstPath, String s2, Long size) {
                File file = new File(dstPath);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVoiceUrl = transferMgr.getDownloadUrl(s2);
                        sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                    }
                });
            }
        });
    }

    /**
     * The image key holds the account id, the event id, a millisecond timestamp and a running
     * sequence number, so two images in the same millisecond still get different keys.
     */
    private void postImageResource(final String imagePath) {
        // For example, account 42, event 7, time 1000 and sequence 0 give
        // "flash/42/sc7-1000-0.jpg"; the post-increment moves imageSeq to 1 for the next image.
        String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + eventId + "-" + System.currentTimeMillis() + "-" + (imageSeq++) + ".jpg";
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(key, imagePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long seq, final String localPath, String s) {
                // Deletes the local image file after a successful upload.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ++totalCount;
                        if (TextUtils.isEmpty(mImageurl)) {
                            mImageurl = transferMgr.getDownloadUrl(s);
                        } else {
                            mImageurl = mImageurl + "," + transferMgr.getDownloadUrl(s);
                        }
                        // Same completion check as the video paths; whichever upload type finishes
                        // last triggers the next step.
                        if (totalCount == items.size()) {
                            if (null != ivVoice.getTag()) {
                                String url = ivVoice.getTag().toString();
                                if (url.endsWith("m4a")) {
                                    File file = new File(url);
                                    String nameStr = file.getName();
                                    postShortVoiceResource(nameStr, url);
                                } else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long seq) {
                // Failure dismisses the wait dialog and shows a toast; the counter does not
                // advance, so the story is not published.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postVideoResource(final String imagePath) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        File file = new File(imagePath);
        String s = "flash/" + eventId + "-" + System.currentTimeMillis() + "/" + file.getName();
        transferMgr.upload(s, imagePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long seq, final String localPath, String s) {
                // Deletes the local video file after a successful upload.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ++totalCount;
                        if (TextUtils.isEmpty(mVideoUrl)) {
                            mVideoUrl = transferMgr.getDownloadUrl(s);
                        } else {
                            mVideoUrl = mVideoUrl + "," + transferMgr.getDownloadUrl(s);
                        }
                        // Compared against the same shared count as image uploads, so mixed images
                        // and videos wait for each other.
                        if (totalCount == items.size()) {
                            if (null != ivVoice.getTag()) {
                                String url = ivVoice.getTag().toString();
                                if (url.endsWith("m4a")) {
                                    File file = new File(url);
                                    String nameStr = file.getName();
                                    postShortVoiceResource(nameStr, url);
                                } else {
                                    sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                                }
                            } else {
                                sendStoryToEos(onChain, mImageurl, mVideoUrl, mVoiceUrl);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long seq) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called with the comma-joined URL fields once every upload is done, or directly when there is
     * nothing to upload.
     */
    private void sendStoryToEos(String onChain, String imageUrl, String videoUrl, String voiceUrl) {
        // The wait dialog is closed before either publish path starts.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (TextUtils.isEmpty(onChain)) {
            // Only non-empty message and URL fields become parameters, followed by the fixed type,
            // cashpoints, originalid, followingid and subtype values.
            List<NameValue> params = NameValue.list();
            if (!TextUtils.isEmpty(edtMessage.getText())) {
                params.add(new NameValue("message", edtMessage.getText().toString()));
            }
            if (!TextUtils.isEmpty(voiceUrl)) {
                params.add(new NameValue("audiourl", voiceUrl));
            }
            if (!TextUtils.isEmpty(videoUrl)) {
                params.add(new NameValue("pageurl", videoUrl));
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                params.add(new NameValue("fileurl", imageUrl));
            }
            params.add(new NameValue("type", Integer.valueOf(14)));
            params.add(new NameValue("cashpoints", Integer.valueOf(-1)));
            params.add(new NameValue("originalid", Integer.valueOf(-1)));
            params.add(new NameValue("followingid", Long.valueOf(eventId)));
            params.add(new NameValue("subtype", Integer.valueOf(51)));
            // On the UI thread, a successful reply posts a ChatChangedEvent, shows a completion
            // toast and finishes the activity.
            ChatProxy.getInstance().chatApi(eventId, null, params, new ChatCallback() {
                @Override
                public void callback(Chat result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                Toast.makeText(activity, R.string.tip_send_complete, Toast.LENGTH_SHORT).show();
                                activity.finish();
                            }
                        }
                    });
                }
            });
        } else {
            // The chain path builds an EosHotNewsBean stamped with the current time in
            // milliseconds.
            EosHotNewsBean hot = new EosHotNewsBean();
            hot.setCreate_time(System.currentTimeMillis());
            String description = edtMessage.getText().toString();
            if (!TextUtils.isEmpty(description)) {
                // When Util.findUrl finds a URL in the message, it is removed from the description
                // text and stored separately as link_url.
                String url = Util.findUrl(description);
                if (TextUtils.isEmpty(url)) {
                    hot.setDescription(description);
                } else {
                    hot.setDescription(description.replace(url, ""));
                    hot.setLink_url(url);
                }
            }
            // Null URLs are set as they are; Gson's default settings omit null fields from the
            // JSON written below.
            hot.setAudio_url(voiceUrl);
            hot.setVideo_url(videoUrl);
            hot.setImage_url(imageUrl);
            String des = new Gson().toJson(hot);
            // The private key is read from a PersistStorage store named by the MD5 of "eos_keys_"
            // plus APP, under "_user_pvk" plus the account id. The default is an empty string.
            String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            if (!TextUtils.isEmpty(pvk)) {
                // Both outcomes finish the activity. Success posts StoryCreateEvent. Failure posts
                // TipFailedEosStoryEvent carrying the message and the image URL, or the video URL
                // when no image URL is set.
                ChainUtil.sendStory(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), des, "", pvk, new StateCallback() {
                    @Override
                    public void callback(boolean b) {
                        if (b) {
                            EventBus.getBus().post(new StoryCreateEvent());
                            Toast.makeText(activity, R.string.tip_send_complete, Toast.LENGTH_SHORT).show();
                        } else {
                            EventBus.getBus().post(new TipFailedEosStoryEvent(AppConfiguration.get().EOS_ACCOUNT_NAME, onChain, edtMessage.getText().toString(), TextUtils.isEmpty(imageUrl) ? videoUrl : imageUrl));
                            Toast.makeText(activity, R.string.send_failed, Toast.LENGTH_SHORT).show();
                        }
                        activity.finish();
                    }
                });
            } else {
                // Without a stored key nothing is sent; only an error toast is shown.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only RESULT_OK results are handled; cancelled pickers and recorders leave the adapter,
     * message and voice state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // From the "photos" and "videos" extras only the first path is used, and it is added
            // only when it matches the last chooser option.
            if (requestCode == 2) {
                String[] urls = data.getStringArrayExtra("photos");
                if (urls.length > 0) {
                    String path = urls[0];
                    if (currentChoose != null && currentChoose.equals("photo")) {
                        Chat chat = new Chat();
                        chat.PageUrl = path;
                        chat.Type = 1;
                        mAdapter.setData(chat);
                    }
                }
            } else if (requestCode == 10) {
                String[] paths = data.getStringArrayExtra("videos");
                if (paths.length > 0) {
                    String path = paths[0];
                    if (currentChoose != null && currentChoose.equals("video")) {
                        Chat chat = new Chat();
                        chat.PageUrl = path;
                        chat.Type = 2;
                        mAdapter.setData(chat);
                    }
                }
            } else if (requestCode == 53) {
                String uri = data.getStringExtra("videoOrImage");
                Chat chat = new Chat();
                chat.PageUrl = uri;
                chat.Type = 2;
                mAdapter.setData(chat);
            } else if (requestCode == 54) {
                // The message box is replaced only when the returned text is non-empty.
                String textStr = data.getStringExtra("message");
                if (!TextUtils.isEmpty(textStr)) {
                    edtMessage.setText(textStr);
                }
            } else if (requestCode == 55) {
                // A non-empty "voice" path is stored in ivVoice's tag, which post reads later. An
                // empty one hides the control but leaves any earlier tag in place.
                String uri = data.getStringExtra("voice");
                if (!TextUtils.isEmpty(uri)) {
                    ivVoice.setTag(uri);
                    rlVoiceControl.setVisibility(View.VISIBLE);
                } else {
                    rlVoiceControl.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
