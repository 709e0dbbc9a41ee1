/*
 * Lists chats fetched from the chain in a pull-to-refresh list and forwards a chosen set of
 * messages to the chat the user taps. The source flag, group key, message ids and combine flag
 * arrive through newInstance and are restored from the arguments in onCreate. initData fetches the
 * rows through ChainUtil.getList and runs again on each swipe. goForward asks for confirmation,
 * calls ChainUtil.forwardCombine and finishes the host activity on success. Both paths load the
 * private key into pvk lazily from PersistStorage and keep it for later calls.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.GroupRoomChangedEvent;
import com.garmeren.android.events.RefreshTimeLineEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.GroupItemListAdapter;

import java.util.List;

public class CombineForwardFragment extends Fragment{
    private View contentView;
    private SwipeRefreshLayout refreshPullDownView;
    private GroupItemListAdapter listAdapter;
    Activity mActivity;
    private String onChain;
    private String gk;
    private String messageIds;
    private Boolean isCombine;
    /**
     * Private key, loaded on first need. An empty value means it is not loaded yet, so initData
     * and goForward repeat the storage read until it gives a non-empty string.
     */
    private String pvk;

    /**
     * Fields are set by newInstance and kept in the arguments as well, so a fragment the system
     * recreates reads them back in onCreate.
     */
    public CombineForwardFragment(){ }

    /**
     * isCombine must be non-null. putBoolean takes a primitive, so a null Boolean throws
     * NullPointerException when unboxed.
     */
    public static CombineForwardFragment newInstance(String onChain, String gk, String messageIds, Boolean isCombine) {
        CombineForwardFragment contentFragment = new CombineForwardFragment();
        contentFragment.onChain = onChain;
        contentFragment.gk = gk;
        contentFragment.messageIds = messageIds;
        contentFragment.isCombine = isCombine;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        args.putString("messageIds", messageIds);
        args.putBoolean("isCombine", isCombine);
        contentFragment.setArguments(args);
        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            messageIds = args.getString("messageIds");
            // getBoolean returns false when the key is absent.
            isCombine = args.getBoolean("isCombine");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_forward_section, container, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        // The spinner is shown before the request and cleared in the callback whatever the
        // outcome.
        refreshPullDownView.setRefreshing(true);
        if (TextUtils.isEmpty(pvk)) {
            // The storage name is the MD5 of "eos_keys_" plus the app id, and the key is
            // "_user_pvk" followed by the account id. A missing entry gives an empty string.
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The result comes back through a callback, and its body is posted with runOnUiThread
        // because it touches the refresh view and the adapter.
        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0, false, AppConfiguration.get().EOS_ACCOUNT_NAME, null, null,
                "[]", pvk, AppConfiguration.get().profileGroupChatId, 2, 15,0, "", true,"60", "0", 300,
                new ChainListCallback() {
                    @Override
                    public void callback(boolean isOk, List<Chat> chats) {
                        mActivity.runOnUiThread(() -> {
                            refreshPullDownView.setRefreshing(false);
                            // On failure or a null list the previous rows stay. Only a successful
                            // non-null result replaces them.
                            if (isOk) {
                                if (chats != null) {
                                    listAdapter.setData(chats);
                                }
                            }
                        });;
                    }
                });
    }

    private void initListener() {
        // Each swipe reruns initData, which fetches again with the same parameters and the cached
        // pvk.
        refreshPullDownView.setOnRefreshListener(this::initData);
    }

    private void initView() {
        RecyclerView listView = contentView.findViewById(R.id.list_view);
        refreshPullDownView = contentView.findViewById(R.id.refresh_pull_down_view);
        // The adapter is created once per fragment instance and kept when the view is rebuilt, so
        // only the RecyclerView is bound again.
        if (listAdapter == null) {
            listAdapter = new GroupItemListAdapter((FragmentActivity) mActivity);
            // A tap passes that row's chat to goForward, and its tag_Action becomes the forwarding
            // target.
            listAdapter.setRecyclerItemClickListener(chat -> goForward(chat));
        }
        listView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));
        listView.setAdapter(listAdapter);
    }

    private void goForward(Chat chat) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(R.string.tip_forward)
                .setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                .setPositiveButton(R.string.send, (dialog12, which) -> {
                    dialog12.dismiss();
                    if (TextUtils.isEmpty(pvk)){
                        PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    }
                    // The progress dialog cannot be cancelled by the user; the callback dismisses
                    // it on either outcome.
                    ProgressDialog dialog2 = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                    // Forwards messageIds from the onChain source to the tapped chat's tag_Action
                    // for the current account, passing pvk and the combine flag.
                    ChainUtil.forwardCombine(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                            pvk, chat.tag_Action, messageIds, isCombine, new IDCallback() {
                                @Override
                                public void callback(boolean isOk) {
                                    dialog2.dismiss();
                                    // On success, two events are posted for other listeners, a
                                    // toast is shown and the host activity is finished. On
                                    // failure, only an error toast appears and the list stays open
                                    // for another choice.
                                    if (isOk) {
                                        EventBus.getBus().post(new GroupRoomChangedEvent(2, chat.tag_Action));
                                        EventBus.getBus().post(new RefreshTimeLineEvent());
                                        Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                                        mActivity.finish();
                                    } else {
                                        Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
