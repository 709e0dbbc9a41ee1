/*
 * Shows the members of a group fetched from the chain and returns the one the user taps to the
 * hosting activity. newInstance stores onChain and gk both in fields and in the argument Bundle,
 * and onCreate reads them back. onCreateView shows a blocking progress dialog and then runs
 * initView, initData and initListener in that order. The order matters: initData binds the
 * RecyclerView that initView looks up, and initListener attaches to the adapter that initData
 * creates. A qualifying tap sets RESULT_OK with "id" and "fname" extras and finishes the activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.MembersChooseItemListAdapter;
import com.garmeren.module.eos.adapter.MembersItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

import java.util.List;

public class SelectAtMemberFragment extends Fragment {
    /**
     * Assigned in both onAttach and onCreate; initData casts it to FragmentActivity, so the host
     * has to be one.
     */
    private Activity mActivity;
    private View contentView;
    private RecyclerView listView;
    private MembersItemListAdapter listAdapter;
    private MembersChooseItemListAdapter listMemberAdapter;
    private ProgressDialog progress;
    /**
     * Loaded lazily and kept for the life of the fragment instance, so storage is read at most
     * once unless the stored value is empty.
     */
    private String pvk;
    private String onChain;
    private String gk;

    /**
     * Arguments are also kept in a Bundle, so they are restored if the system recreates the
     * fragment.
     */
    public static SelectAtMemberFragment newInstance(String onChain, String gk) {
        SelectAtMemberFragment fragment = new SelectAtMemberFragment();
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
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        // The dialog cannot be cancelled; the member callback dismisses it, so that callback must
        // run even on failure, or onDestroyView does when the view goes first.
        progress = ProgressDialog.show(mActivity, null, getString(R.string.please_wait), false, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        super.onDestroyView();
    }

    private void initData() {
        // The storage name is the md5 of "eos_keys_" plus APP, and the entry key appends
        // ACCOUNT_ID; for example, ACCOUNT_ID 42 reads "_user_pvk42". A missing entry yields "",
        // so the lookup repeats on the next call.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage ps = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = ps.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The null checks keep existing adapters, and their data, when only the view is recreated;
        // listView is new each time, which is why it is rebound below.
        if (listAdapter == null) {
            listAdapter = new MembersItemListAdapter((FragmentActivity) mActivity);
            listAdapter.setIsAt(true);
        }
        if (listMemberAdapter == null) {
            listMemberAdapter = new MembersChooseItemListAdapter((FragmentActivity) mActivity);
        }

        LinearLayoutManager ml = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(ml);
        listView.setAdapter(listAdapter);

        // The callback dismisses the dialog before it checks the result, so a failed request also
        // releases the screen.
        ChainUtil.getGroupMembers(onChain, AppConfiguration.get().chainDbDomain, gk, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> list) {
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                // A failed or empty result leaves the adapter untouched, so the list keeps
                // whatever it showed before, initially nothing.
                if (success && list != null && list.size() > 0) {
                    listAdapter.setData(list);
                }
            }
        });
    }

    private void initListener() {
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean isSelect, long uid, String account) {
                // All three checks must pass; for example, a tap with uid 0 or an empty account is
                // ignored, and the picker stays open.
                if (isSelect && uid > 0 && !TextUtils.isEmpty(account)) {
                    Intent intent = new Intent();
                    intent.putExtra("id", uid);
                    intent.putExtra("fname", account);
                    // The caller receives the uid as a long under "id" and the account string
                    // under "fname".
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                }
            }
        });
    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
    }
}
