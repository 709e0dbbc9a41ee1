/*
 * Shows the members of one group in a vertical list, loaded through ChainUtil.getGroupMembers, and
 * lets the group owner act on a member by tapping it. onCreateView first finds the list, then
 * initData reads the pvk value and the group record cached as JSON in the "room_item" preferences
 * under gk, builds the adapter and starts the load, and last initListener attaches the tap
 * handler, which needs the adapter to exist. The cached record's owner, ban_list and streamer_list
 * decide whether a tap opens the options dialog and which options it offers. The chosen option
 * removes the member, rewrites the ban list or extends the streamer list through ChainUtil.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.adapter.GroupMembersListAdapter;
import com.google.gson.Gson;

import java.util.List;

public class MemberAllListFragment extends Fragment {
    private Activity mActivity;
    private View contentView;

    /**
     * Key of this group's cached record in the "room_item" preferences, also passed to every
     * ChainUtil call and to the adapter.
     */
    private String gk;
    /**
     * Passed through unchanged to the adapter and to every ChainUtil call.
     */
    private String onChain;
    private GroupMembersListAdapter listAdapter;
    private RecyclerView listView;
    /**
     * Owner id parsed from the cached group record; it stays null when the record is missing or
     * its owner is not numeric, and then taps on members do nothing.
     */
    private Long hostAccountId;
    /**
     * Loaded lazily from PersistStorage and empty when nothing is stored; goRemoveMembers and
     * AddMembersForLiveClass retry the lookup while it is still empty.
     */
    private String pvk;


    /**
     * onChain and gk are also kept in the arguments, so they are restored if the system
     * recreates this fragment from saved state.
     */
    public static MemberAllListFragment newInstance(String onChain,String gk){
        MemberAllListFragment fragment = new MemberAllListFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments override the fields set in newInstance, and after the system recreates the
     * fragment they are the only source of onChain and gk.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        // onAttach, which runs before onCreate, has already set mActivity; this sets it again from
        // getActivity().
        mActivity = this.getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData gives listView its layout manager
        // and adapter.
        contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        initView();
        initData();
        initListener();

        return contentView;
    }

    private void initData() {
        // The storage name is the md5 of "eos_keys_" plus APP and the key is "_user_pvk" plus
        // ACCOUNT_ID, so each app and account has its own entry; the default is "".
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP)).getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
        }
        // An empty string means no record is cached for gk, which leaves hostAccountId null.
        String groupItem = mActivity.getSharedPreferences("room_item",Context.MODE_PRIVATE).getString(gk,"");
        if(!TextUtils.isEmpty(groupItem)){
            GroupChatItem.ResultBean groupObj = new Gson().fromJson(groupItem,GroupChatItem.ResultBean.class);
            // The isLong check keeps Long.valueOf from throwing on a non-numeric owner value.
            if(Util.isLong(groupObj.getOwner())){
                hostAccountId = Long.valueOf(groupObj.getOwner());
            }
        }


        listAdapter = new GroupMembersListAdapter((FragmentActivity) mActivity);
        listAdapter.setRoomInfo(onChain,gk,2);
        listAdapter.setStyle(1);
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        listView.setLayoutManager(gridLayoutManager);
        listView.setAdapter(listAdapter);

        loadData();
    }

    private void loadData() {
        // Only a successful, non-empty result replaces the adapter's rows, so a failed or empty
        // load leaves the rows already shown.
        ChainUtil.getGroupMembers(onChain, AppConfiguration.get().chainDbDomain, gk, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chats) {
                if(success){
                    if(chats != null && chats.size() > 0){
                        listAdapter.setData(chats,false);
                    }
                }
            }
        });
    }

    private void initListener() {
        listAdapter.setOnItemClickListener(new GroupMembersListAdapter.OnItemClickListener() {
            @Override
            public void onItemDelect(Chat chat) {
                //如果是群主 移除群成员
                if(hostAccountId != null && hostAccountId > 0 && hostAccountId.equals(AppConfiguration.get().ACCOUNT_ID)){
                    doLongClick(chat);
                }
            }
        });
    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
    }

    /**
     * Option 1 (remove) is always offered. With a cached record, option 2 (ban) or 3 (unban) is
     * added depending on whether the member is in ban_list, and option 4 (add streamer) is added
     * unless the member is already in streamer_list. For example, with ban_list ["7","9"], an
     * empty streamer_list and member 9, the dialog shows options 1, 3 and 4. Without a cached
     * record, only option 1 is shown.
     */
    private void doLongClick(final Chat chat) {
        List<NameValue> options = NameValue.list();
        options.add(new NameValue(mActivity.getString(R.string.remove_member), 1));

        String groupItem = mActivity.getSharedPreferences("room_item",Context.MODE_PRIVATE).getString(gk,"");
        if(!TextUtils.isEmpty(groupItem)) {
            GroupChatItem.ResultBean groupObj = new Gson().fromJson(groupItem,GroupChatItem.ResultBean.class);
            if(groupObj.getBan_list() != null && groupObj.getBan_list().size() > 0){
                boolean isContain = false;
                for (String accountId : groupObj.getBan_list()) {
                    // Ids are compared as strings, so the member's account id is turned into a
                    // String before matching ban_list entries.
                    if(accountId != null && accountId.equals(String.valueOf(chat.getAccountId()))) isContain = true;
                }
                if(isContain){
                    options.add(new NameValue(mActivity.getString(R.string.unforbidden_words), 3));
                }else {
                    options.add(new NameValue(mActivity.getString(R.string.forbidden_words), 2));
                }
            }else {
                options.add(new NameValue(mActivity.getString(R.string.forbidden_words), 2));
            }

            if(groupObj.getStreamer_list() != null && groupObj.getStreamer_list().size() > 0){
                boolean isContain = false;
                for (String accountId : groupObj.getStreamer_list()) {
                    if(accountId != null && accountId.equals(String.valueOf(chat.getAccountId()))) isContain = true;
                }
                if(!isContain){
                    options.add(new NameValue(mActivity.getString(R.string.add_liveclass), 4));
                }
            }else {
                options.add(new NameValue(mActivity.getString(R.string.add_liveclass), 4));
            }
        }

        OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                if(id == 1){
                    // The owner's own row offers removal too, so removing oneself is caught here
                    // and shown as a toast.
                    if(chat.getAccountId().equals(AppConfiguration.get().ACCOUNT_ID)){
                        Toast.makeText(mActivity,mActivity.getString(R.string.tip_can_not_remove),Toast.LENGTH_SHORT).show();
                    }else {
                        goRemoveMembers(chat);
                    }
                }else if(id == 2){
                    // The new ban list starts with the member and then appends every numeric
                    // ban_list entry. For example, member 5 and ban_list ["7","x","9"] give
                    // "5,7,9".
                    String accounts = String.valueOf(chat.getAccountId());
                    String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
                    if (!TextUtils.isEmpty(groupItem)) {
                        GroupChatItem.ResultBean groupObj = new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class);
                        if(groupObj.getBan_list() != null && groupObj.getBan_list().size() > 0){
                            for (String accountId : groupObj.getBan_list()) {
                                if(Util.isLong(accountId)) accounts = accounts + "," + accountId;
                            }
                        }
                    }
                    //加入禁言成员中
                    ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID),accounts,false,gk,pvk, new IDCallback() {
                        @Override
                        public void callback(boolean success, String id1, String errmsg) {
                            if (success) {
                                // The result of this call is not handled, because the ChatCallback
                                // is empty.
                                ChainUtil.getGroupInfo(onChain, gk,pvk , new ChatCallback(){
                                });
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else if(id == 3){
                    // The ban list is rebuilt without the tapped member. For example, ban_list
                    // ["5","7","9"] with member 7 gives "5,9". If the member was the only entry,
                    // accounts stays "".
                    String accounts = "";
                    String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
                    if (!TextUtils.isEmpty(groupItem)) {
                        GroupChatItem.ResultBean groupObj = new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class);
                        if(groupObj.getBan_list() != null && groupObj.getBan_list().size() > 0){
                            for (String accountId : groupObj.getBan_list()) {
                                if(Util.isLong(accountId)){
                                    if(!accountId.equals(String.valueOf(chat.getAccountId()))){
                                        if(TextUtils.isEmpty(accounts)){
                                            accounts = accountId;
                                        }else {
                                            accounts = accounts + "," + accountId;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //从禁言成员中移除
                    ChainUtil.changeGroupSilentRoom(onChain, false, String.valueOf(AppConfiguration.get().ACCOUNT_ID),accounts,false,gk,pvk, new IDCallback() {
                        @Override
                        public void callback(boolean success, String id1, String errmsg) {
                            if (success) {
                                ChainUtil.getGroupInfo(onChain, gk,pvk , new ChatCallback(){
                                });
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else if(id == 4){
                    AddMembersForLiveClass(chat);
                }
            }
        });
    }

    /**
     * The progress dialog cannot be cancelled and is dismissed only inside the callback. On
     * failure nothing else happens. On success the member's topics are removed, the member list is
     * reloaded and getGroupInfo is called.
     */
    private void goRemoveMembers(final Chat chat) {
        final ProgressDialog progress = ProgressDialog.show(mActivity,null,mActivity.getString(R.string.please_wait),false,false);
        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }
        ChainUtil.RemoveGroupMember(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), String.valueOf(chat.getAccountId()), gk,pvk, new StateCallback() {
            @Override
            public void callback(boolean success) {
                progress.dismiss();
                if (success){
                    removeTopic(String.valueOf(chat.getAccountId()));
                    Toast.makeText(mActivity, R.string.remove_success, Toast.LENGTH_SHORT).show();
                    loadData();
                    loadLiveClassData();
                }
            }
        });
    }

    private void removeTopic(String accountId) {
        // For gk "abc" the topic string is "group-abc,voip-abc"; both entries go to snsApi in one
        // "remove" command.
        String topic = "group-"+gk+",voip-"+gk;
        EventProxy.getInstance().snsApi("remove", accountId, topic, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }


    /**
     * 添加直播者
     */
    private void AddMembersForLiveClass(final Chat chat){

        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
        }

        // The streamer list starts with the tapped member and then appends every numeric
        // streamer_list entry. For example, member 5 and streamer_list ["8"] give "5,8". Option 4
        // is offered only when the member is not already listed.
        String members = String.valueOf(chat.getAccountId());
        String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
        if(!TextUtils.isEmpty(groupItem)){
            GroupChatItem.ResultBean result = new Gson().fromJson(groupItem,GroupChatItem.ResultBean.class);
            if(result.getStreamer_list() != null && result.getStreamer_list().size() > 0){
                for (String memberId : result.getStreamer_list()) {
                    if(Util.isLong(memberId)){
                        members = members + "," + memberId;
                    }
                }
            }
        }
        ChainUtil.changeGroupLiveClassRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),members,gk,pvk, new IDCallback() {
            @Override
            public void callback(boolean success, String id1, String errmsg) {
                if (success) {
                    loadLiveClassData();

                    Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Calls getGroupInfo with an empty ChatCallback, so nothing in this fragment uses the result.
     */
    private void loadLiveClassData() {
        ChainUtil.getGroupInfo(onChain, gk,pvk , new ChatCallback(){
        });
    }
}
