/*
 * Builds and handles the options menu shown for a viewed user's profile once an event lookup
 * succeeds. The menu is assembled on the UI thread from the helper's state (friend flag, user,
 * views) and the event's points. OptionListDialog then reports the chosen key to a switch that
 * runs one action: deleting the contact on chain, rewarding points, reporting, blocking, or
 * editing the contact alias on chain. All shared state lives on UserInfoHeadHelper, including the
 * lazily loaded private key that the delete and alias actions pass to ChainUtil.
 */
package com.garmeren.android.fragments.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback for an event lookup that builds the user-profile options menu; it is only acted on when
 * ret is 1, and all UI work is posted to the activity's UI thread.
 */
class ProfileOptionsCallback extends EventCallback {
    /**
     * Shared state for every action: the activity, the viewed user, the name and option views, the
     * friend flag and the private key.
     */
    final UserInfoHeadHelper helper;
    ProfileOptionsCallback(UserInfoHeadHelper helper){
        this.helper = helper;
    }

    @Override
    public void callback(final Event event) {
        // Any ret other than 1 shows no menu at all.
        if (ret == 1) {
            // The option list is built inside the posted runnable, so it reflects helper.isFriend
            // at the moment the runnable runs.
            helper.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Option keys are fixed: 1 delete, 2 reward, 3 report, 4 block, 5 set remarks.
                    // The switch below dispatches on these numbers, so they must stay in step with
                    // it.
                    List<NameValue> options=new ArrayList<>();
                    NameValue optionDelete;
                    NameValue optionSetRemarks;

                    // Delete and set-remarks only make sense for an existing friend, so they are
                    // offered only when isFriend is set.
                    if(helper.isFriend){
                        // Friend-only options are added first, so they head the list: delete, then
                        // set remarks.
                        optionDelete = new NameValue(helper.mActivity.getString(R.string.delete_friend),1);
                        optionSetRemarks = new NameValue(helper.mActivity.getString(R.string.set_remarks),5);
                        options.add(optionDelete);
                        options.add(optionSetRemarks);
                    }

                    // Rewarding is offered only when the looked-up event holds at least 1000
                    // points; 999 hides the option.
                    if (event.Points.intValue() >= 1000) {
                        // The reward option comes after the friend options and before report and
                        // block.
                        NameValue optionPoints = new NameValue(helper.mActivity.getString(R.string.reward_this_user),2);
                        options.add(optionPoints);
                    }
                    // Report and block are always offered, so the list holds between two and five
                    // entries; a non-friend whose event has 999 points sees only these two.
                    options.add(new NameValue(helper.mActivity.getString(R.string.report_this_user),3));
                    options.add(new NameValue(helper.mActivity.getString(R.string.block_this_user),4));

                    // The cast requires helper.mActivity to be a FragmentActivity.
                    OptionListDialog.show((FragmentActivity)helper.mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int key) {
                            // Keys not listed here fall to default and do nothing.
                            switch (key) {
                                case 1:
                                    // The confirmation text is built in Chinese or English
                                    // depending on SystemUtil.isChinese, and it embeds the name
                                    // currently shown in userNameView.
                                    String note = SystemUtil.isChinese(helper.mActivity) ? "将联系人" + helper.userNameView.getText()+"删除，同时删除与该联系人的聊天记录": "Delete contact " + helper.userNameView.getText()+" and all associated chats";
                                    // The chain delete starts only from the positive button; the
                                    // negative button just closes the dialog.
                                    new AlertDialog.Builder(helper.mActivity,R.style.GarmerenDialog)
                                            .setTitle(helper.mActivity.getString(R.string.tips))
                                            .setMessage(note)
                                            .setPositiveButton(R.string.yes, (dialog,which)-> {
                                                // The confirmation dialog is closed before the chain
                                                // call starts, so the result is reported only by
                                                // toast.
                                                dialog.dismiss();

                                                // The private key is loaded lazily from persistent
                                                // storage when it has not been set yet, keyed per
                                                // app and per account id. If nothing is stored it
                                                // becomes "" and is still passed on.
                                                if(TextUtils.isEmpty(helper.pvk)){
                                                    PersistStorage configStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                                                    // The loaded key is stored on helper, so later
                                                    // actions on the same helper, such as the alias
                                                    // update, reuse it without reading storage again.
                                                    helper. pvk = configStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                                                }
                                                // Removes the contact relation on chain between the
                                                // current account and the viewed user.
                                                ChainUtil.delete(AppConfiguration.get().profileInviteContractId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(helper.mUser.getAccountId()),helper. pvk, new StateCallback() {
                                                    @Override
                                                    public void callback(boolean ret) {
                                                        // Success also requires a configured profileChatId;
                                                        // without one, a successful chain delete still shows
                                                        // the failure toast.
                                                        if (ret && !TextUtils.isEmpty(AppConfiguration.get().profileChatId)) {
                                                            // Type 2 with an empty Chat tells listeners the chat
                                                            // list changed, and the profile screen is then
                                                            // closed.
                                                            EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                                                            Toast.makeText(helper.mActivity, helper.mActivity.getString(R.string.delecte_success), Toast.LENGTH_SHORT).show();
                                                            helper.mActivity.finish();
                                                        } else {
                                                            Toast.makeText(helper.mActivity, helper.mActivity.getString(R.string.delecte_failed), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining makes no chain call and leaves helper.pvk
                                            // as it was.
                                            dialog.dismiss();
                                        }
                                    }).show();

                                    break;
                                case 2:
                                    // The premium-redeem text is formatted with the shown user
                                    // name as its argument.
                                    final String tip = helper.mActivity.getString(R.string.redeem_100_points_to_1_month_premium,helper.userNameView.getText().toString());
                                    String tips;
                                    // Users who are not expired get the plain reward prompt;
                                    // expired users get the premium-redeem text instead.
                                    if (!helper.mUser.isExpired()) {
                                        // The plain prompt is the reward string followed directly
                                        // by the user name; the empty string adds nothing between
                                        // them.
                                        tips = helper.mActivity.getString(R.string.reward_points_to_user)+""+helper.userNameView.getText().toString();
                                    } else {
                                        tips = tip;
                                    }
                                    // The dialog title carries the whole prompt; there is no
                                    // separate message.
                                    new AlertDialog.Builder(helper.mActivity,R.style.GarmerenDialog).setTitle(tips).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The request is built only on confirmation; Cancel
                                            // sends nothing.
                                            List<NameValue> values = NameValue.list();
                                            // Only the recipient value is passed; the other
                                            // sendComment arguments are null.
                                            values.add(new NameValue("to", helper.mUser.AccountID));

                                            // Comment type 83 carries the reward, with the
                                            // recipient given by the "to" value. The toast is
                                            // posted to the UI thread because the callback may
                                            // arrive off it, and the dialog is dismissed without
                                            // waiting for the result.
                                            CommentProxy.getInstance().sendComment(null, null, null, 83, values, new CommentCallback() {
                                                @Override
                                                public void callback(Comment comment) {
                                                    helper.mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The success toast is shown for any callback,
                                                            // without checking a result code or the returned
                                                            // comment.
                                                            Toast.makeText(helper.mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                    break;
                                case 3:
                                    // The report is sent as soon as the option is selected, with
                                    // no confirmation dialog.
                                    List<NameValue> nameValues= NameValue.list();
                                    // The report carries the account name in the message and the
                                    // account id in the title, both behind fixed Chinese labels,
                                    // with type 11, subtype 1 and the user's ID field as the
                                    // reference.
                                    nameValues.add(new NameValue("message", "名字:" + helper.mUser.getAccountName()));
                                    nameValues.add(new NameValue("type", 11));
                                    nameValues.add(new NameValue("subtype", 1));
                                    nameValues.add(new NameValue("referenceid",helper. mUser.ID));
                                    nameValues.add(new NameValue("title", "举报用户ID" + helper.mUser.AccountID));
                                    // Falls back to a fixed event id when no report event is
                                    // configured. The report is sent with no result handling.
                                    long reportEventId = AppConfiguration.get().reportEventId != null ? AppConfiguration.get().reportEventId : 133534L;
                                    ChatProxy.getInstance().chatApi(reportEventId, null, nameValues, new ChatCallback(){
                                        @Override
                                        public void callback(Chat chat) {
                                        }
                                    });
                                    break;
                                case 4:
                                    // The account id is taken as an absolute value so a negative
                                    // id blocks the same user as its positive form.
                                    CacheMap.blockUser(helper.mActivity, AppConfiguration.get().ACCOUNT_ID, Math.abs(helper.mUser.AccountID), helper.mUser.getAccountName());
                                    // The block is recorded through CacheMap for the current
                                    // account. The Snackbar is anchored to optionImageView, so
                                    // that view must be attached.
                                    Snackbar.make(helper.optionImageView, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    // The alias editor is a custom layout with its own ok and
                                    // cancel text views instead of dialog buttons.
                                    View view = LayoutInflater.from(helper.mActivity).
                                            inflate(R.layout.edit_friend_alias_dialog, null);
                                    TextView ok = (TextView) view.findViewById(R.id.tv_ok);
                                    TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                                    // The ok listener reads editText when tapped, so it sends
                                    // whatever the user typed, not the seeded value.
                                    EditText editText = (EditText) view.findViewById(R.id.edit_alias);
                                    // Aliases are cached as JSON under the current account id. The
                                    // stored alias for this user seeds the text field; if the user
                                    // has no alias, or nothing is cached, the displayed name is
                                    // used instead.
                                    String value = helper.mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE).getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID),"");
                                    // When cached JSON exists but holds no entry for this user,
                                    // the loop ends without a match and the field stays empty.
                                    if(!TextUtils.isEmpty(value)){
                                        // Gson maps the cached string onto ContactAliasCommon,
                                        // whose result list holds one id and alias per contact.
                                        List<ContactAliasCommon.ResultBean> datas = new Gson().fromJson(value,ContactAliasCommon.class).getResult();
                                        for(ContactAliasCommon.ResultBean data:datas){
                                            // Ids are compared as strings because the cached id is
                                            // textual.
                                            if(String.valueOf(helper.mUser.getAccountId()).equals(data.getId())){
                                                if(!TextUtils.isEmpty(data.getAlias())){
                                                    editText.setText(data.getAlias());
                                                }else{
                                                    // The null check guards only the fallback; an empty
                                                    // shown name still sets an empty field.
                                                    if(helper.userNameView.getText() != null){
                                                        editText.setText(helper.userNameView.getText());
                                                    }
                                                }
                                                // The first matching entry wins; later entries with
                                                // the same id are ignored.
                                                break;
                                            }
                                        }
                                    }else{
                                        if(helper.userNameView.getText() != null){
                                            editText.setText(helper.userNameView.getText());
                                        }
                                    }

                                    // GarmerenDialog styling matches the other confirmation
                                    // dialogs here.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(helper.mActivity,R.style.GarmerenDialog);
                                    builder.setView(view);
                                    builder.create();
                                    // alertDialog is the dialog actually shown; the ok and cancel
                                    // listeners close it through this reference.
                                    final AlertDialog alertDialog = builder.show();
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The alias is written on chain for the pair of
                                            // current account and viewed user, using helper.pvk as
                                            // it stands. Only the delete action loads that key
                                            // from storage, so it may still be empty here.
                                            ChainUtil.updateContactAlias(AppConfiguration.get().profileInviteContractId,
                                                    String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                                                    String.valueOf(helper.mUser.getAccountId()), editText.getText().toString(), helper.pvk, new ChatCallback() {
                                                        @Override
                                                        public void callback(boolean ret, Chat chat) {
                                                            // The dialog is closed whatever the result. On
                                                            // success the header shows the returned first name,
                                                            // falling back to the user's own FirstName when that
                                                            // is empty.
                                                            alertDialog.dismiss();
                                                            // A failed update leaves the header text as it was.
                                                            if (ret) {
                                                                // This assumes chat is non-null whenever ret is
                                                                // true.
                                                                if (!TextUtils.isEmpty(chat.m_FirstName)) {
                                                                    // The header takes m_FirstName from the returned
                                                                    // chat, not the typed text.
                                                                    helper.userNameView.setText(chat.m_FirstName);
                                                                } else {
                                                                    helper.userNameView.setText(helper.mUser.FirstName);
                                                                }
                                                                // Refreshes the timeline so other views pick up the
                                                                // new alias.
                                                                EventBus.getBus().post(new RefreshTimeLineEvent());
                                                                Toast.makeText(helper.mActivity, helper.mActivity.getString(R.string.tip_change_success), Toast.LENGTH_SHORT).show();

                                                            } else {
                                                                Toast.makeText(helper.mActivity, helper.mActivity.getString(R.string.tip_operation_failed), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });


                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Cancel closes the dialog without any chain call, so
                                            // a typed alias is dropped.
                                            alertDialog.dismiss();
                                        }
                                    });
                                // Case 5 has no break and falls through here; that is harmless
                                // because default only breaks.
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }
}
