/*
 * Renders a recalled or blocked chat message as a system tip row in a list. bindData picks the tip
 * from the message Type. Type 103 reads cached room JSON from the room_item preferences to choose
 * between two block tips. Every other type fetches the sender's profile asynchronously and fills
 * in the tip on the UI thread. When the current user recalled their own message, the parsed body
 * is kept in eosHotNewsBean so the click listener can post its description for re-editing within
 * three minutes. Other senders are named from the contacts_item alias list, then the room member
 * list via loadRecallInfo, then the profile's first name.
 */
package com.garmeren.module.eos.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.ContactAliasCommon;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.GroupRoomMessageEditEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.google.gson.Gson;

import java.util.List;

public class ChainRecallChatViewHolder extends BaseViewHolder<Chat> {

    public TextView textView;
    private final FontTextView timeContentView;
    private final TextView textTipView;
    /**
     * Set first in bindData; loadRecallInfo reads tag_Action and the sender's account id from it
     * rather than taking them as parameters.
     */
    private Chat mData;
    /**
     * Parsed body of the current user's recalled message, filled in by the profile callback; the
     * click listener does nothing while it is null or its description is empty.
     */
    private EosHotNewsBean eosHotNewsBean;

    public ChainRecallChatViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text_content_view);
        timeContentView = itemView.findViewById(R.id.time_content_view);
        textTipView = itemView.findViewById(R.id.text_tip_view);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eosHotNewsBean != null && !TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                    // Posts the recalled text on the shared bus; this holder does not handle the
                    // event itself.
                    EventBus.getBus().post(new GroupRoomMessageEditEvent(0, eosHotNewsBean.getDescription()));
                }
            }
        });
    }

    @Override
    public void setTileWidth(int itemWidth) {

    }

    @Override
    public void bindData(final Chat data) {
        mData = data;
        // Reset on every bind because the row view is reused; only the own-recall path in the
        // callback can make it visible again.
        textView.setVisibility(View.GONE);
        // Type 103 is decided synchronously from cached data; no profile lookup is made on this
        // path.
        if (mData.Type == 103){
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
            // The room cache is keyed by the message's tag_Action; a missing key yields the empty
            // default and falls through to the generic block tip.
            String string = sharedPreferences.getString(mData.tag_Action, "");
            if (!TextUtils.isEmpty(string)){
                Gson gson = new Gson();
                GroupChatItem.ResultBean resultBean = gson.fromJson(string, GroupChatItem.ResultBean.class);
                // Owner is stored as a string, so the numeric account id is converted before
                // comparing; a match shows tip_block_data instead of tip_block_message.
                if (resultBean.getOwner().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                    textTipView.setText(mActivity.getString(R.string.tip_block_data));
                }else {
                    textTipView.setText(mActivity.getString(R.string.tip_block_message));
                }
            }else {
                textTipView.setText(mActivity.getString(R.string.tip_block_message));
            }
        }else {
            // Provisional tip set before the lookup returns, so the user's own recall is not blank
            // meanwhile; for other senders the tip stays empty until a name is found.
            if (data.getAccountId() != null && data.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)) {
                textTipView.setText(mActivity.getString(R.string.tip_recall_message));
            } else {
                textTipView.setText(null);
            }

            if (data.getAccountId() != null){
                UserProxy.getInstance().getProfile(data.getAccountId(), new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result is also dropped unless ret is 1 and an event came
                                // back, leaving the provisional tip in place.
                                if (ret == 1 && event != null && data == mData){
                                    // data is the captured parameter, not mData. If the row is
                                    // rebound before the callback arrives, this callback is
                                    // ignored.
                                    if (data.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                                        textTipView.setText(mActivity.getString(R.string.tip_recall_message));
                                        if (!TextUtils.isEmpty(data.Message) && ChainUtil.isJson(data.Message)){
                                            Gson gson = new Gson();
                                            eosHotNewsBean = gson.fromJson(data.Message, EosHotNewsBean.class);
                                            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())){
                                                long current = System.currentTimeMillis();
                                                // CreateTime is in seconds, so the current millis
                                                // are divided by 1000 first; a message created 200
                                                // seconds ago gives 200 > 180 and the re-edit link
                                                // stays hidden, while one at 120 seconds shows it.
                                                long time = current / 1000 - data.CreateTime;
                                                if (time > 3 * 60) {
                                                    textView.setVisibility(View.GONE);
                                                } else {
                                                    textView.setVisibility(View.VISIBLE);
                                                }
                                            }else {
                                                textView.setVisibility(View.GONE);
                                            }
                                        }else {
                                            textView.setVisibility(View.GONE);
                                        }
                                    }else {
                                        // Cleared so the emptiness check after the alias loop can
                                        // tell whether any name was applied.
                                        textTipView.setText(null);
                                        //查找别名
                                        SharedPreferences contacts_item = mActivity.getSharedPreferences("contacts_item", Context.MODE_PRIVATE);
                                        // The alias list is stored under the current user's
                                        // account id, not the sender's.
                                        String string = contacts_item.getString(String.valueOf(AppConfiguration.get().ACCOUNT_ID), "");
                                        if (!TextUtils.isEmpty(string)) {
                                            Gson gson = new Gson();
                                            ContactAliasCommon aliasCommon = gson.fromJson(string, ContactAliasCommon.class);
                                            List<ContactAliasCommon.ResultBean> result = aliasCommon.getResult();
                                            for (ContactAliasCommon.ResultBean resultBean : result) {
                                                // Ids are compared as strings; the first matching
                                                // entry ends the loop whether or not it has an
                                                // alias.
                                                if (String.valueOf(data.getAccountId()).equals(resultBean.getId())) {
                                                    if (!TextUtils.isEmpty(resultBean.getAlias())) {
                                                        textTipView.setText(resultBean.getAlias() + " " + mActivity.getString(R.string.tip_recall_other));
                                                    } else {
                                                        loadRecallInfo(event);
                                                    }
                                                    break;
                                                }
                                            }
                                            // Catches the case where no alias entry matched the
                                            // sender; if loadRecallInfo already ran inside the
                                            // loop, the text is normally set and this is skipped.
                                            if (TextUtils.isEmpty(textTipView.getText())) {
                                                loadRecallInfo(event);
                                            }
                                        } else {
                                            loadRecallInfo(event);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        // Only a ModifyTime of -1 shows the time label; CreateTime seconds are scaled to
        // milliseconds for the formatter, so 60 becomes 60000.
        if (data.ModifyTime == -1) {
            timeContentView.setVisibility(View.VISIBLE);
            timeContentView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime * 1000));
        } else {
            timeContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Last fallback for another sender's name: room member alias first, then the profile's first
     * name. It writes to views, so it runs only from the UI-thread callback after the rebind guard
     * has passed.
     */
    private void loadRecallInfo(Event event){
        //没有别名
        SharedPreferences room_item = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String string = room_item.getString(mData.tag_Action, "");
        if (!TextUtils.isEmpty(string)) {
            Gson gson = new Gson();
            GroupChatItem.ResultBean resultBean = gson.fromJson(string, GroupChatItem.ResultBean.class);
            // Only the first member whose account matches the sender is used; if none matches, the
            // tip is left empty.
            for (GroupChatItem.ResultBean.MembersBean membersBean : resultBean.getMembers()) {
                if (String.valueOf(mData.getAccountId()).equals(membersBean.getAccount())) {
                    if (TextUtils.isEmpty(membersBean.getAlias())){
                        textTipView.setText(event.FirstName + " " + mActivity.getString(R.string.tip_recall_other));
                    }else {
                        textTipView.setText(membersBean.getAlias() + " " + mActivity.getString(R.string.tip_recall_other));
                    }
                    break;
                }
            }
        } else {
            textTipView.setText(event.FirstName + " " + mActivity.getString(R.string.tip_recall_other));
        }
        // Hides the re-edit link, since this path only handles other people's recalls.
        textView.setVisibility(View.GONE);
    }
}
