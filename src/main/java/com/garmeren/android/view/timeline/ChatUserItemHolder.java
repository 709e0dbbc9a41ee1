/*
 * Fills a contact row from a Chat and wires its taps and long press. bindData stores the chat,
 * styles the follow button by relationship and fetches the profile asynchronously to set the name
 * and avatar. The click handlers read the mChat and mProfile fields that bindData sets, so a row
 * must be bound before it is tapped. For a friend (Radius 3.0) who is not the own account, and
 * only when an invite contract id is configured, a tap opens the profile. In that same case a long
 * press offers to delete the friend on chain, using a private key read from persistent storage, or
 * to open the message screen.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.garmeren.module.eos.activity.InviteCallRtcActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for a chat contact (user) item
 */
public class ChatUserItemHolder extends BaseViewHolder<Chat> {

    /**
     * Looked up once in the constructor; bindData and the profile callback then write into them on
     * each rebind.
     */
    private ImageView iconView;
    private TextView nameView;
    private final TextView descriptionView;
    private final TextView followTextView;
    private final View followBtn;
    private int width, style_2;

    public ChatUserItemHolder(final View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        nameView = (TextView) itemView.findViewById(R.id.name);
        descriptionView = (TextView) itemView.findViewById(R.id.description);
        followTextView = (TextView) itemView.findViewById(R.id.button_text);
        followBtn = itemView.findViewById(R.id.follow_button);
        // Both start hidden; nothing in this holder makes them visible again, so rows show only
        // avatar and name.
        followBtn.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);

        // The avatar opens the profile for any bound chat, without the friend check that the row
        // click applies.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(mActivity, mChat.getAccountId());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same three-part condition as the row click: a friend, not the own account, and
                // an invite contract configured. Otherwise the press is still consumed but shows
                // no menu.
                if (mChat.Radius == 3.0 && !mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)
                        && !TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
                    {
                        // The numeric ids given here are the actionId values matched in
                        // onOptionSelected below.
                        List<NameValue> options = new ArrayList<>();
                        options.add(new NameValue(mActivity.getString(R.string.delete_friend), 1));
                        // The message option is offered only when a postMessageId is configured,
                        // and it is checked again when chosen.
                        if (!TextUtils.isEmpty(AppConfiguration.get().postMessageId)) {
                            options.add(new NameValue(mActivity.getString(R.string.send_email), 2));
                        }
                        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int actionId) {
                                if (actionId == 1) {
                                    String message;
                                    // The text is Chinese or English by device language, and names
                                    // the contact only once the asynchronous profile lookup has
                                    // stored mProfile.
                                    if (SystemUtil.isChinese(mActivity)) {
                                        if (mProfile != null) {
                                            message = "将联系人" + mProfile.FirstName + "删除，同时删除与该联系人的聊天记录";
                                        } else {
                                            message = "将该联系人删除，同时删除与该联系人的聊天记录";
                                        }

                                    } else {
                                        if (mProfile != null) {
                                            message = "Delete contact " + mProfile.FirstName + " and all associated chats";
                                        } else {
                                            message = "Delete contact and all associated chats";

                                        }

                                    }
                                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                            .setTitle(mActivity.getString(R.string.tips))
                                            .setMessage(message)
                                            .setPositiveButton(R.string.yes,
                                                    (dialog, which) -> {
                                                        dialog.dismiss();
                                                        // The key store is named by the md5 of "eos_keys_"
                                                        // plus the app id, and the key entry by "_user_pvk"
                                                        // plus the own account id. A missing entry yields
                                                        // the empty default.
                                                        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                                        String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                                        // With no stored key no delete request is sent and
                                                        // no toast is shown; the dialog just closes.
                                                        if (!TextUtils.isEmpty(pvk)) {
                                                            ChainUtil.delete(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(mChat.getAccountId()), pvk, new StateCallback() {
                                                                @Override
                                                                public void callback(boolean success) {

                                                                    // Success is reported only if profileChatId is also
                                                                    // configured. Otherwise even a successful chain
                                                                    // delete shows the failure toast and posts no event.
                                                                    if (success && !TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                                                                        // Code 2 with the chat tells the ChatChangedEvent
                                                                        // subscribers which entry was removed.
                                                                        EventBus.getBus().post(new ChatChangedEvent(2, mChat));
                                                                        Toast.makeText(mActivity, mActivity.getString(R.string.delecte_success), Toast.LENGTH_SHORT).show();

                                                                    } else {
                                                                        Toast.makeText(mActivity, mActivity.getString(R.string.delecte_failed), Toast.LENGTH_SHORT).show();

                                                                    }

                                                                }

                                                            });
                                                        }
                                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();

                                } else if (actionId == 2) {
                                    if (!TextUtils.isEmpty(AppConfiguration.get().postMessageId)) {
                                        EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, String.valueOf(mChat.getAccountId()), "");
                                    }
                                } else if (actionId == 3) {
                                    //Video Call
                                    if (mChat != null) {
                                        // Opens the call screen with type 3 for video or 4 for
                                        // audio; see dealWithCall.
                                        dealWithCall(true);
                                    }
                                } else if (actionId == 4) {
                                    //Audio Call
                                    if (mChat != null) {
                                        dealWithCall(false);
                                    }
                                } else if (actionId == 5) {
                                    //group chat
                                    if (!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {

                                        // The key is read from storage on first use and then kept
                                        // in the pvk field for later selections on this holder.
                                        if (TextUtils.isEmpty(pvk)) {
                                            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                        }
                                        ChainUtil.createGroupChat(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(mChat.getAccountId()), pvk, new IDCallback() {
                                            @Override
                                            public void callback(boolean success, String id, String message) {
                                                super.callback(success, id, message);
                                                // The callback's message must parse as a long
                                                // because it is used as the account id for the
                                                // profile lookup. That profile's FirstName becomes
                                                // the room title.
                                                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(message) && Util.isLong(message)) {
                                                    // Both the own account and the contact are
                                                    // subscribed to the topic "group-" plus the returned
                                                    // id before the room opens.
                                                    String groupId = "group-" + id;
                                                    ChainUtil.subscribeTopic(groupId, String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                                    ChainUtil.subscribeTopic(groupId, String.valueOf(mChat.getAccountId()));
                                                    UserProxy.getInstance().getProfile(Long.valueOf(message), new EventCallback() {
                                                        @Override
                                                        public void callback(Event event) {
                                                            // The profile reply is handled on the UI thread
                                                            // because it starts an activity.
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (event != null) {
                                                                        ChainChatRoomActivity.goGroupChatRoom(mActivity, 2, AppConfiguration.get().profileGroupChatId, event.FirstName, id, false);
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

                            }
                        });
                    }

                }

                // Returning true consumes the long press in every case, so a tap listener does not
                // also fire after it.
                return true;
            }
        });
        // Unlike the long press, a tap does nothing for rows that fail the friend condition.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChat.Radius == 3.0 && !mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)
                        && !TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
                    ActivityHelper.goProfile(mActivity, mChat.getAccountId());
                }


            }
        });

    }

    /**
     * Does nothing unless an invite contract id is configured. The first identifier passed is the
     * app id concatenated with the own account id.
     */
    final void dealWithCall(final boolean isVideo) {
        if (!TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            InviteCallRtcActivity.start(mActivity, AppConfiguration.get().APP + AppConfiguration.get().ACCOUNT_ID, false, 1, mChat.getAccountId(), isVideo ? 3 : 4, String.valueOf(mChat.getAccountId()));
        }
    }

    @Override
    public void setTileWidth(int width) {
    }

    /**
     * mChat is the chat last given to bindData, and stale profile replies are compared against it.
     * mProfile holds the last profile reply accepted for that chat. pvk caches the stored key for
     * the group chat action.
     */
    Chat mChat;
    Event mProfile;
    String pvk;


    @Override
    public void bindData(Chat chat) {
        this.mChat = chat;
        // The own account's row never shows the follow button.
        if (mChat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
            //is self
            followBtn.setVisibility(View.GONE);
        } else {
            // Friend styling is applied, but the button is then hidden again, so the styling has
            // no visible effect.
            if (mChat.Radius == 3.0) {
                //is friend
                followBtn.setSelected(true);
                followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_press);
                followTextView.setTextColor(Color.WHITE);
                followTextView.setText(R.string.send_message);
                followBtn.setVisibility(View.GONE);

            }

        }
        // The lookup is asynchronous; a reply that arrives after the holder has been rebound to
        // another chat is ignored.
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                // Compared by reference: if bindData has since been called with another Chat
                // object, this reply is dropped and mProfile keeps its earlier value.
                if (mChat != chat) {
                    return;
                }
                mProfile = event;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The binding is checked again here because the holder can be rebound
                        // between posting this Runnable and its run. The view is updated only when
                        // ret equals 1 and a profile arrived.
                        if (1 == ret && null != event && mChat == chat) {
                            // A non-empty m_FirstName2 on the chat takes precedence over the
                            // profile's first name.
                            if (!TextUtils.isEmpty(chat.m_FirstName2)) {
                                nameView.setText(chat.m_FirstName2);
                            } else {
                                nameView.setText(event.FirstName);
                            }
                            // The avatar falls back to initials built from the profile's first and
                            // last name. Its colour is derived from the account id, and its size
                            // follows the icon's layout width.
                            FaceLoader.load(mActivity, chat.getAccountId(),
                                    Util.getShortName(event.FirstName, event.LastName),
                                    Util.getBackgroundColor(chat.getAccountId()), iconView.getLayoutParams().width, iconView);
                        }
                    }
                });
            }
        });
    }

    /**
     * No-op; this row is not bound from entry lists.
     */
    @Override
    public void bindDates(List<Entry> dates) {

    }

}
