/*
 * Shows a group's profile and lets a non-member apply to join. initData calls
 * ChainUtil.getGroupInfo, and its callback ignores the chat and comments it receives. The callback
 * reads instead the JSON stored under gk in the "room_item" preferences. A missing or non-JSON
 * entry shows an error and finishes the activity. Otherwise loadDataToView parses the entry with
 * Gson and fills the texts, the join button and the icon. A tap on join by a non-member runs
 * sendAnApplication, which shows a blocking progress dialog while the application is sent, then
 * posts a refresh event and finishes on success.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ApplicationJoinRefreshEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.JoinLayout;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows a group's profile, loaded from a cached JSON entry, and lets a non-member apply to join.
 * onChain and gk are set through newInstance and kept in the arguments.
 */
public class GroupItemProfileFragment extends Fragment {

    private String onChain;
    private String gk;
    private View contentView;
    private Button btnJoin;
    private FontTextView groupDescription;
    private ImageView groupIcon;
    private FontTextView groupName;
    private FontTextView groupMembers;
    private Activity mActivity;
    /**
     * Counts the member profile replies that have arrived. It is reset to 0 before the requests go
     * out, and the composite icon is built when it equals the slot count.
     */
    private int loadIndex;
    /**
     * Set true when the account id appears among the parsed members. It is never cleared, so it
     * also disables the join action.
     */
    private boolean hasJoined = false;
    private RelativeLayout unExpiredView;
    /**
     * Filled from PersistStorage when first needed. It stays "" if nothing is stored, and is then
     * re-read on each later use.
     */
    private String pvk;

    /**
     * The values are also kept in the arguments, so they are restored if the framework recreates
     * the fragment.
     */
    public static GroupItemProfileFragment newInstance(String onChain, String gk) {
        GroupItemProfileFragment groupItemProfileFragment = new GroupItemProfileFragment();
        groupItemProfileFragment.onChain =onChain;
        groupItemProfileFragment.gk =gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        groupItemProfileFragment.setArguments(args);
        return groupItemProfileFragment;
    }

    /**
     * Values from the arguments replace the ones newInstance wrote, so a recreated fragment gets
     * onChain and gk back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view binding must come first, because loading the data and wiring the listener both
        // use the bound fields.
        contentView = inflater.inflate(R.layout.fragment_group_profile, container, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }

        ChainUtil.getGroupInfo(onChain,gk,pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // The profile comes from the private "room_item" preferences entry keyed by gk,
                // not from the chat passed to this callback.
                String roomItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk,"");
                // The isJson check keeps malformed text away from the Gson parse in
                // loadDataToView.
                if (TextUtils.isEmpty(roomItem) ||!ChainUtil.isJson(roomItem)) {
                    Toast.makeText(mActivity,mActivity.getString(R.string.error),Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }else {
                    loadDataToView(roomItem);
                    // This screen has no expired state, so only the main container is revealed.
                    unExpiredView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadDataToView(String roomItem) {
        // The cached JSON is mapped onto GroupChatItem.ResultBean. Fields absent from the JSON
        // stay null, and the null checks below skip them.
        GroupChatItem.ResultBean groupChatBean = new Gson().fromJson(roomItem, GroupChatItem.ResultBean.class);
        if (groupChatBean.getDescription() != null) {
            groupDescription.setText(groupChatBean.getDescription());
        }
        if (groupChatBean.getName() != null) {
            groupName.setText(groupChatBean.getName());
        }
        if (groupChatBean.getMembers() != null) {
            groupMembers.setText(groupChatBean.getMembers().size() + " " + mActivity.getString(R.string.members));
        }
        List<GroupChatItem.ResultBean.MembersBean> members = groupChatBean.getMembers();
        if (members != null) {
            for (GroupChatItem.ResultBean.MembersBean bean : members) {
                if(String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(bean.getAccount())) {
                    hasJoined = true;
                    break;
                }
            }
        }
        // Here the button text and background are set even when the member list is null, which
        // counts as not joined and shows the join label.
        if(hasJoined){
            btnJoin.setText(mActivity.getString(R.string.tip_group_joined));
            btnJoin.setBackgroundResource(R.color.black_black_small);
        }else {
            btnJoin.setText(mActivity.getString(R.string.join));
            btnJoin.setBackgroundResource(R.color.barTint);
        }
        btnJoin.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(groupChatBean.getCover())) {
            // The cover is resized to the icon's layout width and height and centre-cropped. A
            // load error swaps in the shadow image.
            Picasso.with(mActivity).load(groupChatBean.getCover()).resize(groupIcon.getLayoutParams().width, groupIcon.getLayoutParams().height).centerCrop().into(groupIcon, new Callback() {
                @Override
                public void onSuccess() {
                    ImageScaleAnimation animation = new ImageScaleAnimation(groupIcon);
                    animation.start();
                }
                @Override
                public void onError() {
                    groupIcon.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            if(members !=null){
                final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
                final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
                loadIndex = 0;
                // At most JoinLayout.max() members are requested. Every slot starts as the own id
                // and name until its reply replaces it.
                for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                    ids[i] = AppConfiguration.get().ACCOUNT_ID;
                    names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                    final int finalPosition = i;
                    UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Replies are applied on the UI thread, and both paths count,
                                    // so the composite is requested once, after the last reply.
                                    loadIndex++;
                                    int code = ret;
                                    if(code==1 && event != null) {
                                        ids[finalPosition] = event.getAccountId();
                                        names[finalPosition] = event.FirstName;
                                        if (!TextUtils.isEmpty(names[finalPosition])) {
                                            // Each face uses one initial. With a first name of
                                            // "Maya", for example, the slot gets "M". An empty
                                            // name gets "U".
                                            names[finalPosition] = names[finalPosition].substring(0, 1);
                                        }else {
                                            names[finalPosition] = "U";
                                        }
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(),2046552L, ids, names, groupIcon.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                @Override
                                                public void handleBitmap(Bitmap bitmap) {
                                                    groupIcon.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    }else {
                                        // A failed reply falls back to the own id and "U", so the
                                        // slot is still filled and counted.
                                        ids[finalPosition] = AppConfiguration.get().ACCOUNT_ID;
                                        names[finalPosition] = "U";
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(),2046552L, ids, names, groupIcon.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                @Override
                                                public void handleBitmap(Bitmap bitmap) {
                                                    groupIcon.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }else {
                // Without a member list, only the owner's face is shown. Long.valueOf needs
                // getOwner to be numeric text.
                UserProxy.getInstance().getProfile(Long.valueOf(groupChatBean.getOwner()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(event != null) {
                                    FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), groupIcon.getLayoutParams().width, groupIcon);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private void initListener() {
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members cannot apply again. Their taps are ignored.
                if(!hasJoined) {
                    sendAnApplication();
                }
            }
        });
    }

    private void sendAnApplication() {
        // The dialog has no title and cannot be cancelled, so the screen stays blocked until one
        // of the branches below dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(mActivity,null, mActivity.getString(R.string.please_wait),false,false);
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        if(!TextUtils.isEmpty(pvk)){
            // The application uses profileGroupChatId from the configuration, with the account id
            // as text, gk and pvk.
            ChainUtil.GroupJoinApplicationApi(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),gk,pvk, isSuccess -> {
                progressDialog.dismiss();
                // On failure the dialog closes and the user stays on the screen with no message.
                // Success also notifies listeners of ApplicationJoinRefreshEvent before the
                // activity finishes.
                if (isSuccess) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ApplicationJoinRefreshEvent());
                    mActivity.finish();
                }
            });
        } else {
            // With no pvk stored, no request is sent and the dialog closes at once.
            progressDialog.dismiss();
        }
    }

    private void initView() {
        btnJoin = contentView.findViewById(R.id.btn_join);
        groupDescription = contentView.findViewById(R.id.group_description);
        groupIcon = contentView.findViewById(R.id.group_icon);
        groupName = contentView.findViewById(R.id.group_name);
        groupMembers = contentView.findViewById(R.id.group_members);
        unExpiredView = contentView.findViewById(R.id.un_expired_view);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
