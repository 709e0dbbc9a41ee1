/*
 * Shows one on-chain item as a header row followed by its comments, and lets the user post, attach
 * an image to, or delete a comment. refresh fetches the comments with ChainUtil.getBotItemComments
 * and rebuilds mDatas with a header Chat at index 0, built from the fragment's arguments.
 * StoryDetailAdapter picks the header layout from the JSON in that Chat's Message and uses the
 * comment layout for every other row. A comment is an EosHotNewsBean serialized to JSON; when an
 * image is attached, the file is first uploaded through TransferMgr and its download URL is added
 * to the bean. Every successful send or delete ends in refresh(true).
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
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.garmeren.module.eos.holder.BotCommentViewHolder;
import com.garmeren.module.eos.holder.HeaderBotFileViewHolder;
import com.garmeren.module.eos.holder.HeaderBotImageViewHolder;
import com.garmeren.module.eos.holder.HeaderBotTextViewHolder;
import com.garmeren.module.eos.holder.HeaderBotVideoViewHolder;
import com.garmeren.module.eos.holder.HeaderBotVoiceViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EosBotItemDetailFragment extends Fragment {
    private Activity activity;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rlList;
    /**
     * accountId, contractName, message, fid and cid come from the arguments bundle; they identify
     * the item and fill the header row.
     */
    private long accountId;
    private String contractName;
    private String message;
    private String fid;
    private String cid;
    private FootView footView;
    /**
     * Holds the header Chat at index 0 followed by the fetched comments. refresh and the delete
     * callback rebuild it, and the adapter keeps its own copy.
     */
    private List<Chat> mDatas;
    private StoryDetailAdapter listAdapter;
    private EditText edtMessage;
    /**
     * ivLocalImage's tag holds the path of the chosen photo; a null tag means no image is
     * attached.
     */
    private ImageView ivSend, ivDelImg, ivAddImg, ivLocalImage;
    private RelativeLayout rlChooseView;
    /**
     * Loaded lazily by the delete listener only; the send path reads its own local copy from
     * storage on each click.
     */
    private String pvk;


    /**
     * The values go into the arguments bundle and are read back into fields in onCreateView.
     */
    public static EosBotItemDetailFragment newInstance(String contractName, long accountId, String fid, String cid, String message) {
        EosBotItemDetailFragment fragment = new EosBotItemDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("accountId", accountId);
        bundle.putString("contractName", contractName);
        bundle.putString("message", message);
        bundle.putString("fid", fid);
        bundle.putString("cid", cid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_eos_story_item, container, false);
        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong("accountId");
            contractName = args.getString("contractName");
            message = args.getString("message");
            fid = args.getString("fid");
            cid = args.getString("cid");
        }
        // The arguments are read before init because refresh, which init calls, needs
        // contractName, fid and cid.
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
        refresh(false);
    }

    private void initListener() {
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text and no image, a text comment is sent. With an image, the upload runs
                // first whether or not there is text. With neither, the click does nothing.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    if (ivLocalImage.getTag() == null) {
                        EosHotNewsBean use = new EosHotNewsBean();
                        // create_time is in whole seconds since the epoch.
                        use.setCreate_time(System.currentTimeMillis()/1000);
                        use.setDescription(edtMessage.getText().toString());
                        String myDoc = new Gson().toJson(use);
                        // The author id is the signed-in ACCOUNT_ID, not the item's accountId
                        // field.
                        sendComment(contractName,fid,cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID),myDoc, pvk);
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
                // Clearing the tag drops the attachment, so the next send is text-only.
                ivLocalImage.setTag(null);
                rlChooseView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * On success the input and attachment are cleared and the list is reloaded with refresh(true);
     * either outcome shows a toast.
     */
    private void sendComment(String contractName, String fid, String cid, String accountId, String myDoc, String pvk) {
        ChainUtil.sendBotItemComment(contractName,fid,cid, accountId, myDoc, pvk, new StateCallback() {
            @Override
            public void callback(boolean isSuccess) {
                if (isSuccess) {
                    edtMessage.clearFocus();
                    ivLocalImage.setTag(null);
                    rlChooseView.setVisibility(View.GONE);
                    edtMessage.setText("");
                    refresh(true);
                    Toast.makeText(activity,
                            activity.getString(R.string.tip_send_success),
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(activity,
                            activity.getString(R.string.send_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the upload key from ACCOUNT_ID and the time in seconds. For example, with ACCOUNT_ID
     * 42 and createTime 1000 the file name is "sc42-1000.jpg" and the url is
     * "flash/42/sc42-1000.jpg".
     */
    private void postImageResource(String path, final String pvk) {
        String createTime = String.valueOf(System.currentTimeMillis() / 1000);
        String fileName = "sc" + AppConfiguration.get().ACCOUNT_ID + "-" + createTime + ".jpg";
        String url = "flash" + "/" + AppConfiguration.get().ACCOUNT_ID + "/" + fileName;
        final TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(url, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long taskId, String localPath, final String key) {
                // The file at localPath is deleted once the upload succeeds.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                // The rest runs on the UI thread because it reads edtMessage and sendComment
                // changes views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String imageUrl = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean use = new EosHotNewsBean();
                        use.setCreate_time(System.currentTimeMillis()/1000);
                        // The text is read when the upload finishes, so edits made during the
                        // upload are the ones sent.
                        use.setDescription(edtMessage.getText().toString());
                        use.setImage_url(imageUrl);
                        String myDoc = new Gson().toJson(use);
                        sendComment(contractName,fid,cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID), myDoc, pvk);

                    }
                });
            }

            @Override
            public void onFailure(Long taskId) {
                Toast.makeText(activity,
                        activity.getString(R.string.tip_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Builds the header row and reloads the comments. isRefresh, "60" and 500 are passed through
     * to getBotItemComments unchanged.
     */
    private void refresh(boolean isRefresh) {
        int height = SystemUtil.getScreenHeight(activity);
        int width = SystemUtil.getScreenWidth(activity);
        // The tile is the smaller screen side; for example, a 1080x1920 screen gives 1080.
        int tile = width < height ? width : height;
        listAdapter.setTileWidth(tile);
        ChainUtil.getBotItemComments(contractName,fid,cid, isRefresh, "60", 500, new ChainListCallback() {
            @Override
            public void callback(boolean isSuccess, List<Chat> list) {
                // The spinner stops and the header is rebuilt whether or not the fetch succeeded,
                // so a failed or null fetch still shows the header alone.
                refreshLayout.setRefreshing(false);
                Chat chat = new Chat();
                chat.AccountID = accountId;
                chat.Message = message;
                chat.Title = cid;
                chat.tag_Action = fid;
                // The contract name is stored in ExtraInfo after the "#onchain=" prefix.
                chat.ExtraInfo = "#onchain=" + contractName;
                if (mDatas == null) {
                    mDatas = new ArrayList<>();
                }
                mDatas.clear();
                mDatas.add(chat);
                if (list != null) {
                    mDatas.addAll(list);
                }
                listAdapter.setData(mDatas);
            }
        });
    }

    private void initView() {
        ivSend = contentView.findViewById(R.id.iv_send);
        rlChooseView = contentView.findViewById(R.id.rl_choose_view);
        ivLocalImage = contentView.findViewById(R.id.iv_local_image);
        ivDelImg = contentView.findViewById(R.id.iv_del_img);
        ivAddImg = contentView.findViewById(R.id.iv_add_img);
        edtMessage = contentView.findViewById(R.id.edt_message);
        refreshLayout = contentView.findViewById(R.id.refresh_pull_down_view);
        rlList = contentView.findViewById(R.id.rl_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        rlList.setLayoutManager(layoutManager);
        rlList.addItemDecoration(new DividerDecoration(activity));
        // The adapter must exist before init calls refresh, because refresh sets its tile width at
        // once.
        listAdapter = new StoryDetailAdapter();
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemDelect(final Chat chat) {
                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                if (TextUtils.isEmpty(pvk)) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                    pvk = storage.getString("_user_pvk" + AppConfiguration
                            .get().ACCOUNT_ID, "");
                }
                // The comment is deleted using the chat's "onChain" extra info, the current
                // account, fid, cid and the chat's Title.
                ChainUtil.deleteBotComment(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), fid,
                        cid, chat.Title, pvk, new StateCallback() {
                            @Override
                            public void callback(boolean isSuccess) {
                                progress.dismiss();
                                if (isSuccess) {
                                    // Finds the first row whose title equals the deleted chat's
                                    // title and removes it. The list then shows without it until
                                    // refresh(true) replaces it.
                                    int index = -1;
                                    Iterator<Chat> iterator = mDatas.iterator();
                                    while (iterator.hasNext()) {
                                        Chat chat1 = iterator.next();
                                        if (chat.getTitle().equals(chat1.getTitle())) {
                                            index = mDatas.indexOf(chat1);
                                            break;
                                        }
                                    }
                                    if (index != -1) {
                                        mDatas.remove(mDatas.get(index));
                                    }
                                    listAdapter.setData(mDatas);
                                    Toast.makeText(activity,
                                            activity.getString(R.string.tip_success),
                                            Toast.LENGTH_SHORT).show();
                                    refresh(true);
                                } else {
                                    Toast.makeText(activity,
                                            activity.getString(R.string.tip_failed),
                                            Toast.LENGTH_SHORT).show();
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
        // The tile width is recomputed after a rotation, because the smaller screen side can
        // change.
        int height = SystemUtil.getScreenHeight(activity);
        int width = SystemUtil.getScreenWidth(activity);
        int tile = width < height ? width : height;
        listAdapter.setTileWidth(tile);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 2:
                // Only the first returned path is used. It is stored as the tag, shown
                // center-cropped at the image view's layout size, and the attachment bar is made
                // visible.
                String[] photos = data.getStringArrayExtra("photos");
                if (photos.length > 0) {
                    String path = photos[0];
                    ivLocalImage.setTag(path);
                    Picasso.with(activity).load(new File(path)).resize(ivLocalImage.getLayoutParams().width, ivLocalImage.getLayoutParams().height).centerCrop().into(ivLocalImage);
                    rlChooseView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 is the item header and gets one of five header types; every later row is a comment.
     */
    private class StoryDetailAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final int ITEMVIEWTYPE_TYPE_HEADER_TEXT = 1;
        private static final int ITEMVIEWTYPE_TYPE_HEADER_VIDEO = 2;
        private static final int ITEMVIEWTYPE_TYPE_HEADER_AUDIO = 3;
        private static final int ITEMVIEWTYPE_TYPE_HEADER_FILE = 4;
        private static final int ITEMVIEWTYPE_TYPE_HEADER_IMAGE = 5;
        private static final int ITEMVIEWTYPE_COMMENT_NORMAL = 6;
        private int tileWidth;
        /**
         * The adapter's own copy of the rows, filled by setData.
         */
        List<Chat> datas = new ArrayList<>();
        private OnItemClickListener onItemClickListener;

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        /**
         * An empty list is ignored and the current rows are kept; refresh always passes at least
         * the header, so its lists are never empty.
         */
        public void setData(List<Chat> list) {
            if (list.size() > 0) {
                datas.clear();
                datas.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A viewType outside the six constants leaves the holder null.
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_HEADER_TEXT:
                    viewHolder = new HeaderBotTextViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.chat_item_text_story_content, parent, false));
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_VIDEO:
                    viewHolder = new HeaderBotVideoViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.chat_item_video_story_content, parent, false));
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_AUDIO:
                    viewHolder = new HeaderBotVoiceViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.chat_item_audio_story_content, parent, false));
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_FILE:
                    viewHolder = new HeaderBotFileViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.chat_item_file_story_content, parent, false));
                    break;
                case ITEMVIEWTYPE_TYPE_HEADER_IMAGE:
                    viewHolder = new HeaderBotImageViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.chat_item_image_story_content, parent, false));
                    break;
                case ITEMVIEWTYPE_COMMENT_NORMAL:
                    viewHolder = new BotCommentViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.item_bot_comment, parent, false), onItemClickListener);
                    break;
            }

            if (viewHolder != null) {
                viewHolder.setActivity(activity);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder baseViewHolder, int position) {
            // The tile width is set before bindData so the holder can size its content.
            baseViewHolder.setTileWidth(tileWidth);
            baseViewHolder.bindData(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                String message = datas.get(0).Message;
                // Header fields are checked in a fixed order: video, file, audio, image. For
                // example, JSON with both image_url and video_url gives the video header. Text
                // that is not JSON, or JSON with none of these fields, gives the text header.
                if (ChainUtil.isJson(message)) {
                    EosHotNewsBean bean = new Gson().fromJson(message, EosHotNewsBean.class);
                    if (!TextUtils.isEmpty(bean.getVideo_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_VIDEO;
                    } else if (!TextUtils.isEmpty(bean.getFileUrl())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_FILE;
                    } else if (!TextUtils.isEmpty(bean.getAudio_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_AUDIO;
                    } else if (!TextUtils.isEmpty(bean.getImage_url())) {
                        return ITEMVIEWTYPE_TYPE_HEADER_IMAGE;
                    }
                }

                return ITEMVIEWTYPE_TYPE_HEADER_TEXT;
            }else {
                return ITEMVIEWTYPE_COMMENT_NORMAL;
            }
        }

        /**
         * Only stores the width; callers call notifyDataSetChanged when existing rows must pick it
         * up.
         */
        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }
    }

}
