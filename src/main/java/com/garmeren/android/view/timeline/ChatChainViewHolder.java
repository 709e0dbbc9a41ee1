/*
 * Binds one Chat to a timeline row and turns taps on the row and on its more icon into actions
 * chosen by the chat's PhotoID. bindData stores the chat in the public field that every click
 * handler reads later, so it must run before any tap is handled. PhotoID 1 or 2 leads to the
 * profile page or to a bottom dialog whose accept and remove buttons call doAcceptOrRemove with 3
 * or 4. PhotoID 3 leads to the room activity or to a dialog offering video (role 2), audio (role
 * 1) or delete (4). Room entry is blocked with a notice while this app's ScreenRecordService runs,
 * and doAcceptOrRemove reports success through the event bus.
 */
package com.garmeren.android.view.timeline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;

import java.util.List;

public class ChatChainViewHolder extends BaseViewHolder<Chat> {
        /**
         * Holds the most recently bound item; each bindData replaces it, so a recycled row's
         * listeners act on whatever chat was bound last.
         */
        public Chat chat;
        public ImageView senderHeadView;
        public TextView senderNameView;

        public ChatChainViewHolder(View itemView) {
            super(itemView);
            senderHeadView = itemView.findViewById(R.id.iv_user_head_view);
            senderNameView = itemView.findViewById(R.id.tv_user_name);
            // The more icon is looked up only here and not kept as a field, because its listener
            // is attached once and reads chat at click time.
            ImageView moreView = itemView.findViewById(R.id.iv_more);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Values 1 and 2 both open the profile, and the account id goes through
                    // Math.abs, so an id of -57 opens profile 57. A PhotoID other than 1, 2 or 3
                    // makes the tap do nothing.
                    if (chat.PhotoID.longValue()==2||chat.PhotoID.longValue()==1){
                        ActivityHelper.goProfile(mActivity, Math.abs(chat.getAccountId().longValue()));
                    }else if (chat.PhotoID.longValue()==3){
                        // Before entering a room, the code checks whether this app's
                        // ScreenRecordService is running; if it is, only the notice is shown and
                        // no room is opened.
                        if (isServiceExisted(ScreenRecordService.class.getName())) {
                            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                    .setTitle(R.string.tips)
                                    .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                                    .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            // Tapping the row enters with role 2, the same mode the dialog's video
                            // option uses.
                            goRoleRoom(2);
                        }
                    }
                }
            });
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chat.PhotoID.longValue()==2||chat.PhotoID.longValue()==1){
                        // Passes PhotoID on so the dialog can show the accept button for 1 and
                        // hide it for 2.
                        confirmDialog(chat.PhotoID);
                    }else if (chat.PhotoID.longValue()==3){
                        roleChooseDialogShow();
                    }
                }
            });
        }

    //频道通话弹窗
    private void roleChooseDialogShow() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.role_choose_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        TextView videoModeView = (TextView) dialogView.findViewById(R.id.video_mode);
        TextView audioModeView = (TextView) dialogView.findViewById(R.id.audio_mode);
        TextView viewerModeView = (TextView) dialogView.findViewById(R.id.viewer_mode);
        TextView delItemView = (TextView) dialogView.findViewById(R.id.del_item);
        TextView editItemView = (TextView) dialogView.findViewById(R.id.edit_item);
        TextView setPasswordItemView = (TextView) dialogView.findViewById(R.id.set_password_item);
        TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
        View lineView = dialogView.findViewById(R.id.view_line);
        View lineView0 = dialogView.findViewById(R.id.view_line_0);
        dialogView.findViewById(R.id.view_line_1);
        dialogView.findViewById(R.id.view_line_2);
        View lineView3 = dialogView.findViewById(R.id.view_line_3);
        View lineView5 = dialogView.findViewById(R.id.view_line_5);

        // The shared layout carries more items than this row offers. The edit, password and viewer
        // entries are hidden, together with the separators view_line_0, view_line_5 and
        // view_line_3. Delete and its separator are forced visible.
        editItemView.setVisibility(View.GONE);
        lineView0.setVisibility(View.GONE);
        setPasswordItemView.setVisibility(View.GONE);
        lineView5.setVisibility(View.GONE);
        viewerModeView.setVisibility(View.GONE);
        lineView3.setVisibility(View.GONE);
        delItemView.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);

        dialog.setContentView(dialogView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;// 新位置X坐标
        // With y set to the display height and the width set to MATCH_PARENT, the result is a
        // full-width sheet placed as far down as the window allows. These attributes are applied
        // through onWindowAttributesChanged before show().
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();// 新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        videoModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is dismissed first, so it is gone whether the busy notice or the
                // room follows.
                dialog.dismiss();
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    goRoleRoom(2);
                }
            }
        });
        audioModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isServiceExisted(ScreenRecordService.class.getName())) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage("媒体设备已被占用,暂无法进入聊天室..")
                            .setPositiveButton(R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Audio mode enters with role 1, while the video option above uses role 2.
                    goRoleRoom(1);
                }
            }
        });
        // Delete sends action 4, the same value the remove button in confirmDialog sends.
        delItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拒绝好友或删除聊天记录
                doAcceptOrRemove(4);
            }
        });
    }

    //进入频道
    private void goRoleRoom(int roleMode) {
        // Hands channel, the bound chat and the caller's role to TwilioRoomActivity.go. The role
        // is 1 from the audio option and 2 from the video option or a row tap.
        TwilioRoomActivity.go(mActivity, channel, chat, roleMode);
    }

    //好友确认弹窗
    private void confirmDialog(Long photoId) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.confirm_choose_dialog, null);
        TextView acceptView = (TextView) dialogView.findViewById(R.id.tv_accept);
        TextView removeView = (TextView) dialogView.findViewById(R.id.tv_remove);
        TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);

        // Only values 1 and 2 change the accept button; with any other value it keeps the
        // visibility set in the layout.
        if (photoId.longValue() == 1l){
            acceptView.setVisibility(View.VISIBLE);
        }else if (photoId.longValue() == 2l){
            acceptView.setVisibility(View.GONE);
        }
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(dialogView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_anim_style);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;// 新位置X坐标
        lp.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();// 新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept sends action 3 and remove sends 4. The dialog is dismissed at once,
                // without waiting for the server reply.
                doAcceptOrRemove(3);
                dialog.dismiss();
            }
        });
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAcceptOrRemove(4);
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns true only when a running service with exactly this class name belongs to this
     * process's uid, so a service with the same name in another app is ignored. A null
     * ActivityManager or an empty list gives false.
     */
    private boolean isServiceExisted(String className) {
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every running service rather than a capped number.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (!(serviceList.size() > 0)) {
                return false;
            }
            int myUid = Process.myUid();
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).uid == myUid && serviceList.get(i).service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void doAcceptOrRemove(final int trandId) {
        // Builds the request body. photoid carries the action code passed in, type is fixed at 83,
        // and tmp is the current time in milliseconds, so each request carries a different value.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("photoid", trandId));
        params.add(new NameValue("type", 83));
        params.add(new NameValue("tmp", System.currentTimeMillis()));
        ChatProxy.getInstance()
                .chatApi(chat.getFollowingId(), chat.getId(), params,
                        new ChatCallback() {
                            @Override
                            public void callback(final Chat chat) {
                                // The result is handled on the UI thread because it shows a Toast.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only ret equal to 1 counts as success. The posted
                                        // ChatChangedEvent carries the chat passed to this
                                        // callback, which shadows the bound field, so subscribers
                                        // receive the returned object rather than the bound one.
                                        if (ret == 1) {
                                            EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                            Toast.makeText(mActivity, "success", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * Tile width is ignored; bindData takes the avatar size from the head view's layout params
     * instead.
     */
    @Override
    public void setTileWidth(int tileWidth) {
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // The short name built from first and last name is passed to FaceLoader together with the
        // background colour.
        String companyName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        // The absolute account id keys both the face image and the background colour, so ids -57
        // and 57 load the same avatar and colour. The requested size is the head view's layout
        // width.
        FaceLoader.load(this.senderHeadView.getContext(), Math.abs(this.chat.AccountID.longValue()),
                companyName, Util.getBackgroundColor(Math.abs(this.chat.AccountID.longValue())),
                this.senderHeadView.getLayoutParams().width, this.senderHeadView);
        // Only the last name is shown as the row title.
        senderNameView.setText(this.chat.m_LastName);
    }
}
