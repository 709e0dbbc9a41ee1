/*
 * Lets the user pick a direct chat room or group chat from a list and share a prepared link,
 * message, image, video or file into it. The share is posted as a JSON EosHotNewsBean through
 * ChainUtil, and a push notification to the target follows. newInstance stores the share content
 * in fields, and onCreateView registers the fragment on the Otto bus and builds the list. The list
 * is filled from the group chat and chat room queries only when shareType is true. A
 * ShareChatRoomEvent reaching membersChoose opens a preview dialog; confirming it shows the shared
 * progress dialog and calls shareToChatRoom, which uploads media first or sends text directly. The
 * send callbacks dismiss that progress dialog.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ShareChatRoomEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.ChatListChooseAdapter;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareChatMemberFragment extends Fragment {

    private View contentView;

    private String onChain;
    /**
     * Key string handed to every ChainUtil call. It starts null; the methods that test it with
     * TextUtils.isEmpty fill it from the storage named md5("eos_keys_" + APP), under the key
     * "_user_pvk" + ACCOUNT_ID with "" as default, and the value then stays in the field for later
     * calls.
     */
    private String pvk;
    /**
     * Event id supplied by newInstance; it is embedded in every upload key built by the three post
     * methods.
     */
    private long mEventId;
    /**
     * Host activity used for dialogs, toasts, runOnUiThread and string lookups; set in onAttach
     * and set again from getActivity in onCreateView.
     */
    private FragmentActivity activity;

    private List<Chat> items;
    /**
     * Built once in init and reused if the view is inflated again; the list loaders replace its
     * contents through setDatas.
     */
    private ChatListChooseAdapter mAdapter;
    /**
     * Share content set by newInstance. A non-empty shareLink sends the share down the text path
     * in shareToChatRoom and also decides the preview in membersChoose.
     */
    private String shareLink;
    private String shareMessage;
    /**
     * Local path of the media to share; with fileType 5 the same field holds the path of a generic
     * file rather than an image.
     */
    private String shareImageUrl;
    private String shareVideoUrl;
    /**
     * Progress dialog created when the user confirms a share; every chain callback and upload
     * failure dismisses it if it is still showing, before any result dialog or toast appears.
     */
    private ProgressDialog progress;
    /**
     * When true, init loads the chat lists; when false the adapter is attached but never filled
     * here.
     */
    private boolean shareType = false;

    private EditText editMessage;
    private RelativeLayout fileContentLayout;
    private TextView fileNameView;
    private TextView tvTo;

    private String shareTitle;

    private String mVideoUrl;
    private String mImageurl;
    /**
     * Selects the upload path in shareToChatRoom (1, 3 or 5) and, with value 5, makes the preview
     * show a file name instead of a picture.
     */
    private int fileType;

    /**
     * All values go straight into fields while the arguments Bundle stays empty, so they exist
     * only on this instance; a fragment instance that the framework rebuilds from its arguments
     * would start with these fields at their defaults.
     */
    public static ShareChatMemberFragment newInstance(String onChain, long mEventId, String title, String shareMessage, String shareLink, String shareImageUrl, String shareVideoUrl, int fileType, boolean shareType) {
        ShareChatMemberFragment fragment = new ShareChatMemberFragment();
        fragment.onChain = onChain;
        fragment.mEventId = mEventId;
        fragment.shareVideoUrl = shareVideoUrl;
        fragment.shareMessage = shareMessage;
        fragment.shareImageUrl = shareImageUrl;
        fragment.fileType = fileType;
        fragment.shareLink = shareLink;
        fragment.shareTitle = title;
        fragment.shareType = shareType;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity is kept; any other Context leaves activity unchanged until
        // onCreateView assigns it from getActivity.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_share_chat_view, container, false);
        // Registration lets membersChoose receive ShareChatRoomEvent posts; onDestroy unregisters,
        // so events keep arriving until then.
        EventBus.getBus().register(this);
        activity = getActivity();
        // init needs contentView and activity, which is why it runs after both are assigned.
        init();
        return contentView;
    }

    private void postFileResource(final String contractName, final String target, final String title,
                                  final String extra, final String file, final boolean isGroup) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        File videoFile = new File(file);
        transferMgr.upload("flash/" + mEventId + "-" + System.currentTimeMillis() + "/" + videoFile.getName(), file, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, final String key) {
                // Removes the file at the path the upload listener reports, if it still exists,
                // before the chain write starts.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                // The chain send, the result dialog and the toast are built inside runOnUiThread
                // so they run on the UI thread whatever thread delivers the upload callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Converts the returned upload key into the URL stored in the bean's
                        // fileUrl; extra, the text typed in the preview dialog, becomes the
                        // description.
                        String url = transferMgr.getDownloadUrl(key);
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setFileUrl(url);
                        eosHotNewsBean.setDescription(extra);
                        final Gson gson = new Gson();
                        // This JSON, holding account id, create time, URL and description, is the
                        // content written by sendGroupChatComment or sendChatComment.
                        String data = gson.toJson(eosHotNewsBean);

                        // Group targets go through sendGroupChatComment with -1 as its extra
                        // argument, and success alone counts. Direct targets use sendChatComment
                        // and also need a non-empty id, because that id is later copied into the
                        // push payload.
                        if (isGroup) {
                            ChainUtil.sendGroupChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, -1, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage, int index) {
                                    // Dismissing first keeps the progress dialog from covering the
                                    // success dialog or the failure toast.
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    if (success) {
                                        eosHotNewsBean.setId(id);
                                        // The returned id is stored in the bean before
                                        // notificationToTarget serializes it, so the push data
                                        // carries the chain id.
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        // Positive button (stay_app) starts MainActivity and then
                                        // finishes this activity; negative button (leave_app) only
                                        // finishes it.
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    } else {
                                        Toast.makeText(activity, "shared failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            ChainUtil.sendChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // An empty id is handled as a failure even when success is
                                    // true, so no notification is sent without an id.
                                    if (success && !TextUtils.isEmpty(id)) {
                                        eosHotNewsBean.setId(id);
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    } else {
                                        Toast.makeText(activity, "shared failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Upload failure ends the flow: no chain write and no notification, only dismissal and
            // a short "error" toast.
            @Override
            public void onFailure(Long id) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postVideoResource(final String contractName, final String target, final String title,
                                   final String extra, final String file, final boolean isGroup) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        File videoFile = new File(file);
        transferMgr.upload("flash/" + mEventId + "-" + System.currentTimeMillis() + "/" + videoFile.getName(), file, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, final String key) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = transferMgr.getDownloadUrl(key);
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setVideo_url(url);
                        eosHotNewsBean.setDescription(extra);
                        final Gson gson = new Gson();
                        String data = gson.toJson(eosHotNewsBean);

                        // Lazy key load, done just before the chain call so the send uses the
                        // stored value when none was set yet.
                        if (TextUtils.isEmpty(pvk)) {
                            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        }

                        if (isGroup) {
                            ChainUtil.sendGroupChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, -1, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage, int index) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // Group send: success alone triggers the notification and the
                                    // result dialog.
                                    if (success) {
                                        eosHotNewsBean.setId(id);
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    } else {
                                        Toast.makeText(activity, "shared failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            ChainUtil.sendChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // Direct send requires both success and a non-empty id before
                                    // notifying.
                                    if (success && !TextUtils.isEmpty(id)) {
                                        eosHotNewsBean.setId(id);
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    } else {
                                        Toast.makeText(activity, "shared failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Upload failure: the progress dialog is dismissed and an "error" toast shown; nothing
            // is sent on chain.
            @Override
            public void onFailure(Long id) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the image and records its URL in image_url. The key always ends in ".jpg", whatever
     * the source file's extension.
     */
    private void postImageResource(final String contractName, final String target, final String title,
                                   final String extra, final String file, final boolean isGroup) {
        final TransferMgr transferMgr = new TransferMgr(activity);
        // Key layout "flash/<ACCOUNT_ID>/sc<mEventId>-<millis>.jpg"; for account 7, event 42 and
        // millis 1000 it is "flash/7/sc42-1000.jpg".
        String newsFile =
                "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + mEventId + "-" + System.currentTimeMillis() + ".jpg";
        transferMgr.upload(newsFile, file, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, final String key) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = transferMgr.getDownloadUrl(key);
                        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
                        eosHotNewsBean.setImage_url(url);
                        eosHotNewsBean.setDescription(extra);
                        final Gson gson = new Gson();
                        String data = gson.toJson(eosHotNewsBean);

                        // Same lazy key load as the other paths, run on the UI thread after the
                        // upload succeeds.
                        if (TextUtils.isEmpty(pvk)) {
                            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        }

                        if (isGroup) {
                            ChainUtil.sendGroupChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, -1, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage, int index) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // Group path: on success the id is stored, the notification is
                                    // pushed and the stay/leave dialog is shown.
                                    if (success) {
                                        eosHotNewsBean.setId(id);
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    } else {
                                        Toast.makeText(activity, "shared failed", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            ChainUtil.sendChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, data, pvk, new IDCallback() {
                                @Override
                                public void callback(boolean success, String id, String errorMessage) {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // Direct path: both success and a non-empty id are needed
                                    // before the notification and dialog.
                                    if (success && !TextUtils.isEmpty(id)) {
                                        eosHotNewsBean.setId(id);
                                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                                .setMessage(R.string.tip_send_success)
                                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                                        activity.finish();
                                                    }
                                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                activity.finish();
                                            }
                                        }).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Long id) {
                // Upload failure dismisses the progress dialog and shows the "error" toast.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Text-only share with no upload: builds a bean with link_url and a description, then writes
     * it on chain. This is the path taken for links, plain messages, and any media request that
     * shareToChatRoom does not route to an upload.
     */
    private void submitMessage(final String contractName, final String target, final String title, final String extra,
                               final String message, final String link, final boolean isGroup) {
        // Fills pvk from storage when empty, before any chain call uses it.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        final EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
        eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
        eosHotNewsBean.setCreate_time(System.currentTimeMillis());
        eosHotNewsBean.setLink_url(link);
        // Description choice: a non-empty shared message has every ASCII colon replaced by the
        // full-width colon, e.g. "a:b" becomes "a：b"; an empty message falls back to extra, the
        // text typed in the preview; otherwise the message is used as is. When the message is
        // non-empty, extra is not sent.
        if (!TextUtils.isEmpty(message) && message.contains(":")) {
            eosHotNewsBean.setDescription(message.replaceAll(":", "："));
        } else if (TextUtils.isEmpty(message)) {
            eosHotNewsBean.setDescription(extra);
        } else {
            eosHotNewsBean.setDescription(message);
        }

        final Gson gson = new Gson();
        // Serialized before any id exists; the id is added to the bean only after the chain call
        // succeeds.
        String data = gson.toJson(eosHotNewsBean);
        if (isGroup) {
            // Group send with -1 as the extra argument; success alone triggers the notification.
            ChainUtil.sendGroupChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, -1, data, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String id, String errorMessage, int index) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // On success the returned id goes into the bean, the push is sent, and the
                    // stay/leave dialog appears.
                    if (success) {
                        eosHotNewsBean.setId(id);
                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setMessage(R.string.tip_send_success)
                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                        activity.finish();
                                    }
                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finish();
                            }
                        }).show();
                    }
                }
            });
        } else {
            ChainUtil.sendChatComment(contractName, String.valueOf(AppConfiguration.get().ACCOUNT_ID), target, data, pvk, new IDCallback() {
                @Override
                public void callback(boolean success, String id, String errorMessage) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // A direct share counts as sent only when the call succeeds and returns a
                    // non-empty id.
                    if (success && !TextUtils.isEmpty(id)) {
                        eosHotNewsBean.setId(id);
                        notificationToTarget(gson, eosHotNewsBean, target, title, isGroup);
                        new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                                .setMessage(R.string.tip_send_success)
                                .setPositiveButton(R.string.stay_app, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        activity.startActivity(new Intent(activity, MainActivity.class));
                                        activity.finish();
                                    }
                                }).setNegativeButton(R.string.leave_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finish();
                            }
                        }).show();
                    }
                }
            });
        }

    }

    /**
     * Sets up a vertical RecyclerView with the shared adapter and starts loading chats only when
     * shareType is true.
     */
    private void init() {
        RecyclerView rlList = (RecyclerView) contentView.findViewById(R.id.rl_list);
        rlList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        if (mAdapter == null) {
            mAdapter = new ChatListChooseAdapter(activity);
        }
        rlList.setAdapter(mAdapter);
        if (shareType) {
            loadMemberList();
        }
    }

    /**
     * A non-empty group chat id starts the group query, which then chains into the chat room query
     * when a chat id is also set. With only a chat id, the chat room query runs on an empty list.
     * With neither set, nothing is loaded and the list stays empty.
     */
    private void loadMemberList() {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
            loadGroupChatRoomData();
        } else if (!TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
            loadChatRoomData(new ArrayList<Chat>());
        }
    }

    /**
     * Queries the list under profileGroupChatId through ChainUtil.getList, passing the numeric
     * arguments exactly as written. The result is handled on the UI thread.
     */
    private void loadGroupChatRoomData() {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0,
                false, null, null, null, null,
                pvk, AppConfiguration.get().profileGroupChatId, 81, 15, 0,
                null, true, "60", null, 20, new ChainListCallback() {
                    @Override
                    public void callback(boolean ret, final List<Chat> objs) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a chat room id the group results go straight to the
                                // adapter, with null turned into an empty list. With a chat room
                                // id they become the starting list for loadChatRoomData, so group
                                // entries come first.
                                if (TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                                    if (objs == null) {
                                        mAdapter.setDatas(new ArrayList<Chat>());
                                    } else {
                                        mAdapter.setDatas(objs);
                                    }
                                } else {
                                    if (objs == null) {
                                        loadChatRoomData(new ArrayList<Chat>());
                                    } else {
                                        loadChatRoomData(objs);
                                    }
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Fetches the sender's own profile, then builds two JSON strings and hands both to
     * account.pushToChatRoom for the target: the bean (data) and an Apns payload (pushTo). An
     * IOException is only printed, so a failed push leaves the completed chain write and the
     * success dialog as they are.
     */
    private void notificationToTarget(final Gson gson, final EosHotNewsBean eosHotNewsBean, final String target, final String title, final boolean isGroup) {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event event) {
                try {
                    // The SNS account is built from ACCOUNT_ID, endpoint and awstopic in
                    // AppConfiguration, with null as its last argument.
                    SNS.Account account = new SNS.Account(String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                            AppConfiguration.get().endpoint,
                            AppConfiguration.get().awstopic,
                            String.valueOf(AppConfiguration.get().ACCOUNT_ID), null);
                    SNS sns = account.getSNS();
                    Apns apns = new Apns();
                    Apns.ApsBean aps = new Apns.ApsBean();
                    eosHotNewsBean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    // Group pushes get type 2, the chat title and the group key target; direct
                    // pushes get type 1 and the sender's first name as title, or null when the
                    // profile lookup returned no event.
                    if (isGroup) {
                        eosHotNewsBean.setType(2);
                        eosHotNewsBean.setTitle(title);
                        eosHotNewsBean.setGk(target);
                    } else {
                        eosHotNewsBean.setType(1);
                        eosHotNewsBean.setTitle(event != null ? event.FirstName : null);
                    }
                    if (event != null) {
                        aps.setFrom(event.FirstName);
                    }
                    // Serialized after type, title and gk are set, so the pushed JSON carries
                    // fields that the on-chain JSON written earlier did not have.
                    String data = gson.toJson(eosHotNewsBean);
                    aps.setMate(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    aps.setCreate_time(String.valueOf(eosHotNewsBean.getCreate_time()));
                    // Alert text comes from the first non-empty field in the order image, video,
                    // file, audio, link, description, then the "other" string. For example, a bean
                    // with both image_url and a description gets the tip_pic text, not the
                    // description.
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        aps.setAlert(activity.getString(R.string.tip_pic));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        aps.setAlert(activity.getString(R.string.tip_video));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                        aps.setAlert(activity.getString(R.string.tip_file));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        aps.setAlert(activity.getString(R.string.tip_audio));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                        aps.setAlert(activity.getString(R.string.tip_link));
                    } else if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                        aps.setAlert(eosHotNewsBean.getDescription());
                    } else {
                        aps.setAlert(activity.getString(R.string.other));
                    }
                    // Fixed values on every push: badge "1", category "myNotificationCategory"
                    // and, further down, the "default" sound.
                    aps.setBadge("1");
                    aps.setCategory("myNotificationCategory");
                    // Media URLs are copied into the aps only when present, so text shares carry
                    // neither image_url nor video_url.
                    if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                        aps.setImage_url(eosHotNewsBean.getImage_url());
                    }

                    if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                        aps.setVideo_url(eosHotNewsBean.getVideo_url());
                    }

                    // Group notifications are addressed by group key and name; direct ones carry
                    // the chain id set by the send callback.
                    if (isGroup) {
                        aps.setNotificationType(2);
                        aps.setGk(target);
                        aps.setName(title);
                    } else {
                        aps.setId(eosHotNewsBean.getId());
                        aps.setNotificationType(1);
                    }

                    aps.setSound("default");
                    apns.setAps(aps);
                    String pushTo = gson.toJson(apns);
                    // sns.create() is called before pushToChatRoom, so the push goes out through
                    // the SNS object created from this account.
                    sns.create();
                    account.pushToChatRoom(data, pushTo, target, isGroup);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Queries the list under profileChatId and appends the results to datas, which is the list
     * passed in and is changed in place. For example, 3 group entries followed by 2 chat rooms
     * give 5 adapter rows, group entries first.
     */
    private void loadChatRoomData(final List<Chat> datas) {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        // Same getList call as the group query except for the id and the second number after the
        // constant 81, 14 here instead of 15.
        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0,
                false, null, null, null, null,
                pvk , AppConfiguration.get().profileChatId, 81, 14, 0,
                null, true, "60", null, 20, new ChainListCallback() {
                    @Override
                    public void callback(boolean ret, final List<Chat> objs) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty result leaves datas unchanged, so any group
                                // entries passed in are still shown.
                                if (objs != null && objs.size() > 0)
                                    datas.addAll(objs);
                                mAdapter.setDatas(datas);
                            }
                        });

                    }
                });
    }


    /**
     * Otto subscriber fired for each ShareChatRoomEvent while the fragment is registered. It
     * builds a preview dialog of target and content; confirming starts the share with the text
     * typed in the extra-message field.
     */
    @Subscribe
    public void membersChoose(final ShareChatRoomEvent event) {

        final View shareView = LayoutInflater.from(activity).inflate(R.layout.share_chat_view, null);
        final ImageView ivTargetIcon = (ImageView) shareView.findViewById(R.id.iv_target_icon);
        final ImageView shareImage = (ImageView) shareView.findViewById(R.id.share_img);
        final TextView tvTargetName = (TextView) shareView.findViewById(R.id.tv_target_name);
        TextView tvShareContent = (TextView) shareView.findViewById(R.id.web_share_content);
        LinearLayout webView = (LinearLayout) shareView.findViewById(R.id.web_share_view);
        final EditText edtExtraMessage = (EditText) shareView.findViewById(R.id.edt_extra_message);
        TextView tvCancel = (TextView) shareView.findViewById(R.id.tv_cancel);
        TextView tvShare = (TextView) shareView.findViewById(R.id.tv_share);
        // Type 1 is a direct chat: target is parsed with Long.valueOf as an account id, which
        // throws NumberFormatException for non-numeric text. Any other type shows the target
        // string as the name.
        if (event.type == 1) {
            UserProxy.getInstance().getProfile(Long.valueOf(event.target), new EventCallback() {
                @Override
                public void callback(final Event user) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && user != null) {
                                // The avatar is drawn at the icon's layout-params width, using
                                // initials and a background colour derived from the user's name
                                // and account id.
                                FaceLoader.load(activity, user.getAccountId(), Util.getShortName(user.FirstName, user.LastName), Util.getBackgroundColor(user.getAccountId()), ivTargetIcon.getLayoutParams().width, ivTargetIcon);
                                tvTargetName.setText(user.FirstName);
                            } else {
                                // Fallback: without profile data the raw target string is shown as
                                // the name.
                                tvTargetName.setText(event.target);
                            }
                        }
                    });
                }
            });
        } else {
            tvTargetName.setText(event.target);
        }

        // The message goes into the preview text first so that a link can be put in front of it
        // below.
        if (!TextUtils.isEmpty(shareMessage)) {
            tvShareContent.setText(shareMessage);
        }

        // Preview precedence is link, then image or file, then video. With a link "L" and message
        // "M" the text reads "L\nM", and no media preview is shown. This matches shareToChatRoom,
        // which sends any share with a link through submitMessage.
        if (!TextUtils.isEmpty(shareLink)) {
            tvShareContent.setText(shareLink + "\n" + tvShareContent.getText().toString());
        } else if (!TextUtils.isEmpty(shareImageUrl)) {
            webView.setVisibility(View.GONE);
            shareImage.setVisibility(View.VISIBLE);

            // For a generic file only its name is shown, e.g. "/sdcard/doc/a.pdf" shows "a.pdf";
            // the image view is made visible but nothing is loaded into it.
            if (fileType == 5) {
                tvShareContent.setText(new File(shareImageUrl).getName());
            } else {
                // Picasso decodes the local file resized to the image view's layout-params size
                // and center-cropped.
                Picasso.with(activity)
                        .load(new File(shareImageUrl))
                        .resize(shareImage.getLayoutParams().width, shareImage.getLayoutParams().height)
                        .centerCrop()
                        .into(shareImage);
            }
        } else if (!TextUtils.isEmpty(shareVideoUrl)) {
            webView.setVisibility(View.GONE);
            shareImage.setVisibility(View.VISIBLE);
            // Paths ending in "mp4" or "vod" get a MICRO_KIND frame thumbnail from ThumbnailUtils;
            // any other ending is handed to Picasso as an image file. The check is case-sensitive,
            // so ".MP4" goes to Picasso.
            if (shareVideoUrl.endsWith("mp4") || shareVideoUrl.endsWith("vod")) {
                shareImage.setImageBitmap(ThumbnailUtils.createVideoThumbnail(shareVideoUrl, MediaStore.Video.Thumbnails.MICRO_KIND));
            } else {
            Picasso.with(activity)
                    .load(new File(shareVideoUrl))
                    .resize(shareImage.getLayoutParams().width, shareImage.getLayoutParams().height)
                    .centerCrop()
                    .into(shareImage);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GarmerenDialog);
        builder.setView(shareView);
        builder.create();
        // show() creates and displays the dialog it returns; the Cancel and Share handlers below
        // dismiss that instance.
        final AlertDialog dialog = builder.show();
        // Touches outside the dialog do not close it, so the preview stays open until one of the
        // two buttons is tapped.
        dialog.setCanceledOnTouchOutside(false);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview closes before the progress dialog opens. The final false makes the
                // progress dialog non-cancelable, so it stays until a send callback or an upload
                // failure dismisses it.
                dialog.dismiss();
                progress = ProgressDialog.show(activity, null, activity.getString(R.string.send_to), false, false);

                // isGroup is true for every event type other than 1, matching the type check that
                // decides the name lookup above.
                shareToChatRoom(event.contractName, event.target, event.title, edtExtraMessage.getText().toString(), event.type != 1);
            }
        });

    }

    // fileType: 1 image, 3 video, 5 file
    private void shareToChatRoom(String contractName, String mGapKey, String title, String extra, boolean isGroup) {
        // Media is uploaded only when shareLink is empty, fileType matches and the matching path
        // is non-empty; fileType 5 reuses shareImageUrl. Any other combination goes to
        // submitMessage. For example, fileType 1 with image "/a.jpg" and no link uploads the
        // image, but the same share with link "L" sends only the message and link.
        if (fileType == 1 && TextUtils.isEmpty(shareLink) && !TextUtils.isEmpty(shareImageUrl)) {
            postImageResource(contractName, mGapKey, title, extra, shareImageUrl, isGroup);
        } else if (fileType == 3 && TextUtils.isEmpty(shareLink) && !TextUtils.isEmpty(shareVideoUrl)) {
            postVideoResource(contractName, mGapKey, title, extra, shareVideoUrl, isGroup);
        } else if (fileType == 5 && TextUtils.isEmpty(shareLink) && !TextUtils.isEmpty(shareImageUrl)) {
            postFileResource(contractName, mGapKey, title, extra, shareImageUrl, isGroup);
        } else {
            submitMessage(contractName, mGapKey, title, extra, shareMessage, shareLink, isGroup);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView so the destroyed fragment no longer receives
        // ShareChatRoomEvent posts.
        EventBus.getBus().unregister(this);
    }
}
