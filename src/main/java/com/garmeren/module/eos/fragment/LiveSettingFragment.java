/*
 * Collects the push, pull and HLS addresses for a live stream and saves them per account before
 * leaving the host activity. The fields are prefilled from SharedPreferences or built from
 * AppConfiguration defaults. Two checkboxes act as a single choice that sets action, 1 for RTMP
 * and 0 for m3u8, and saveSetting stores that as the account's mode. The audio button saves and
 * then launches HLSRecorderActivity. The video button saves, sets RESULT_OK and finishes the host
 * activity.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.module.eos.adapter.GroupMembersListAdapter;

public class LiveSettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private View contentView;
    /**
     * Starts as the value passed to newInstance and is changed only when the user checks a box;
     * saveSetting stores it under the account's mode key.
     */
    private int action;
    private RecyclerView listView;
    private RelativeLayout editGroupNameItem;
    private Button delLeaveRoomItem;
    private GroupMembersListAdapter listAdapter;
    private String hostId;
    private String pvk;
    private String onChain;
    private String roomName;
    private CheckBox check_rtmp;
    private CheckBox check_m3u8;
    private Button btnLiveAudio;
    private Button btnLiveVideo;
    private FontEditText editPushPath;
    private FontEditText editPullPath;
    private FontEditText editLivePath;
    private String botId;
    private FragmentActivity mActivity;
    private Long eventId;
    private int mode;
    private int mLiveType;
    /**
     * Local profile read in initView; for live type 1 it must be present and not expired before
     * default paths are generated.
     */
    Event host;

    /**
     * Values go both into fields and into the arguments, so onCreate restores them after
     * recreation; type becomes botId, model becomes mode and live becomes mLiveType.
     */
    public static Fragment newInstance(String type, Long eventId, int action, int model, int live) {
        LiveSettingFragment fragment = new LiveSettingFragment();
        fragment.botId = type;
        fragment.action = action;
        fragment.eventId = eventId;
        fragment.mode = model;
        fragment.mLiveType = live;
        Bundle args = new Bundle();
        args.putString("botId", type);
        args.putSerializable("eventId", eventId);
        args.putInt("action", action);
        args.putInt("mode", model);
        args.putInt("mLiveType", live);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            botId = args.getString("botId");
            eventId = (Long) args.getSerializable("eventId");
            action = args.getInt("action");
            mode = args.getInt("mode");
            mLiveType = args.getInt("mLiveType");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_edit_live_setting, container, false);
        mActivity = getActivity();
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        btnLiveAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Push and pull paths are both required; if either is empty the press does nothing
                // and nothing is saved.
                if (TextUtils.isEmpty(editPushPath.getText()) || TextUtils.isEmpty(editPullPath.getText())){
                    return;
                }
                saveSetting();
                // The settings are saved before the recorder starts with audio type 1 and the
                // stored mode, and the setting screen then finishes.
                HLSRecorderActivity.goChainLive(mActivity, eventId, botId, 1, mode);
                mActivity.finish();
            }
        });
        btnLiveVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editPushPath.getText()) || TextUtils.isEmpty(editPullPath.getText())){
                    return;
                }
                saveSetting();
                // Either checked box gives RESULT_OK; if neither is checked the activity finishes
                // with whatever result it already had.
                if (check_rtmp.isChecked()) {
                    getActivity().setResult(Activity.RESULT_OK);
                } else if (check_m3u8.isChecked()) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
                mActivity.finish();
            }
        });
    }

    private void saveSetting() {
        // Every key is prefixed with ACCOUNT_ID, so each account on the device keeps its own paths
        // in the live_setting preferences.
        SharedPreferences preference = mActivity.getSharedPreferences("live_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putInt(AppConfiguration.get().ACCOUNT_ID + "mode", action);
        edit.putString(AppConfiguration.get().ACCOUNT_ID + "rtmpPushPath", editPushPath.getText().toString());
        edit.putString(AppConfiguration.get().ACCOUNT_ID + "rtmpPullPath", editPullPath.getText().toString());
        // Only the HLS path is trimmed; the push and pull paths are saved exactly as typed.
        edit.putString(AppConfiguration.get().ACCOUNT_ID + "hlsPath", editLivePath.getText().toString().trim());
        // apply writes in the background, so the activity can finish right after this returns.
        edit.apply();
    }

    private void initView() {
        editPushPath = contentView.findViewById(R.id.edt_push_path);
        editPullPath = contentView.findViewById(R.id.edt_pull_path);
        editLivePath = contentView.findViewById(R.id.edt_live_path);

        check_rtmp = contentView.findViewById(R.id.check_rtmp);
        // Checked before the listener is attached, so this default does not reset action through
        // onCheckedChanged.
        check_rtmp.setChecked(true);
        check_rtmp.setOnCheckedChangeListener(this);
        check_m3u8 = contentView.findViewById(R.id.check_m3u8);
        check_m3u8.setOnCheckedChangeListener(this);
        btnLiveAudio = contentView.findViewById(R.id.btn_live_audio);
        btnLiveVideo = contentView.findViewById(R.id.btn_live_video);

        SharedPreferences preference = mActivity.getSharedPreferences("live_setting", Context.MODE_PRIVATE);
        String rtmpPushPath = preference.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPushPath", null);
        String rtmpPullPath = preference.getString(AppConfiguration.get().ACCOUNT_ID + "rtmpPullPath", null);
        // Saved values are used only when both push and pull exist; otherwise both fields are
        // filled with generated defaults.
        if (!(TextUtils.isEmpty(rtmpPushPath) || TextUtils.isEmpty(rtmpPullPath))) {
            editPushPath.setText(rtmpPushPath);
            editPullPath.setText(rtmpPullPath);
        } else {
            host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            // host may be null if no local profile is cached; then no defaults are generated when
            // mLiveType is 1.
            if (mLiveType != 1 || (host != null && !host.isExpired())) {
                long cur = System.currentTimeMillis();
                // In this branch at least one saved path is empty, so this test always passes and
                // the defaults are written.
                if (!TextUtils.isEmpty(AppConfiguration.get().rtmpPushPath) && !TextUtils.isEmpty(AppConfiguration.get().rtmpPullPath)
                        || TextUtils.isEmpty(rtmpPushPath) || TextUtils.isEmpty(rtmpPullPath)) {
                    // Both paths share one timestamp so they match; with ACCOUNT_ID 42 and time t
                    // the push path ends "/42_t" and the pull path ends "/42_t.m3u8".
                    editPushPath.setText(AppConfiguration.get().rtmpPushPath + "/" + AppConfiguration.get().ACCOUNT_ID + "_" + cur);
                    editPullPath.setText(AppConfiguration.get().rtmpPullPath + "/" + AppConfiguration.get().ACCOUNT_ID + "_" + cur + ".m3u8");
                }
            }
        }
        // The HLS path is not read from preferences; it is rebuilt each time from TransferMgr
        // whenever an api domain is set.
        if (!TextUtils.isEmpty(AppConfiguration.get().apiDomain)) {
            TransferMgr mgr = new TransferMgr(mActivity);
            long cur = System.currentTimeMillis();
            String apath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + cur + "-" + ".m3u8";
            String url = mgr.getDownloadUrl(apath);
            editLivePath.setText(url);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        // Unchecking is ignored, which also ignores the false callback raised when the other box
        // is cleared below, so exactly one box stays checked.
        if (checked) {
            int id = view.getId();
            if (id == R.id.check_rtmp) {
                check_rtmp.setChecked(true);
                check_m3u8.setChecked(false);
                // RTMP selects action 1, and m3u8 below selects action 0.
                action = 1;
            } else if (id == R.id.check_m3u8) {
                check_m3u8.setChecked(true);
                check_rtmp.setChecked(false);
                action = 0;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
