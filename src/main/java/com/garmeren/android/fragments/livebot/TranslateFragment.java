/*
 * Shows a scrolling text log that grows with each UpdateTranslateEvent carrying this fragment's
 * rank. It registers on the bus when its view is made and unregisters when the view is destroyed,
 * so events are handled only while textView and scrollView exist.
 */
package com.garmeren.android.fragments.livebot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.livebot.UpdateTranslateEvent;
import com.squareup.otto.Subscribe;

/**
 * Shows, one under the other, the translations posted for its rank.
 */
public class TranslateFragment extends Fragment {
    private int rank;
    private TextView textView;
    private ScrollView scrollView;

    public static TranslateFragment newInstance(int rank) {
        TranslateFragment fragment = new TranslateFragment();
        Bundle args = new Bundle();
        args.putInt("rank", rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rank = getArguments().getInt("rank");
        scrollView = new ScrollView(getActivity());
        textView = new TextView(getActivity());
        textView.setTextSize(18);
        scrollView.addView(textView);
        EventBus.getBus().register(this);
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void whenTranslated(final UpdateTranslateEvent event) {
        // Events for other ranks are ignored. getActivity is null once the fragment is detached,
        // and the append is then skipped.
        if (event.rank != rank || getActivity() == null)
            return;
        // Events can be posted from a network callback thread, so the view update is moved onto
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.append(event.text + "\n");
                // Keeps the newest line in view after each append.
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
