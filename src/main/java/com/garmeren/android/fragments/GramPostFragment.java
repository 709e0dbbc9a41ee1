/*
 * Runs the story posting flow in child fragments, driven by bus events instead of direct calls. A
 * camera result opens the editor, and an edit result either copies the media into the system photo
 * directory or uploads it and then sends it. Uploads go through a TransferMgr queue. Once every
 * file has uploaded, sendStory posts the resulting URLs to each target in turn, moving to the next
 * target only after the previous request succeeds. Media paths are kept in fields so that replaced
 * or leftover files can be deleted, including in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.fragments.story.StoryCameraFragment;
import com.garmeren.android.fragments.story.StoryEditFragment;
import com.garmeren.android.fragments.story.StorySendFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GramPostFragment extends Fragment {

    private Activity mActivity;
    private Long eventId;
    private long followId;
    private StoryCameraFragment cameraFragment;
    private Fragment currentFragment;
    private StoryEditFragment editFragment;
    private StorySendFragment sendFragment;
    private ProgressDialog progressDialog;
    /**
     * Camera output file. When a new camera result arrives, the previous file is deleted before
     * this is replaced, and onDestroy deletes whatever is left.
     */
    private String originalPath;
    /**
     * Image and video paths come from the latest edit result. Either may be empty, and both are
     * deleted in onDestroy.
     */
    private String imagePath;
    private String videoPath;
    private boolean withLocation = true;
    private boolean isPrivate = false;
    private String text;
    /**
     * Filled in by uploadStory as each upload succeeds: a key ending in "jpg" sets imageUrl, and
     * any other key sets videoUrl.
     */
    private String imageUrl;
    private String videoUrl;
    /**
     * Send targets chosen on the send step. It must be set before an edit result with an action
     * other than 0 or 1 is handled, because that branch reads it.
     */
    private StorySendChooseEvent sendEv;
    private static final String TAG = "GramPostFragment";
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    /**
     * Either FROM_MAP or FROM_CHAT; sendStory uses it to choose the request format.
     */
    private int from;

    /**
     * eventId must not be null, because Bundle.putLong takes a primitive and unboxing null throws
     * a NullPointerException.
     */
    public static GramPostFragment newInstance(Long eventId, int from, long followId) {
        GramPostFragment fragment = new GramPostFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventId", eventId);
        bundle.putInt("from", from);
        bundle.putLong("followId", followId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Registering for bus events here is matched by unregistering in onDestroy.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gram_post, container, false);
        followId = getArguments().getLong("followId");
        eventId = getArguments().getLong("eventId");
        from = getArguments().getInt("from", FROM_MAP);
        // The child fragment manager restores its own fragments when the fragment is recreated, so
        // the camera is added only while the container is empty; otherwise a second camera would
        // be stacked over the restored one.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            cameraFragment = StoryCameraFragment.newInstance(eventId, from, followId);
            setFragment(cameraFragment);
        }
        return view;
    }

    /**
     * Uses add rather than replace, so earlier screens stay beneath the new one. The camera is the
     * root and is not put on the back stack, so Back from the editor returns to the camera, while
     * Back on the camera falls through to the activity.
     */
    public void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, currentFragment);
        if (!(fragment instanceof StoryCameraFragment)) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so a showing dialog does not outlive the fragment that created it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Every temporary media file still recorded is removed on destroy, whether or not it was
        // sent or saved.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) file.delete();
        }
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) file.delete();
        }
        if (videoPath != null) {
            File file = new File(videoPath);
            if (file.exists()) file.delete();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev) {
        // Retaking a picture replaces the previous camera file, so the old one is deleted first
        // and does not pile up.
        if (originalPath != null) {
            File file = new File(originalPath);
            if (file.exists()) file.delete();
        }
        originalPath = ev.path;
        editFragment = StoryEditFragment.newInstance(ev.path);
        setFragment(editFragment);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev) {
        // Closed by showFailure or onDestroy. On a successful send the activity finishes instead.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.show();
    }

    // action 0: save the file to the photo directory, 1: post to the current event, otherwise: send to the chosen targets
    @Subscribe
    public void whenEditResult(final StoryEditResultEvent ev) {
        // These values are stored in fields because uploadStory and sendStory read them later,
        // once the asynchronous uploads finish.
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        imagePath = ev.imagePath;
        videoPath = ev.videoPath;
        text = ev.text;
        CLog.i(TAG, imagePath + "  /  " + videoPath);
        if (ev.action == 0) {
            String name = "";
            String path;
            // Video wins when both paths are set. The copy is named by the current time in
            // milliseconds plus ".mp4", or ".jpg" for an image.
            if (!TextUtils.isEmpty(videoPath)) {
                name = System.currentTimeMillis() + ".mp4";
                path = videoPath;
            } else {
                name = System.currentTimeMillis() + ".jpg";
                path = imagePath;
            }
            File dir = FileUtil.getSystemPhotoDir();
            // Nothing is copied when the photo directory is missing. The activity finishes only
            // after a copy attempt.
            if (dir != null && dir.exists()) {
                File file = new File(FileUtil.getSystemPhotoDir(), name);
                File sourceFile = new File(path);
                FileUtil.copy(sourceFile, file);
                Toast.makeText(mActivity, getResources().getString(R.string.save_to) + ":" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                mActivity.finish();
            } else {
                Toast.makeText(mActivity, "Can't save file", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A raw list that mixes boxed event ids with the entries from sendEv.friends. Action 1
            // targets only the current eventId; any other action targets the chosen event's ID
            // first, then each friend.
            List targets = new ArrayList<>();
            if (ev.action == 1) {
                targets.add(eventId);
            } else {
                if (sendEv.storyEvent != null) {
                    targets.add(sendEv.storyEvent.ID);
                }
                if (sendEv.friends.size() > 0) {
                    targets.addAll(sendEv.friends);
                }
            }
            // With no targets, or with neither an image nor a video path, nothing is uploaded and
            // no message is shown.
            if (targets.size() > 0) {
                final List<String> paths = new ArrayList<>();
                if (!TextUtils.isEmpty(imagePath)) {
                    paths.add(imagePath);
                }
                if (!TextUtils.isEmpty(videoPath)) {
                    paths.add(videoPath);
                }
                if (paths.size() > 0) {
                    uploadStory(targets, paths);
                }
            }
        }
    }

    /**
     * Queues one upload per path under a key built from eventId, the account id and the file name.
     * The listener collects the download URLs and starts sendStory once.
     */
    private void uploadStory(final List targets, final List<String> paths) {
        final TransferMgr transferMgr = new TransferMgr(mActivity);
        transferMgr.setQueueListener(new TransferQueueListener() {
            // Counts successful uploads. For example, with an image and a video queued, sendStory
            // starts on the second success. A failure only shows a toast, so sending never starts.
            int finished = 0;

            @Override
            public void onSuccess(String taskId, String namespace, String key, Long expiration) {
                // The renaming below sets the key suffix, so ".img" and ".jpg" files fill imageUrl
                // and ".vod" or ".mp4" files fill videoUrl.
                if (key.endsWith("jpg")) {
                    imageUrl = transferMgr.getDownloadUrl(key);
                } else {
                    videoUrl = transferMgr.getDownloadUrl(key);
                }
                finished++;
                if (finished == paths.size()) {
                    sendStory(targets);
                }
            }

            @Override
            public void onFailure() {
                showFailure("Upload failed");
            }

            @Override
            public void onProgress(int count, int total) {

            }
        });
        for (String path : paths) {
            File file = new File(path);
            String name = file.getName();
            // For example, "a.img" becomes "a.jpg". replaceAll rewrites every occurrence of the
            // text in the name, not only the suffix.
            if (name.endsWith("img")) {
                name = name.replaceAll("img", "jpg");
            } else if (name.endsWith("vod")) {
                name = name.replaceAll("vod", "mp4");
            }
            // For example, eventId 5, account 9 and "a.jpg" give the key "flash/5/9-a.jpg".
            String key = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + name;
            transferMgr.enqueue(System.currentTimeMillis(), key, path, 1);
        }
    }

    /**
     * Consumes the targets list from its front. Each successful response calls this method again
     * with the shortened list, so targets are sent strictly one after another, and an empty list
     * ends the flow.
     */
    private void sendStory(final List targets) {
        if (targets.size() > 0) {
            Object target = targets.remove(0);
            Long id = null;
            List<NameValue> params = null;
            // In chat mode, every request goes to followId as a type 14, subtype 1 Temp. The
            // target is cast to Long and used as the room id.
            if (from == FROM_CHAT) {
                id = followId;
                Temp temp = new Temp();
                temp.title = text;
                temp.message = null;
                temp.roomid = (Long) target;
                temp.eventid = followId;
                temp.type = 14;
                temp.subtype = 1;
                temp.address = null;

                temp.lat = AppConfiguration.get().lat;
                temp.log = AppConfiguration.get().lng;
                temp.radius = null;
                temp.fileurl = imageUrl;
                temp.pageurl = videoUrl;
                temp.referenceid = null;
                temp.points = null;
                temp.takentime = System.currentTimeMillis();
                params = temp.getHttpParams();
            } else if (from == FROM_MAP) {
                // A Long target is the current event; any other target is cast to Like, and the
                // request goes to its FollowingID with its ID as the room.
                if (target instanceof Long) {
                    id = eventId;
                    params = NameValue.list();
                    // Type 70 is sent only when the app profile is 70; otherwise type 14 is sent.
                    if (AppConfiguration.get().appProfile != null && AppConfiguration.get().appProfile == 70) {
                        params.add(new NameValue("type", 70));
                    } else {
                        params.add(new NameValue("type", 14));
                    }
                } else {
                    Like like = (Like) target;
                    id = like.FollowingID;
                    params = NameValue.list();
                    params.add(new NameValue("room", like.ID));
                    params.add(new NameValue("type", 1));
                }
                if (!TextUtils.isEmpty(text)) {
                    params.add(new NameValue("title", text));
                }
                if (withLocation) {
                    params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                }
                // Private posts send pf "11" and public posts send "12".
                params.add(new NameValue("pf", isPrivate ? "11" : "12"));
                params.add(new NameValue("subtype", 0));
                if (!TextUtils.isEmpty(imageUrl)) {
                    params.add(new NameValue("fileurl", imageUrl));
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    params.add(new NameValue("pageurl", videoUrl));
                }
            }
            // A failed response shows "Send failed" and leaves the remaining targets unsent.
            ChatProxy.getInstance().chatApi(id, null, params, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> comments) {
                    if (ret == 1) {
                        sendStory(targets);
                    } else {
                        showFailure("Send failed");
                    }
                }
            });
        } else {
            // Reached from a network callback, so the UI work is posted to the main thread.
            // StoryCreateEvent is posted after finishing the activity.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.finish();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(mActivity, "Send complete", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posted to the main thread because it is called from upload and send callbacks.
     */
    private void showFailure(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev) {
        sendEv = ev;
        editFragment.generateResultFile(2);
    }

    @Subscribe
    public void toSendPage(StoryToSendEvent ev) {
        // Builds a choice whose only target is the current event, with no friends, then requests
        // the result file the same way whenChooseSend does.
        StorySendChooseEvent sendEv = new StorySendChooseEvent();
        Event event = new Event();
        event.ID = eventId;
        sendEv.storyEvent = event;
        this.sendEv = sendEv;
        editFragment.generateResultFile(2);
    }
}
