/*
 * Shows a livegram screen with a header and a radio group that swaps child fragments inside one
 * container. The header holds the host user's avatar and a right-hand button. Data arrives through
 * a chain of asynchronous calls. The home event supplies action strings and a menu ID; if the menu
 * event is a briefcase it is sent a command, and the returned events become the video and live
 * child fragments. switchFragment keeps one child visible by hiding the previous one, and
 * currentFragment records that child so it can receive activity results.
 */
package com.garmeren.module.livegram;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.BaseMainFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.module.livegram.fragment.AutoPlayForLivegramFragment;
import com.garmeren.module.livegram.fragment.LiveFragment;
import com.makeramen.roundedimageview.RoundedImageView;

public class MainLivegramFragment extends BaseMainFragment implements ActivationFragment {
    /**
     * Home event saved by initData's first callback; it is the target when the avatar's action
     * command runs.
     */
    private Event tabEvent;
    private Event videoEvent;
    private Event callEvent;
    private Event liveEvent;
    /**
     * Action strings copied from the home event's ltAct and rbAct transfer info (rbAct goes into
     * rtAct); they stay null until initData's callback sets them, and the click handlers read them
     * at click time.
     */
    String ltAct;
    String rtAct;
    private RoundedImageView ltMe;
    private RadioGroup radioGroup;
    private View contentView;
    private RadioButton radioButton_video;
    private RadioButton radioButton_live;
    private RadioButton radioButton_call;
    /**
     * Child fragments built from the command's events; both stay null until then, and
     * switchFragment ignores a null target, so picking a tab early does nothing.
     */
    private Fragment autoPlayForLivegramFragment;
    private Fragment autoLiveFragment;
    private ImageView rtBar;

    public MainLivegramFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired before data is requested, so radioGroup is already
        // assigned when initData's callbacks use it.
        contentView = inflater.inflate(R.layout.fragment_mainlivegram, container, false);
        initView(contentView);
        initData();
        return contentView;
    }

    private void initData() {
        EventProxy.getInstance().getEvent(AppConfiguration.get().homeId, true, new com.garmeren.android.httpproxy.callback.EventCallback() {
            @Override
            public void callback(Event event) {
                tabEvent = event;
                // Only keys present on the event overwrite the fields, so an absent key leaves the
                // field as it was.
                if (event.hasTransferInfo("rbAct")) {
                    rtAct = event.getTransferInfo("rbAct");
                }
                if (event.hasTransferInfo("ltAct")) {
                    ltAct = event.getTransferInfo("ltAct");
                }
                String jMenu = event.getTransferInfo("jMenu");
                // jMenu must parse as a long: "1024" requests event 1024, while a missing key or
                // "abc" ends the chain here.
                if (jMenu != null && Util.isLong(jMenu)) {
                    EventProxy.getInstance().getEvent(Long.valueOf(Long.parseLong(jMenu)), new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // Only ret equal to 1 with a briefcase event continues; any other case
                            // stops here silently.
                            if (ret == 1) {
                                if (event.isBriefcase()) {
                                    String icmd = event.getTransferInfo("iCMD");
                                    // An absent or empty iCMD falls back to ":" as the command
                                    // string.
                                    if (icmd == null || icmd.length() == 0) {
                                        icmd = ":";
                                    }
                                    // The command goes to the menu ID parsed from jMenu, not to an
                                    // ID read from the callback's event.
                                    EventProxy.getInstance().command(Long.valueOf(Long.parseLong(jMenu)), icmd, null, null, new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1 && events != null) {
                                                // Views and fragment transactions are touched only
                                                // inside runOnUiThread; when getActivity() is null,
                                                // the returned events are dropped.
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Each event is classified by the first key it has,
                                                            // checked in order: videogramStyle, callgramStyle,
                                                            // iradius. Events with none of these keys are
                                                            // skipped, and when a kind repeats, the last event
                                                            // of that kind wins.
                                                            for (int i = 0; i < events.size(); i++) {
                                                                // The radio group is made visible only here, so it
                                                                // appears only once the command returns a non-empty
                                                                // list.
                                                                radioGroup.setVisibility(View.VISIBLE);
                                                                if (events.get(i).hasTransferInfo("videogramStyle")) {
                                                                    videoEvent = events.get(i);
                                                                    autoPlayForLivegramFragment = AutoPlayForLivegramFragment.getInstance(videoEvent.ID, videoEvent.getTransferInfo("onChain"));
                                                                    // The video child is shown at once, matching the
                                                                    // video button checked in initView; the live child
                                                                    // is only built and waits for its tab.
                                                                    switchFragment(autoPlayForLivegramFragment);
                                                                } else if (events.get(i).hasTransferInfo("callgramStyle")) {
                                                                    callEvent = events.get(i);
                                                                } else if (events.get(i).hasTransferInfo("iradius")) {
                                                                    liveEvent = events.get(i);
                                                                    // The live fragment is built from liveEvent's ID.
                                                                    autoLiveFragment = LiveFragment.getInstance(liveEvent.ID, "");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void initView(View view) {
        ltMe = (RoundedImageView) view.findViewById(R.id.lt_me);
        User host = UserProxy.getInstance().getHostUser();
        // The face key uses the absolute host ID while the colour uses the raw ID, so ID -42 loads
        // face 42 with the colour for -42; the view's layout width is passed as the size.
        FaceLoader.load(getActivity(), Long.valueOf(Math.abs(host.ID.longValue())), Util.getShortName(host.FirstName, host.LastName), Util.getBackgroundColor(host.ID.longValue()), ltMe.getLayoutParams().width, ltMe);
        ltMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever tabEvent and ltAct hold at click time, so a click before
                // initData's callback passes null for both.
                ActivityHelper.executeActionCommand(getActivity(), tabEvent, ltAct);
            }
        });
        rtBar = (ImageView) view.findViewById(R.id.rt_bar);
        rtBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(rtAct)) {
                    // The ID is the text after the last slash, so a value ending in "/123" opens
                    // 123. A value with no slash is used whole, because lastIndexOf returns -1 and
                    // substring then starts at 0.
                    String eId = rtAct.substring(rtAct.lastIndexOf("/") + 1);
                    if (Util.isLong(eId)) {
                        ContainerActivity.govideoNearby(getActivity(), Long.parseLong(eId), 47);
                    }
                }
            }
        });
        radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        radioButton_video = (RadioButton) view.findViewById(R.id.radioButton_video);
        // This runs before the listener is set below, so it triggers no switch.
        radioButton_video.setChecked(true);
        radioButton_live = (RadioButton) view.findViewById(R.id.radioButton_live);
        radioButton_call = (RadioButton) view.findViewById(R.id.radioButton_call);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The call branch is empty, so selecting the call tab leaves the current child
                // visible.
                if (checkedId == R.id.radioButton_video) {
                    switchFragment(autoPlayForLivegramFragment);
                } else if (checkedId == R.id.radioButton_live) {
                    switchFragment(autoLiveFragment);
                } else if (checkedId == R.id.radioButton_call) {
                }
            }
        });
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static MainLivegramFragment newInstance() {
        MainLivegramFragment fragment = new MainLivegramFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the child that switchFragment showed last.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    private void switchFragment(Fragment targetFragment) {
        // A null target means its events have not arrived, so the switch is ignored and
        // currentFragment keeps its value.
        if (targetFragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // First use adds the target. A different target hides the current child and is either
        // added or shown again. The same target commits nothing.
        if (currentFragment != null) {
            if (currentFragment != targetFragment) {
                if (!targetFragment.isAdded()) {
                    // commitAllowingStateLoss lets a switch go through even after the activity
                    // saved its state, as can happen from a late network callback, but that change
                    // is then missing from the saved state.
                    fragmentTransaction.hide(currentFragment).add(R.id.fragment_container, targetFragment).commitAllowingStateLoss();
                } else {
                    fragmentTransaction.hide(currentFragment).show(targetFragment).commitAllowingStateLoss();
                }
            }
        } else {
            fragmentTransaction.add(R.id.fragment_container, targetFragment).commitAllowingStateLoss();
        }
        // currentFragment is updated even when no transaction was committed, keeping it equal to
        // the non-null fragment last requested.
        currentFragment = targetFragment;
    }

    @Override
    public Result activate(Long TID) {
        // Always answers Result.NO, whatever TID is passed.
        return Result.NO;
    }

    /**
     * Left empty, so this fragment does nothing after channels load and configures no add button.
     */
    @Override
    protected void afterChannelsLoaded(HomeCallback callback) {

    }

    @Override
    protected void configAddBtn() {

    }
}
