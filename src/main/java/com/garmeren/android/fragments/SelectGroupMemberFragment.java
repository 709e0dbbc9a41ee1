/*
 * Lets the user pick call participants from a group's member list loaded from the chain, then
 * starts a group audio or video call with them. onCreateView shows a blocking progress dialog and
 * then runs initView, initData and initListener in that order, since initData attaches adapters to
 * the views that initView looks up. The members list is shared by both adapters and both call
 * buttons, and it starts with the current account. A call button joins the selected ids into a
 * call address, and goLiveMeeting records that address for the group on the chain before opening
 * the call screen and closing the host activity.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.WebRtcVideoActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.garmeren.module.ali.webrtc.activities.AliWebRtcGroupActivity;
import com.garmeren.module.eos.adapter.MembersChooseItemListAdapter;
import com.garmeren.module.eos.adapter.MembersItemListAdapter;
import com.garmeren.module.eos.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupMemberFragment extends Fragment {
    private Activity mActivity;
    private View contentView;
    private RecyclerView listView, listMemberView;
    private SearchView searchBox;
    private Button btnAudioCall, btnVideoCall;
    private MembersItemListAdapter listAdapter;
    private MembersChooseItemListAdapter listMemberAdapter;
    /**
     * Selected account ids, seeded with the current account; the same list object is handed to
     * both adapters and read by the call buttons.
     */
    private List<Long> members;
    /**
     * Key passed to every chain call; filled from persistent storage in initData if still empty.
     */
    private String pvk;
    private String onChain;
    private String gk;
    private int mode;
    private boolean isPremium;
    private ProgressDialog progress;

    /**
     * The values are also kept in the arguments, so they are restored if the system recreates the
     * fragment.
     */
    public static SelectGroupMemberFragment newInstance(String onChain, String gk, int mode, boolean isPremium) {
        SelectGroupMemberFragment fragment = new SelectGroupMemberFragment();
        fragment.onChain = onChain;
        fragment.gk = gk;
        fragment.mode = mode;
        fragment.isPremium = isPremium;
        Bundle args = new Bundle();
        args.putString("onChain", onChain);
        args.putString("gk", gk);
        args.putInt("mode", mode);
        args.putBoolean("isPremium", isPremium);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values in the arguments override the fields set directly in newInstance; when there are
        // no arguments the directly set values stay.
        Bundle args = getArguments();
        if (args != null) {
            onChain = args.getString("onChain");
            gk = args.getString("gk");
            mode = args.getInt("mode");
            isPremium = args.getBoolean("isPremium");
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_select_member, container, false);
        // The dialog cannot be cancelled and is dismissed only in the getGroupMembers callback, so
        // the screen stays blocked until that callback runs.
        progress = ProgressDialog.show(mActivity, null, getString(R.string.please_wait), false, false);
        initView();
        initData();
        initListener();
        return contentView;
    }

    private void initData() {
        // The storage name is the md5 of the app name with a prefix and the entry is keyed by
        // account id; nothing stored gives an empty key.
        if (TextUtils.isEmpty(pvk)) {
            pvk = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP)).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }
        if (members == null) {
            members = new ArrayList<>();
        }
        // Clearing and re-adding the own account resets the selection each time the view is
        // created, while the list object itself is reused.
        members.clear();
        members.add(AppConfiguration.get().ACCOUNT_ID);

        // Adapters are created once and kept, so a recreated view reuses them with their loaded
        // data.
        if (listAdapter == null) {
            listAdapter = new MembersItemListAdapter((FragmentActivity) mActivity);
        }
        if (listMemberAdapter == null) {
            listMemberAdapter = new MembersChooseItemListAdapter((FragmentActivity) mActivity);
        }
        listAdapter.setMembers(members);
        listAdapter.setRecyclerItemClickListener(new OnRecyclerViewItemClickListener() {
            @Override
            public void click(boolean check, long owner, String name) {
                if (check) {
                    // A pick is accepted only while at most four ids are selected, which caps the
                    // list at five: with the own account plus four picks, size is 5 and the next
                    // pick only shows a toast.
                    if (members.size() <= 4) {
                        members.add(owner);
                        listMemberAdapter.setData(members);
                        listAdapter.setMembers(members);
                    } else {
                        Toast.makeText(mActivity, R.string.tip_members_nine, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // owner is boxed to Long here, so this removes by value rather than by index.
                    members.remove(owner);
                    listMemberAdapter.setData(members);
                    listAdapter.setMembers(members);
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(listAdapter);

        // Five columns lay out the selected ids in a grid; with the cap of five they fit in one
        // row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 5, GridLayoutManager.VERTICAL, false);
        listMemberView.setLayoutManager(gridLayoutManager);
        listMemberView.setAdapter(listMemberAdapter);

        listMemberAdapter.setData(members);

        // Runs asynchronously; the member list is replaced only on success with a non-empty
        // result, otherwise it stays empty and only the dialog is closed.
        ChainUtil.getGroupMembers(onChain, AppConfiguration.get().chainDbDomain, gk, pvk, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> data) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (success && null != data && data.size() > 0) {
                    listAdapter.setData(data);
                }
            }
        });

    }

    private void initListener() {
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit and every text change both apply the filter, so results update as the
                // user types; returning true marks the event handled.
                listAdapter.setTextFilter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                listAdapter.setTextFilter(s);
                return true;
            }
        });

        btnAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than four selected ids, that is more than five in all, blocks the call.
                if (members.size() > 4) {
                    Toast.makeText(mActivity, R.string.tip_members_nine, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list holds the own account, so size above one means at least one other
                // participant was chosen.
                if (members.size() > 1) {
                    // Joins ids with commas, e.g. members [10, 22, 35] give "10,22,35".
                    String mList = null;
                    for (Long data : members) {
                        if (TextUtils.isEmpty(mList)) {
                            mList = String.valueOf(data);
                        } else {
                            mList += "," + data;
                        }
                    }
                    // Premium calls use an aliRTC address; others use a web page on the configured
                    // RTC domain, and both carry room, gid, aid and the id list.
                    if(isPremium){
                        goLiveMeeting("aliRTC://groupaudio?room=" +
                                gk + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID + "&mList=" + mList, false);
                    }else {
                        goLiveMeeting(AppConfiguration.get().rtcDomain + "/livemeetinggroupaudio.html?room=" +
                                gk + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID + "&mList=" + mList, false);
                    }
                } else {
                    Toast.makeText(mActivity, R.string.tip_one_or_more, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same checks and id list as the audio button; only the address path differs and isVideo
        // is true.
        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (members.size() > 4) {
                    Toast.makeText(mActivity, R.string.tip_members_nine, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (members.size() > 1) {
                    String mList = null;
                    for (Long data : members) {
                        if (TextUtils.isEmpty(mList)) {
                            mList = String.valueOf(data);
                        } else {
                            mList += "," + data;
                        }
                    }
                    if(isPremium){
                        goLiveMeeting("aliRTC://groupvideo?room=" +
                                gk + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID + "&mList=" + mList, true);
                    }else {
                        goLiveMeeting(AppConfiguration.get().rtcDomain + "/livemeetinggroup.html?room=" +
                                gk + "&gid=" + AppConfiguration.get().GID + "&aid=" + AppConfiguration.get().ACCOUNT_ID + "&mList=" + mList, true);
                    }
                } else {
                    Toast.makeText(mActivity, R.string.tip_one_or_more, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initView() {
        listView = contentView.findViewById(R.id.list_view);
        listMemberView = contentView.findViewById(R.id.list_member_view);
        searchBox = contentView.findViewById(R.id.search_box);
        btnAudioCall = contentView.findViewById(R.id.btn_audio_call);
        btnVideoCall = contentView.findViewById(R.id.btn_video_call);
    }

    /**
     * Publishes the call address as the group's live meeting room on the chain; the status text is
     * "Live call started" unless the address is empty.
     */
    private void goLiveMeeting(String liveMeeting, boolean isVideo) {
        ChainUtil.changeGroupliveMeetingRoom(onChain, String.valueOf(AppConfiguration.get().ACCOUNT_ID),
                liveMeeting, TextUtils.isEmpty(liveMeeting) ? "Live call ended" : "Live call started",
                gk, pvk, new IDCallback() {
                    @Override
                    public void callback(boolean success, String httpCode, String errorMsg) {
                        // On failure nothing further happens: no message and the activity stays
                        // open.
                        if (success) {
                            // The callback may arrive off the main thread, so launching activities
                            // is posted to the UI thread.
                            mActivity.runOnUiThread(() -> {
                                if (!TextUtils.isEmpty(liveMeeting)) {
                                    if(isPremium){
                                        // Premium calls open the group call screen, passing the
                                        // video flag through.
                                        AliWebRtcGroupActivity.call(mActivity, gk, true, liveMeeting, isVideo);
                                    }else {
                                        // Non-premium calls open the web call page; audio versus
                                        // video is chosen by the address path, not by isVideo.
                                        WebRtcVideoActivity.startLivingAudio(mActivity, 103, liveMeeting);
                                    }
                                    // Closes the host activity once the call screen has been
                                    // started.
                                    mActivity.finish();
                                }
                            });
                        }
                    }
                });
    }
}
