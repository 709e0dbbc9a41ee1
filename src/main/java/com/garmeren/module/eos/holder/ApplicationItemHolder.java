/*
 * Renders one pending group application as a row: bindData stores the Chat and fetches the
 * applicant's profile to fill in the name and avatar. The more button opens a three-option dialog
 * to view the profile, accept or reject. Accept and reject read a pvk string from a preference
 * store. When it is present they call the matching ChainUtil group-application method with the
 * profile group chat id, the current account id, the applicant's id and the chat's tag_Action. A
 * true result posts RefreshApplicationListEvent so the list reloads, and shows a success toast.
 */
package com.garmeren.module.eos.holder;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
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
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.RefreshApplicationListEvent;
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

public class ApplicationItemHolder extends BaseViewHolder<Chat> {
    private final ImageView moreBtn;
    private final ImageView userIcon;
    private final TextView tvUserName;
    /**
     * The click handlers read this when an option is picked, so they act on whichever applicant
     * the holder shows at that moment, not the one shown when the dialog opened.
     */
    private Chat mChat;
    private Event mProfile;

    public ApplicationItemHolder(View view){
        super(view);
        tvUserName = view.findViewById(R.id.user_name);
        userIcon = view.findViewById(R.id.user_icon);
        moreBtn = view.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values 1, 2 and 3 are what onOptionSelected receives back, so they must stay
                // in step with the branches below.
                NameValue seeProfileType = new NameValue(mActivity.getString(R.string.see_profile),1);
                NameValue AgreeType = new NameValue(mActivity.getString(R.string.Agree),2);
                NameValue rejectType = new NameValue(mActivity.getString(R.string.reject),3);
                List<NameValue> nameValues = new ArrayList<>();
                nameValues.add(seeProfileType);
                nameValues.add(AgreeType);
                nameValues.add(rejectType);
                OptionListDialog.show((FragmentActivity) mActivity,nameValues, new OptionListDialog.OnOptionActionListener() {
                    @Override
                    public void onOptionSelected(int type) {
                        if (type == 1){//see profile
                            ActivityHelper.goProfile(mActivity,mChat.getAccountId());
                        }else if(type ==2){//accept
                            // A dialog that cannot be cancelled blocks further input until the
                            // chain call answers or the pvk turns out to be empty.
                            ProgressDialog progressDialog = ProgressDialog.show(mActivity,null,mActivity.getString(R.string.please_wait),false,false);
                            // The store name is the md5 of "eos_keys_" plus APP, and the entry key
                            // appends ACCOUNT_ID, so each app and account reads its own entry; a
                            // missing entry yields an empty string.
                            SharedPreferences sharedPreferences = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP));
                            String pvk = sharedPreferences.getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
                            if(!TextUtils.isEmpty(pvk)){
                                ChainUtil.AcceptGroupApplicationApi(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(mChat.getAccountId()),mChat.tag_Action, pvk, code -> {
                                    // The dialog is dismissed before the result is checked, so it
                                    // closes on a false result too; in that case no event is
                                    // posted and no toast is shown.
                                    progressDialog.dismiss();
                                    if(code){
                                        EventBus.getBus().post(new RefreshApplicationListEvent());
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();

                                    }
                                });
                            }else{
                                // With an empty pvk nothing is sent and the dialog just closes,
                                // with no message to the user.
                                progressDialog.dismiss();
                            }
                        }else if(type ==3){//reject
                            // Same flow as accept; only the ChainUtil call differs, with the same
                            // arguments in the same order.
                            ProgressDialog progressDialog = ProgressDialog.show(mActivity,null,mActivity.getString(R.string.please_wait),false,false);
                            SharedPreferences sharedPreferences = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP));
                            String pvk = sharedPreferences.getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
                            if(!TextUtils.isEmpty(pvk)){
                                ChainUtil.RejectGroupApplicationApi(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(mChat.getAccountId()),mChat.tag_Action, pvk, code -> {
                                    progressDialog.dismiss();
                                    if(code){
                                        EventBus.getBus().post(new RefreshApplicationListEvent());
                                        Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
    }
    @Override
    public void bindData(Chat chat) {
        // Stored before the request so the UI-thread check below can compare it with the chat this
        // particular request was made for.
        mChat = chat;
        // The profile arrives asynchronously; a reply for a chat this holder no longer shows is
        // ignored.
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(Event event) {
                // mProfile is set for every reply, before the ret and null checks.
                mProfile = event;
                if(ret == 1 && event!=null){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mChat != chat) {
                                return;
                            }
                            // Both the name and the short name for the avatar come from FirstName;
                            // the avatar size follows the icon's layout width.
                            tvUserName.setText(event.FirstName);
                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.FirstName),
                                    Util.getBackgroundColor(event.getAccountId()),userIcon.getLayoutParams().width,userIcon);
                        }
                    });
                }
            }
        });
    }

    /**
     * Left empty: the tile width has no effect on this row.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
