/*
 * A fragment whose whole view is a centred "Game over" label built in code, with no layout file.
 */
package com.garmeren.android.poker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shown once the game is over; a tap closes the game screen.
 */
public class GameFinishFragment extends Fragment {

    public static GameFinishFragment newInstance() {
        return new GameFinishFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setText("Game over");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the hosting activity instead of removing the fragment, so one tap
                // leaves the whole game screen.
                getActivity().finish();
            }
        });
        return view;
    }
}
