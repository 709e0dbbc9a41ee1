/*
 * Shows the member ids banned in one group chat and lets the user lift a single ban. The group is
 * read as JSON from the "room_item" preferences under the key gk. Its ban list fills the adapter.
 * Tapping an entry opens a one-option dialog. That option re-reads the same stored group, rebuilds
 * the ban list without the tapped id and submits it through ChainUtil.changeGroupSilentRoom. On
 * success it requests fresh group info and closes the host activity. onCreateView must call
 * initView, then initData, then initListener, because each step uses what the one before it
 * created.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.adapter.ProhibitedItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;
import com.google.gson.Gson;

import java.util.List;

public class ProhibitedListFragment extends Fragment{
    private Activity mActivity;
    private View contentView;
    private RecyclerView listView;
    private ProhibitedItemListAdapter listAdapter;
    private String onChain;
    private String pvk;
    private String gk;

    /**
     * The values go both into the fields and into the arguments Bundle. When the system recreates
     * the fragment, only the arguments survive, and onCreate restores the fields from them.
     */
    public static ProhibitedListFragment newInstance(String onChain,String gk){
        ProhibitedListFragment fragment = new ProhibitedListFragment();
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
        if (getArguments() != null) {
            onChain = getArguments().getString("onChain");
            gk = getArguments().getString("gk");
        }
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    /**
     * onAttach runs before onCreate, so mActivity is already set when onCreate assigns it again
     * from getActivity().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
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

    /**
     * Loads pvk only once per instance. It comes from a PersistStorage named by the md5 of
     * "eos_keys_" plus APP, under "_user_pvk" plus ACCOUNT_ID, and is an empty string when nothing
     * is stored.
     */
    private void initData() {
        if(TextUtils.isEmpty(pvk)){
            PersistStorage persistStorage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = persistStorage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The adapter is kept across view recreation, so rows set earlier stay when no ban list is
        // found below.
        if(listAdapter == null){
            listAdapter = new ProhibitedItemListAdapter((FragmentActivity) mActivity);
        }
        LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(listAdapter);

        // An empty string means no cached group, and the list is then left as it is; a ban list
        // that is null or empty is skipped the same way.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String selectString = sharedPreferences.getString(gk,"");

        if(!TextUtils.isEmpty(selectString)){
            GroupChatItem.ResultBean item = new Gson().fromJson(selectString, GroupChatItem.ResultBean.class);
            if(item.getBan_list()!=null && item.getBan_list().size()>0){
                List<String> banIdList = item.getBan_list();
                listAdapter.setData(banIdList);
            }
        }
    }

    private void initListener() {
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener(){
            @Override
            public void click(boolean type, long id, String name) {
                // Only rows reported with type true and a positive id offer the unban option. Taps
                // with id 0 or below do nothing.
                if(type && id > 0 ){
                    List<NameValue> optionList = NameValue.list();
                    optionList.add(new NameValue(mActivity.getString(R.string.unforbidden_words), 1));
                    OptionListDialog.show((FragmentActivity)mActivity, optionList, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int actionId) {
                            if(actionId==1){
                                // The ban list is read again from preferences here, not from the
                                // adapter, so the submitted list matches what is stored for gk at
                                // tap time.
                                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                                String selectString = sharedPreferences.getString(gk,"");
                                String banIds = "";
                                if (!TextUtils.isEmpty(selectString)) {
                                    GroupChatItem.ResultBean item = new Gson().fromJson(selectString, GroupChatItem.ResultBean.class);
                                    if (item.getBan_list() != null && item.getBan_list().size() > 0) {
                                        // Builds a comma-separated string of every numeric id
                                        // except the tapped one. Example: ["12","34","x","56"]
                                        // with id 34 gives "12,56". If the tapped id was the only
                                        // entry, banIds stays empty.
                                        for (String banId : item.getBan_list()) {
                                            if (Util.isLong(banId)) {
                                                if(!banId.equals(String.valueOf(id))){
                                                    if (TextUtils.isEmpty(banIds)) {
                                                        banIds = banId;
                                                    } else {
                                                        banIds = banIds + "," + banId;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The current account id, gk and pvk go along with the rebuilt
                                // list, so the removed id is left out of what is sent.
                                ChainUtil.changeGroupSilentRoom(onChain,false, String.valueOf(AppConfiguration.get().ACCOUNT_ID), banIds,false,
                                        gk, pvk, new IDCallback() {
                                            @Override
                                            public void callback(boolean ok, String msg, String data) {
                                                // On success, group info is requested again, a toast
                                                // is shown and the host activity is finished. On
                                                // failure, only an error toast appears and the
                                                // stored list is not touched.
                                                if(ok){
                                                    ChainUtil.getGroupInfo(onChain,gk, pvk, new ChatCallback());
                                                    Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                                                    mActivity.finish();
                                                }else{
                                                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * listView must exist before initData attaches the layout manager and adapter to it.
     */
    private void initView() {
        listView = contentView.findViewById(R.id.list_view);
    }
}
