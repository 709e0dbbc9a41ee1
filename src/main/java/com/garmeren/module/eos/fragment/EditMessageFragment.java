/*
 * Lets the user compose a titled message to one or more recipients, attach up to four pictures or
 * videos and an optional shared file, and send it through ChainUtil. Sending starts in
 * onOptionsItemSelected, then dealMessage uploads each attached item with TransferMgr. Each
 * success callback appends its download URL to mImageurl or mVideoUrl and bumps the shared
 * totalCount. The callback that brings totalCount to the item count either uploads the file
 * (fileType 5) or builds an EosHotNewsBean. That bean is turned into JSON and handed to
 * submitMessage. Recipients come from loadNames, which fills the tvTo text and tag from profile
 * lookups, at start-up or when a MessageMemberEvent arrives.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.MessageMemberEvent;
import com.garmeren.android.fragments.helper.ImageViewChooseAdapter;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The screen has two modes: a direct message to known ids, or a share that arrives with prefilled
 * content (shareType true).
 */
public class EditMessageFragment extends Fragment {
    private View contentView;
    private FragmentActivity activity;
    /**
     * Comma-separated account ids of the chosen recipients, rebuilt by loadNames from each profile
     * lookup.
     */
    private String to;
    private TextView tvTo;
    private EditText editMessage;
    /**
     * Snapshot of the adapter's attachments taken at send time; its size is the target that
     * totalCount must reach before the message is built.
     */
    private List<Chat> items;
    private long mEventId;
    private EditText editTitleText;
    private RoundedImageView ivImgChoose;
    /**
     * Chain id used by submitMessage when AppConfiguration has no postMessageId.
     */
    private String onChain;
    private ImageViewChooseAdapter mAdapter;
    private String title;
    /**
     * Set to "photo" or "video" when the pick dialog is used, so onActivityResult only accepts a
     * result of the kind the user asked for.
     */
    private String currentChoose;
    /**
     * Comma-joined download URLs of uploaded pictures; mVideoUrl holds the same for videos, and
     * both are reset before each send.
     */
    private String mImageurl;
    private String mVideoUrl;
    private String shareTitle;
    private String shareMessage;
    private String shareLink;
    private String shareImageUrl;
    private String shareVideoUrl;
    /**
     * A value of 5 marks shareImageUrl as a generic file that is uploaded separately and sent as
     * the audio URL rather than shown as a picture.
     */
    private int fileType;
    private RelativeLayout fileContentLayout;
    private TextView fileNameView;
    private boolean shareType = false;
    /**
     * Count of uploads finished during the current send, shared by the picture and video
     * callbacks.
     */
    private long totalCount;
    private ProgressDialog progress;

    /**
     * Direct-message factory: stores the recipient id list and a title prefix on fields and
     * attaches an empty Bundle as arguments.
     */
    public static EditMessageFragment newInstance(String onChain, long eventId, String to, String title) {
        EditMessageFragment fragment = new EditMessageFragment();
        fragment.onChain = onChain;
        fragment.mEventId = eventId;
        fragment.title = title;
        fragment.to = to;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Share factory: stores the shared title, text, link, media paths and fileType, and sets
     * shareType so init calls loadShareData.
     */
    public static EditMessageFragment newInstance(String onChain, long eventId, String shareTitle, String shareMessage, String shareLink, String shareImageUrl, String shareVideoUrl, int fileType, boolean shareType) {
        EditMessageFragment fragment = new EditMessageFragment();
        fragment.onChain = onChain;
        fragment.mEventId = eventId;
        fragment.shareVideoUrl = shareVideoUrl;
        fragment.shareMessage = shareMessage;
        fragment.shareImageUrl = shareImageUrl;
        fragment.fileType = fileType;
        fragment.shareLink = shareLink;
        fragment.shareTitle = shareTitle;
        fragment.shareType = shareType;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity is kept here; onCreateView sets activity again from
        // getActivity().
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_edit_message, container, false);
        // Registration on the Otto bus lets membersChanged receive recipient changes; onDestroy
        // undoes it.
        EventBus.getBus().register(this);
        setHasOptionsMenu(true);
        activity = getActivity();
        init();
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // A non-null tag means at least one profile lookup in loadNames has finished, since
            // only those callbacks set it.
            if (!TextUtils.isEmpty(tvTo.getText().toString()) && tvTo.getTag() != null) {
                if (!TextUtils.isEmpty(editMessage.getText().toString()) && !TextUtils.isEmpty(editTitleText.getText().toString())) {

                    // The dialog cannot be cancelled, so it stays up until submitMessage's
                    // callback or an upload failure dismisses it.
                    progress = ProgressDialog.show(activity, null,
                            activity.getString(R.string.send_to), false, false);
                    dealMessage();
                } else {
                    Toast.makeText(activity, "The content of the title and message can not be empty.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "Recipients can not be empty.", Toast.LENGTH_SHORT).show();
            }
        }
        // The super call runs for every item, including after a send was started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a send by uploading every attached item, or builds the message right away when
     * nothing is attached.
     */
    private void dealMessage() {
        items = mAdapter.getItems();
        // Clearing the counter and URLs lets a later retry start fresh after a failed upload or
        // send.
        totalCount = 0;
        mImageurl = null;
        mVideoUrl = null;
        // One upload is started per item: Type 1 goes to postImageResource and Type 2 to
        // postVideoResource. The success callback that raises totalCount to items.size() finishes
        // the send, whatever order uploads finish in.
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Chat chat = items.get(i);
                if (chat.Type == 1) {
                    postImageResource(chat.PageUrl);
                } else if (chat.Type == 2) {
                    postVideoResource(chat.PageUrl);
                }
            }
        } else {
            // With no attachments, a shared file of fileType 5 still has to be uploaded before
            // sending.
            if (!TextUtils.isEmpty(shareImageUrl) && fileType == 5) {
                postFileResource(shareImageUrl);
            } else {
                EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                eosHotNewsBean.setTitle(editTitleText.getText().toString());
                eosHotNewsBean.setTo(to);
                eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                String editText = editMessage.getText().toString();
                if (!TextUtils.isEmpty(editText)) {
                    // Any URL found in the text moves from the description to link_url. replace
                    // drops every copy of that exact string, so "see X" with found URL X gives
                    // description "see " and link_url "X".
                    String findUrl = Util.findUrl(editText);
                    if (TextUtils.isEmpty(findUrl)) {
                        eosHotNewsBean.setDescription(editText);
                    } else {
                        eosHotNewsBean.setDescription(editText.replace(findUrl, ""));
                        eosHotNewsBean.setLink_url(findUrl);
                    }
                }
                String json = new Gson().toJson(eosHotNewsBean);
                submitMessage(json);
            }
        }
    }

    /**
     * Uploads the shared file last, after any pictures and videos, then sends a bean whose
     * audio_url is the file's download URL, together with any image and video URLs gathered so
     * far.
     */
    private void postFileResource(String secretPath) {
        TransferMgr transferMgr = new TransferMgr(activity);
        File file = new File(secretPath);
        transferMgr.upload("flash/" + mEventId + "-"
                + System.currentTimeMillis() + "/" + file.getName(), secretPath, new TransferUploadListener() {

            //上传成功后的回调
            @Override
            public void onSuccess(Long taskId, String path, final String key) {
                //删除本地文件
                File file = new File(path);
                // The path reported back by the upload is deleted from local storage once the
                // upload succeeds.
                if (file.exists()) {
                    file.delete();
                }
                // Building the bean runs on the UI thread, where the EditTexts are read and
                // submitMessage shows its result.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //获取下载地址
                        String url = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setTo(to);
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setTitle(editTitleText.getText().toString());
                        if (!TextUtils.isEmpty(mImageurl)) {
                            eosHotNewsBean.setImage_url(mImageurl);
                        }
                        if (!TextUtils.isEmpty(mVideoUrl)) {
                            eosHotNewsBean.setVideo_url(mVideoUrl);
                        }
                        // The file URL travels in the audio field of the bean; no image or video
                        // field is set from it.
                        eosHotNewsBean.setAudio_url(url);
                        String editText = editMessage.getText().toString();
                        if (!TextUtils.isEmpty(editText)) {
                            String findUrl = Util.findUrl(editText);
                            if (TextUtils.isEmpty(findUrl)) {
                                eosHotNewsBean.setDescription(editText);
                            } else {
                                eosHotNewsBean.setDescription(editText.replace(findUrl, ""));
                                eosHotNewsBean.setLink_url(findUrl);
                            }
                        }
                        String json = new Gson().toJson(eosHotNewsBean);
                        submitMessage(json);
                    }
                });

            }

            //上传失败后的回调
            @Override
            public void onFailure(Long taskId) {
                // A failed upload ends the send: the dialog is closed, totalCount never reaches
                // the item count, and no message is sent.
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void postVideoResource(String imgUrl) {
        TransferMgr transferMgr = new TransferMgr(activity);
        File file = new File(imgUrl);
        transferMgr.upload("flash/" + mEventId + "-"
                + System.currentTimeMillis() + "/" + file.getName(), imgUrl, new TransferUploadListener() {

            //上传成功后的回调
            @Override
            public void onSuccess(Long taskId, String path, final String key) {
                //删除本地文件
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // totalCount counts pictures and videos together. With one picture and one
                        // video, whichever upload finishes second sees 2 == items.size() and
                        // finishes the send.
                        totalCount++;
                        // The first URL is stored alone and later ones are appended after a comma,
                        // for example "v1" then "v1,v2".
                        if (TextUtils.isEmpty(mVideoUrl)) {
                            mVideoUrl = transferMgr.getDownloadUrl(key);
                        } else {
                            mVideoUrl = mVideoUrl + "," + transferMgr.getDownloadUrl(key);
                        }
                        // Only the last finishing upload gets past this check, and it sends both
                        // mImageurl and mVideoUrl as gathered so far.
                        if (totalCount == items.size()) {
                            // A pending shared file is uploaded now and postFileResource sends the
                            // message. Otherwise the bean is built here.
                            if (fileType == 5 && !TextUtils.isEmpty(shareImageUrl)) {
                                postFileResource(shareImageUrl);
                            } else {
                                EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                eosHotNewsBean.setTo(to);
                                eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                                eosHotNewsBean.setTitle(editTitleText.getText().toString());
                                eosHotNewsBean.setImage_url(mImageurl);
                                eosHotNewsBean.setVideo_url(mVideoUrl);
                                String editText = editMessage.getText().toString();
                                if (!TextUtils.isEmpty(editText)) {
                                    String findUrl = Util.findUrl(editText);
                                    if (TextUtils.isEmpty(findUrl)) {
                                        eosHotNewsBean.setDescription(editText);
                                    } else {
                                        eosHotNewsBean.setDescription(editText.replace(findUrl, ""));
                                        eosHotNewsBean.setLink_url(findUrl);
                                    }
                                }
                                String json = new Gson().toJson(eosHotNewsBean);
                                submitMessage(json);
                            }
                        }
                    }
                });

            }

            //上传失败后的回调
            @Override
            public void onFailure(Long taskId) {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Uploads one picture under a per-account key and records its download URL in mImageurl. This
     * is the same counting and finishing flow as postVideoResource.
     */
    private void postImageResource(String imgUrl) {
        //获取账号id，key
        long accountId = AppConfiguration.get().ACCOUNT_ID;
        // The key is built from the account, the event, the time and a random id, so two images
        // started in the same millisecond still get different keys.
        String key = "flash/" + accountId + "/" + "sc" + mEventId + "-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(activity);
        // 把本地imgUrl上传到服务器
        transferMgr.upload(key, imgUrl, new TransferUploadListener() {

            //上传成功后的回调
            @Override
            public void onSuccess(Long taskId, String path, final String key) {
                //删除本地文件
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Incremented on the UI thread, like in the video callback, so both kinds
                        // of upload update totalCount and the URL strings on one thread.
                        totalCount++;
                        if (TextUtils.isEmpty(mImageurl)) {
                            //获取下载地址
                            mImageurl = transferMgr.getDownloadUrl(key);
                        } else {
                            mImageurl = mImageurl + "," + transferMgr.getDownloadUrl(key);
                        }
                        // The same finish step as in postVideoResource: upload the shared file
                        // next, or build and send the bean with every gathered URL.
                        if (totalCount == items.size()) {
                            if (fileType == 5 && !TextUtils.isEmpty(shareImageUrl)) {
                                postFileResource(shareImageUrl);
                            } else {
                                EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                                eosHotNewsBean.setTitle(editTitleText.getText().toString());
                                eosHotNewsBean.setImage_url(mImageurl);
                                eosHotNewsBean.setVideo_url(mVideoUrl);
                                eosHotNewsBean.setTo(to);
                                eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                                String editText = editMessage.getText().toString();
                                if (!TextUtils.isEmpty(editText)) {
                                    String findUrl = Util.findUrl(editText);
                                    if (TextUtils.isEmpty(findUrl)) {
                                        eosHotNewsBean.setDescription(editText);
                                    } else {
                                        eosHotNewsBean.setDescription(editText.replace(findUrl, ""));
                                        eosHotNewsBean.setLink_url(findUrl);
                                    }
                                }
                                String json = new Gson().toJson(eosHotNewsBean);
                                submitMessage(json);
                            }
                        }
                    }
                });

            }

            //上传失败后的回调
            @Override
            public void onFailure(Long taskId) {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends the JSON message through ChainUtil.sendMessage and reacts to the result on behalf of
     * every send path.
     */
    private void submitMessage(String eos) {
        // The pvk value is read from a preferences store whose name is the md5 of "eos_keys_" plus
        // the app id, under a key suffixed with the account id.
        SharedPreferences preferences = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String pvk = preferences.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // Receivers are the comma-joined values loadNames placed in the tag, not the ids held in
        // to.
        String receivers = tvTo.getTag().toString();
        String senderAlias = AppConfiguration.get().EOS_ACCOUNT_NAME;
        // A configured postMessageId takes precedence; onChain from the factory is used only when
        // it is empty.
        String chainId = TextUtils.isEmpty(AppConfiguration.get().postMessageId) ? onChain : AppConfiguration.get().postMessageId;
        ChainUtil.sendMessage(chainId, senderAlias, receivers, eos, pvk, false, new StateCallback() {
            @Override
            public void callback(boolean state) {
                // The progress dialog is closed on both outcomes; on failure the screen stays open
                // so Send can be pressed again.
                progress.dismiss();
                if (state) {
                    // Shared content gets a choice: stay_app opens MainActivity and closes this
                    // activity, and leave_app only closes it. A direct message just closes the
                    // activity after a toast.
                    if (shareType) {
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog).setMessage(R.string.tip_send_success)
                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                        activity.finish();
                                    }
                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        }).show();
                    } else {
                        Toast.makeText(activity, "successful", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                } else {
                    Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Binds the views, sets up the horizontal attachment list, loads any preset recipients or
     * shared content, and wires the add-recipient and attach buttons.
     */
    private void init() {
        tvTo = contentView.findViewById(R.id.tv_to);
        ImageView addBtn = contentView.findViewById(R.id.add_btn);
        editMessage = contentView.findViewById(R.id.tv_message);
        editTitleText = contentView.findViewById(R.id.edt_title);
        ivImgChoose = contentView.findViewById(R.id.iv_img_choose);
        fileContentLayout = contentView.findViewById(R.id.file_content_layout);
        fileNameView = contentView.findViewById(R.id.file_name_view);
        //add for cover photo

        RecyclerView rvCoverList = contentView.findViewById(R.id.rcy_list_img);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        rvCoverList.setLayoutManager(mLayoutManager);
        // The adapter is created only once, so attachments held in it survive if the view is built
        // again.
        if (null == mAdapter) {
            mAdapter = new ImageViewChooseAdapter(activity);
        }
        rvCoverList.setAdapter(mAdapter);
        // Recipient names are looked up at start only for a preset id list when mEventId is not
        // positive.
        if (!TextUtils.isEmpty(to) && mEventId <= 0) {
            loadNames(to);
        }
        if (shareType) {
            loadShareData();
        }
        // Opens the recipient target screen for this event; changes come back through
        // membersChanged.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.goMessageTarget(activity, mEventId, null);
            }
        });
        ivImgChoose.setOnClickListener(v -> {
            // Attachments are capped at four; the dialog opens only while fewer than four are
            // present.
            if (mAdapter.getItemCount() < 4) {
                List<NameValue> options = new ArrayList<>();
                NameValue image = new NameValue(getString(R.string.picture), 1);
                NameValue video = new NameValue(getString(R.string.video), 2);
                options.add(image);
                options.add(video);
                // Option id 1 picks a photo and 2 picks a video; currentChoose records which so
                // the matching result is accepted later.
                OptionListDialog.show(activity, options, optionId -> {
                    if (optionId == 1) {
                        currentChoose = "photo";
                        PickPhotoActivity.pickPhoto(activity, 1);
                    } else if (optionId == 2) {
                        currentChoose = "video";
                        PickVideoActivity.pickVideo(activity);
                    }

                });
            } else {
                Toast.makeText(activity, "Picture and video selection should not exceed four", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Prefills the form from the share data; a picture becomes an attachment only when its file
     * exists locally.
     */
    private void loadShareData() {
        if (!TextUtils.isEmpty(shareTitle)) {
            editTitleText.setText(shareTitle);
        }
        if (!TextUtils.isEmpty(shareMessage)) {
            editMessage.setText(shareMessage);
        }
        if (!TextUtils.isEmpty(shareLink)) {
            // A shared link is put in front of the message text, separated by a space, so it is
            // part of the text checked with Util.findUrl on send.
            editMessage.setText(shareLink + " " + editMessage.getText().toString());
        }
        if (!TextUtils.isEmpty(shareImageUrl)) {
            // For a fileType 5 share, the file name is shown and also replaces the title, even one
            // set from shareTitle just above.
            if (fileType == 5) {
                fileContentLayout.setVisibility(View.VISIBLE);
                fileNameView.setText(new File(shareImageUrl).getName());
                editTitleText.setText(new File(shareImageUrl).getName());
            } else {
                fileContentLayout.setVisibility(View.GONE);
                if (new File(shareImageUrl).exists()) {
                    Chat chat = new Chat();
                    chat.PageUrl = shareImageUrl;
                    chat.Type = 1;
                    mAdapter.setData(chat);
                }
            }
        }
        if (!TextUtils.isEmpty(shareVideoUrl)) {
            Chat chat = new Chat();
            chat.PageUrl = shareVideoUrl;
            chat.Type = 2;
            mAdapter.setData(chat);
        }

    }

    /**
     * Otto delivers recipient changes here; to is cleared first so loadNames rebuilds it only from
     * the new ids.
     */
    @Subscribe
    public void membersChanged(MessageMemberEvent event) {
        if (!TextUtils.isEmpty(event.ids)) {
            to = null;
            loadNames(event.ids);
        }
    }

    /**
     * Resolves a comma-separated id list to names through UserProxy profile lookups, filling the
     * tvTo text and tag and the to field. Each part must parse with Long.valueOf, or a
     * NumberFormatException is thrown.
     */
    private void loadNames(String ids) {
        // For several ids, text and tag are cleared and each lookup appends its entry as it
        // arrives. For ids "12,34", answers in that order give text "F12,F34", tag "L12,L34" and
        // to "…,12,34", in callback order rather than list order.
        if (ids.contains(",")) {
            tvTo.setText(null);
            tvTo.setTag(null);
            String[] split = ids.split(",");
            for (String str : split) {
                UserProxy.getInstance().getProfile(Long.valueOf(str), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        activity.runOnUiThread(() -> {
                            // Views and to are updated only when ret is 1.
                            if (ret == 1) {
                                // shown names are kept in the text, recipients in the tag
                                String names = TextUtils.isEmpty(tvTo.getText()) ? event.FirstName
                                        : tvTo.getText().toString() + "," + event.FirstName;
                                String receivers = tvTo.getTag() == null ? event.LastName
                                        : tvTo.getTag().toString() + "," + event.LastName;
                                // Account ids are appended to whatever to already holds.
                                to = TextUtils.isEmpty(to) ? String.valueOf(event.getAccountId()) : to + "," + event.getAccountId();
                                tvTo.setText(names);
                                tvTo.setTag(receivers);
                            }
                        });
                    }
                });
            }
        } else {
            // A single id replaces the recipient outright instead of appending.
            UserProxy.getInstance().getProfile(Long.valueOf(ids), new EventCallback() {
                @Override
                public void callback(Event event) {
                    activity.runOnUiThread(() -> {
                        if (ret == 1) {
                            to = String.valueOf(event.getAccountId());
                            tvTo.setText(event.FirstName);
                            tvTo.setTag(event.LastName);
                            // The title prefix from the factory is joined directly to the first
                            // name, with no separator.
                            if (!TextUtils.isEmpty(title)) {
                                String s = title + event.FirstName;
                                editTitleText.setText(s);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreateView, so the destroyed fragment
     * gets no more member events.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Handles picker results: request code 2 carries a "photos" string array and 10 a "videos"
     * array.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (Activity.RESULT_OK == resultCode) {
            if (2 == requestCode) {
                String[] photos = data.getStringArrayExtra("photos");
                for (int i = 0; i < photos.length; i++) {
                    // Only the first returned path is used, because the loop reads index 0 and
                    // then breaks.
                    String photoPath = photos[0];
                    if (null != currentChoose && currentChoose.equals("photo")) {
                        Chat chat = new Chat();
                        chat.PageUrl = photoPath;
                        chat.Type = 1;
                        mAdapter.setData(chat);
                    }
                    break;
                }
            } else if (10 == requestCode) {
                String[] videos = data.getStringArrayExtra("videos");
                for (int i = 0; i < videos.length; i++) {
                    String videoPath = videos[0];
                    // currentChoose is checked for null here, as in the photo branch.
                    if (null != currentChoose && currentChoose.equals("video")) {
                        Chat chat = new Chat();
                        chat.PageUrl = videoPath;
                        chat.Type = 2;
                        mAdapter.setData(chat);
                    }
                    break;
                }
            }
        }
    }

}
