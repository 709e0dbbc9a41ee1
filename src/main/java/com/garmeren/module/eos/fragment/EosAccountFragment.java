/*
 * Shows the chain account names linked to a key kept on the device, loading them when the view is
 * created and again on pull-to-refresh. initData reads the stored pvk and turns it into puk with
 * ChainUtil.getPublicKey. It then asks ChainUtil.getKeyAccounts for the names linked to puk and
 * hands them to the adapter. If that lookup succeeds with no names but a configured account name
 * exists, the name is signed with pvk and sent with puk through UserProxy.updateProfile; a return
 * of 1 makes that single name the list. The first load shows a progress dialog, while refreshes
 * use the swipe indicator.
 */
package com.garmeren.module.eos.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.EosAccountAdapter;

import java.util.ArrayList;
import java.util.List;

public class EosAccountFragment extends Fragment {
    /**
     * Set in onAttach and again in onCreateView, then used as the context for the dialog, the
     * toast, the adapter and finish().
     */
    private FragmentActivity activity;
    private View contentView;
    private SwipeRefreshLayout refreshPullDownView;
    private RecyclerView listView;
    private EosAccountAdapter adapter;
    /**
     * Created only on a non-refresh load, and reused while it is still showing, so repeated first
     * loads do not stack dialogs.
     */
    private ProgressDialog progress;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public EosAccountFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    public static EosAccountFragment newInstance() {
        EosAccountFragment fragment = new EosAccountFragment();
        Bundle bundle = new Bundle();
        // The bundle is empty; the arguments exist but carry no values.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_eos_account, container, false);
        activity = getActivity();
        init();
        return contentView;
    }

    /**
     * initView must run first, because initListener and initData both use refreshPullDownView and
     * the adapter that it sets up.
     */
    private void init() {
        initView();
        initListener();
        initData(false);
    }

    private void initListener(){
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData(true);
            }
        });
    }

    private void initData(boolean isRefresh) {
        // The storage name is the md5 of the prefix plus APP, and the key adds ACCOUNT_ID;
        // EosBotItemDetailFragment reads pvk the same way.
        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
        String pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        // With no stored pvk there is nothing to look up, so the hosting activity is closed and
        // nothing is loaded.
        if (TextUtils.isEmpty(pvk)) {
            activity.finish();
        } else {
            if (!isRefresh) {
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(activity, null, getString(R.string.wait_load), false, false);
                }
            }
            // Each step starts inside the callback of the step before it, so the calls run in a
            // fixed order: derive puk, list the accounts, then optionally sign and update the
            // profile.
            ChainUtil.getPublicKey(pvk, new PublicKeyCallback() {
                @Override
                public void callback(boolean success, final String puk) {
                    if (success) {
                        ChainUtil.getKeyAccounts(puk, new KeyAccountCallback() {
                            @Override
                            public void callback(boolean isSuccess, List<String> list) {
                                // Closes whichever indicator this mode opened: the dialog for the
                                // first load, the swipe spinner for a refresh.
                                if (!isRefresh) {
                                    progress.dismiss();
                                } else {
                                    refreshPullDownView.setRefreshing(false);
                                }
                                if (isSuccess) {
                                    // A non-empty result replaces the adapter's list. An empty or
                                    // null result leaves the current list in place and falls
                                    // through to the fallback below.
                                    if (list != null && list.size() > 0) {
                                        adapter.setData(list);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // The fallback runs only when an account name is
                                        // configured; otherwise the list stays empty.
                                        if (!TextUtils.isEmpty(AppConfiguration.get().EOS_ACCOUNT_NAME)){
                                            ChainUtil.sign(AppConfiguration.get().EOS_ACCOUNT_NAME, pvk, new SignChainCallback() {
                                                @Override
                                                public void callback(boolean isSuccess, final Sign sign) {
                                                    if (isSuccess) {
                                                        // The profile update carries three pairs: the
                                                        // signature under "password", puk under "email2" and
                                                        // the app id under "app".
                                                        List<NameValue> list=NameValue.list();
                                                        list.add(new NameValue("password",sign.getSignature()));
                                                        list.add(new NameValue("email2",puk));
                                                        list.add(new NameValue("app", AppConfiguration.get().APP));
                                                        UserProxy.getInstance().updateProfile(list, new BaseCallback() {
                                                            @Override
                                                            public void callback() {
                                                                // Only a ret of 1 changes the list. The change is
                                                                // posted to the UI thread because adapter updates
                                                                // must run there.
                                                                if (ret == 1) {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            List<String> list = new ArrayList<>();
                                                                            list.add(AppConfiguration.get().EOS_ACCOUNT_NAME);
                                                                            adapter.setData(list);
                                                                            adapter.notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }else {
                                    Toast.makeText(activity,"error,please try again",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // When puk cannot be derived: a refresh with no dialog showing only stops
                        // the swipe spinner, and every other case dismisses the dialog.
                        if (isRefresh && (progress == null || !progress.isShowing())) {
                            refreshPullDownView.setRefreshing(false);
                        } else {
                            progress.dismiss();
                        }
                    }
                }
            });
        }

    }

    private void initView() {
        refreshPullDownView = contentView.findViewById(R.id.refresh_pull_down_view);
        listView = contentView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // The adapter is created once and kept if the view is rebuilt, but its data is reset to an
        // empty list each time.
        if (adapter == null){
            adapter = new EosAccountAdapter(activity);
        }
        adapter.setData(new ArrayList<String>());
        listView.setAdapter(adapter);

    }
}
