/*
 * Shows one group item as a header row followed by the comments stored for it through ChainUtil,
 * and lets the user post a text or image comment or delete a comment. onCreateView copies the
 * arguments into fields and then calls init, which builds the views and adapter, attaches the
 * listeners and loads the list. The send button has two paths: a text-only comment is serialized
 * from an EosHotNewsBean to JSON and sent directly, while a chosen photo is first uploaded with
 * TransferMgr and its download URL is put into the JSON. The tag on ivLocalImage holds the chosen
 * photo's local path and decides which path runs. mDatas always starts with a header Chat rebuilt
 * from the arguments, and the adapter picks the header layout from that header's JSON message.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.holder.BotCommentViewHolder;
import com.garmeren.module.eos.holder.HeaderLiveBoardAudioViewHolder;
import com.garmeren.module.eos.holder.HeaderLiveBoardFileViewHolder;
import com.garmeren.module.eos.holder.HeaderLiveBoardImageViewHolder;
import com.garmeren.module.eos.holder.HeaderLiveBoardTextViewHolder;
import com.garmeren.module.eos.holder.HeaderLiveBoardVideoViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EosGroupItemDetailFragment extends Fragment {

    private View contentView;
    private Activity activity;
    private ImageView ivSend;
    private RelativeLayout rlChooseView;
    private ImageView ivLocalImage;
    private ImageView ivDelImg;
    private ImageView ivAddImg;
    private EditText edtMessage;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rlList;
    private StoryDetailAdapter listAdapter;
    /**
     * Rebuilt in every refresh callback with the header Chat at index 0 and the fetched comments
     * after it; the delete callback also removes entries from it locally.
     */
    private List<Chat> mDatas;
    private long accountId;
    private String contractName;
    private String fid;
    /**
     * Becomes the header Chat's Message, which the adapter parses as JSON to choose the header
     * layout.
     */
    private String message;
    /**
     * Filled lazily by the delete path only and then reused; the send button reads its own local
     * copy of the key on each click.
     */
    private String pvk;
    private String cid;

    /**
     * The values go into the arguments bundle and are read back into fields in onCreateView.
     */
    public static EosGroupItemDetailFragment newInstance(String contractName, long accountId, String fid,String cid, String message) {
        EosGroupItemDetailFragment fragment = new EosGroupItemDetailFragment();
        Bundle args = new Bundle();
        args.putLong("accountId", accountId);
        args.putString("contractName", contractName);
        args.putString("message", message);
        args.putString("fid", fid);
        args.putString("cid", cid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_eos_story_item, container, false);
        activity = getActivity();
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults (accountId 0, null strings), and the
        // header Chat is built from those defaults.
        if (args != null) {
            accountId = args.getLong("accountId");
            contractName = args.getString("contractName");
            message = args.getString("message");
            fid = args.getString("fid");
            cid = args.getString("cid");
        }
        // Must run after the fields above are set, since refresh passes contractName, fid and cid
        // to ChainUtil.
        init();
        return contentView;
    }

    private void init() {
        // initView has to come first: the listeners and refresh dereference the views and
        // listAdapter that it creates.
        initView();
        initListener();
        // The first load passes false; pull-to-refresh, a successful send and a successful delete
        // pass true.
        refresh(false);
    }

    private void initListener() {
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: text with no photo sends a text comment, a chosen photo (with or
                // without text) uploads first, and empty text with no photo does nothing.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    // The key is read from storage named by the md5 of "eos_keys_" plus APP, under
                    // "_user_pvk" plus ACCOUNT_ID, falling back to "" when absent.
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    // The tag is set to the photo path in onActivityResult and cleared by the
                    // delete-image button or a successful send.
                    if (ivLocalImage.getTag() == null) {
                        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
                        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        hotNewsBean.setDescription(edtMessage.getText().toString());
                        String gsonString = new Gson().toJson(hotNewsBean);
                        sendComment(contractName, fid,cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gsonString, pvk);
                    } else {
                        postImageResource(ivLocalImage.getTag().toString(), pvk);
                    }
                } else {
                    if (ivLocalImage.getTag() != null) {
                        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        postImageResource(ivLocalImage.getTag().toString(), pvk);
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        ivAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker with request code 1.
                PickPhotoActivity.pickPhoto(activity, 1);
            }
        });
        ivDelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tag sends the send button back to the text-only path.
                ivLocalImage.setTag(null);
                rlChooseView.setVisibility(View.GONE);
            }
        });
    }

    private void sendComment(String contractName, String fid,String cid, String accountID, String message, String pvk) {
        ChainUtil.sendGroupItemComment(contractName, fid,cid, accountID, message, pvk, new StateCallback() {
            @Override
            public void callback(boolean result) {
                if (result) {
                    // After a successful send the compose bar is reset and the tag cleared, so the
                    // next send does not reuse the photo; the list is then reloaded with a server
                    // request.
                    edtMessage.clearFocus();
                    ivLocalImage.setTag(null);
                    rlChooseView.setVisibility(View.GONE);
                    edtMessage.setText("");
                    refresh(true);
                    Toast.makeText(activity, activity.getString(R.string.tip_send_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    private void postImageResource(final String filePath, final String pvk) {
        // For ACCOUNT_ID 42 at second 1700000000 this yields "flash/42/sc42-1700000000.jpg"; two
        // uploads by the same account within one second get the same path.
        final String remotePath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + AppConfiguration.get().ACCOUNT_ID + "-"
                + System.currentTimeMillis() / 1000 + ".jpg";
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(remotePath, filePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long aLong, String localPath, final String key) {
                // Removes the local file the listener reports once the upload has succeeded.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                // Reading the EditText and updating views must happen on the main thread, and
                // runOnUiThread ensures that whichever thread the listener runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                        hotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                        // The description is read when the upload finishes, so text edited during
                        // the upload is what gets sent.
                        hotNewsBean.setDescription(edtMessage.getText().toString());
                        hotNewsBean.setImage_url(url);
                        String gsonString = new Gson().toJson(hotNewsBean);
                        sendComment(contractName, fid,cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gsonString, pvk);
                    }
                });
            }

            @Override
            public void onFailure(Long aLong) {
                // Failure only shows a toast; the tag keeps the photo path, so pressing send again
                // retries the upload.
                Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps an Activity reference from attach time, before onCreateView reassigns it from
        // getActivity.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }


    private void refresh(boolean needRequestServer) {
        int screenHeight = SystemUtil.getScreenHeight(activity);
        int screenWidth = SystemUtil.getScreenWidth(activity);
        // Uses the shorter screen side: 1080x1920 gives 1080, and the same device in landscape
        // (1920x1080) still gives 1080, so tile width stays constant across rotation.
        int width = screenWidth < screenHeight ? screenWidth : screenHeight;
        listAdapter.setTileWidth(width);
        ChainUtil.getGroupItemComments(contractName, fid,cid, needRequestServer, "60", 500, new ChainListCallback() {
            @Override
            public void callback(boolean result, List<Chat> mList) {
                // Stops the pull-to-refresh spinner whether or not the load succeeded.
                refreshLayout.setRefreshing(false);
                // The header row is built from the fragment's arguments: cid goes into Title, fid
                // into tag_Action, and contract "abc" becomes ExtraInfo "#onchain=abc".
                Chat stroyChat = new Chat();
                stroyChat.AccountID = accountId;
                stroyChat.Message = message;
                stroyChat.Title = cid;
                stroyChat.tag_Action = fid;
                stroyChat.ExtraInfo = "#onchain=" + contractName;
                if (mDatas == null) {
                    mDatas = new ArrayList<>();
                }
                // Clearing before adding keeps exactly one header at index 0; when mList is null
                // only the header remains.
                mDatas.clear();
                mDatas.add(stroyChat);
                if (mList != null) {
                    mDatas.addAll(mList);
                }
                // mDatas always holds at least the header here, so setData never skips this
                // update.
                listAdapter.setData(mDatas);
            }
        });
    }

    private void initView() {
        ivSend = (ImageView) contentView.findViewById(R.id.iv_send);
        rlChooseView = (RelativeLayout) contentView.findViewById(R.id.rl_choose_view);
        ivLocalImage = (ImageView) contentView.findViewById(R.id.iv_local_image);
        ivDelImg = (ImageView) contentView.findViewById(R.id.iv_del_img);
        ivAddImg = (ImageView) contentView.findViewById(R.id.iv_add_img);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        rlList = (RecyclerView) contentView.findViewById(R.id.rl_list);
        // Vertical and not reversed, so the header sits at the top with comments below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false);
        rlList.setLayoutManager(layoutManager);
        DividerDecoration dividerDecoration = new DividerDecoration(activity);
        rlList.addItemDecoration(dividerDecoration);
        listAdapter = new StoryDetailAdapter();
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemDelect(final Chat chat) {
                // Not cancelable, so the user waits until the callback dismisses it, whatever the
                // result.
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                        getString(R.string.please_wait), false, false);
                // Loaded from the same storage entry as the send path, then cached in the field
                // for later deletions.
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                }
                // The contract comes from the comment's own "onChain" extra info rather than the
                // contractName field, and chat.Title identifies which comment to delete.
                ChainUtil.deleteGroupComment(chat.getExtraInfo("onChain"),String.valueOf(AppConfiguration.get().ACCOUNT_ID), fid,cid, chat.Title, pvk,
                        new StateCallback() {
                            @Override
                            public void callback(boolean result) {
                                progressDialog.dismiss();
                                if (result) {
                                    // Finds the first local entry whose Title equals the deleted
                                    // comment's and removes it, so the row disappears before the
                                    // server reload below finishes.
                                    int index = -1;
                                    for (Chat chatLocal : mDatas) {
                                        if (chat.getTitle().equals(chatLocal.getTitle())) {
                                            index = mDatas.indexOf(chatLocal);
                                            break;
                                        }
                                    }
                                    if (index != -1) {
                                        Chat chatLocal = mDatas.get(index);
                                        mDatas.remove(chatLocal);
                                    }
                                    listAdapter.setData(mDatas);
                                    Toast.makeText(activity, activity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                    refresh(true);
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
        rlList.setAdapter(listAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the shorter screen side after rotation and rebinds every row so the holders
        // pick up the new tile width.
        int screenHeight = SystemUtil.getScreenHeight(activity);
        int screenWidth = SystemUtil.getScreenWidth(activity);
        int width = screenWidth < screenHeight ? screenWidth : screenHeight;
        listAdapter.setTileWidth(width);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 2 with RESULT_OK; the picked paths arrive as the "photos"
        // string array, and only the first one is used.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] photoArray = data.getStringArrayExtra("photos");
            if (photoArray.length > 0) {
                String filePath = photoArray[0];
                // Storing the path in the tag is what makes the next send take the upload path.
                ivLocalImage.setTag(filePath);
                // The file is decoded at the preview's layout width and height and center-cropped,
                // so the thumbnail is filled without distortion.
                Picasso.with(activity).load(new File(filePath)).resize(ivLocalImage.getLayoutParams().width, ivLocalImage.getLayoutParams().height).centerCrop().into(ivLocalImage);
                rlChooseView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps the header Chat at position 0 to one of five header holders and every later Chat to a
     * comment holder that receives the delete listener.
     */
    private class StoryDetailAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Types 1 to 5 are header variants chosen in getItemViewType; 6 is the comment row.
         */
        private final static int ITEMVIEWTYPE_TYPE_HEADER_TEXT = 1;
        private final static int ITEMVIEWTYPE_TYPE_HEADER_VIDEO = 2;
        private final static int ITEMVIEWTYPE_TYPE_HEADER_AUDIO = 3;
        private final static int ITEMVIEWTYPE_TYPE_HEADER_FILE = 4;
        private final static int ITEMVIEWTYPE_TYPE_HEADER_IMAGE = 5;
        private final static int ITEMVIEWTYPE_COMMENT_NORMAL = 6;
        List<Chat> datas = new ArrayList<>();
        private int tileWidth;
        private OnItemClickListener onItemClickListener;

        /**
         * An empty list is ignored and the old rows stay; otherwise the entries are copied into
         * the adapter's own list, so later changes to the caller's list need another setData call.
         */
        public void setData(List<Chat> newData) {
            if (newData.size() > 0) {
                datas.clear();
                datas.addAll(newData);
                notifyDataSetChanged();
            }
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a type outside 1 to 6, but getItemViewType only returns those values.
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_HEADER_TEXT:
                    View view = LayoutInflater.from(activity).inflate(R.layout.chat_text_board_content, parent, false);
                    holder = new HeaderLiveBoardTextViewHolder(view);
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_VIDEO:
                    view = LayoutInflater.from(activity).inflate(R.layout.chat_video_board_content, parent, false);
                    holder = new HeaderLiveBoardVideoViewHolder(view);
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_AUDIO:
                    view = LayoutInflater.from(activity).inflate(R.layout.chat_audio_board_content, parent, false);
                    holder = new HeaderLiveBoardAudioViewHolder(view);
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_FILE:
                    view = LayoutInflater.from(activity).inflate(R.layout.chat_file_board_content, parent, false);
                    holder = new HeaderLiveBoardFileViewHolder(view);
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_IMAGE:
                    view = LayoutInflater.from(activity).inflate(R.layout.chat_image_board_content, parent, false);
                    holder = new HeaderLiveBoardImageViewHolder(view);
                    break;
                case ITEMVIEWTYPE_COMMENT_NORMAL:
                    view = LayoutInflater.from(activity).inflate(R.layout.item_bot_comment, parent, false);
                    holder = new BotCommentViewHolder(view, onItemClickListener);
                    break;
            }
            if (holder != null) {
                holder.setActivity(activity);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The tile width is set before binding so the holder can size its media while binding.
            holder.setTileWidth(tileWidth);
            holder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is a header, and its Message is parsed from JSON again on each call.
            if (position == 0) {
                Chat chat = datas.get(0);
                String jsonMessage = chat.Message;
                if (ChainUtil.isJson(jsonMessage)) {
                    EosHotNewsBean newData = new Gson().fromJson(jsonMessage, EosHotNewsBean.class);
                    // Checked in this order: video, file, audio, image, then text; a JSON message
                    // with both video_url and image_url gives the video header.
                    if (!TextUtils.isEmpty(newData.getVideo_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_VIDEO;
                    } else if (!TextUtils.isEmpty(newData.getFileUrl())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_FILE;
                    } else if (!TextUtils.isEmpty(newData.getAudio_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_AUDIO;
                    } else if (!TextUtils.isEmpty(newData.getImage_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_IMAGE;
                    } else {
                        return ITEMVIEWTYPE_TYPE_HEADER_TEXT;
                    }
                } else {
                    // A plain non-JSON message is shown with the text header.
                    return ITEMVIEWTYPE_TYPE_HEADER_TEXT;
                }
            } else {
                return ITEMVIEWTYPE_COMMENT_NORMAL;
            }
        }

        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }
    }
}
