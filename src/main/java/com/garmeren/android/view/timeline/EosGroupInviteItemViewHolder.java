/*
 * Shows a group invitation Chat with the group title, the inviter's name and face, and an unread
 * marker, and lets the user accept or reject the invite through ChainUtil. The marker state lives
 * in a PersistStorage store named by an MD5 and keyed by the chat's account ID. No entry shows the
 * marker, and opening the options writes 1, which hides it. Accept and reject pass the "onChain"
 * extra, the signed-in account ID, tag_Action and the cached pvk, and on success post a
 * ChatChangedEvent with this chat.
 */
package com.garmeren.android.view.timeline;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EosGroupInviteItemViewHolder extends BaseViewHolder<Chat> {
    public TextView groupNameView;
    private Chat mChat;
    private ImageView iconView;
    public TextView fromNameView;
    private String pvk;
    /**
     * Unread marker; it is hidden as soon as the invite has a state entry.
     */
    private final ImageView ivStateIcon;
    private int width;

    public EosGroupInviteItemViewHolder(View view) {
        super(view);
        ImageView ivMore = (ImageView) view.findViewById(R.id.iv_more);
        iconView = (ImageView) view.findViewById(R.id.iv_user_head_view);
        groupNameView = (TextView) view.findViewById(R.id.tv_group_name);
        fromNameView = (TextView) view.findViewById(R.id.tv_from_name);
        ivStateIcon = (ImageView) view.findViewById(R.id.iv_state_icon);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat != null) {
                    // Options open only for chats with a non-empty "onChain" extra; taps on any
                    // other chat do nothing.
                    if (!TextUtils.isEmpty(mChat.getExtraInfo("onChain"))) {
                        // The state is written and committed before the dialog appears, so the
                        // invite counts as seen even if no option is chosen.
                        String key = Util.md5("group_invite_state" + AppConfiguration.get().APP);
                        PersistStorage storage = PersistStorage.getStorage(key);
                        storage.putInt(String.valueOf(mChat.getAccountId()), 1);
                        storage.commit();
                        ivStateIcon.setVisibility(View.GONE);

                        // The accept option is listed first and the reject option second.
                        NameValue nameValue1 = new NameValue(mActivity.getString(R.string.accept), 1);
                        NameValue nameValue2 = new NameValue(mActivity.getString(R.string.reject), 2);
                        List<NameValue> list = new ArrayList<>();
                        list.add(nameValue1);
                        list.add(nameValue2);
                        OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int position) {
                                // Position 1 runs goAccept and position 2 runs goReject; any other
                                // position does nothing.
                                if (position == 1) {
                                    goAccept();
                                } else if (position == 2) {
                                    goReject();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void goReject() {
        // If pvk is still empty, it is reloaded from the same store and entry that bindData uses,
        // so a value saved after the bind is picked up.
        if (TextUtils.isEmpty(pvk)) {
            String app = AppConfiguration.get().APP;
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + app));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        // The chat's "onChain" extra and tag_Action are passed together with the signed-in account
        // ID as text and the cached pvk.
        ChainUtil.acceptGroupInviteReject(mChat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mChat.tag_Action, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                // Success shows a toast and posts ChatChangedEvent type 2 with this chat; failure
                // only shows the error toast.
                if (success) {
                    Toast.makeText(mActivity, R.string.tip_reject_success, Toast.LENGTH_SHORT).show();
                    EventBus.getBus().post(new ChatChangedEvent(2, mChat));
                } else {
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void goAccept() {
        if (TextUtils.isEmpty(pvk)) {
            String app = AppConfiguration.get().APP;
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + app));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        ChainUtil.acceptGroupInviteAccept(mChat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), mChat.tag_Action, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                if (success) {
                    // On success, the toast and the event are run on the UI thread through
                    // runOnUiThread.
                    mActivity.runOnUiThread(() -> {
                        Toast.makeText(mActivity, R.string.tip_accept_success, Toast.LENGTH_SHORT).show();
                        EventBus.getBus().post(new ChatChangedEvent(2, mChat));
                    });
                } else {
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mChat = chat;

        if (TextUtils.isEmpty(pvk)) {
            String app = AppConfiguration.get().APP;
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + app));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        String key = Util.md5("group_invite_state" + AppConfiguration.get().APP);
        PersistStorage storage = PersistStorage.getStorage(key);
        // getInt returns -1 when no entry exists for the chat's account ID, and that is the only
        // state that shows the marker; any stored value hides it.
        int state = storage.getInt(String.valueOf(mChat.getAccountId()), -1);
        if (state == -1) {
            ivStateIcon.setVisibility(View.VISIBLE);
        } else {
            ivStateIcon.setVisibility(View.GONE);
        }

        groupNameView.setText(mChat.Title);

        // The inviter's profile arrives asynchronously, and the views are updated on the UI thread
        // only when ret is 1 and the event is non-null.
        UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (ret == 1 && event != null) {
                            // The label is the inviter string resource followed directly by
                            // FirstName, with no separator added.
                            fromNameView.setText(mActivity.getString(R.string.inviter) + event.FirstName);
                            // The face is loaded for the inviter's ID and the initial comes
                            // from the inviter's name.
                            FaceLoader.load(iconView.getContext(), mChat.getAccountId(), event.getAccountName(),
                                    Util.getBackgroundColor(Math.abs(mChat.getAccountId())), iconView.getLayoutParams().width, iconView);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
