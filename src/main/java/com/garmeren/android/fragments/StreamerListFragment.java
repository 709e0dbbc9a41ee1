/*
 * Lists the streamer ids of one room and lets the user remove entries. The ids shown come from a
 * JSON room entry cached in the "room_item" preferences under gk, which is reread each time
 * ChainUtil.getGroupInfo returns a non-null chat. Tapping one's own entry with a positive id opens
 * a one-option dialog. Choosing that option rebuilds the comma-separated list of remaining ids,
 * submits it through ChainUtil.changeGroupLiveClassRoom and reloads the list on success. The key
 * pvk is read lazily from PersistStorage before either chain call.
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
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.eos.adapter.ProhibitedItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 主播设置
 */
public class StreamerListFragment extends Fragment {
    private RecyclerView listView;
    private Activity mActivity;
    private View contentView;
    private ProhibitedItemListAdapter listAdapter;
    /**
     * Empty until first read from PersistStorage, and stays empty if nothing is stored, since the
     * lookup defaults to an empty string.
     */
    private String pvk;
    private String onChain;
    /**
     * Room key used both in the chain calls and as the preferences key of the cached room entry.
     */
    private String gk;

    /**
     * Reused buffer of the displayed numeric ids; it is cleared and refilled on each reload, then
     * handed to the adapter.
     */
    List<String> chatList = new ArrayList<>();

    /**
     * 主播列表
     *
     * @param onChain EOS链
     * @param gk      room gk
     */
    public static StreamerListFragment newInstance(String onChain, String gk) {
        // onChain and gk are also kept in the arguments, so they are restored if the system
        // recreates the fragment.
        StreamerListFragment fragment = new StreamerListFragment();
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
        // After the system recreates the fragment, the fields set in newInstance are gone, so they
        // are read back from the arguments.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
        }
        // onAttach runs before onCreate, so mActivity is already set; both assign the same host
        // activity.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        // Order matters: initView finds listView, which initData then configures, and initData
        // creates listAdapter, which initListener needs.
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        if (TextUtils.isEmpty(pvk)) {
            // The storage name is the md5 of "eos_keys_" plus the app value, and the entry key is
            // "_user_pvk" plus the account id.
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        // An existing adapter is kept if the view is created again, so its data stays until the
        // next load.
        if (listAdapter == null) {
            listAdapter = new ProhibitedItemListAdapter((FragmentActivity) mActivity);
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);

        loadLiveClassData();
    }

    private void initListener() {
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean isMySelf, final long id, String key) {
                // Only the user's own entry with a positive id offers removal; other taps do
                // nothing.
                if (isMySelf && id > 0) {
                    List<NameValue> options = NameValue.list();
                    options.add(new NameValue(mActivity.getString(R.string.remove_liveclass), 1));
                    OptionListDialog.show((FragmentActivity) mActivity, options, new OptionListDialog.OnOptionActionListener() {
                        @Override
                        public void onOptionSelected(int idx) {
                            // Only an idx of 1 removes; 1 is also the number given to the remove
                            // option.
                            if (idx == 1) {
                                ReMoveMembersForLiveClass(id);
                            }
                        }
                    });
                }
            }
        });

    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
    }


    /**
     * Builds the new streamer list by dropping liveClassId and every non-numeric id from the
     * cached list; for example ["5","7","x","9"] with id 7 gives "5,9". If there is no cached
     * entry, an empty string is submitted.
     */
    private void ReMoveMembersForLiveClass(long liveClassId) {

        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String beanValue = sp.getString(gk, "");
        String streamerId = "";
        if (!TextUtils.isEmpty(beanValue)) {
            Gson gson = new Gson();
            GroupChatItem.ResultBean bean = gson.fromJson(beanValue, GroupChatItem.ResultBean.class);
            if (bean.getStreamer_list() != null && bean.getStreamer_list().size() > 0) {
                for (String id : bean.getStreamer_list()) {
                    if (Util.isLong(id) && !id.equals(String.valueOf(liveClassId))) {
                        // The first kept id starts the string, and later ones are appended after a
                        // comma.
                        if (TextUtils.isEmpty(streamerId))
                            streamerId = id;
                        else
                            streamerId = streamerId + "," + id;
                    }
                }
            }

        }
        // On success the list is reloaded and a success toast shown; otherwise an error toast is
        // shown.
        ChainUtil.changeGroupLiveClassRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),streamerId,gk, pvk, new IDCallback() {
            @Override
            public void callback(boolean ret, String key, String value) {
                if (ret) {
                    loadLiveClassData();
                    Toast.makeText(mActivity, R.string.tip_change_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * load liveclass
     */
    private void loadLiveClassData() {
        // The Chat and comment list passed to the callback are not displayed; a non-null chat only
        // triggers a reread of the cached room entry.
        ChainUtil.getGroupInfo(onChain, gk, pvk, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> list) {
                if (chat != null) {
                    // Reading preferences and updating the adapter happen on the UI thread via
                    // runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences sp = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
                            String beanValue = sp.getString(gk, "");
                            if (!TextUtils.isEmpty(beanValue)) {
                                Gson gson = new Gson();
                                GroupChatItem.ResultBean bean = gson.fromJson(beanValue, GroupChatItem.ResultBean.class);
                                // If the cached entry has no streamer list, the previous list
                                // stays on screen.
                                if (bean.getStreamer_list() != null) {
                                    chatList.clear();
                                    for (String id : bean.getStreamer_list()) {
                                        // Non-numeric ids are skipped, matching the filter used
                                        // when removing.
                                        if (Util.isLong(id))
                                            chatList.add(id);
                                    }
                                    listAdapter.setData(chatList);
                                }
                            }
                        }
                    });
                }

            }
        });
    }

}
