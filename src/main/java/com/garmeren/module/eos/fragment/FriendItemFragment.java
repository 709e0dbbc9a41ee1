/*
 * Shows one friend's profile by account id and offers three actions: open their profile, start a
 * chain group chat, or remove them. The profile is fetched through UserProxy, and views are filled
 * on the UI thread only when a user comes back. Chat needs both profileInviteContractId and
 * profileGroupChatId to be set. It reads the private key from the same md5-named storage as the
 * key list, under "_user_pvk" plus the own account id, then asks ChainUtil to create the group
 * chat. Both accounts subscribe to "group-" plus the returned key, and the chat room opens. Delete
 * calls ChainUtil.delete with the stored key and, on success, posts a ChatChangedEvent carrying
 * the removed account so other screens can update, then finishes the host activity.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;

public class FriendItemFragment extends Fragment {

    private FontTextView userId;
    private FontTextView userName;
    private ImageView userIcon;
    private Button btnChat;
    private Button btnDel;

    private View contentView;

    /**
     * Set directly by newInstance and read back from the arguments in onCreate.
     */
    private Long accountId;
    private Activity mActivity;
    /**
     * Cached after the first chat click. An empty string is kept and passed on if no key was
     * stored.
     */
    private String pvk;
    private LinearLayout llUserInfoView;

    public static FriendItemFragment newInstance(Long accountId) {
        FriendItemFragment fragment = new FriendItemFragment();
        // accountId is also kept in the arguments, so it is restored if the system recreates this
        // fragment.
        fragment.accountId = accountId;
        Bundle args = new Bundle();
        args.putSerializable("accountId", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            accountId = (Long) args.getSerializable("accountId");
        }
        // onAttach runs before onCreate, so this and onAttach both hold the same host activity.
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_friend_item, container, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initListener() {
        llUserInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(mActivity, accountId);
            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either id is empty, the click does nothing.
                if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)
                        && !TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                    if (TextUtils.isEmpty(pvk)) {
                        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    }

                    ChainUtil.createGroupChat(AppConfiguration.get().profileGroupChatId,
                            String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(accountId), pvk, new IDCallback() {
                        @Override
                        public void callback(boolean success, final String gk, String id) {
                            // The success flag is not read. The chat continues only when gk and id
                            // are non-empty and id parses as a long, because Long.valueOf(id)
                            // follows.
                            if (!TextUtils.isEmpty(gk) && !TextUtils.isEmpty(id) && Util.isLong(id)) {
                                // Both the own account and the friend subscribe to the same topic,
                                // for example "group-" plus gk.
                                String topic = "group-" + gk;
                                ChainUtil.subscribeTopic(topic, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                ChainUtil.subscribeTopic(topic, String.valueOf(accountId));
                                UserProxy.getInstance().getProfile(Long.valueOf(id), new EventCallback() {
                                    @Override
                                    public void callback(final Event user) {
                                        // The profile callback may arrive off the UI thread, so
                                        // opening the room and finishing the activity are posted
                                        // to it.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (user != null) {
                                                    // The room is titled with the fetched user's
                                                    // FirstName. If the profile lookup returns null,
                                                    // nothing opens.
                                                    ChainChatRoomActivity.goGroupChatRoom(mActivity, 2, AppConfiguration.get().profileGroupChatId, user.FirstName, gk, false);
                                                    mActivity.finish();
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        }
                    });
                }
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                // Read fresh on each click rather than from the cached pvk field. With no stored
                // key, the delete is not attempted.
                String userPvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

                if (!TextUtils.isEmpty(userPvk)) {
                    ChainUtil.delete(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                            String.valueOf(accountId), userPvk, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            if (success) {
                                // 通知列表页面好友变动，当前页面销毁.
                                Chat chat = new Chat();
                                chat.AccountID = accountId;
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                mActivity.finish();
                            } else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        // Fills the views only when a user is returned, and does so on the UI thread.
        UserProxy.getInstance().getProfile(accountId, new EventCallback() {
            @Override
            public void callback(final Event user) {
                if (user != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userId.setText("ID:" + user.getAccountId());
                            userName.setText(user.FirstName);
                            // The avatar is sized from the icon's layout width, using the short
                            // name and a colour picked from the account id.
                            FaceLoader.load(mActivity, user.getAccountId(), Util.getShortName(user.FirstName, user.LastName),
                                    Util.getBackgroundColor(user.getAccountId()), userIcon.getLayoutParams().width,
                                    userIcon);
                        }
                    });
                }
            }
        });
    }

    private void initView() {
        userId = contentView.findViewById(R.id.user_id);
        userName = contentView.findViewById(R.id.user_name);
        userIcon = contentView.findViewById(R.id.user_icon);
        btnChat = contentView.findViewById(R.id.btn_chat);
        btnDel = contentView.findViewById(R.id.btn_del);
        llUserInfoView = contentView.findViewById(R.id.ll_user_info_view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
