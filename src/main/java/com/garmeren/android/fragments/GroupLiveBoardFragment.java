/*
 * Shows a group's chat messages, fetched through ChainUtil, in a vertical RecyclerView with
 * pull-to-refresh. The same load runs when the view is created, on a pull and on each
 * RefreshLiveBoardEvent from the bus. Each load replaces the whole list with the fetched messages,
 * or empties it when the fetch fails or returns nothing.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.RefreshLiveBoardEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.ChainLiveBoardListAdapter;
import com.garmeren.module.eos.control.OnItemClickListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class GroupLiveBoardFragment extends Fragment {

    private Activity mActivity;
    private String onChain;
    /**
     * Private key read lazily by initData from PersistStorage and kept for later loads. It falls
     * back to an empty string when nothing is stored.
     */
    private String pvk;
    private String gk;
    private View contentView;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshPullDownView;
    private ChainLiveBoardListAdapter listAdapter;
    private List<Chat> datas;

    /**
     * These values are kept in the arguments as well, so they survive if the system recreates the
     * fragment.
     */
    public static GroupLiveBoardFragment newInstance(String onChain, String gk) {
        GroupLiveBoardFragment fragment = new GroupLiveBoardFragment();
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
        mActivity = getActivity();
        // The arguments are read again here because fields set in newInstance are lost when the
        // system recreates the fragment.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_forward_section, container, false);
        // initView must run first: initData uses refreshPullDownView at once, and its callback
        // uses datas and listAdapter.
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        if (TextUtils.isEmpty(pvk)) {
            // The store name is the md5 of "eos_keys_" plus the app value, and the entry key is
            // "_user_pvk" plus the account id.
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        refreshPullDownView.setRefreshing(true);
        ChainUtil.getGroupChatMessageList(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), AppConfiguration.get().chainDbDomain, true, gk, pvk, "-1", "20", new ChainListCallback() {
            @Override
            public void callback(boolean isSuccess, List<Chat> list) {
                refreshPullDownView.setRefreshing(false);
                // A failure, a null list or an empty list all clear the shown messages rather than
                // keeping stale ones.
                if (isSuccess && list != null && list.size() > 0) {
                    datas.clear();
                    datas.addAll(list);
                    listAdapter.setData(datas);
                } else {
                    datas.clear();
                    listAdapter.setData(datas);
                }
            }
        });
    }

    private void initListener() {
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
    }

    private void initView() {
        listView = contentView.findViewById(R.id.list_view);
        refreshPullDownView = contentView.findViewById(R.id.refresh_pull_down_view);
        // The adapter and the data list survive view recreation, so they are created only once and
        // rebound to the new RecyclerView.
        if (listAdapter == null) {
            listAdapter = new ChainLiveBoardListAdapter((FragmentActivity) mActivity);
        }
        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemDelect(Chat chat) {

            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);
        if (datas == null) {
            datas = new ArrayList<>();
        }
    }

    @Subscribe
    public void needRefresh(RefreshLiveBoardEvent ev) {
        initData();
    }

    @Override
    public void onDestroy() {
        // The adapter's own cleanup runs before the bus registration is dropped.
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
