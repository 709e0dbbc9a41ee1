/*
 * Fills one timeline row for a one-to-one chain chat room and handles tapping and long-pressing
 * it. bindData clears the row and fetches the chat account's profile to show its name and face. It
 * reads the last message from the chat's Message as JSON to build a preview line and a time. It
 * shows a new-activity marker when the chat's Title differs from the id stored under "chat_data"
 * plus the chat account id. A tap writes the Title to that storage, which hides the marker until
 * the Title changes, then opens the room. In share mode a tap posts a share event instead. A long
 * press offers to delete the room.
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
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.ShareChatRoomEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class EosRoomUserItemViewHolder extends BaseViewHolder<Chat> {

    public TextView nameView;
    private ImageView iconView;
    private TextView messageView;
    private TextView timeView;
    /**
     * Marker for new activity, shown or hidden by bindData and hidden again on tap.
     */
    private final ImageView tagActionView;
    private Chat mChat;
    private ImageView alertView;
    /**
     * Profile loaded for the bound chat, reset to null on each bind; share mode does nothing on
     * tap until it arrives.
     */
    private Event mProfile;
    private int width;
    private EosHotNewsBean eosHotNewsBean;

    public EosRoomUserItemViewHolder(View itemView, final boolean shareMode) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        alertView = (ImageView) itemView.findViewById(R.id.alert_view);
        tagActionView = (ImageView) itemView.findViewById(R.id.tag_action_view);


        itemView.setOnClickListener(view -> {
            // A chat with no "onChain" extra cannot be opened or shared, so the tap is ignored.
            if (mChat != null && !TextUtils.isEmpty(mChat.getExtraInfo("onChain"))) {
                if (shareMode && mProfile != null) {
                    // The share event carries the room, the fixed value 1, the loaded profile's
                    // account id, the chat account id and the chat's m_LastName.
                    EventBus.getBus().post(new ShareChatRoomEvent(mChat.getExtraInfo("onChain"), 1, String.valueOf(mProfile.getAccountId()), String.valueOf(mChat.getAccountId()), mChat.m_LastName));
                } else {
                    PersistStorage storage = PersistStorage.getStorage("chat_data" + mChat.getAccountId());
                    // Saving the Title as the last seen id makes bindData's comparison equal, so
                    // the marker stays hidden on later binds until the Title changes.
                    storage.putString("id", mChat.Title);
                    storage.commit();
                    tagActionView.setVisibility(View.GONE);

                    ChainChatRoomActivity.goChatRoom(mActivity, 1, mChat.getExtraInfo("onChain"), String.valueOf(mChat.getAccountId()));
                }
            }
        });

        // Deleting needs the current profile chat id and a stored private key; with no key the
        // progress dialog is dismissed and nothing is deleted.
        itemView.setOnLongClickListener(v -> {
            // Deletion is offered only outside share mode and when a profile chat id is
            // configured.
            if (!shareMode && mChat != null && !TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                NameValue menu1 = new NameValue(mActivity.getString(R.string.delete), 1);
                List<NameValue> menus = new ArrayList<>();
                menus.add(menu1);

                OptionListDialog.show((FragmentActivity) mActivity, menus, which -> {
                    if (which == 1) {
                        final ProgressDialog dialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);

                        PersistStorage keyStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        String pvk = keyStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                        if (!TextUtils.isEmpty(pvk)) {
                            ChainUtil.deleteRoom(AppConfiguration.get().profileChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(mChat.getAccountId()), pvk, success -> {
                                dialog.dismiss();
                                if (success) {
                                    // On success a ChatChangedEvent with the value 2 is posted
                                    // with this chat, for whatever listens on the bus.
                                    EventBus.getBus().post(new ChatChangedEvent(2, mChat));
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // The long press is always consumed, even when no menu was shown.
            return true;
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.mChat = chat;
        // Clearing the profile, name and icon first keeps a recycled row from showing the previous
        // chat's data while the lookup is pending.
        mProfile = null;
        nameView.setText(null);
        iconView.setImageDrawable(null);

        UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(() -> {
                    // The name and face change only on a successful lookup for the chat still
                    // bound to this row; otherwise they stay cleared.
                    if (ret == 1 && event != null && mChat == chat) {
                        mProfile = event;
                        FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                        nameView.setText(event.FirstName);
                    }
                });
            }
        });
        String json;
        // Message must not be null here; text that contains double quotes goes through
        // StringUtil.jsonString before the JSON check.
        if (chat.Message.contains("\"")) {
            json = StringUtil.jsonString(chat.Message);
        } else {
            json = chat.Message;
        }
        if (!TextUtils.isEmpty(json) && ChainUtil.isJson(json)) {
            Gson gson = new Gson();
            eosHotNewsBean = gson.fromJson(json, EosHotNewsBean.class);

            // The preview uses the first non-empty field, in this order: description, image,
            // audio, video, link, file.
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                messageView.setText(eosHotNewsBean.getDescription());
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                messageView.setText(R.string.tip_pic);
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                messageView.setText(R.string.tip_audio);
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                messageView.setText(R.string.tip_video);
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                messageView.setText(R.string.tip_link);
            } else if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                messageView.setText(R.string.tip_file);
            } else {
                messageView.setText(null);
            }

            if (eosHotNewsBean.getCreate_time() > 0) {
                // create_time is in seconds and is scaled to milliseconds for the relative time
                // text.
                timeView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            } else {
                timeView.setText(null);
            }

            PersistStorage storage = PersistStorage.getStorage("chat_data" + mChat.getAccountId());
            // The stored id defaults to "-1", so a chat with a Title of "42" that was never opened
            // shows the marker. After a tap stores "42", the marker stays hidden until the Title
            // changes.
            String lastId = storage.getString("id", "-1");
            if (!TextUtils.isEmpty(mChat.Title) && !lastId.equals(mChat.Title)) {
                tagActionView.setVisibility(View.VISIBLE);
            } else {
                tagActionView.setVisibility(View.GONE);
            }
        } else {
            // Without readable JSON the row has no preview, no time and no marker.
            messageView.setText(null);
            timeView.setText(null);
            tagActionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(final int width) {
        // Stored only; this holder sizes the face from iconView's layout params.
        this.width = width;
    }
}
