/*
 * Replays a room's recorded games with a GameRecordFragment list and a GamePlayerFragment player
 * in one container, showing one of them at a time. A room whose SubType is 99 or more opens on the
 * list; choosing a record hides the list and plays the record whose number is the chat's PhotoID.
 * Below 99 the player opens directly and starts record 0. Both children are built in onCreateView
 * and added in onViewCreated, so the listeners' references to each other are already set when they
 * fire.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.R;
import com.google.gson.Gson;

public class GameWatchFragment extends Fragment {
    private Like room;
    private GameRecordFragment recordFragment;
    private GamePlayerFragment playerFragment;

    public static GameWatchFragment newInstance(Like room) {
        GameWatchFragment fragment = new GameWatchFragment();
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
        // The room is parsed from its JSON argument only when the field is empty, as after the
        // system recreates the fragment; a fragment made by newInstance already holds it.
        if (args != null) {
            if (room == null)
                room = new Gson().fromJson(args.getString("room"), Like.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_game_watch, container, false);

        recordFragment = GameRecordFragment.newInstance(room, new GameRecordFragment.OnRecordSelectedListener() {
            @Override
            public void onSelected(Chat chat) {
                getChildFragmentManager().beginTransaction().hide(recordFragment).show(playerFragment).commit();
                playerFragment.playRecord(chat.PhotoID.intValue());
            }
        });

        playerFragment = GamePlayerFragment.newInstance(room, new GamePlayerFragment.OnPlayFinishListener() {
            @Override
            public void onFinish() {
                // The list returns only for such rooms when it has more than one record; with one
                // record, none loaded yet, or a lower SubType, the activity finishes.
                if (room.SubType >= 99 && recordFragment.getRecords() != null && recordFragment.getRecords().size() > 1) {
                    getChildFragmentManager().beginTransaction().hide(playerFragment).show(recordFragment).commit();
                } else {
                    getActivity().finish();
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().
                add(R.id.container_layout, recordFragment).
                add(R.id.container_layout, playerFragment);

        if (room.SubType >= 99) {
            transaction.hide(playerFragment);
            transaction.show(recordFragment);
        } else {
            transaction.hide(recordFragment);
            transaction.show(playerFragment);
            // Playback of record 0 is posted on the view to start 1000 ms later rather than now,
            // while the transaction is committed below.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerFragment.playRecord(0);
                }
            }, 1000);

        }

        transaction.commit();
    }
}
