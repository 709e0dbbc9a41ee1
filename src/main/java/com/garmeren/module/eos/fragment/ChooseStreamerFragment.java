/*
 * Lists the group's member accounts from the cached room_item JSON and records ticked accounts in
 * selected. On done it sends them comma-joined to ChainUtil.changeGroupLiveClassRoom, together
 * with this account, the group key and the pvk value. A blocking progress dialog covers the
 * request. The callback is moved to the UI thread to close the dialog, then the screen finishes on
 * success or shows an error toast on failure. The host must be a DefaultActivity, since onCreate
 * casts to it.
 */
package com.garmeren.module.eos.fragment;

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
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.ProhibitedItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the group owner tick the members who stream in the group's live class; "done" sends them
 * as the group's new streamer list. The members come from the "room_item" entry keyed by gk.
 */
public class ChooseStreamerFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and later callbacks can use it.
     */
    private Activity mActivity;
    private String onChain;
    private String gk;
    private String title;
    /**
     * Loaded on the first done and reused afterwards.
     */
    private String pvk;
    private ProhibitedItemListAdapter listAdapter;
    /**
     * Account ids as strings, each at most once, in the order they were ticked.
     */
    private List<String> selected = new ArrayList<>();

    public static ChooseStreamerFragment newInstance(String onChain, String gk, String title, long fid, String names) {
        ChooseStreamerFragment fragment = new ChooseStreamerFragment();
        // Fields are set directly for immediate use. The same values also go into the arguments,
        // so a recreated fragment restores them in onCreate.
        fragment.onChain = onChain;
        fragment.gk = gk;
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            title = args.getString("title");
        }
        // Without this, the done item from onCreateOptionsMenu would not show.
        setHasOptionsMenu(true);
        ((DefaultActivity) mActivity).setActionBarTitle(title);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        listAdapter = new ProhibitedItemListAdapter((FragmentActivity) mActivity);
        listAdapter.setStyle(1);
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean checked, long accountId, String name) {
                // Removing first keeps each id once: ticking 42 twice leaves a single 42, and
                // unticking removes it.
                selected.remove(String.valueOf(accountId));
                if (checked) {
                    selected.add(String.valueOf(accountId));
                }
            }
        });
        listView.setAdapter(listAdapter);

        // An empty or missing entry leaves the list empty, so nothing can be ticked.
        String groupItem = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE).getString(gk, "");
        if (!TextUtils.isEmpty(groupItem)) {
            List<String> members = new ArrayList<>();
            // The JSON is parsed as ResultBean and only each member's account is kept, so accounts
            // 12 and 34 give rows 12 and 34.
            for (GroupChatItem.ResultBean.MembersBean member : new Gson().fromJson(groupItem, GroupChatItem.ResultBean.class).getMembers()) {
                members.add(member.getAccount());
            }
            listAdapter.setData(members);
        }
        return contentView;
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
        } else if (id == R.id.action_done && !selected.isEmpty()) {
            if (TextUtils.isEmpty(pvk)) {
                // Read from a storage named by the MD5 of eos_keys_ plus the APP value, under a
                // key that includes this account id. It is empty when absent.
                pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
            }
            // Not cancelable, so the screen stays blocked until the callback dismisses the dialog.
            final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
            // Example: ticking 12 and then 34 sends 12,34.
            ChainUtil.changeGroupLiveClassRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), TextUtils.join(",", selected), gk, pvk, new IDCallback() {
                @Override
                public void callback(final boolean success, String id, String error) {
                    // The callback may arrive off the UI thread, and the dialog, toasts and finish
                    // must run on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            if (success) {
                                Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                                mActivity.finish();
                            } else {
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }
}
