/*
 * Searches for users with ChainUtil and lists the matches, so friends can be picked for
 * invitation. Only submitting a non-empty query starts a search; that search shows a blocking
 * progress dialog and fills the list on success or shows a Snackbar on failure. Any edit to the
 * query text empties the list, so results always belong to the last submitted query.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.SearchMemberAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsFragment extends Fragment {

    private Activity activity;
    private SearchView searchBox;
    private SearchMemberAdapter listAdapter;
    private View contentView;
    private String onChain;
    /**
     * Loaded lazily on the first real search from the same PersistStorage entry used elsewhere,
     * then kept for later searches.
     */
    private String pvk;

    /**
     * onChain is also held as an argument, so it survives fragment recreation.
     */
    public static InviteFriendsFragment newInstance(String onChain) {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        fragment.onChain = onChain;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // onChain is restored from the arguments, since newInstance's direct field assignment does
        // not survive recreation.
        if (getArguments() != null) {
            onChain = getArguments().getString("onChain");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        initView();
        initListener();
        return contentView;
    }

    private void initListener() {
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submission just clears the list without a request.
                if (TextUtils.isEmpty(query)) {
                    listAdapter.setData(new ArrayList<>());
                } else {
                    // Not cancelable, so the user waits until the callback dismisses it on either
                    // outcome.
                    final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.search), false, false);
                    if (TextUtils.isEmpty(pvk)) {
                        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    }
                    ChainUtil.searchUserByKeyword(onChain, AppConfiguration.get().chainDbDomain, pvk, query, new ChainListCallback() {
                        @Override
                        public void callback(boolean isSuccess, List<Chat> data) {
                            progress.dismiss();
                            // On failure, the list keeps whatever it held, which is empty because
                            // the submit followed a text change or an earlier clear.
                            if (isSuccess) {
                                listAdapter.setData(data);
                            } else {
                                Snackbar.make(searchBox, activity.getString(R.string.tip_failed), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // Returning true tells SearchView the query was handled, so it skips its default
                // search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clears the results on each keystroke, so results from an old query never sit
                // under edited text.
                listAdapter.setData(new ArrayList<>());
                return true;
            }
        });
    }

    private void initView() {
        searchBox = contentView.findViewById(R.id.search_box);
        RecyclerView listView = contentView.findViewById(R.id.rcy_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listAdapter = new SearchMemberAdapter(activity);
        // Starts with an empty list so the adapter has data before any search runs.
        listAdapter.setData(new ArrayList<>());
        listView.setAdapter(listAdapter);
    }
}
