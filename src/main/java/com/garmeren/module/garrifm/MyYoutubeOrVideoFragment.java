/*
 * Builds the tab strip and the pager in code, keeps both child fragments in fields and gives them
 * one shared GoogleAccountCredential that is limited to read-only YouTube access. The account is
 * settled in onCreateView. A stored name is applied and loading is deferred with a post. With no
 * stored name the account chooser is launched; its answer arrives in onActivityResult, is saved in
 * the "youtube" preferences and triggers loadData. loadData fills only a tab whose view already
 * exists.
 */
package com.garmeren.module.garrifm;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTubeScopes;

import java.util.Collections;

/**
 * Two tabs: the user's YouTube subscriptions and the user's own videos. Both are loaded with
 * the Google account chosen once and remembered under "accountName".
 */
public class MyYoutubeOrVideoFragment extends Fragment {
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Read back from the arguments in onCreate so they survive recreation; the factory also sets
     * them directly.
     */
    private Long number = 0L, eventId = 0L;
    private MyYoutubeFragment youtubeFragment;
    private MyVideoFragment videoFragment;
    private GoogleAccountCredential mCredential;

    public static MyYoutubeOrVideoFragment getInstance(Long number, Long eventId) {
        MyYoutubeOrVideoFragment fragment = new MyYoutubeOrVideoFragment();
        fragment.number = number;
        fragment.eventId = eventId;
        Bundle args = new Bundle();
        args.putSerializable("number", number);
        args.putSerializable("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            number = (Long) args.getSerializable("number");
            eventId = (Long) args.getSerializable("eventId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(getContext());
        ViewPager viewPager = new ViewPager(getContext());
        // FragmentPagerAdapter names its page fragments by the container's id, so the pager needs
        // an id, and a generated one avoids clashes with other views.
        viewPager.setId(View.generateViewId());
        layout.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        youtubeFragment = MyYoutubeFragment.getInstance(true);
        videoFragment = MyVideoFragment.getInstance(number, eventId);
        // Pages live inside this fragment, so the child manager is used; getItem returns the two
        // instances made just above, with position 0 as subscriptions and 1 as the video tab.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? youtubeFragment : videoFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "YouTube" : "Video";
            }
        });
        // With two pages and a limit of one, the page beside the current one is kept alive, so
        // both tabs keep their views and loadData can fill either of them.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);

        // The back-off makes the credential retry failed token requests with growing delays
        // instead of failing at once.
        mCredential = GoogleAccountCredential.usingOAuth2(getContext().getApplicationContext(),
                Collections.singletonList(YouTubeScopes.YOUTUBE_READONLY)).setBackOff(new ExponentialBackOff());
        String accountName = getPreferences().getString(PREF_ACCOUNT_NAME, null);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
            // Posted so both tabs have created their views before they are filled.
            layout.post(this::loadData);
        } else {
            // Started from the fragment, so the chosen account comes back to this fragment's
            // onActivityResult under REQUEST_ACCOUNT_PICKER.
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
        return layout;
    }

    private SharedPreferences getPreferences() {
        // Uses getActivity(), so it works only while the fragment is attached.
        return getActivity().getSharedPreferences("youtube", Context.MODE_PRIVATE);
    }

    private void loadData() {
        // This call skips a tab whose view has not been created yet.
        if (youtubeFragment.getView() != null) {
            youtubeFragment.satData(mCredential);
        }
        if (videoFragment.getView() != null) {
            videoFragment.setData(mCredential);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a missing name stores nothing and loads nothing, so the chooser
        // shows again on the next onCreateView.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                getPreferences().edit().putString(PREF_ACCOUNT_NAME, accountName).apply();
                mCredential.setSelectedAccountName(accountName);
                loadData();
            }
        }
    }
}
