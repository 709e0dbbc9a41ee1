/*
 * Shows a live game as two child fragments, a GameRTCFragment pane and a GameControlFragment pane,
 * placed side by side in landscape and stacked in portrait, and reports game events for the room
 * through LikeProxy and ChatProxy. The room arrives through newInstance and is rebuilt from its
 * JSON argument in onCreate when the fragment is recreated. Views are found in onCreateView and
 * the children are created in onViewCreated. The leave button, isPlaying and the event handlers
 * all reach the control fragment, so they need that order to have run. Between onCreate and
 * onDestroy the fragment is registered on the shared EventBus, and its @Subscribe methods turn
 * server start, server end and backup messages into calls keyed by room.FollowingID and room.ID.
 */
package com.garmeren.android.poker.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.BackupMessageEvent;
import com.garmeren.android.poker.core.event.GameServerDestroyEvent;
import com.garmeren.android.poker.core.event.GameServerInitialEvent;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.List;

public class GameUIFragment extends Fragment {
    private Like room;
    private View rtcLayout;
    private View controlLayout;
    private View outBtn;
    /**
     * Both children are assigned in loadFragments, so they stay null until onViewCreated has run.
     */
    private GameRTCFragment rtcFragment;
    private GameControlFragment controlFragment;

    /**
     * The room is held in a field and also in arguments as JSON, so a fragment recreated by the
     * system gets the room back.
     */
    public static GameUIFragment newInstance(Like room) {
        GameUIFragment fragment = new GameUIFragment();
        fragment.room = room;
        Bundle args = new Bundle();
        args.putString("room", new Gson().toJson(room));
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A fragment made by newInstance already holds the room, so the JSON is parsed only
            // when the field is empty, as after the system recreates the fragment through its
            // no-argument constructor.
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }
        // Paired with the unregister in onDestroy, so the @Subscribe methods below stay active for
        // the fragment's whole life, not just while its view exists.
        EventBus.getBus().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this without recreating the views only when the activity handles the
        // change itself, so the panes are rearranged in place here.
        configLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_game_ui, container, false);
        outBtn = v.findViewById(R.id.out_btn);
        // During a game the leave button asks for confirmation first; otherwise it closes the host
        // activity at once.
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    executeOutGame();
                } else {
                    getActivity().finish();
                }
            }
        });
        rtcLayout = v.findViewById(R.id.rtc_layout);
        controlLayout = v.findViewById(R.id.control_layout);

        // configLayout reads rtcLayout and controlLayout, so it must follow the two lookups above.
        configLayout();

        return v;
    }

    /**
     * Landscape gives the RTC pane a fixed 140 dp width at full height with the control pane to
     * its right; portrait gives it full width and a fixed 160 dp height with the control pane
     * below.
     */
    private void configLayout() {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        if (SystemUtil.isLandscape(getContext())) {
            rtcLayout.getLayoutParams().width = Util.dip2px(getContext(), 140);
            rtcLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The params keep rules from earlier calls, so each branch removes the other
            // orientation's rule before adding its own; otherwise after a rotation the control
            // pane would carry both RIGHT_OF and BELOW.
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.rtc_layout);
        } else {
            rtcLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rtcLayout.getLayoutParams().height = Util.dip2px(getContext(), 160);
            params.removeRule(RelativeLayout.RIGHT_OF);
            params.addRule(RelativeLayout.BELOW, R.id.rtc_layout);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The child transaction targets containers inside this view, so it can only run once the
        // view has been created.
        loadFragments();
    }

    public boolean isPlaying() {
        return controlFragment.isPlaying();
    }


    /**
     * Only the Leave button tells the control fragment to quit; Cancel just closes the dialog.
     */
    public void executeOutGame() {
        new AlertDialog.Builder(getContext()).
                setTitle("Warning").
                setMessage("Do you want to leave game?").
                setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        controlFragment.executeOutGame();
                        dialogInterface.dismiss();
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).
                show();
    }

    private void loadFragments() {

        rtcFragment = GameRTCFragment.newInstance(room);
        controlFragment = GameControlFragment.newInstance(room);

        // Both children are added to their own containers and shown in one transaction; commit
        // schedules it rather than running it at once.
        getChildFragmentManager().beginTransaction().
                add(R.id.rtc_layout, rtcFragment).
                add(R.id.control_layout, controlFragment).
                show(rtcFragment).show(controlFragment).commit();
    }

    /**
     * Reads the opponent from the control fragment and appends it to room.ExtraInfo as
     * space-separated #key=value tokens, sent as extrainfo through likeApi; the reply is ignored.
     */
    @Subscribe
    public void WhenGameServerInitial(GameServerInitialEvent event) {

        Event opponentProfile = controlFragment.getOpponentProfile();
        List<NameValue> values = NameValue.list();
        // Example: ExtraInfo "abc", AccountID 7, otherId 5 and name "Bo" give "abc
        // #opponentAccountId=7 #opponentIrcId=5 #opponentUserName=Bo"; a null ExtraInfo becomes
        // the text null at the front.
        values.add(new NameValue("extrainfo", room.ExtraInfo +
                " #opponentAccountId=" + opponentProfile.AccountID +
                " #opponentIrcId=" + event.otherId +
                " #opponentUserName=" + opponentProfile.getAccountName()));

        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, values, new LikeCallback() {
            @Override
            public void callback(Like like) {

            }
        });
    }

    /**
     * Sends only subtype 99 for this room when the game server shuts down; the returned Like is
     * ignored.
     */
    @Subscribe
    public void WhenGameServerDestroy(GameServerDestroyEvent event) {

        List<NameValue> values = NameValue.list();
        values.add(new NameValue("subtype", 99));

        LikeProxy.getInstance().likeApi(room.FollowingID, room.ID, values, new LikeCallback() {
            @Override
            public void callback(Like like) {

            }
        });
    }

    /**
     * Forwards a backup message as a chat for room.FollowingID: type 101, subtype 1 for a win and
     * 0 otherwise, the room ID, the round under photoid and the message text.
     */
    @Subscribe
    public void whenBackupMessage(BackupMessageEvent messageEvent) {
        List<NameValue> values = NameValue.list();

        values.add(new NameValue("type", 101));
        values.add(new NameValue("subtype", messageEvent.isWinFlag ? 1 : 0));
        values.add(new NameValue("room", room.ID));
        values.add(new NameValue("photoid", messageEvent.round));
        values.add(new NameValue("message", messageEvent.message));

        // No chat object is passed here and the reply is ignored.
        ChatProxy.getInstance().chatApi(room.FollowingID,
                null, values, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {

                    }});
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no further events reach this fragment.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
