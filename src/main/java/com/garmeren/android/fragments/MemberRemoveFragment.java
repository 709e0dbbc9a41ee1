/*
 * Lets the current account check several members of a cached group and remove them in one chain
 * call from the "done" menu action. initData fills a ProhibitedItemListAdapter with the member
 * accounts from the group record cached in "room_item" under gk, leaving out the current account.
 * The click listener keeps the checked member ids in data. onOptionsItemSelected joins them into a
 * comma-separated string without duplicates and passes it to ChainUtil.RemoveGroupMember. On
 * success it removes their topics, posts RefreshApplicationListEvent and goes back.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.RefreshApplicationListEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.ProhibitedItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemberRemoveFragment extends Fragment {
    private Activity mActivity;
    private View contentView;
    /**
     * Ids of checked rows, kept as strings. It stays null until the first click, and duplicates
     * are dropped when the done action builds its string.
     */
    private List<String> data;

    private String gk;
    private String onChain;
    private ProhibitedItemListAdapter listAdapter;
    private RecyclerView listView;
    private String pvk;

    /**
     * The values are also kept in the arguments, so they are restored if the system recreates this fragment.
     */
    public static MemberRemoveFragment newInstance(String onChain,String gk){
        MemberRemoveFragment fragment = new MemberRemoveFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        mActivity = this.getActivity();
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked, and
        // the done action would not exist.
        this.setHasOptionsMenu(true);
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

        contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        initView();
        initData();
        initListener();

        return contentView;
    }

    private void initData() {

        if(TextUtils.isEmpty(pvk)){
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+ AppConfiguration.get().APP)).getString("_user_pvk"+ AppConfiguration.get().ACCOUNT_ID,"");
        }

        // When the view is recreated for the same fragment instance, the existing adapter is
        // reused and keeps its rows.
        if(listAdapter == null){
            listAdapter = new ProhibitedItemListAdapter((FragmentActivity) mActivity);
            listAdapter.setStyle(1);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);

        String groupItem = mActivity.getSharedPreferences("room_item",Context.MODE_PRIVATE).getString(gk,"");
        if(!TextUtils.isEmpty(groupItem)){
            List<GroupChatItem.ResultBean.MembersBean> members = new Gson().fromJson(groupItem,GroupChatItem.ResultBean.class).getMembers();
            List<String> dataList = new ArrayList<>();
            for (GroupChatItem.ResultBean.MembersBean memberObj : members) {
                // The current account is left out by comparing ACCOUNT_ID, as a string, with each
                // member's account.
                if(!String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(memberObj.getAccount())){
                    dataList.add(memberObj.getAccount());
                }
            }
            // If no other member remains, the adapter is given no data.
            if(dataList.size() > 0){
                listAdapter.setData(dataList);
            }
        }
    }

    private void initListener() {
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean ischeck, long memberId,String account) {
                if(MemberRemoveFragment.this.data ==null){
                    MemberRemoveFragment.this.data = new ArrayList<>();
                }
                if(ischeck && memberId > 0){
                    MemberRemoveFragment.this.data.add(String.valueOf(memberId));
                }else {
                    if(memberId > 0){
                        MemberRemoveFragment.this.data.remove(String.valueOf(memberId));
                    }
                }
            }
        });
    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_action_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mActivity.onBackPressed();
        }else if(id == R.id.action_done){
            if(this.data != null && this.data.size() > 0){
                String members = "";
                // Duplicates are dropped by matching whole tokens of the split string. For
                // example, data ["5","15","5"] gives "5,15", because "15" is not equal to "5".
                for (String item1 : MemberRemoveFragment.this.data) {
                    if(!TextUtils.isEmpty(members)){
                        // skip ids already in the comma-separated list
                        if(!Arrays.asList(members.split(",")).contains(item1)){
                            members = members +","+ item1;
                        }
                    }else {
                        members = item1;
                    }
                }

                if(!TextUtils.isEmpty(members)) {
                    // The dialog cannot be cancelled and is dismissed inside the callback whatever
                    // the outcome. On failure the screen stays open with no message.
                    final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                    if(TextUtils.isEmpty(pvk)){
                        pvk = PersistStorage.getStorage(Util.md5("eos_keys_"+AppConfiguration.get().APP)).getString("_user_pvk"+AppConfiguration.get().ACCOUNT_ID,"");
                    }
                    final String finalMembers = members;
                    ChainUtil.RemoveGroupMember(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), members,gk,pvk, new StateCallback() {
                        @Override
                        public void callback(boolean success) {
                            progress.dismiss();
                            if (success) {
                                // The whole comma-separated id string is passed as the account
                                // argument, so every removed member is covered in one snsApi call.
                                removeTopic(finalMembers);
                                EventBus.getBus().post(new RefreshApplicationListEvent());
                                Toast.makeText(mActivity, R.string.remove_success, Toast.LENGTH_SHORT).show();
                                mActivity.onBackPressed();
                            }
                        }
                    });
                }
            }
        }
        // Every item, including the handled ones, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void removeTopic(String accountId) {
        // Same topic format as in MemberAllListFragment; for gk "abc" it gives
        // "group-abc,voip-abc".
        String topic = "group-"+gk+",voip-"+gk;

        EventProxy.getInstance().snsApi("remove", accountId, topic, new CommandCallback() {
            @Override
            public void callback() {
                super.callback();
            }
        });
    }
}
