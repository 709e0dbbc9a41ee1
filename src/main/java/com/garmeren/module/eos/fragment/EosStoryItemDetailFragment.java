/*
 * Shows one on-chain story with its comment thread and lets the user post a text or image comment
 * to it. The story fields arrive through newInstance and the argument bundle, and each refresh
 * fetches comments through ChainUtil.getComments. The list is rebuilt as the story header, then
 * the comments, then a foot view. Posting reads a stored key and either sends a JSON comment
 * straight away or first uploads the picked image through TransferMgr and then sends. The picked
 * image path is kept as the tag of ivLocalImage, and that tag is what tells the send button
 * whether an image is pending.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.garmeren.android.fragments.helper.JustViewHolder;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.holder.ItemCommentViewHolder;
import com.garmeren.module.eos.holder.ItemHeaderHotViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EosStoryItemDetailFragment extends Fragment {


    /**
     * Shared foot entry; appendData adds this same object as the last list item on every refresh,
     * and initView gives it the foot view to show.
     */
    public FootObject footObject = new FootObject();
    private String contractName;
    private String cid;
    private View contentView;
    private long accountId;
    private String firstName;
    private String lastName;
    private String url;
    private Double radius;
    private String message;
    private Activity activity;

    private RecyclerView rlList;
    private SwipeRefreshLayout refreshLayout;
    private FootView footView;
    private EditText edtMessage;
    private ImageView ivAddImg;
    private StoryDetailAdapter listAdapter;
    private ImageView ivSend;
    private RelativeLayout rlChooseView;
    private ImageView ivLocalImage;
    private ImageView ivDelImg;

    /**
     * The values are kept in instance fields and in the argument bundle, which restores them on recreation.
     */
    public static EosStoryItemDetailFragment newInstance(String contractName, long accountId, String firstName, String lastName, String cid, Double r, String url, String message) {

        EosStoryItemDetailFragment fragment = new EosStoryItemDetailFragment();
        Bundle args = new Bundle();
        args.putString("contractName", contractName);
        args.putLong("accountId", accountId);
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("cid", cid);
        // Stored as a Serializable because the radius is a boxed Double that may be null, which
        // putDouble could not hold.
        args.putSerializable("radius", r);
        args.putString("url", url);
        args.putString("message", message);
        fragment.accountId = accountId;
        fragment.firstName = firstName;
        fragment.lastName = lastName;
        fragment.contractName = contractName;
        fragment.url = url;
        fragment.cid = cid;
        fragment.radius = r;
        fragment.message = message;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the bundle here overwrites the fields newInstance set directly; after the system
        // recreates the fragment, the bundle is the only source of these values.
        Bundle args = getArguments();
        if (args != null) {
            contractName = args.getString("contractName");
            accountId = args.getLong("accountId");
            firstName = args.getString("firstName");
            lastName = args.getString("lastName");
            cid = args.getString("cid");
            radius = (Double) args.getSerializable("radius");
            url = args.getString("url");
            message = args.getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_eos_story_item, container, false);
        activity = getActivity();
        // Runs inside onCreateView so all views and listAdapter exist before listeners are
        // attached and the first refresh calls listAdapter.setTileWidth.
        init();
        return contentView;
    }

    private void init() {
        // Order matters: initListener and refresh both dereference view fields and the adapter
        // that initView assigns, so swapping these calls would throw a NullPointerException.
        initView();
        initListener();
        refresh(true);
    }

    private void initListener() {
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four cases: text and no image sends a text-only comment; an image sends only
                // after the upload; an image with empty text goes the same way with an empty
                // description; no text and no image does nothing.
                if (!TextUtils.isEmpty(edtMessage.getText().toString())) {
                    // The signing key comes from the storage named by the md5 of "eos_keys_" plus
                    // the app id, under "_user_pvk" plus the current account id; the default is an
                    // empty string when nothing is stored.
                    String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                    // A null tag means no image is attached; onActivityResult sets it and the
                    // delete button and a successful send clear it.
                    if (ivLocalImage.getTag() == null) {
                        EosHotNewsBean fh = new EosHotNewsBean();
                        fh.setCreate_time(System.currentTimeMillis());
                        fh.setDescription(edtMessage.getText().toString());
                        Gson gson = new Gson();
                        String json = gson.toJson(fh);
                        // Parent id "0" and an empty extra are passed for every comment posted
                        // from this screen; the comment body is the JSON form of an EosHotNewsBean
                        // with the current time and the typed text.
                        sendComment(contractName, "0", cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID), json, "", pvk);
                    } else {
                        postImageResource(ivLocalImage.getTag().toString(), pvk);

                    }

                } else {
                    if (ivLocalImage.getTag() != null) {
                        String pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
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
                PickPhotoActivity.pickPhoto(activity, 1);
            }
        });
        ivDelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tag as well as hiding the preview is what drops the image, since
                // the send handler looks only at the tag.
                ivLocalImage.setTag(null);
                rlChooseView.setVisibility(View.GONE);
            }
        });

    }

    private void sendComment(String contractName, String parentId,
                             String cid,
                             String accountId,
                             String content, String extra, String pvk) {
        ChainUtil.sendComment(contractName, parentId, cid, accountId, content, extra, pvk, new StateCallback() {
            @Override
            public void callback(boolean bResult) {
                // On success the composer is reset: focus, pending image, preview and text are all
                // cleared, and the list is reloaded so the new comment appears. On failure the
                // input is left as typed so it can be resent.
                if (bResult) {
                    edtMessage.clearFocus();
                    ivLocalImage.setTag(null);
                    rlChooseView.setVisibility(View.GONE);
                    edtMessage.setText("");
                    refresh(true);
                    Toast.makeText(activity, "success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void postImageResource(String filePath, String pvk) {
        // Builds a per-account object key from the account id and the current millis, e.g. account
        // 42 at time 123456 gives "flash/42/sc42-123456.jpg".
        String uploadKey = "flash/" + AppConfiguration.get().ACCOUNT_ID +
                "/sc" + AppConfiguration.get().ACCOUNT_ID + "-"
                + System.currentTimeMillis() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(activity);
        transferMgr.upload(uploadKey, filePath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long aLong, String localPath, String key) {
                // Removes the file at the path the upload reports as local once the upload has
                // succeeded.
                File file = new File(localPath);
                if (file.exists()) {
                    file.delete();
                }
                // The comment is built on the UI thread because it reads the EditText and
                // sendComment's callback goes on to update views; the text is read at this moment,
                // not when send was pressed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The stored URL is the download URL of the uploaded key, not the local
                        // path, so other readers of the chain can load the image.
                        String downUrl = transferMgr.getDownloadUrl(key);
                        EosHotNewsBean fh = new EosHotNewsBean();
                        fh.setCreate_time(System.currentTimeMillis());
                        fh.setDescription(edtMessage.getText().toString());
                        fh.setImage_url(downUrl);
                        Gson gson = new Gson();
                        String json = gson.toJson(fh);
                        sendComment(contractName, "0", cid, String.valueOf(AppConfiguration.get().ACCOUNT_ID), json, "", pvk);
                    }
                });
            }

            @Override
            public void onFailure(Long aLong) {
                Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a reference to the host early so activity is set even before onCreateView assigns
        // it again from getActivity().
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    private void refresh(boolean isRefresh) {

        // Tile width is the shorter screen side: 1080x1920 gives 1080, and 1920x1080 also gives
        // 1080, so tiles fit in both orientations.
        int height = SystemUtil.getScreenHeight(activity);
        int width = SystemUtil.getScreenWidth(activity);
        int tile = width;
        if (width > height) {
            tile = height;
        }
        listAdapter.setTileWidth(tile);
        // Every call reloads the full list; the isRefresh flag is not read, so a swipe and a
        // post-send reload behave the same.
        ChainUtil.getComments(contractName, cid, true, "60", 999, new ChainListCallback() {
            @Override
            public void callback(boolean bResult, List<Chat> features) {
                // The spinner is stopped first, whether or not the fetch succeeded.
                refreshLayout.setRefreshing(false);
                // The story itself is shown as the header item above its comments
                Chat chat = new Chat();
                // The header is rebuilt on each callback from the fragment's own fields, so it
                // shows even when the fetch fails and features is null.
                chat.AccountID = accountId;
                chat.Message = message;
                chat.m_FirstName = firstName;
                chat.m_LastName = lastName;
                chat.Radius = radius;
                chat.Title = cid;
                // Title carries the story cid and ExtraInfo records the contract after
                // "#onchain=".
                chat.ExtraInfo = "#onchain=" + contractName;
                // The url is routed by its suffix, which is case-sensitive: "a.jpg", "a.png" or
                // "a.img" go to FileUrl, "a.mp4" goes to PageUrl, any other non-empty value such
                // as "a.JPG" goes to tag_Action, and an empty url sets none of them.
                if (!TextUtils.isEmpty(url) && (url.endsWith("jpg") || url.endsWith("png") || url.endsWith("img"))) {
                    chat.FileUrl = url;
                } else if (!TextUtils.isEmpty(url) && url.endsWith("mp4") ) {
                    chat.PageUrl = url;
                } else if (!TextUtils.isEmpty(url)){
                    chat.tag_Action = url;
                }
                List<Entry> chats = new ArrayList<>();
                chats.add(chat);
                if (features != null) {
                    chats.addAll(features);
                }
                // The list passed here always holds at least the header, so appendData's non-empty
                // check is always met on this path.
                listAdapter.appendData(chats);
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
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rlList.setLayoutManager(layoutManager);
        rlList.addItemDecoration(new DividerDecoration(activity));
        // The adapter must exist before refresh runs, since refresh sets its tile width before
        // starting the fetch.
        listAdapter = new StoryDetailAdapter();
        rlList.setAdapter(listAdapter);
        footView = new FootView(activity);
        footView.getContentView();
        // The foot view is created once here and reused by every foot holder the adapter creates.
        footObject.contentView = footView.getContentView();

    }

    @Override
    public void onPause() {
        // The null check covers a pause before onCreateView has assigned the view fields.
        if (edtMessage != null) {
            SystemUtil.hideSoftKeyboard(edtMessage);
            edtMessage.clearFocus();
        }
        super.onPause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int height = SystemUtil.getScreenHeight(activity);
        int width = SystemUtil.getScreenWidth(activity);
        int tile = width;
        if (width > height) {
            tile = height;
        }
        // Recomputes the shorter side for the new orientation, then rebinds every row so each
        // holder receives the new tileWidth.
        listAdapter.setTileWidth(tile);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 2 is handled; any other code, including a
        // cancelled picker, leaves the current selection unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // Only the first of the returned "photos" paths is used; an empty array leaves the
            // selection as it was.
            String[] paths = data.getStringArrayExtra("photos");
            if (paths.length > 0) {
                String pathName = paths[0];
                // The path is kept on the view as the pending-image marker that the send handler
                // uploads.
                ivLocalImage.setTag(pathName);
                // The image is decoded at the preview's layout-param size, so the preview needs
                // fixed dimensions in its layout.
                Picasso.with(activity).load(new File(pathName)).resize(ivLocalImage.getLayoutParams().width, ivLocalImage.getLayoutParams().height)
                        .centerCrop().into(ivLocalImage);
                rlChooseView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marker type for the foot entry; getItemViewType uses instanceof on it to choose the foot
     * layout.
     */
    private class FootObject extends ExtraObject {

    }

    private class StoryDetailAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private static final int ITEMVIEWTYPE_COMMENT_NORMAL = 6;
        private static final int ITEMVIEWTYPE_FOOT_VIEW = 8;
        private static final int ITEMVIEWTYPE_TYPE_HEADER_HOT = 5;
        List<Entry> datas = new ArrayList<>();
        private int tileWidth;

        /**
         * Replaces the whole list instead of adding to it; an empty input is ignored and leaves
         * the old rows shown. The foot entry is added last each time.
         */
        public void appendData(List<Entry> list) {
            if (list.size() > 0) {
                datas.clear();
                datas.addAll(list);
                datas.add(footObject);
                notifyDataSetChanged();
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the three declared view types produce a holder; each holder gets this adapter
            // and the host activity.
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_HEADER_HOT:
                    viewHolder = new ItemHeaderHotViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_eos_hot_header, parent, false));
                    break;
                case ITEMVIEWTYPE_FOOT_VIEW:
                    viewHolder = new JustViewHolder(footObject.contentView);
                    break;
                case ITEMVIEWTYPE_COMMENT_NORMAL:
                    viewHolder = new ItemCommentViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_eos_hot_comment, parent, false));
                    break;
            }
            if (null != viewHolder) {
                viewHolder.setAdapter(listAdapter);
                viewHolder.setActivity(activity);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = datas.get(position);
            // Only a Chat at position 0 is the story header; comments are also Chat objects but
            // sit at positions from 1 on, so they fall to the comment type.
            if (position == 0 && entry instanceof Chat) {
                return ITEMVIEWTYPE_TYPE_HEADER_HOT;
            } else if (entry instanceof FootObject) {
                return ITEMVIEWTYPE_FOOT_VIEW;
            } else {
                return ITEMVIEWTYPE_COMMENT_NORMAL;
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The width is pushed to every holder before binding, so setTileWidth must come before
            // notifyDataSetChanged for new rows to use the new value.
            holder.setTileWidth(tileWidth);
            Entry entry = datas.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        public void setTileWidth(int tileWidth) {
            this.tileWidth = tileWidth;
        }
    }
}
