/*
 * Edits an existing group's settings: name, description, join type (0 to 3), style (0 or 1) and
 * cover image. The form is prefilled from a JSON record cached in shared preferences under the
 * group key, and radio listeners keep the type and style fields in step with the checked buttons.
 * The cover's URL lives only in the image view's tag, which prefill and photo upload set and
 * failed loads clear. The done action checks the name and chain value, loads a stored private key
 * if none is held, and sends everything to ChainUtil.updateGroupInfo. On success it fetches the
 * group info, posts an EditGroupChatRoom event and finishes the activity.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.EditGroupChatRoom;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UpdateGroupInfoFragment extends Fragment {
    private Activity mActivity;
    private View contentView;
    private Bundle savedInstanceState;
    private ImageView coverImageView;

    /**
     * Join mode code sent with the update: 0 auto join, 1 confirm, 2 host, 3 host agree, as set by
     * the rgpSetting listener and the prefill switch.
     */
    private int type = 0;
    /**
     * Style code sent with the update: 0 for story, any other checked button gives 1; defaults to
     * 1 when no cached record exists.
     */
    private int style = 1;

    private EditText edtGroupName;
    private RadioButton rbtAutoJoin;
    private RadioButton rbtStory;
    private RadioButton rbtChat;
    private RadioButton rbtConfirm;
    private RadioButton rbtHost;
    private RadioButton rbtHostAgree;
    private RadioGroup rgpSetting;
    private LinearLayout styleItem;
    private RadioGroup rgpControl;
    private EditText edtMessage;

    /**
     * onChain and gk come from newInstance arguments, while pvk starts null and is filled on the
     * first update, then reused for later updates and the follow-up group fetch.
     */
    private String onChain;
    private String gk;
    private String pvk;


    public UpdateGroupInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Values are written both to fields and to the arguments bundle, because onCreate rereads the
     * bundle and the framework recreates fragments through the empty constructor.
     */
    public static UpdateGroupInfoFragment newInstance(String onChain, String gk) {
        UpdateGroupInfoFragment fragment = new UpdateGroupInfoFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept here; onCreate then overwrites mActivity with
        // getActivity() in any case.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        contentView = inflater.inflate(R.layout.edit_standard_room, container, false);
        init();
        return contentView;
    }

    /**
     * initView must run first because every later step dereferences the view fields; initData runs
     * before initListener, so its setChecked calls fire no listener and it assigns type and style
     * itself.
     */
    private void init() {
        initView();
        initData();
        initListener();
        initInfo();
    }

    private void initData() {
        // The cached record is keyed by gk; with the empty default nothing is prefilled, leaving
        // type 0, style 1 and no cover tag.
        String roomInfo = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE)
                .getString(gk, "");
        if (!TextUtils.isEmpty(roomInfo)) {
            GroupChatItem.ResultBean item = new Gson().fromJson(roomInfo, GroupChatItem.ResultBean.class);
            edtGroupName.setText(item.getName());
            edtMessage.setText(item.getDescription());
            type = item.getType();
            // A cached type outside 0 to 3 checks no button, yet that value stays in type and is
            // sent unless the user picks an option.
            switch (type) {
                case 0: //auto join
                    rbtAutoJoin.setChecked(true);
                    break;
                case 1://confirm
                    rbtConfirm.setChecked(true);
                    break;
                case 2: //host
                    rbtHost.setChecked(true);
                    break;
                case 3:
                    rbtHostAgree.setChecked(true);
                    break;
            }
            style = item.getStyle();
            // Any cached style other than 0 checks the chat button, while style keeps the cached
            // value until the user changes the selection.
            if (style == 0) {
                rbtStory.setChecked(true);
            } else {
                rbtChat.setChecked(true);
            }
            final String cover = item.getCover();
            if (!TextUtils.isEmpty(cover)) {
                // The tag is set before loading so the cached cover is submitted even if the user
                // never touches it; onError clears it so a cover that failed to load is not
                // resubmitted.
                coverImageView.setTag(cover);
                Picasso.with(mActivity)
                        .load(cover)
                        .resize(coverImageView.getLayoutParams().width, coverImageView.getLayoutParams().height)
                        .centerCrop()
                        .into(coverImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                new ImageScaleAnimation(coverImageView).start();
                            }

                            @Override
                            public void onError() {
                                coverImageView.setTag(null);
                                coverImageView.setImageResource(R.mipmap.bg_photo_vote);
                            }
                        });
            }
        }
    }

    /**
     * Fetches the current account's profile to decide whether the style section is shown.
     */
    private void initInfo() {
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // View changes are posted to the UI thread since the profile callback is not
                // assumed to run on it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {
                            if (event != null) {
                                // Only a profile with Rank equal to 1 sees the style choice; any
                                // other rank hides it, and a null event leaves the visibility
                                // unchanged.
                                if (event.Rank.intValue() == 1) {
                                    styleItem.setVisibility(View.VISIBLE);
                                } else {
                                    styleItem.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private void initListener() {
        rgpSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id not in this list leaves type unchanged.
                if (checkedId == R.id.rbt_auto_join) {
                    type = 0;
                } else if (checkedId == R.id.rbt_confirm) {
                    type = 1;
                } else if (checkedId == R.id.rbt_host) {
                    type = 2;
                } else if (checkedId == R.id.rbt_host_agree) {
                    type = 3;
                }
            }
        });
        rgpControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every id other than rbt_story, including -1 when the group is cleared, maps to
                // style 1.
                if (checkedId == R.id.rbt_story) {
                    style = 0;
                } else {
                    style = 1;
                }
            }
        });
        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the photo picker with request code 1.
                PickPhotoActivity.pickPhoto(mActivity, 1);
            }
        });
    }

    private void initView() {
        edtGroupName = (EditText) contentView.findViewById(R.id.edt_group_name);
        rbtAutoJoin = (RadioButton) contentView.findViewById(R.id.rbt_auto_join);
        rbtStory = (RadioButton) contentView.findViewById(R.id.rbt_story);
        rbtChat = (RadioButton) contentView.findViewById(R.id.rbt_chat);
        rbtConfirm = (RadioButton) contentView.findViewById(R.id.rbt_confirm);
        rbtHost = (RadioButton) contentView.findViewById(R.id.rbt_host);
        rbtHostAgree = (RadioButton) contentView.findViewById(R.id.rbt_host_agree);
        rgpSetting = (RadioGroup) contentView.findViewById(R.id.rgp_setting);
        styleItem = (LinearLayout) contentView.findViewById(R.id.style_item);
        rgpControl = (RadioGroup) contentView.findViewById(R.id.rgp_control);
        coverImageView = (ImageView) contentView.findViewById(R.id.cover_image_view);
        edtMessage = (EditText) contentView.findViewById(R.id.edt_message);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            mActivity.onBackPressed();
        } else if (itemId == R.id.action_done) {
            // An empty name or an empty onChain both show the set-name tip and skip the update
            // entirely.
            if (TextUtils.isEmpty(edtGroupName.getText().toString()) || TextUtils.isEmpty(onChain)) {
                Snackbar.make(edtGroupName, mActivity.getString(R.string.tip_set_group_name), Snackbar.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            upDateGroupInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    private void upDateGroupInfo() {
        // The key is read once from storage named by the MD5 of "eos_keys_" plus the app value,
        // under "_user_pvk" plus the account id; a missing entry yields an empty string, and the
        // next update tries again.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // A null cover tag is sent as an empty string and a null description text as an empty
        // string, so the chain call never receives null for these.
        ChainUtil.updateGroupInfo(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                edtGroupName.getText().toString(), coverImageView.getTag() == null ? "" : coverImageView.getTag().toString(),
                edtMessage.getText() != null ? edtMessage.getText().toString() : "", type, style, gk, pvk, new IDCallback() {
            @Override
            public void callback(boolean success, String error, String data) {
                // On failure the form stays open with a generic error so the user can retry.
                if (success) {
                    Snackbar.make(edtGroupName, mActivity.getString(R.string.tip_change_group_success), Snackbar.LENGTH_SHORT).show();
                    // The group info is fetched again before the event is posted, so listeners act
                    // after the chain reflects the change; the event carries the name as currently
                    // typed.
                    ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> list) {
                            EventBus.getBus().post(new EditGroupChatRoom(onChain, gk, edtGroupName.getText().toString()));
                            mActivity.finish();
                        }
                    });
                } else {
                    Snackbar.make(edtGroupName, mActivity.getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker results are ignored.
        if (resultCode != Activity.RESULT_OK) return;
        // Only request code 2 is handled; its data carries a "photos" string array and only the
        // first path is uploaded.
        if (requestCode == 2){
            String[] photos = data.getStringArrayExtra("photos");
            if(photos.length > 0) {
                String path = photos[0];
                // The upload key combines account id, onChain and the current time in
                // milliseconds, so repeated uploads get distinct names; for example account 42,
                // onChain "abc" at time 1000 gives "flash/42/scabc-1000.jpg".
                String fileKey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + onChain
                        + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(mActivity);
                transferMgr.upload(fileKey, path, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long userId, String requestId, final String key) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The public URL is derived from the key the upload reports, and
                                // storing it as the tag makes it the cover sent on the next
                                // update.
                                String url = transferMgr.getDownloadUrl(key);
                                coverImageView.setTag(url);
                                Picasso.with(mActivity)
                                        .load(url)
                                        .resize(coverImageView.getLayoutParams().width, coverImageView.getLayoutParams().height)
                                        .centerCrop()
                                        .into(coverImageView, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                new ImageScaleAnimation(coverImageView).start();
                                            }

                                            @Override
                                            public void onError() {
                                                // A URL that fails to load is dropped so it is not
                                                // submitted, and the placeholder image is shown
                                                // instead.
                                                coverImageView.setTag(null);
                                                coverImageView.setImageResource(R.mipmap.bg_photo_vote);
                                            }
                                        });
                            }
                        });
                    }
                    @Override
                    public void onFailure(Long userId) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An upload failure likewise clears the tag, so the update sends
                                // an empty cover rather than any earlier one, and shows the
                                // placeholder.
                                coverImageView.setTag(null);
                                coverImageView.setImageResource(R.mipmap.bg_photo_vote);
                            }
                        });
                    }
                });
            }
        }
    }
}
