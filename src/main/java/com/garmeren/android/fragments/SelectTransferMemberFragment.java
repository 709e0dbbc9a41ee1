/*
 * Lists the members of either a group, keyed by gk, or a bot, keyed by botId, with isBot choosing
 * which, and transfers ownership to the member the user long-presses. onCreateView shows a
 * blocking progress dialog and then runs initView, initData and initListener in that order.
 * initView finds the RecyclerView, initData binds the adapter to it and starts the ChainUtil
 * member query, and initListener attaches the long-press handler to that adapter, so moving any of
 * these earlier would hit a null field. A confirmed choice goes to goTransferMember, which calls
 * the matching ChainUtil transfer method and, on success, posts a ChatChangedEvent and finishes
 * the host activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.eos.adapter.MembersItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

import java.util.List;

/**
 * Lists the members of a group or bot and, after a long press and confirmation, hands ownership to
 * the chosen member. The fields set by newInstance are also stored as arguments and restored in
 * onCreate, so they survive if the system recreates the fragment.
 */
public class SelectTransferMemberFragment extends Fragment {
    /**
     * Host activity, set in onAttach and again in onCreate; it is the context for every dialog,
     * toast and the adapter, and it is finished after a successful transfer.
     */
    private Activity mActivity;
    private View contentView;
    private RecyclerView listView;
    private MembersItemListAdapter listAdapter;
    private ProgressDialog progress;
    /**
     * Passed to getGroupMembers and to both transfer calls; the bot member query uses profileBotId
     * from AppConfiguration instead.
     */
    private String onChain;
    private String gk;
    /**
     * Filled lazily from PersistStorage by initData or goTransferMember and then reused for every
     * ChainUtil call in this fragment.
     */
    private String pvk;
    private String botId;
    /**
     * Selects the bot branch in initData and goTransferMember; it stays false for the group
     * factory and when restored arguments lack the key.
     */
    private boolean isBot = false;

    /**
     * Group variant: botId stays null and isBot false, so only the group branches run.
     */
    public static SelectTransferMemberFragment newInstance(String onChain, String gk) {
        SelectTransferMemberFragment fragment = new SelectTransferMemberFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Bot variant: gk stays null; isBot is stored as given, so passing false here would send the
     * group calls with a null gk.
     */
    public static SelectTransferMemberFragment newInstance(String onChain, String botId,boolean isBot) {
        SelectTransferMemberFragment fragment = new SelectTransferMemberFragment();
        fragment.onChain = onChain;
        fragment.botId = botId;
        fragment.isBot = isBot;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("botId", botId);
        args.putBoolean("isBot", isBot);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restoring from arguments gives a fragment that the system rebuilds through the
        // no-argument constructor the same values; keys that the chosen factory did not store come
        // back null.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            botId = args.getString("botId");
            isBot = args.getBoolean("isBot", false);
        }
        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_at_member, container, false);
        // The dialog cannot be cancelled by the user, so only a member-list callback dismisses it,
        // or onDestroyView when the view goes away first.
        progress = ProgressDialog.show(mActivity, null, getString(R.string.please_wait), false, false);

        initView();
        initData();
        initListener();
        return contentView;
    }
    private void initData() {
        // The storage name is the md5 of "eos_keys_" plus APP and the key is "_user_pvk" plus
        // ACCOUNT_ID; a missing entry yields an empty string, which is passed on unchanged.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        // The adapter is a field, so a recreated view reuses it together with its current data
        // instead of starting empty.
        if(listAdapter == null) {
            listAdapter = new MembersItemListAdapter((FragmentActivity)mActivity);
            listAdapter.setIsAt(true);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(listAdapter);

        if (isBot){
            ChainUtil.getBotMembers(AppConfiguration.get().profileBotId,AppConfiguration.get().chainDbDomain,botId, pvk, new ChainListCallback() {
                @Override
                public void callback(boolean b, List<Chat> list) {
                   // Dismissal comes before the result check, so a failed or empty query still
                   // releases the blocking dialog; the null check covers a callback that arrives
                   // after onDestroyView cleared progress.
                   if (progress != null && progress.isShowing()){
                                progress.dismiss();
                    }

                    // The current account is dropped so it cannot be picked as the new owner. Only
                    // the first match is removed, and the break right after remove stops the
                    // for-each before its iterator can throw ConcurrentModificationException. On
                    // failure or an empty list the adapter keeps whatever it showed before.
                    if (b && list != null && list.size() > 0) {
                        for (Chat item : list) {
                            if (AppConfiguration.get().ACCOUNT_ID.equals(item.getAccountId())) {//去掉自己
                                list.remove(item);
                                break;
                            }
                        }
                        listAdapter.setData(list);
                    }
                }
            });
        }else {
            // Same handling as the bot branch, but the query is keyed by onChain and gk.
            ChainUtil.getGroupMembers(onChain, AppConfiguration.get().chainDbDomain, gk, pvk, new ChainListCallback() {
                @Override
                public void callback(boolean success, final List<Chat> chatList) {
                    if (progress != null && progress.isShowing()){
                        progress.dismiss();
                    }

                    if (success && chatList != null && chatList.size() > 0) {
                        for (Chat item : chatList) {
                            if (AppConfiguration.get().ACCOUNT_ID.equals(item.getAccountId())) {//去掉自己
                                chatList.remove(item);
                                break;
                            }
                        }
                        listAdapter.setData(chatList);
                    }
                }
            });
        }
    }

    private void initListener() {
        // Only a long selection with a positive memberId and a non-empty name starts a transfer;
        // short taps and incomplete entries do nothing.
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean isSelectLong, final long memberId, final String memberName) {
                //移交群主
                if (isSelectLong && memberId > 0 && !TextUtils.isEmpty(memberName)) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                            .setTitle(mActivity.getString(R.string.tips))
                            .setMessage(mActivity.getString(R.string.tip_transfer_host))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The id is sent as its decimal text, e.g. 1024 becomes
                                    // "1024".
                                    goTransferMember(String.valueOf(memberId));
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Shows its own non-cancellable dialog, separate from the list dialog, and sends the current
     * ACCOUNT_ID as the old owner with newOwnerId as the new one.
     */
    private void goTransferMember(String newOwnerId){

        final ProgressDialog progress1 = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);

        // Repeats initData's lookup so the call still has the stored value if pvk is empty at this
        // point.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP))
                    .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        if (isBot) {
            ChainUtil.transferBotOwner(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), newOwnerId, botId, pvk, new StateCallback() {
                @Override
                public void callback(boolean success) {
                    // The dialog closes in both outcomes. On success a ChatChangedEvent with code
                    // 2 and an empty Chat is posted on the bus and the activity closes; on failure
                    // the list stays open so the user can try again.
                    progress1.dismiss();
                    if (success) {
                        Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                        mActivity.finish();
                    } else {
                        Toast.makeText(mActivity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Differs from the bot branch only by passing gk where that branch passes botId.
            ChainUtil.transferGroupOwner(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID), newOwnerId, gk, pvk, new StateCallback() {
                @Override
                public void callback(boolean success) {
                    progress1.dismiss();
                    if (success) {
                        Toast.makeText(mActivity, R.string.tip_success, Toast.LENGTH_SHORT).show();
                        EventBus.getBus().post(new ChatChangedEvent(2, new Chat()));
                        mActivity.finish();
                    } else {
                        Toast.makeText(mActivity, R.string.tip_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void initView() {
        listView = contentView.findViewById(R.id.list_view);
    }

    @Override
    public void onDestroyView() {
        // Closes a member-list dialog that is still showing when the view goes away; setting
        // progress to null makes a later list callback skip dismissal.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
        super.onDestroyView();
    }


}
