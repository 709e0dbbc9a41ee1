/*
 * Builds the main screen: a tab strip of channel pages, a bottom-sheet video panel and an action
 * button whose icon and tap behaviour depend on whether the user may post. Tab taps, drawer
 * selections and bus events all route into setSelect, loadConfig or switchTeam to change the
 * visible page or reload the channel set. The bottom sheet state and the video panel drive each
 * other through callbacks: panel gestures expand or collapse the sheet, and sheet state changes
 * feed the sheet's top position back to the panel. Bus registration in onCreate pairs with
 * unregistration in onDestroy, and the panel's receiver is registered in onCreateView and released
 * in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.ActivationFragment;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.RecordingActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.FmUpEvent;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.VideoPanelViewS;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.android.widget.maintab.OnTabSelectListener;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

public class MainConfigFragment extends BaseMainFragment implements ActivationFragment {

    /**
     * Sits inside the bottom sheet; its receiver is tied to the host activity, so the same
     * activity must be passed on register and unregister.
     */
    VideoPanelViewS videoPanelViews;
    private LinearLayout linearVideoplay;
    /**
     * Set in onAttach and again in onCreate; used for UI-thread posting, dialogs and launching
     * activities.
     */
    private Activity mActivity;
    /**
     * When 1, the next tap on the broadcast button posts a ZorroEvent and resets it to 0 instead
     * of opening any posting flow.
     */
    private int playTag = 0;
    /**
     * Mirrors the resource id last passed to setActionIcon, so it always matches the icon on
     * screen.
     */
    private int imageID = 0;
    /**
     * Read by setStoryBtn for the premium check; null there means the user gets a no-permission
     * toast.
     */
    Event mUser;
    BottomSheetBehavior behavior;
    /**
     * Attaches an empty arguments bundle; nothing is read back from it here.
     */
    public static MainConfigFragment newInstance() {
        MainConfigFragment fragment = new MainConfigFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The profile is looked up once, when the fragment object is constructed, so later profile
     * changes are not seen by this instance.
     */
    public MainConfigFragment(){
        mUser = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        // From here until onDestroy, the @Subscribe methods below can be called by the bus.
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            mActivity = (Activity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_config,container, false);

        mTabLayout = (MainTabLayout)view.findViewById(R.id.main_tab_layout);
        linearVideoplay = (LinearLayout)view.findViewById(R.id.linear_videoplay);
        // The sheet starts hidden; only whenShowSlidingUp makes it visible.
        linearVideoplay.setVisibility(View.GONE);
        videoPanelViews = (VideoPanelViewS) view.findViewById(R.id.video_panel);
        // Casts the host to FragmentActivity, so this fragment can only live in a
        // FragmentActivity.
        videoPanelViews.registerReceiver((FragmentActivity) mActivity);
        // The callback reads the behavior field when it fires, so it relies on behavior being
        // assigned below before the panel reports a state.
        videoPanelViews.setmStateCallback(new VideoPanelViewS.StateCallBack() {
            @Override
            public void state(int state) {
                // ACTION_UP opens the sheet and ACTION_DOWN collapses it. Any other value leaves
                // the sheet where it is.
                if (state == VideoPanelViewS.ACTION_UP) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (state == VideoPanelViewS.ACTION_DOWN) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

            }
        });
        behavior = BottomSheetBehavior.from(linearVideoplay);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Expanded reports the sheet's top with -1 and collapsed with 1; dragging,
                // settling and hidden states report nothing.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    videoPanelViews.onSliding(bottomSheet.getTop(),-1);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    videoPanelViews.onSliding(bottomSheet.getTop(),1);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Every slide step reports -1, whatever the drag direction.
                videoPanelViews.onSliding(bottomSheet.getTop(),-1);
            }
        });

        videoPanelViews.setPlayStateCallback(new VideoPanelViewS.PlayStateCallback() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(int seconds) {

            }

            // Hiding needs hideable set first; whenShowSlidingUp turns it back off when the sheet
            // is shown again.
            @Override
            public void onFinished() {
                behavior.setHideable(true);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });


        setTabStyle();
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int index, Object obj) {
                // Selection goes by the event's position in channels rather than the tab index;
                // indexOf gives -1 if the event is not in the list.
                Event event = (Event)obj;
                setSelect(channels.indexOf(event),false);
            }

            @Override
            public void onTabReselect(int index, Object obj) {
                Event event = (Event)obj;
                setSelect(channels.indexOf(event),true);
            }
        });
        // Loads the default channel set; switchTeam replaces it later with a team-specific set.
        loadConfig();

        return view;
    }

    @Override
    protected void configAddBtn() {
        if (UserProxy.getInstance().isHostFresh() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mTabLayout.setActionIcon(R.mipmap.home_autoplay);
            imageID = R.mipmap.home_autoplay;
            mTabLayout.setOnTapListener(() -> goAutoPlay());
            return;
        }
        ActivityHelper.checkEventCanPost(mActivity, homeCallback.postEvent, (canPost, targetEvent) -> {
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    if (canPost) {
                        mTabLayout.setActionIcon(R.mipmap.home_broadcast);
                        imageID = R.mipmap.home_broadcast;
                        mTabLayout.setOnTapListener(() -> {
                            // Tap order: a pending playTag wins, then actionId 2 opens the
                            // recorder dialog, 4 opens the story, then an event owned by this
                            // account posts to the home event. For example AccountID -42 matches
                            // ACCOUNT_ID 42 because of Math.abs. Anything else posts to the
                            // check's target event.
                            if (playTag == 1) {
                                playTag = 0;
                                EventBus.getBus().post(new ZorroEvent(0L, false, "", -1, 0L));
                            } else {
                                Event event = null;
                                // event stays null unless the visible page is an EventFragment,
                                // which sends the tap to the target-event branch.
                                if (currentFragment != null && currentFragment instanceof EventFragment) {
                                    event = ((EventFragment) currentFragment).getCurrentEvent();
                                }
                                if (AppConfiguration.get().actionId == 2) {
                                    showDialogWindow(targetEvent);
                                } else if (AppConfiguration.get().actionId == 4) {
                                    setStoryBtn();
                                } else if (event != null && Math.abs(event.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                    ActivityHelper.goPost(mActivity, homeCallback.homeEvent);
                                } else {
                                    ActivityHelper.goPost(mActivity, targetEvent);
                                }
                            }
                        });
                    } else {
                        mTabLayout.setActionIcon(R.mipmap.home_autoplay);
                        imageID = R.mipmap.home_autoplay;
                        mTabLayout.setOnTapListener(() -> goAutoPlay());
                    }
                });
            }
        });
    }

    /**
     * Fetches the configured post's event, then on the UI thread opens it as a story. The postId
     * guard is applied only after the fetch returns. Posts marked iPremium need a loaded profile
     * that is not expired; otherwise a no-permission toast is shown.
     */
    private void setStoryBtn(){
        EventProxy.getInstance().getEvent(AppConfiguration.get().postId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfiguration.get().postId != null && AppConfiguration.get().postId > 0) {
                            if (event.hasTransferInfo("iPremium")) {
                                if (mUser != null) {
                                    if (mUser.isExpired()) {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    StoryActivity.go(mActivity, AppConfiguration.get().postId);
                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                StoryActivity.go(mActivity, AppConfiguration.get().postId);
                        }
                    }
                });

            }
        });
    }

    /**
     * Does nothing unless the visible page is an EventFragment with a current event.
     */
    public void goAutoPlay() {
        if (currentFragment != null && currentFragment instanceof EventFragment) {
            Event event = ((EventFragment) currentFragment).getCurrentEvent();
            if (event != null) {
                for(Fragment fragment : fragments){
                    if(fragment instanceof EventFragment) {
                        // The page that shows the same event as the current page is matched by id.
                        // Autoplay starts only if that page is a ChatIdsFragment, once per
                        // matching page. Pages with no current event yet are skipped.
                        Event pageEvent = ((EventFragment) fragment).getCurrentEvent();
                        if (pageEvent != null && event.ID.longValue() == pageEvent.ID.longValue()) {
                            if (fragment instanceof ChatIdsFragment) {
                                long[] chatDataIds = ((ChatIdsFragment) fragment).getChatDataIds();
                                AutoPlayActivity.goPlay(mActivity, chatDataIds);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void whenLmenuClick(PoolliveEvent poolliveEvent) {
        // The flag is used both as the tab index and as the channel index, so the two lists must
        // share one order.
        mTabLayout.setCurrentTab(poolliveEvent.flag);
        setSelect(poolliveEvent.flag,false);
    }

    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent dmise){
        // The page list is built elsewhere; until it exists, or while the fragment is detached,
        // the selection is ignored.
        if (fragments == null) return;
        if(!isAdded())return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // All child pages are removed before the new set is loaded, so old pages do not stay under
        // the new ones.
        for(int i=0; i < fragments.size(); i++){
            if(fragments.get(i)!=null)
                ft.remove(fragments.get(i));
        }
        // Allows the removal even after the activity has saved its state, where a plain commit
        // would throw.
        ft.commitAllowingStateLoss();

        // Compares by longValue because the ids are boxed Longs; a null event or the home id falls
        // back to the default config.
        if(dmise.event != null && dmise.event.ID.longValue() != AppConfiguration.get().homeId.longValue()) {
            //save
            if(dmise.from == DrawerMenuItemSelectedEvent.From.LTMENU)
                CacheMap.setPreTeamId(getContext(), dmise.event.ID);
            switchTeam(dmise.event);
        } else{
            // For a left-menu pick of home, stores 0 as the previous team id.
            if(dmise.from == DrawerMenuItemSelectedEvent.From.LTMENU)
                CacheMap.setPreTeamId(getContext(), 0L);
            loadConfig();
        }
    }

    @Subscribe
    public void whenShowSlidingUp(FmUpEvent fmUpEvent) {
        // The sheet becomes visible and non-hideable so it cannot be swiped away while playing; it
        // is expanded only if not already expanded, which avoids a redundant state change.
        linearVideoplay.setVisibility(View.VISIBLE);
        behavior.setHideable(false);
        if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        videoPanelViews.setDataList(fmUpEvent.isShow(), fmUpEvent.getChatList(), fmUpEvent.getPosition(), (FragmentActivity) mActivity);
    }
    /**
     * Builds the six id slots for loadChannels: 0 is the team, 2 the bot, 4 the stream or the
     * profile id, 5 the post when postId is positive, and 1 and 3 stay 0. For example team 7 with
     * TeamBotId "12" and no stream gives [7, 0, 12, 0, PROFILE_ID, 0]. A non-numeric transfer
     * value makes parseLong throw.
     */
    private void switchTeam(Event event){
        Long[] ids = new Long[6];
        Arrays.fill(ids,0L);
        ids[0] = event.ID;
        if ( event.hasTransferInfo("TeamBotId")){
            ids[2] = Long.parseLong(event.getTransferInfo("TeamBotId"));
        }

        if (event.hasTransferInfo("TeamStreamId")){
            ids[4] = Long.parseLong(event.getTransferInfo("TeamStreamId"));
        }else{
            ids[4] = AppConfiguration.get().PROFILE_ID;
        }

        if (AppConfiguration.get().postId!=null && AppConfiguration.get().postId>0){
            ids[5] = AppConfiguration.get().postId;
        }
        loadChannels(ids);
        // After the channels are requested, sends the ":!" command to the team event.
        EventProxy.getInstance().command(event.ID,":!",null,null,new CommandCallback());
    }

    @Override
    protected void afterChannelsLoaded(HomeCallback homeCallback) {

    }



    /**
     * Opens a full-width dialog anchored to the bottom with program, interview and live options.
     * Program opens the recorder and live opens the HLS recorder, both for the current profile,
     * and each dismisses the dialog after launching.
     */
    private void showDialogWindow(Event event){
        final Dialog dialog = new Dialog(mActivity, R.style.ActionSheetDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = LayoutInflater.from(mActivity).inflate(R.layout.dialog_audio_post,null);
        LinearLayout programLayout = (LinearLayout)v.findViewById(R.id.le_program);
        LinearLayout interviewLayout = (LinearLayout)v.findViewById(R.id.le_interview);
        LinearLayout liveLayout = (LinearLayout)v.findViewById(R.id.le_live);


        ImageView imageClose = (ImageView)v.findViewById(R.id.image_close);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        programLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingActivity.goRecording(mActivity,AppConfiguration.get().PROFILE_ID);
                dialog.dismiss();
            }
        });

        interviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HLSRecorderActivity.goActivity(mActivity,AppConfiguration.get().PROFILE_ID, null,1);
                dialog.dismiss();
            }
        });


        dialog.setContentView(v);
        // The window's gravity and size can only be applied after the content view is set.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // stretch the dialog to the full display width
        Display d = mActivity.getWindowManager().getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = d.getWidth();
        // Width comes from the display in pixels; height follows the inflated layout.
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the bus and releases the panel receiver with the same activity used
        // when it was registered.
        EventBus.getBus().unregister(this);
        videoPanelViews.unregisterReceiver( (FragmentActivity) mActivity);
    }
}
