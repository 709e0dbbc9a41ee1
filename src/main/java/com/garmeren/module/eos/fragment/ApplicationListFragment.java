/*
 * Loads a list of Chat entries through ChainUtil.getGroupApplicationList and shows it in a
 * pull-to-refresh list. onCreateView inflates the layout, registers on the event bus, binds the
 * views, runs the first load and hooks up the refresh gesture; the bus registration is removed in
 * onDestroy. Every load, whether from first display, a pull or a RefreshApplicationListEvent, goes
 * through initData. It passes onChain, the configured chain DB domain, gk and pvk, and its
 * callback stops the spinner and hands any returned list to the adapter.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.garmeren.android.events.RefreshApplicationListEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.ApplicationItemListAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListFragment extends Fragment {
    private Activity mActivity;

    private SwipeRefreshLayout refreshPullDownView;
    private ApplicationItemListAdapter listAdapter;
    private View contentView;
    private List<Chat> datas;

    private String onChain;

    private String gk;

    /**
     * Empty until initData first reads it from persistent storage; later loads reuse the value.
     */
    private String pvk;

    /**
     * Arguments are also kept in a Bundle, so they are restored if the system recreates the
     * fragment.
     */
    public static ApplicationListFragment newInstance(String onChain,String gk) {
        ApplicationListFragment fragment = new ApplicationListFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set by newInstance are lost when the system recreates the fragment with its
        // no-argument constructor, so they are read back from the arguments here.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        setHasOptionsMenu(true);
        // onAttach runs before onCreate and has already set mActivity from the context, so this
        // assigns it again from getActivity.
        mActivity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_forward_section, container, false);
        // Registration lets needRefresh receive RefreshApplicationListEvent; onDestroy removes it.
        EventBus.getBus().register(this);
        // initView must run first, since initData and initListener both use refreshPullDownView
        // and the adapter that it sets up.
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        // Storage is looked up only while pvk is empty; its name is an MD5 of a prefix plus the
        // APP setting, the value is kept per account ID, and "" is the fallback when nothing is
        // stored.
        if (TextUtils.isEmpty(pvk)){
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID,"");
        }
        ChainUtil.getGroupApplicationList(onChain, AppConfiguration.get().chainDbDomain, gk, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean data, List<Chat> callback) {
                // The spinner is turned off on every result, whether or not the load succeeded.
                if (refreshPullDownView.isRefreshing()) {
                    refreshPullDownView.setRefreshing(false);
                }
                // When the load fails or returns null, the adapter is not touched and keeps its
                // current rows.
                if (data && callback != null) {
                    listAdapter.setData(callback);
                }
            }
        });
    }

    private void initListener() {
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is set on before reloading; the callback in initData turns it off
                // again.
                refreshPullDownView.setRefreshing(true);
                initData();
            }
        });
    }

    private void initView() {
        RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        // The adapter is kept in a field, so when the view is created again the same adapter
        // instance is attached to the new RecyclerView.
        if (listAdapter == null) {
            listAdapter = new ApplicationItemListAdapter((FragmentActivity) mActivity);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(listAdapter);
        if (datas == null){
            datas = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void needRefresh(RefreshApplicationListEvent event){
        initData();
    }
}
