/*
 * Hosts the tab bar and its child pages, either in the default layout from loadConfig or for one
 * team through loadChannels with six channel IDs. Creating the view restores the last team saved
 * in CacheMap, and it falls back to the default when the saved ID is 0 or that event is not
 * cached. Bus subscribers, live from onCreate until onDestroy, rebuild the pages on drawer
 * choices, switch tabs, and refresh after a member is kicked. It also handles screen results for
 * adding a member or creating a room. changeFragment opens the second tab and shows a daily step
 * reward dialog that fetches candidate rewards and claims one.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.PoolliveEvent;
import com.garmeren.android.events.ResetDrawerMenuEvent;
import com.garmeren.android.fragments.BaseMainFragment;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.maintab.MainTabLayout;
import com.garmeren.android.widget.maintab.OnTabSelectListener;
import com.garmeren.module.elridex.walking.StepDataDao;
import com.garmeren.module.elridex.walking.StepEntity;
import com.garmeren.module.elridex.walking.TimeUtil;
import com.garmeren.module.linglongcat.events.UpDateActionBarPoints;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MainTeamFragment extends BaseMainFragment {
    /**
     * The team being shown, or null in default mode; adding a member from a screen result needs it
     * non-null.
     */
    private Event mRootChannel;
    /**
     * Reward chosen at random in the step dialog; the claim button sends only while this is set,
     * and it is never cleared.
     */
    private Chat diamond;
    /**
     * Set to 1 by changeFragment; onCreateView replays changeFragment whenever it is 1, so a
     * request made before the tab bar existed takes effect once the view is built.
     */
    private int flag;
    private FragmentActivity mActivity;
    public static MainTeamFragment newInstance() {
        MainTeamFragment fragment = new MainTeamFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public MainTeamFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a FragmentActivity context is kept; onCreate then sets mActivity from getActivity
        // anyway.
        if (context instanceof FragmentActivity) {
            this.mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Subscribers become live here, before any view exists, and stay so until onDestroy
        // unregisters them.
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_config, container, false);
        mTabLayout = (MainTabLayout) view.findViewById(R.id.main_tab_layout);
        mTabLayout.setShowText(false);
        setTabStyle();
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position, Object event) {
                // The tab's payload Event is mapped back to its position in channels; a reselect
                // passes true so setSelect can tell it apart.
                setSelect(channels.indexOf((Event)event), false);
            }

            @Override
            public void onTabReselect(int position, Object event) {
                setSelect(channels.indexOf((Event)event), true);
            }
        });

        // homeStyle 201 or 203 hides the tab bar and zeroes the container's bottom margin so the
        // pages take the freed space.
        if (AppConfiguration.get().homeStyle == 201 || AppConfiguration.get().homeStyle == 203) {
            mTabLayout.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)view.findViewById(R.id.fragment_container).getLayoutParams()).bottomMargin = 0;
        }

        // An ID of 0 means default; a nonzero ID is used only if EventProxy still has that event
        // cached, otherwise switchDefault also resets the saved ID to 0.
        long id = CacheMap.getPreTeamId(getContext());
        if (id == 0) {
            switchDefault();
        } else {
            Event event = EventProxy.getInstance().getEventInCache(id);
            if (event != null) {
                switchTeam(event);
            } else {
                switchDefault();
            }
        }
        // Replays a walking-page request that came in before this view existed.
        if (flag == 1) {
            changeFragment();
        }
        return view;
    }
    /**
     *切换到步行街界面
     */
    public void changeFragment() {
        // The flag is set first so that if mTabLayout is still null, onCreateView does this later.
        flag = 1;
        if (mTabLayout != null) {
            mTabLayout.setCurrentTab(1);
            setSelect(1, false);
            StepDataDao stepDataDao = new StepDataDao(mActivity);
            String curDate = TimeUtil.getCurrentDate();
            // Looks up today's steps by the current date string; with no row, no dialog appears,
            // and a non-numeric steps value makes parseInt throw NumberFormatException.
            StepEntity stepEntity = stepDataDao.getCurDataByDate(curDate);
            if (stepEntity != null) {
                int stepCount = Integer.parseInt(stepEntity.getSteps());
                mActivity.runOnUiThread(() ->showWolkingDialog(stepCount));
            }
        }
    }

    /**
     * Builds a full-width dialog whose window y offset is the display height; outside touches
     * cancel it.
     */
    private void showWolkingDialog(int stepCount) {
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.receive_dialog, null);
        Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        TextView tvReceiveContent = dialogView.findViewById(R.id.tv1);
        RoundedImageView closeBtn = dialogView.findViewById(R.id.close_btn);

        RoundedImageView pointImage = dialogView.findViewById(R.id.point_image);
        FontTextView numberReceiveDialog = dialogView.findViewById(R.id.number_receive_dialog);
        Button receiveBtn = dialogView.findViewById(R.id.receive_btn);
        // The message embeds the step count as read, with no threshold checked here.
        tvReceiveContent.setText( "您今天的运动步数为"+stepCount+"，超过100步，获得奖励");

        Random random = new Random();
        // Rewards are fetched only when homeCallback exists and its discoverEvent carries "irc"
        // transfer info; that value is parsed as the ID for a ":" command, and otherwise no reward
        // is picked and the claim button only dismisses.
        if (homeCallback != null) {
            if (homeCallback.discoverEvent != null && homeCallback.discoverEvent.hasTransferInfo("irc")) {
                Long irc = Long.parseLong(homeCallback.discoverEvent.getTransferInfo("irc"));
                EventProxy.getInstance().command(irc, ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                               // pick a random reward from the returned chats
                               if (chats != null && chats.size() > 0) {
                                   // nextInt(size) yields 0 to size-1, so three chats give index
                                   // 0, 1 or 2; the chosen Points fill the number view.
                                   int index = random.nextInt(chats.size());
                                   diamond = chats.get(index);
                                   numberReceiveDialog.setText("" + diamond.Points);
                               }
                            });
                        }
                    }
                });
            }
        }

        // freeClaimType 24 swaps in the diamond image; other values keep the layout's image.
        if (AppConfiguration.get().freeClaimType == 24) {
            pointImage.setImageResource(R.mipmap.cobe_diamond);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The claim posts a comment to the reward's following ID with its own ID as
                // referenceid; success posts UpDateActionBarPoints(true) on the UI thread.
                if (diamond != null) {
                    List<NameValue> valueList = NameValue.list();
                    valueList.add(new NameValue("referenceid", diamond.getId()));
                    CommentProxy.getInstance().sendComment(diamond.getFollowingId(), diamond.getId(), 6, 23, valueList, new CommentCallback() {
                        @Override
                        public void callback(Comment comment) {
                            CLog.e("TAG","=======领取成功=======");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        EventBus.getBus().post(new UpDateActionBarPoints(true));

                                }
                            });
                        }
                    });
                }
                // The dialog closes at once, without waiting for the claim's result.
                dialog.dismiss();
            }
        });


    }

    @Override
    protected void configAddBtn() {
        // A tap on the tab bar does nothing while the host is fresh or below API 18; otherwise it
        // checks postId and opens the post screen only when the check allows it.
        mTabLayout.setOnTapListener(() -> {
            if (UserProxy.getInstance().isHostFresh()) {
                return;
            }

            if (Build.VERSION.SDK_INT < 18) {
                return;
            }

            // The lambda's flag parameter shadows the field and carries the check's result.
            ActivityHelper.checkEventCanPost(mActivity, AppConfiguration.get().postId, (boolean flag, Event wrapEvent) -> {
                if (flag) {
                    ActivityHelper.goPost(mActivity, wrapEvent);
                }
            });
        });
    }
    @Subscribe
    public void whenLmenuClick(PoolliveEvent event){
        mTabLayout.setCurrentTab(event.flag);
        setSelect(event.flag, false);
    }
    @Subscribe
    public void whenDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        if (fragments == null) {
            return;
        }
        if(!isAdded()){
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) != null) {
                transaction.remove(fragments.get(i));
            }
        }
        transaction.commitAllowingStateLoss();

        // A null event or the home ID means default; only a choice from LTMENU writes the saved
        // team here, though both switch methods also store it.
        if (event.event == null || event.event.ID.longValue() == AppConfiguration.get().homeId.longValue()) {
            if (event.from == DrawerMenuItemSelectedEvent.From.LTMENU) {
                CacheMap.setPreTeamId(getContext(), 0L);
            }
            switchDefault();
        } else {
            if (event.from == DrawerMenuItemSelectedEvent.From.LTMENU) {
                CacheMap.setPreTeamId(getContext(), event.event.ID);
            }
            switchTeam(event.event);
        }
    }

    @Override
    protected void afterChannelsLoaded(HomeCallback homeCallback) {

    }

    /**
     * Refreshes the first child page, which must be a TabFragment or the cast throws.
     */
    @Subscribe
    public void whenKickOutMember(KickOutMemberEvent event) {
        ((TabFragment)fragments.get(0)).scrollTopRefresh();
    }

    @Subscribe
    public void whenLeaveTeam(LeaveTeamEvent event) {
        // The drawer is reset before the drawer handler switches to the default pages.
        EventBus.getBus().post(new ResetDrawerMenuEvent());
        whenDrawerMenuItemSelected(new DrawerMenuItemSelectedEvent(DrawerMenuItemSelectedEvent.From.LTMENU, null)); // home, without the team's pages
    }

    /**
     * Clears the team, loads the default layout and saves 0 so the next start opens the default.
     */
    private void switchDefault() {
        mRootChannel = null;
        loadConfig();
        CacheMap.setPreTeamId(getContext(), 0L);
    }

    private void switchTeam(Event event) {
        mRootChannel = event;

        // Six slots default to 0: team ID, TeamChatId, TeamBotId, TeamStreamId, TeamMoreId or
        // PROFILE_ID, and postId. Team 7 with only TeamChatId "12" gives {7, 12, 0, 0, PROFILE_ID,
        // postId or 0}.
        Long old[] = new Long[6];
        Arrays.fill(old, 0L);
        old[0] = event.ID;
        if (event.hasTransferInfo("TeamChatId")) {
            old[1] = Long.parseLong(event.getTransferInfo("TeamChatId"));
        }
        if (event.hasTransferInfo("TeamBotId")) {
            old[2] = Long.parseLong(event.getTransferInfo("TeamBotId"));
        }
        if (event.hasTransferInfo("TeamStreamId")) {
            old[3] = Long.parseLong(event.getTransferInfo("TeamStreamId"));
        }
        if (event.hasTransferInfo("TeamMoreId")) {
            old[4] = Long.parseLong(event.getTransferInfo("TeamMoreId"));
        } else {
            old[4] = AppConfiguration.get().PROFILE_ID;
        }
        if (AppConfiguration.get().postId != null) {
            old[5] = AppConfiguration.get().postId;
        }
        loadChannels(old);

        CacheMap.setPreTeamId(getContext(), event.ID);
        // The ":!" command on the team ID goes out with a plain CommandCallback, so its result is
        // not handled here.
        EventProxy.getInstance().command(event.ID, ":!", null, null, new CommandCallback());
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; any others are dropped.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 41) {
                // Needs a profileIds extra and a team on screen; an empty array makes
                // profileIds[0] throw. Profile 55 sends the command ":+55".
                if (data.hasExtra("profileIds") && mRootChannel != null) {
                    long profileIds[] = data.getLongArrayExtra("profileIds");
                    long accountIds[] = data.getLongArrayExtra("accountIds");
                    String accountNames[] = data.getStringArrayExtra("accountNames");
                    // add the first selected profile to the team
                    EventProxy.getInstance().command(mRootChannel.ID, ":+" + profileIds[0], null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            mActivity.runOnUiThread(() ->{
                                // After a successful add, the first page scrolls to the top and
                                // reloads.
                                if (ret == 1) {
                                    ((TabFragment)fragments.get(0)).scrollTopRefresh();
                                }
                            });
                        }
                    });
                }
            } else if (requestCode == 43
                    || requestCode == 40) {
                // The "extra" string is both the room ID, parsed to Long, and the referenceid;
                // code 43 sends type 65 and 40 sends type 69, with the "text" extra as title.
                Long roomId = Long.parseLong(data.getStringExtra("extra"));
                List<NameValue> valueList = NameValue.list();
                valueList.add(new NameValue("title", data.getStringExtra("text")));
                if (requestCode == 43) {
                    valueList.add(new NameValue("type", 65));
                } else {
                    valueList.add(new NameValue("type", 69));
                }
                valueList.add(new NameValue("referenceid", data.getStringExtra("extra")));
                LikeProxy.getInstance().likeApi(roomId, null, valueList, new LikeCallback() {
                    @Override
                    public void callback(Like like) {
                        // On success a dialog asks the user to refresh, and confirming posts
                        // NewRoomEvent with the like's FollowingID; a failure or null like shows a
                        // toast.
                        if (ret == 1 && like != null && mActivity != null) {
                            mActivity.runOnUiThread(() -> {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                        .setTitle(R.string.tips)
                                        .setMessage(R.string.group_refresh_detail)
                                        .setPositiveButton(R.string.know, (DialogInterface dialog1, int which) -> {
                                            EventBus.getBus().post(new NewRoomEvent(like.FollowingID));
                                            dialog1.dismiss();
                                        })
                                        .create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            });
                        } else {
                            mActivity.runOnUiThread(() -> Toast.makeText(getContext(), "Create failed", Toast.LENGTH_SHORT).show());
                        }
                    }
                });
            } else {
                // Code 1 goes to the first child page and every other code to the current one.
                if (requestCode == 1) {
                    fragments.get(0).onActivityResult(requestCode, resultCode, data);
                } else {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so the subscribers stop before the fragment is
        // destroyed.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

}
