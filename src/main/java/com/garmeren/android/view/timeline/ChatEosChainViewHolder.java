/*
 * Binds one chain-backed chat row in the timeline and turns taps into on-chain friend and room
 * actions. bindData stores the chat, clears the cached private key and fetches the sender profile
 * asynchronously. loadInfo then fills in the avatar and name only if the holder still shows that
 * chat. PhotoID selects the behaviour: 1 and 2 are friend entries (1 also gets an accept button),
 * and 3 is a room entry with a role menu. Accept, reject, cancel and delete each load the key
 * lazily from storage, call ChainUtil, and post a ChatChangedEvent on success; accepting can also
 * create a group chat and push a notification.
 */
package com.garmeren.android.view.timeline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Apns;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.garmeren.module.sns.SNS;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ChatEosChainViewHolder extends BaseViewHolder<Chat> {

    /**
     * The chat currently bound. Every listener reads it at click time, so it is null until the
     * first bindData and changes whenever the holder is recycled.
     */
    public Chat chat;

    /**
     * Private key for chat.OriginalID. The chain actions fill it lazily, and bindData clears it so
     * a recycled holder never signs with the previous chat's key.
     */
    private String pvk;

    public ImageView senderHeadView;

    public TextView senderNameView;

    /**
     * Shown only the first time a friend entry with a given m_LastName is bound; see bindData.
     */
    private final ImageView ivStateIcon;

    /**
     * Accept button, visible only for PhotoID 1.
     */
    private final FontTextView tvAgree;

    /**
     * Menu button, visible only for entries other than PhotoID 1 or 2, and it acts only for
     * PhotoID 3.
     */
    private final ImageView ivMore;

    public ChatEosChainViewHolder(View itemView) {
        super(itemView);
        senderHeadView = (ImageView) itemView.findViewById(R.id.iv_user_head_view);
        senderNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
        ivStateIcon = (ImageView)itemView.findViewById(R.id.iv_state_icon);
        tvAgree = (FontTextView)itemView.findViewById(R.id.tv_agree);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps before the first bind have no chat and do nothing.
                if (ChatEosChainViewHolder.this.chat != null) {
                    if (ChatEosChainViewHolder.this.chat.PhotoID == 2
                            || ChatEosChainViewHolder.this.chat.PhotoID == 1) {
                        // Friend entries open the sender's profile. The id is made positive first,
                        // so an account id of -42 opens profile 42.
                        ActivityHelper.goProfile(mActivity, Math.abs(chat.getAccountId()));
                    } else if (ChatEosChainViewHolder.this.chat.PhotoID == 3) {
                        // A room entry cannot be entered while this app's ScreenRecordService is
                        // running, so the user gets a tips alert instead of the room.
                        if(isServiceExisted(ScreenRecordService.class.getName())){
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }else{
                            // A plain tap enters the room with role 2, the same role as the video
                            // choice in the role menu.
                            goRoleRoom(2);
                        }
                    }
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press offers delete only for friend entries. The event is consumed in every
                // case, so no normal click follows it.
                if (chat.PhotoID == 2 || chat.PhotoID == 1) {
                    confirmDialog(chat.PhotoID);
                }
                return true;
            }
        });

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatEosChainViewHolder.this.chat != null){
                    // The menu exists only for room entries; other types ignore the tap.
                    if (ChatEosChainViewHolder.this.chat.PhotoID == 3)
                        roleChooseDialogShow();
                }
            }
        });

        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatEosChainViewHolder.this.chat != null){
                    // Only invitations (PhotoID 1) can be accepted.
                    if (ChatEosChainViewHolder.this.chat.PhotoID == 1)
                        goAccept();
                }
            }
        });
    }
    /**
     * Builds a bottom sheet from role_choose_dialog with video, audio and delete rows; the edit,
     * password and viewer rows and their separators are hidden. Each action row dismisses the
     * dialog before it acts.
     */
    private void roleChooseDialogShow() {
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.role_choose_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        final TextView videoModeView = (TextView) dialogView.findViewById(R.id.video_mode);
        final TextView audioModeView = (TextView) dialogView.findViewById(R.id.audio_mode);
        final TextView viewerModeView = (TextView) dialogView.findViewById(R.id.viewer_mode);
        final TextView delItemView = (TextView) dialogView.findViewById(R.id.del_item);
        final TextView editItemView = (TextView) dialogView.findViewById(R.id.edit_item);
        final TextView setPasswordItemView = (TextView) dialogView.findViewById(R.id.set_password_item);
        final TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
        View viewLine = dialogView.findViewById(R.id.view_line);
        View viewLine0 = dialogView.findViewById(R.id.view_line_0);
        View viewLine3 = dialogView.findViewById(R.id.view_line_3);
        View viewLine5 = dialogView.findViewById(R.id.view_line_5);
        editItemView.setVisibility(View.GONE);
        viewLine0.setVisibility(View.GONE);
        setPasswordItemView.setVisibility(View.GONE);
        viewLine5.setVisibility(View.GONE);
        viewerModeView.setVisibility(View.GONE);
        viewLine3.setVisibility(View.GONE);
        delItemView.setVisibility(View.VISIBLE);
        viewLine.setVisibility(View.VISIBLE);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0; // 新位置X坐标
        // Setting y to the display height pushes the dialog to the bottom of the screen, where it
        // spans the full width.
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight(); // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

        // Applies the changed attributes to the window before it is shown.
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        videoModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Same busy-device check as the row tap. The sheet is already dismissed, so the
                // alert takes its place.
                if(isServiceExisted(ScreenRecordService.class.getName())){
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else{
                    // Video mode enters with role 2.
                    goRoleRoom(2);
                }
            }
        });

        audioModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(isServiceExisted(ScreenRecordService.class.getName())){
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else{
                    // Audio mode enters with role 1.
                    goRoleRoom(1);
                }
            }
        });

        delItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Deletion runs on chain; see goDelete.
                goDelete();
            }
        });

    }

    /**
     * Opens the room activity for the bound chat with the given role, together with the holder's
     * channel.
     */
    private void goRoleRoom(int role) {
        TwilioRoomActivity.go(
                mActivity,
                channel,
                chat,
                role
        );
    }

    private void confirmDialog(final Long photoID) {
        // A one-item menu: selecting delete returns 1, and anything else is ignored.
        List<NameValue> list = NameValue.list();
        list.add(new NameValue(mActivity.getString(R.string.delete), 1));
        OptionListDialog.show((FragmentActivity) mActivity, list, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int ret) {
                if (ret == 1) {
                    // Invitations are rejected; the other friend entries are cancelled.
                    goCancel(photoID == 1);
                }
            }
        });
    }

    private void goDelete() {
        // pvk is loaded lazily and cached until the next bind. The storage name is the md5 of
        // "eos_keys_" plus APP, and the key is "_user_pvk" plus chat.OriginalID. The empty default
        // means the step is skipped.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }
        if (!TextUtils.isEmpty(pvk)) {
            // The chain call takes the chat's onChain extra, the own account id and the chat's
            // account id as strings. On success, a ChatChangedEvent with code 2 tells listeners
            // the chat changed; a failure only shows a toast.
            ChainUtil.delete(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), pvk, new StateCallback() {
                @Override
                public void callback(boolean successFlag) {
                    if (successFlag) {
                        EventBus.getBus().post(new ChatChangedEvent(2,chat));
                        Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Same lazy key lookup as goDelete. With no stored key nothing happens and no toast is shown.
     */
    private void goCancel(boolean invite) {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }
        if (!TextUtils.isEmpty(pvk)) {
            // invite is true for PhotoID 1, which rejects; false cancels. Both report their result
            // the same way goDelete does.
            if (invite) {
                ChainUtil.reject(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), pvk, new StateCallback() {
                    @Override
                    public void callback(boolean successFlag) {
                        if (successFlag) {
                            EventBus.getBus().post(new ChatChangedEvent(2,chat));
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                ChainUtil.cancel(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), pvk, new StateCallback() {
                    @Override
                    public void callback(boolean successFlag) {
                        if (successFlag){
                            EventBus.getBus().post(new ChatChangedEvent(2,chat));
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    }

    /**
     * Accepts an invitation on chain. When a profile group chat id is configured, it follows up by
     * creating a group chat between both accounts, posting a first comment and notifying the other
     * side; without that id it goes straight to the sender's profile.
     */
    private void goAccept() {
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + chat.OriginalID, "");
        }
        if (!TextUtils.isEmpty(pvk)) {
            // The key is copied to a final local so the nested callbacks keep using it even if a
            // later bindData clears pvk.
            final String key = pvk;
            ChainUtil.accept(chat.getExtraInfo("onChain"), String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), pvk,new StateCallback() {
                @Override
                public void callback(boolean successFlag) {
                    if (successFlag){
                        EventBus.getBus().post(new ChatChangedEvent(2,chat));
                        // An empty profileGroupChatId skips the whole group chat setup.
                        if(!TextUtils.isEmpty(AppConfiguration.get().profileGroupChatId)) {
                            ChainUtil.createGroupChat(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), key, new IDCallback() {
                                @Override
                                public void callback(boolean success, final String gk, String extra) {
                                    if (success){
                                        // Both accounts subscribe to the topic "group-" plus the
                                        // returned gk; for example, gk "abc" gives "group-abc".
                                        String topic = "group-" + gk;
                                        ChainUtil.subscribeTopic(topic,String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                                        ChainUtil.subscribeTopic(topic,String.valueOf(chat.getAccountId()));
                                        // The opening comment carries the own account, the current
                                        // time and the tip_friend text.
                                        final EosHotNewsBean bean = new EosHotNewsBean();
                                        bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                                        bean.setCreate_time(System.currentTimeMillis());
                                        bean.setDescription(mActivity.getString(R.string.tip_friend));
                                        final Gson gson = new Gson();
                                        String json = gson.toJson(bean);
                                        ChainUtil.sendGroupChatComment(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), gk, -1, json, key, new IDCallback() {

                                            @Override
                                            public void callback(boolean b, String s, String s1, int i) {
                                                // Runs whatever b reports, so the notification,
                                                // timeline refresh and profile navigation happen
                                                // even if the comment failed.
                                                notificationToTarget(gson,bean,gk);
                                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                                ActivityHelper.goProfile(mActivity,chat.getAccountId());
                                            }
                                        });
                                    }
                                    // The success toast shows even when group creation fails,
                                    // because the accept itself has already succeeded.
                                    Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();

                                }
                            });
                        }else{
                            ActivityHelper.goProfile(mActivity,chat.getAccountId());
                            Toast.makeText(mActivity,mActivity.getString(R.string.tip_success),Toast.LENGTH_SHORT).show();

                        }

                    }else{
                        Toast.makeText(mActivity,mActivity.getString(R.string.tip_failed),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Fetches the own profile to get a display name, then fills in the bean and an APNs-style
     * payload and pushes both to chat room gk through an SNS account built from the app
     * configuration. The timeline refresh is posted before the lookup, so it fires a second time
     * alongside the caller's.
     */
    private void notificationToTarget(final Gson gson,final EosHotNewsBean bean,final String gk) {
        EventBus.getBus().post(new RefreshTimeLineEvent());
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(Event ret) {
                // A failed lookup gives no event; the notification then goes out without a name.
                String name = ret == null ? null : ret.FirstName;
                try {

                    // The own account id is used both as the first argument and as the fourth one.
                    SNS.Account account =  new SNS.Account(String.valueOf(AppConfiguration.get().ACCOUNT_ID),AppConfiguration.get().endpoint, AppConfiguration.get().awstopic, String.valueOf(AppConfiguration.get().ACCOUNT_ID), null);
                    SNS sns = account.getSNS();

                    Apns apns = new Apns();
                    Apns.ApsBean apsBean = new Apns.ApsBean();
                    bean.setAccount_id(AppConfiguration.get().ACCOUNT_ID);
                    bean.setType(2);
                    bean.setGk(gk);
                    bean.setTitle(name);
                    bean.setAccountName(name);
                    apsBean.setFrom(name);
                    // This local named chat is the bean's JSON and shadows the chat field inside
                    // this callback. It is serialized after type, gk and names are set, so the
                    // push body includes them.
                    String chat = gson.toJson(bean);
                    apsBean.setMate(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    apsBean.setCreate_time(String.valueOf(bean.getCreate_time()));
                    // The alert text is the bean description, which goAccept sets to tip_friend;
                    // only an empty description falls back to the other string.
                    if (!TextUtils.isEmpty(bean.getDescription())){
                        apsBean.setAlert(bean.getDescription());
                    }else{
                        apsBean.setAlert(mActivity.getString(R.string.other));
                    }
                    apsBean.setBadge("1");
                    apsBean.setCategory("myNotificationCategory");
                    apsBean.setMutablecontent(1);
                    apsBean.setNotificationType(2);
                    apsBean.setId(bean.getId());
                    apsBean.setEOSChatType(102);
                    apsBean.setAccount_id(String.valueOf(AppConfiguration.get().ACCOUNT_ID));
                    apsBean.setGk(gk);
                    apsBean.setName(name);
                    apsBean.setSound("default");
                    apns.setAps(apsBean);
                    String apnsmessage = gson.toJson(apns);
                    // create runs before the group id is stored and the push is sent. An
                    // IOException from this block is printed and ends the callback there.
                    sns.create();
                    saveToTarget(bean,gk);
                    account.pushToChatRoom(chat,apnsmessage,gk,true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Remembers the bean id for group gk under key "id", in storage named by the md5 of
     * "group_data" plus gk; commit writes it.
     */
    private void saveToTarget(EosHotNewsBean bean,String gk) {

        PersistStorage storage = PersistStorage.getStorage(Util.md5("group_data" + gk));
        storage.putString("id",bean.getId());
        storage.commit();
    }
    /**
     * Reports whether a service with the given class name runs under this app's uid. A missing
     * ActivityManager or an empty service list gives false.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        } else {
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            int myUid = Process.myUid();
            // The loop skips services with another uid or another class name, and returns true at
            // the first match.
            Iterator<ActivityManager.RunningServiceInfo> iterator = serviceList.iterator();

            ActivityManager.RunningServiceInfo serviceInfo;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                serviceInfo = iterator.next();
            } while(serviceInfo.uid != myUid || !serviceInfo.service.getClassName().equals(className));

            return true;
        }
    }
    @Override
    public void bindData(final Chat chat) {
        // pvk is cleared because the key depends on chat.OriginalID, which changes with the bound
        // chat.
        this.chat = chat;
        pvk = null;
        // The profile lookup is asynchronous, so a result with ret 1 and a non-null event is
        // posted to the UI thread.
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled holder may already show another chat, so the identity
                            // comparison drops stale results.
                            if (ChatEosChainViewHolder.this.chat == chat) {
                                loadInfo(event);
                            }
                        }
                    });
                }
            }
        });

        // Friend entries get the accept button only for PhotoID 1, no menu, and a first-sight
        // state icon.
        if (chat.PhotoID == 2 || chat.PhotoID == 1) {
            if (chat.PhotoID == 1){          //邀请
                tvAgree.setVisibility(View.VISIBLE);
            }else{
                tvAgree.setVisibility(View.GONE);
            }
            ivMore.setVisibility(View.GONE);
            // Seen markers live in storage named by the md5 of "friend_invite_state" plus APP,
            // keyed by the chat's m_LastName. The first bind finds -1, shows the icon and stores
            // 1, so every later bind with that name hides it.
            PersistStorage storage = PersistStorage.getStorage(Util.md5("friend_invite_state"+ AppConfiguration.get().APP));
            int value = storage.getInt(chat.m_LastName,-1);
            if(value == -1){
                ivStateIcon.setVisibility(View.VISIBLE);
                storage.putInt(chat.m_LastName, 1);
                storage.commit();
            }else{
                ivStateIcon.setVisibility(View.GONE);
            }
        }else{
            // Room entries show the menu and hide the friend controls.
            ivMore.setVisibility(View.VISIBLE);
            tvAgree.setVisibility(View.GONE);
            ivStateIcon.setVisibility(View.GONE);
        }
    }

    private void loadInfo(Event event) {
        String name = Util.getShortName(event.FirstName, event.LastName);
        // Writes the fetched names back into the chat, so m_LastName, which bindData uses as the
        // seen key, takes the profile's last name from then on.
        chat.m_LastName = event.LastName;
        chat.m_FirstName = event.FirstName;

        // The avatar is loaded at the view's layout width, with a colour derived from the positive
        // account id.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(chat.getAccountId()), name,
                Util.getBackgroundColor(Math.abs(event.getAccountId())), senderHeadView.getLayoutParams().width, senderHeadView);
        // Only the first name is shown here, while the avatar receives the short name.
        senderNameView.setText(event.FirstName);
    }

    /**
     * Tile width has no effect on this holder.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
