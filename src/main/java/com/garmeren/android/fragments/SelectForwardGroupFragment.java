/*
 * Lists group chats fetched from the chain and forwards a stored message to the one the user
 * picks. newInstance stores fromID, originalID, originalItem and message in fields and in the
 * argument Bundle, and onCreate restores them. onCreateView runs initView, which finds the views
 * and binds the adapter, whose click listener opens goForward. It then runs initData, which shows
 * the refresh spinner, loads pvk and requests the list, and initListener, which makes
 * pull-to-refresh rerun initData. goForward asks for confirmation, re-stamps the message and sends
 * it with ChainUtil.sendGroupChatComment. On success it posts a GroupRoomChangedEvent and finishes
 * the activity.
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
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.GroupRoomChangedEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.GroupItemListAdapter;
import com.garmeren.module.eos.utils.OnGroupItemClickListener;
import com.google.gson.Gson;

import java.util.List;

public class SelectForwardGroupFragment extends Fragment {
    /**
     * Package-private, and assigned in both onAttach and onCreate; it is used for dialogs, toasts,
     * runOnUiThread and finish.
     */
    Activity mActivity;
    private View contentView;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshPullDownView;
    private GroupItemListAdapter listAdapter;
    /**
     * fromID, originalID and originalItem are never read here; they are passed unchanged to
     * sendGroupChatComment.
     */
    private long fromID;
    private long originalID;
    private String originalItem;
    /**
     * Has to be JSON that Gson can map to EosHotNewsBean, because goForward parses it before
     * sending.
     */
    private String message;
    private String pvk;
    private ProgressDialog progress;

    public static SelectForwardGroupFragment newInstance(long fromID, long gsId, String originalItem, String content) {
        SelectForwardGroupFragment fragment = new SelectForwardGroupFragment();
        fragment.fromID = fromID;
        fragment.originalID = gsId;
        fragment.originalItem = originalItem;
        fragment.message = content;
        Bundle args = new Bundle();
        args.putLong("fromID", fromID);
        args.putLong("originalID", gsId);
        args.putString("originalItem", originalItem);
        args.putString("message", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fromID = args.getLong("fromID");
            originalID = args.getLong("originalID");
            originalItem = args.getString("originalItem");
            message = args.getString("message");
        }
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
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_forward_section, container, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        // The spinner is cleared in the callback whether or not the request succeeded.
        refreshPullDownView.setRefreshing(true);
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage ps = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = ps.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The result is applied inside runOnUiThread before any view is touched. Each
        // pull-to-refresh issues a fresh request with the same arguments.
        ChainUtil.getList(AppConfiguration.get().ACCOUNT_ID, 0, false, AppConfiguration.get().EOS_ACCOUNT_NAME, null, null, "[]", pvk, AppConfiguration.get().profileGroupChatId, 2, 15, 0, "", true, "60", "0", 300, new ChainListCallback() {
            @Override
            public void callback(final boolean ret, final List<Chat> chats) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPullDownView.setRefreshing(false);
                        // Unlike the member picker, a successful empty list is still passed to
                        // setData; only failure or null skips it.
                        if (ret && chats != null) {
                            listAdapter.setData(chats);
                        }
                    }
                });
            }
        });
    }

    private void initListener() {
        // Refreshing reuses initData, so pvk is re-read from storage only while it is still empty.
        refreshPullDownView.setOnRefreshListener(() -> initData());
    }

    private void initView() {
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshPullDownView = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        // The adapter and its click listener are created once per fragment instance and survive
        // view recreation, but the new RecyclerView is rebound every time.
        if (listAdapter == null) {
            listAdapter = new GroupItemListAdapter((FragmentActivity) mActivity);
            listAdapter.setRecyclerItemClickListener(new OnGroupItemClickListener() {
                @Override
                public void click(Chat chat) {
                    goForward(chat);
                }
            });
        }

        LinearLayoutManager ml = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(ml);
        listView.setAdapter(listAdapter);
    }

    private void goForward(Chat chat) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle(R.string.tips)
                .setMessage(R.string.tip_forward)
                .setNegativeButton(R.string.cancel, (d, i) -> {
                    d.dismiss();
                })
                .setPositiveButton(R.string.send, (d, i) -> {
                    d.dismiss();

                    // The same storage lookup as in initData, in case pvk was still empty when the
                    // list loaded.
                    if (TextUtils.isEmpty(pvk)) {
                        PersistStorage ps = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
                        pvk = ps.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
                    }
                    // A local, non-cancelable dialog that only the send callback dismisses; it is
                    // separate from the unused field of the same name.
                    ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);
                    Gson gson = new Gson();
                    EosHotNewsBean eosHotNewsBean = gson.fromJson(message, EosHotNewsBean.class);
                    // create_time is in seconds; for example, 12345678 ms becomes 12345, because
                    // integer division drops the remainder.
                    eosHotNewsBean.setCreate_time(System.currentTimeMillis() / 1000);
                    String jsonHotNews = gson.toJson(eosHotNewsBean);


                    // The message goes to profileGroupChatId under the chosen chat's tag_Action,
                    // together with the original IDs and item passed to newInstance.
                    ChainUtil.sendGroupChatComment(AppConfiguration.get().profileGroupChatId, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                            chat.tag_Action, -1, jsonHotNews, pvk, true,
                            originalID, fromID, originalItem, new IDCallback() {
                        @Override
                        public void callback(boolean success, String id, String txid, int type) {
                            progress.dismiss();
                            if (success) {
                                eosHotNewsBean.setId(id);

                                // Listeners are told which room changed through the chat's
                                // tag_Action before the activity closes.
                                EventBus.getBus().post(new GroupRoomChangedEvent(2, chat.tag_Action));
                                Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                                mActivity.finish();
                            } else {
                                // On failure the activity stays open, so the user can pick again.
                                Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                })
                .create();
        // A tap outside the dialog dismisses it, the same as Cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
