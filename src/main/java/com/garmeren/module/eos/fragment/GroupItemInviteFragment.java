/*
 * Shows a group invite for the current account and lets the user accept it. onCreateView binds the
 * views, then initData asks ChainUtil.getGroupInvites for the invite matching onChain, the account
 * id and gk, signing with pvk. A failed lookup shows an error toast and finishes the host
 * activity. A null result shows the expired tip. Otherwise loadDataToView fills the name,
 * description, member count, join button and icon. The hasJoin flag set there decides whether a
 * tap on the join button runs goAccept, which accepts the invite and closes the screen on success.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatMessage;
import com.garmeren.android.eos.callback.InviteStateCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.JoinLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows a group invite addressed to the current account and lets the user accept it. onChain and
 * gk are set through newInstance and kept in the arguments, so they are restored if the system
 * recreates the fragment.
 */
public class GroupItemInviteFragment extends Fragment {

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
     * Counts the profile callbacks that have come back while the composite icon is built. It is
     * reset to 0 before the requests go out and compared with the number of requested slots.
     */
    private int loadIndex;
    /**
     * Becomes true once the current account id is found among the members. Nothing resets it, so
     * after that the join button stays inert for the life of this instance.
     */
    private boolean hasJoin = false;
    private RelativeLayout unExpiredView;
    private LinearLayout tipExpiredView;
    /**
     * Cached on first use from PersistStorage. If nothing is stored it stays the empty string, and
     * the next use reads storage again.
     */
    private String pvk;
    /**
     * Fills the fields and the arguments, so a fragment rebuilt by the framework after process
     * death has onChain and gk again.
     */
    public static GroupItemInviteFragment newInstance(String onChain, String gk) {
        GroupItemInviteFragment groupItemProfileFragment = new GroupItemInviteFragment();
        groupItemProfileFragment.onChain =onChain;
        groupItemProfileFragment.gk =gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        groupItemProfileFragment.setArguments(args);
        return groupItemProfileFragment;
    }

    /**
     * onAttach runs before onCreate, so mActivity is normally already set here. The arguments win
     * over the fields that newInstance set, which also covers a fragment recreated without
     * newInstance.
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
        // initView must run before initData and initListener, because both use the view fields it
        // binds and the lookup callback toggles the two container views.
        contentView = inflater.inflate(R.layout.fragment_group_profile, container, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        // The storage name is the md5 of "eos_keys_" plus the app value, and the entry key is
        // "_user_pvk" plus the account id. It falls back to "" when the entry is absent.
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        ChainUtil.getGroupInvites(onChain,AppConfiguration.get().ACCOUNT_ID,gk,pvk, new InviteStateCallback() {
            @Override
            public void callback(boolean isSuccess, GroupChatMessage.ResultBean groupChatBean) {
                // A failed lookup is treated as fatal for this screen: the user sees the error
                // string and the host activity is finished.
                if(!isSuccess){
                    Toast.makeText(mActivity,mActivity.getString(R.string.error),Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }else {
                    // A successful lookup with no bean means there is no live invite, so only the
                    // expired tip is shown.
                    if(groupChatBean!=null) {
                        loadDataToView(groupChatBean);
                        tipExpiredView.setVisibility(View.GONE);
                        unExpiredView.setVisibility(View.VISIBLE);
                    }else {
                        tipExpiredView.setVisibility(View.VISIBLE);
                        unExpiredView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    private void loadDataToView(GroupChatMessage.ResultBean groupChatBean) {
        if (groupChatBean.getDescription() != null) {
            groupDescription.setText(groupChatBean.getDescription());
        }
        if (groupChatBean.getName() != null) {
            groupName.setText(groupChatBean.getName());
        }
        if (groupChatBean.getMembers() != null) {
            // With three members, for example, this reads "3 " followed by the localized members
            // string.
            groupMembers.setText(groupChatBean.getMembers().size() + " " + mActivity.getString(R.string.members));
        }
        List<GroupChatMessage.ResultBean.MembersBean> members = groupChatBean.getMembers();
        // The button is shown even when the member list is null. In that case its text and
        // background keep the layout's defaults, because the join check below is skipped.
        btnJoin.setVisibility(View.VISIBLE);
        if (members != null) {
            for (GroupChatMessage.ResultBean.MembersBean bean : members) {
                // The account id is turned into a String because the member's account is compared
                // as text with equals.
                if(String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(bean.getAccount())) {
                    hasJoin = true;
                    break;
                }
            }
            if(hasJoin){
                btnJoin.setText(mActivity.getString(R.string.tip_group_joined));
                btnJoin.setBackgroundResource(R.color.black_black_small);
            }else {
                btnJoin.setText(mActivity.getString(R.string.join));
                btnJoin.setBackgroundResource(R.color.barTint);
            }
        }

        // A non-empty cover URL is loaded by Picasso at the icon's layout size. On success the
        // icon gets the scale animation, and on error it falls back to the shadow image.
        if (!TextUtils.isEmpty(groupChatBean.getCover())) {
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
                // Slots are capped at JoinLayout.max(). If max() returned 9 for a 12-member group,
                // only the first 9 members would be requested.
                final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
                final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
                loadIndex = 0;
                for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                    // Each slot is pre-filled with the own account id and name, so every slot
                    // holds a value before its profile returns.
                    ids[i] = AppConfiguration.get().ACCOUNT_ID;
                    names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                    final int finalPosition = i;
                    UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Both the counter update and the view work happen on the UI thread,
                            // so the callbacks for the slots are applied one at a time.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The counter rises on both the success and the fallback path,
                                    // so the composite is built exactly once, when the last reply
                                    // arrives, whatever order the replies come in.
                                    loadIndex++;
                                    int code = ret;
                                    if(code==1 && event != null) {
                                        ids[finalPosition] = event.getAccountId();
                                        names[finalPosition] = event.FirstName;
                                        if (!TextUtils.isEmpty(names[finalPosition])) {
                                            // Only the first character of the first name is kept
                                            // for the face. An empty name becomes "U".
                                            names[finalPosition] = names[finalPosition].substring(0, 1);
                                        }else {
                                            names[finalPosition] = "U";
                                        }
                                        // With 3 slots, the first two replies only fill their
                                        // slots, and the third makes loadIndex equal 3 and starts
                                        // loadMulti with all ids and names.
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(),2046552L, ids, names, groupIcon.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                @Override
                                                public void handleBitmap(Bitmap bitmap) {
                                                    groupIcon.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    }else {
                                        // A failed or empty profile reply still fills its slot,
                                        // with the own account id and "U", so the count can still
                                        // reach the total.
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
                // With no member list, the icon is the owner's face. getOwner must hold a decimal
                // number, or Long.valueOf throws NumberFormatException.
                UserProxy.getInstance().getProfile(Long.valueOf(groupChatBean.getOwner()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null profile leaves the icon as it was.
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
                // Once the account is a member, taps do nothing.
                if(!hasJoin) {
                    goAccept();
                }
            }
        });
    }

    private void goAccept() {
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        // The accept call passes profileGroupChatId from the configuration, not onChain, together
        // with the account id as text, gk and pvk.
        ChainUtil.acceptGroupInviteAccept(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),gk,pvk, new StateCallback() {
            @Override
            public void callback(boolean isSuccess) {
                if (isSuccess) {
                    // On success the group info is fetched again with a plain ChatCallback before
                    // the UI thread shows the toast. The UI thread then posts ChatChangedEvent
                    // with 2 and an empty Chat, and finishes the activity.
                    ChainUtil.getGroupInfo(onChain,gk,pvk, new ChatCallback());
                    mActivity.runOnUiThread(() -> {
                        Toast.makeText(mActivity, R.string.tip_accept_success, Toast.LENGTH_SHORT).show();
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                        mActivity.finish();
                    });
                }else {
                    // On failure only a toast is shown and the screen stays open, so the user can
                    // tap join again.
                    Toast.makeText(mActivity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The lookup result in initData decides which of the two containers bound last is made
     * visible.
     */
    private void initView() {
        btnJoin = contentView.findViewById(R.id.btn_join);
        groupDescription = contentView.findViewById(R.id.group_description);
        groupIcon = contentView.findViewById(R.id.group_icon);
        groupName = contentView.findViewById(R.id.group_name);
        groupMembers = contentView.findViewById(R.id.group_members);
        unExpiredView = contentView.findViewById(R.id.un_expired_view);
        tipExpiredView = contentView.findViewById(R.id.tip_expired_view);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
