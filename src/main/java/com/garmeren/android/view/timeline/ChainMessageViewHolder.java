/*
 * Shows one chain-stored message as a timeline row and handles taps and long presses on it.
 * bindData tries to read the message body as JSON into an EosHotNewsBean and fills in the title,
 * description, relative time and attachment icon. It then looks up display names through UserProxy
 * in the background. A body that is not JSON is shown as raw text, and messageBean is cleared.
 * Read state is kept in a PersistStorage namespace keyed by message id: a missing entry shows the
 * unread icon, and a tap stores 1. Deleting goes through ChainUtil with a key read from a second
 * storage namespace.
 */
package com.garmeren.android.view.timeline;

import android.app.ProgressDialog;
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
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.EosMessageActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChainMessageViewHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    private final TextView tvMessage;
    private final TextView tvName;
    private final ImageView enclosureTipIcon;
    private final TextView tvTitle;
    private final TextView tvCreateTime;
    private final ImageView ivStateIcon;
    /**
     * Set only when the body parses as JSON, so both gesture handlers check it before offering
     * bean-based actions.
     */
    private EosHotNewsBean messageBean;
    /**
     * Contract id passed to ChainUtil.deleteMessage and set on every bind.
     */
    private String onchain;
    /**
     * Read from storage on the first delete and then kept for the life of this holder. Later
     * deletes reuse it without reading storage again.
     */
    private String pvk;
    /**
     * Created on the first delete and shown again on later ones, so one dialog is reused per
     * holder.
     */
    private ProgressDialog progress;

    public ChainMessageViewHolder(View itemView) {
        super(itemView);
        tvMessage = itemView.findViewById(R.id.tv_message);
        tvName = itemView.findViewById(R.id.user_name);
        enclosureTipIcon = itemView.findViewById(R.id.enclosure_tip_icon);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvCreateTime = itemView.findViewById(R.id.tv_create_time);
        ivStateIcon = itemView.findViewById(R.id.iv_state_icon);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a raw-text row does nothing, because it has no bean to open.
                if (chat != null && messageBean != null) {
                    PersistStorage storage = PersistStorage.getStorage("eos_email_" + AppConfiguration.get().APP);
                    // Any stored value counts as read, because bindData only checks for the -1
                    // default.
                    storage.putInt("eos_email" + chat.getExtraInfo("id"), 1);
                    storage.commit();
                    // Hides the unread icon at once instead of waiting for the next bind.
                    ivStateIcon.setVisibility(View.GONE);
                    // Copies the sender account and recipients into the chat so the activity
                    // receives them.
                    chat.AccountID = messageBean.getAccount_id();
                    chat.m_LastName = messageBean.getTo();
                    EosMessageActivity.go(mActivity, chat);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The ids 1, 2 and 3 are matched in onOptionSelected below. Delete is always
                // offered.
                NameValue nv = new NameValue(mActivity.getString(R.string.delete), 1);
                List<NameValue> ops = new ArrayList<>();
                ops.add(nv);
                if (messageBean != null) {
                    // Radius 5 offers reply, addressed to the sender's account id. Any other
                    // Radius offers the tip_catch_up option, addressed to the bean's To value.
                    // This is the same split that loadName uses.
                    if (chat.Radius == 5) {
                        ops.add(new NameValue(mActivity.getString(R.string.reply), 2));
                    } else {
                        ops.add(new NameValue(mActivity.getString(R.string.tip_catch_up), 3));
                    }
                }
                OptionListDialog.show((FragmentActivity) mActivity, ops, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int opId) {
                        if (opId == 1) {
                            deleteMessage();
                        } else if (opId == 2) {
                            // Options 2 and 3 are only added when messageBean was non-null, so the
                            // bean can be read here.
                            EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, String.valueOf(messageBean.getAccount_id()), mActivity.getString(R.string.reply)+":");
                        } else if (opId == 3) {
                            EosMessageActivity.go(mActivity, AppConfiguration.get().postMessageId, messageBean.getTo(), mActivity.getString(R.string.tip_catch_up) + ":");
                        }
                    }
                });
                return true;
            }
        });
    }

    private void deleteMessage() {
        // The key is stored under "_user_pvk" plus the account id, in an md5-named namespace. An
        // empty result leaves pvk empty, so the next delete reads storage again.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + chat.getAccountId(), "");
        }
        if (progress == null) {
            // Both flags are false, so the user cannot dismiss the dialog; only the delete
            // callback closes it.
            progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
        } else {
            progress.show();
        }
        ChainUtil.deleteMessage(onchain, chat.getExtraInfo("id"), chat.Title, chat.Radius, pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success) {
                    // On success the chat is posted on the shared bus as ChatChangedEvent with
                    // code 2.
                    EventBus.getBus().post(new ChatChangedEvent(2, chat));
                    Toast.makeText(mActivity, "delete successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, "delete failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void bindData(Chat model) {
        this.chat = model;
        PersistStorage storage = PersistStorage.getStorage("eos_email_" + AppConfiguration.get().APP);
        // The -1 default means no state has been stored for this message id, so it is shown as
        // unread.
        int emailState = storage.getInt("eos_email" + chat.getExtraInfo("id"), -1);
        if (emailState == -1) {
            ivStateIcon.setVisibility(View.VISIBLE);
        } else {
            ivStateIcon.setVisibility(View.GONE);
        }
        // A configured profileInviteContractId overrides the chat's own "onChain" extra.
        if (TextUtils.isEmpty(AppConfiguration.get().profileInviteContractId)) {
            onchain = chat.getExtraInfo("onChain");
        } else {
            onchain = AppConfiguration.get().profileInviteContractId;
        }
        // Cleared before loadName because the multi-recipient callbacks append to the current
        // text. Otherwise a name from an earlier bind would stay at the front.
        tvName.setText("");
        String json = StringUtil.dealWithJson(chat.Message);
        if (ChainUtil.isJson(json)) {
            // The normalised JSON is written back into chat.Message, so later readers see the
            // cleaned body.
            chat.Message = json;
            Gson gson = new Gson();
            messageBean = gson.fromJson(json, EosHotNewsBean.class);
            loadName();
            tvTitle.setText(messageBean.getTitle());
            tvMessage.setText(messageBean.getDescription());
            tvCreateTime.setText(DateUtil.getDataTimeAgo(tvCreateTime.getContext(), messageBean.getCreate_time()));
            // The attachment icon shows when either the video URL or the image URL is non-empty.
            if (!TextUtils.isEmpty(messageBean.getVideo_url()) || !TextUtils.isEmpty(messageBean.getImage_url())) {
                enclosureTipIcon.setVisibility(View.VISIBLE);
            } else {
                enclosureTipIcon.setVisibility(View.GONE);
            }
        } else {
            // For a non-JSON body there is no bean, so the click and long-press handlers only
            // offer what needs no bean.
            messageBean = null;
            tvTitle.setText("");
            tvCreateTime.setText("");
            tvMessage.setText(chat.Message);
            enclosureTipIcon.setVisibility(View.GONE);
        }
    }

    private void loadName() {
        // Holds the chat at request time. Each callback checks it against the current chat, so
        // responses arriving after the holder is rebound are ignored.
        final Chat bound = chat;
        // Radius 5 shows the sender, looked up only for a positive account_id. Any other Radius
        // shows the recipients listed in To.
        if (chat.Radius == 5) {
            if (messageBean.getAccount_id() > 0) {
                UserProxy.getInstance().getProfile(messageBean.getAccount_id(), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ret == 1 && event != null && bound == chat) {
                                    tvName.setText(event.FirstName);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            if (!TextUtils.isEmpty(messageBean.getTo())) {
                if (messageBean.getTo().contains(",")) {
                    // Each id is fetched separately and the names are appended in the order
                    // responses arrive. For example, "12,34" can end up as "A,B" or "B,A".
                    String[] names = messageBean.getTo().split(",");
                    for (String name : names) {
                        // Each comma-separated piece must parse as a long.
                        UserProxy.getInstance().getProfile(Long.valueOf(name), new EventCallback() {
                            @Override
                            public void callback(final Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1 && event != null && bound == chat) {
                                            // Empty text means this is the first name to arrive,
                                            // so no leading comma is added.
                                            String name = TextUtils.isEmpty(tvName.getText()) ? event.FirstName : tvName.getText().toString() + "," + event.FirstName;
                                            tvName.setText(name);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    UserProxy.getInstance().getProfile(Long.valueOf(messageBean.getTo()), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && event != null && bound == chat) {
                                        tvName.setText(event.FirstName);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Tile width does not affect this row layout.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
