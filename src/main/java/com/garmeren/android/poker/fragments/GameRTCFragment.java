/*
 * Shows the player's own avatar and the opponent's avatar, laid out by screen orientation. The
 * room comes from newInstance or is read back from its JSON argument. A JoinGameEvent on the
 * shared bus passes the joining profile to showPlayer, which chooses the target view by comparing
 * the profile's account id with the signed-in account.
 */
package com.garmeren.android.poker.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.event.JoinGameEvent;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

public class GameRTCFragment extends Fragment {

    private Like room;
    private LinearLayout contentView;
    private ImageView selfIconView;
    private ImageView opponentIconView;

    /**
     * The room goes into the arguments as JSON so a recreated fragment can read it back in
     * onCreate.
     */
    public static GameRTCFragment newInstance(Like room){
        GameRTCFragment fragment = new GameRTCFragment();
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
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }

        // Unregistered in onDestroy, so join events are received for the fragment's whole life.
        EventBus.getBus().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape stacks the two icons vertically and portrait puts them side by side, the same
        // choice onCreateView makes.
        contentView.setOrientation(SystemUtil.isLandscape(getContext())?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (LinearLayout) inflater.inflate(R.layout.fragment_game_rtc, container, false);
        selfIconView = contentView.findViewById(R.id.self_player_icon);
        opponentIconView = contentView.findViewById(R.id.opponent_player_icon);

        contentView.setOrientation(SystemUtil.isLandscape(getContext())?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Subscribe
    public void whenOpponentJoin(JoinGameEvent event){
        showPlayer(event.profile);
    }

    public void showPlayer(Event event){
        // A profile whose AccountID equals the signed-in account goes to the self icon; any other
        // id goes to the opponent icon.
        ImageView photo = (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID) ? selfIconView : opponentIconView;
        String initNames = Util.getShortName(event.FirstName, event.LastName);
        int initBgColor = Util.getBackgroundColor(event.AccountID);
        // Passes initials built from the first and last name, a background colour taken from the
        // account id, and a size of 128dp converted to pixels.
        FaceLoader.load(getContext(), event.AccountID, initNames, initBgColor, Util.dip2px(getContext(), 128), photo);
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
